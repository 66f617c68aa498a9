/*
 * Checks the Library tab against a fake media store and a real folder on external storage. library
 * drives the UI: it browses music down to an album, plays a track with its album as the queue,
 * searches the track list, and opens a folder's media, text and playlist files. categories builds
 * Library directly for each path and checks what it lists. mediaStore registers MediaStore under
 * the "media" authority and fills it, and folder writes the files. Both are static and package
 * visible.
 */
package io.valvito.slimtv2.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.lib12.source.Library;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.valvito.slimtv2.Host;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.service.MediaPlayerService;
import io.valvito.slimtv2.ui.DataView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LibraryTest {

    /** Job 12: browse music, play a track with its siblings, search, and open files of a folder. */
    @Test
    public void library() throws Exception {
        // The store and the folder must exist before the app starts and loads the root.
        mediaStore();
        File dir = folder();
        MainActivity a = FavoritesTest.start();
        HomeFragment home = (HomeFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        a.findViewById(R.id.dashboard_button).performClick();
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(2).select();
        Host.run(300);
        LibraryFragment lib = FavoritesTest.page(home, LibraryFragment.class);
        DataView list = lib.getView().findViewById(R.id.listView);
        FavoritesTest.waitFor(() -> Host.texts(list).containsAll(asList("LOCAL STORAGE", "Local Storage", "Video", "Music", "NETWORK STORAGE")));

        // Music, Albums, First: a track plays with the album's tracks as a queue
        for (String entry : asList("Music", "Albums", "First"))
            FavoritesTest.item(list, entry).performClick();
        // Song B is track 2 of album First, after Song A, so the queue has a previous entry.
        FavoritesTest.item(list, "Song B").performClick();
        Host.run(500);
        MediaPlayerService player = MediaPlayerService.instance(a);
        assertEquals("file:///m/b.mp3", player.getCurrentMedia().getUrl());
        assertTrue(player.hasPrevious());
        // Closes the player, then backs out of First and Albums to the Music list, where All
        // Tracks is.
        a.onBackPressed();
        a.onBackPressed();
        a.onBackPressed();
        FavoritesTest.item(list, "All Tracks").performClick();
        FavoritesTest.item(list, "Song C");

        // search over title, artist and album, whatever the case; clearing it shows all again
        Toolbar bar = home.getView().findViewById(R.id.toolbar);
        MenuItem search = bar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView sv = (SearchView) MenuItemCompat.getActionView(search);
        // "Ann" matches the artist of Song A and Song C, and "second" matches Song C's album
        // Second regardless of case.
        sv.setQuery("Ann", false);
        assertEquals(asList("Song A", "Song C"), titles(list.getData()));
        sv.setQuery("second", false);
        assertEquals(asList("Song C"), titles(list.getData()));
        sv.setQuery("", false);
        // Ring, the one row with is_music 0, is never listed.
        assertEquals(asList("Song A", "Song B", "Song C"), titles(list.getData()));
        search.collapseActionView();

        // a folder: media files play with their playable siblings, .m3u opens, others go to VIEW
        Field path = LibraryFragment.class.getDeclaredField("currentPath");
        path.setAccessible(true);
        path.set(lib, "file://" + dir);
        lib.reload();
        FavoritesTest.item(list, "b.mp4").performClick();
        Host.run(500);
        assertEquals("file://" + dir + "/b.mp4", player.getCurrentMedia().getUrl());
        // The folder has two playable files, a.mp3 and b.mp4, so exactly one neighbour exists and
        // the two flags differ.
        assertTrue(player.hasPrevious() != player.hasNext());
        a.onBackPressed();
        FavoritesTest.item(list, "notes.txt").performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file://" + dir + "/notes.txt", view.getDataString());
        FavoritesTest.item(list, "list.m3u").performClick();
        Host.run(300);
        // Opening the playlist moves the list_panel pager to page 1, where PlaylistFragment holds
        // its path.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.list_panel)).getCurrentItem());
        assertEquals("file://" + dir + "/list.m3u", FavoritesTest.page(home, PlaylistFragment.class).getPath());
    }

    /** The library's paths and what each lists. */
    @Test
    public void categories() throws Exception {
        mediaStore();
        File dir = folder();
        assertEquals(asList("LOCAL STORAGE", "Local Storage", "Video", "Music", "NETWORK STORAGE"), titles("root"));
        // Entries 0 and 4 are the section headers.
        assertTrue(load("root").get(0).category && load("root").get(4).category);
        assertEquals(asList("Albums", "Artists", "Genres", "Playlists", "All Tracks"), titles("music://"));
        assertEquals(asList("First", "Second"), titles("music://albums"));
        // Album 10 holds Song A and Song B; Song C is in album 11.
        assertEquals(asList("Song A", "Song B"), titles("music://albums/10"));
        assertEquals(asList("Ann", "Bob"), titles("music://artists"));
        // The subtitle comes from number_of_tracks, which is 2 for Ann.
        assertEquals("2 songs", load("music://artists").get(0).subtitle);
        // Ring has artist name Ann but artist_id 0, so artist 1 lists only Song A and Song C.
        assertEquals(asList("Song A", "Song C"), titles("music://artists/1"));
        // Stored as Rock (5) then Jazz (6) but listed by name.
        assertEquals(asList("Jazz", "Rock"), titles("music://genres"));
        assertEquals(asList("Song A", "Song B"), titles("music://genres/5"));
        // Playlist 7 follows play_order, where Song B has 1 and Song A has 2, so Song B comes
        // first.
        assertEquals(asList("Song B", "Song A"), titles("music://playlists/7"));
        assertEquals(asList("Song A", "Song B", "Song C"), titles("music://all"));
        assertEquals(asList("Movies", "Clips"), titles("video://"));
        assertEquals("video://100", load("video://").get(0).location);
        assertEquals(asList("X", "Y"), titles("video://100"));
        List<Library.Media> files = load("file://" + dir);
        assertEquals("Sub", files.get(0).title);
        // Sub holds x.mp3 and inner.m3u, hence "2 items". The five entries are Sub, a.mp3, b.mp4,
        // notes.txt and list.m3u.
        assertEquals("2 items", files.get(0).subtitle);
        assertEquals(5, files.size());
    }

    @After
    public void release() {
        Host.release();
    }

    private static List<Library.Media> load(String path) {
        // A fresh Library for each call, so every call queries the store and the file system
        // again.
        Library l = new Library(RuntimeEnvironment.getApplication(), path);
        l.reload();
        return l.getItems();
    }

    private static List<String> titles(String path) {
        return titles(new ArrayList<>(load(path)));
    }

    private static List<String> titles(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object m : items)
            out.add(((Library.Media) m).title);
        return out;
    }

    /** A folder of external storage with a sub folder, two media files, a text and a playlist. */
    static File folder() throws IOException {
        // mkdirs creates both Media and Sub; createNewFile leaves the four files empty.
        File dir = new File(Environment.getExternalStorageDirectory(), "Media");
        new File(dir, "Sub").mkdirs();
        for (String name : asList("Sub/x.mp3", "a.mp3", "b.mp4", "notes.txt"))
            new File(dir, name).createNewFile();
        try (FileWriter w = new FileWriter(new File(dir, "list.m3u"))) {
            // Two link entries plus a third that names Sub/inner.m3u by absolute path, so one
            // playlist nests another; the inner one holds one link.
            w.write("#EXTM3U\n#EXTINF:-1,One\nhttp://localhost/one.ts\n#EXTINF:-1,Two\nhttp://localhost/two.ts\n"
                    + "#EXTINF:-1,Inner\n" + dir + "/Sub/inner.m3u\n");
        }
        try (FileWriter w = new FileWriter(new File(dir, "Sub/inner.m3u"))) {
            w.write("#EXTM3U\n#EXTINF:-1,Three\nhttp://localhost/three.ts\n");
        }
        return dir;
    }

    /** Puts a media store with these tracks, albums, artists, genres, playlists and videos in place. */
    static MediaStore mediaStore() {
        // Values follow the column order of each CREATE TABLE. Row 1 reads _id 1, title Song A,
        // artist Ann, artist_id 1, album First, album_id 10, duration 1000, _data /m/a.mp3,
        // is_music 1, track 1, genre_id 5, playlist_id 7, play_order 2.
        MediaStore m = Robolectric.setupContentProvider(MediaStore.class, "media");
        m.add("audio_media", 1, "Song A", "Ann", 1, "First", 10, 1000, "/m/a.mp3", 1, 1, 5, 7, 2);
        m.add("audio_media", 2, "Song B", "Bob", 2, "First", 10, 1000, "/m/b.mp3", 1, 2, 5, 7, 1);
        m.add("audio_media", 3, "Song C", "Ann", 1, "Second", 11, 1000, "/m/c.mp3", 1, 1, 6, 0, 0);
        m.add("audio_media", 4, "Ring", "Ann", 0, "Second", 11, 1000, "/m/ring.mp3", 0, 2, 0, 0, 0);
        m.add("audio_albums", 10, "First", "Ann", 2);
        m.add("audio_albums", 11, "Second", "Ann", 1);
        m.add("audio_artists", 1, "Ann", 2);
        m.add("audio_artists", 2, "Bob", 1);
        m.add("audio_genres", 5, "Rock");
        m.add("audio_genres", 6, "Jazz");
        m.add("audio_playlists", 7, "Mix", "/m/mix.m3u");
        m.add("video_media", 1, 100, "Movies", "/v/x.mp4", "X", 1000);
        m.add("video_media", 2, 100, "Movies", "/v/y.mkv", "Y", 1000);
        m.add("video_media", 3, 200, "Clips", "/v/z.mp4", "Z", 1000);
        return m;
    }

    /**
     * The media store's part the app reads, as one small SQLite database: content://media/external/
     * audio|video/&lt;table&gt; is table audio_&lt;table&gt;, and the members of a genre or playlist are the
     * tracks with that genre_id or playlist_id.
     */
    public static class MediaStore extends ContentProvider {
        /**
         * An in-memory database made in onCreate, living as long as the provider.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The id columns used in lookups are INTEGER, so a text argument such as "5" taken
            // from a URI is converted before comparing. In an untyped column, the stored integer
            // would never equal the text.
            db.execSQL("CREATE TABLE audio_media (_id, title, artist, artist_id INTEGER, album, album_id INTEGER,"
                    + " duration, _data, is_music, track, genre_id INTEGER, playlist_id INTEGER, play_order)");
            db.execSQL("CREATE TABLE audio_albums (_id, album, artist, numsongs)");
            db.execSQL("CREATE TABLE audio_artists (_id, artist, number_of_tracks)");
            db.execSQL("CREATE TABLE audio_genres (_id, name)");
            db.execSQL("CREATE TABLE audio_playlists (_id, name, _data)");
            db.execSQL("CREATE TABLE video_media (_id, bucket_id, bucket_display_name, _data, title, duration)");
            db.execSQL("CREATE TABLE video_thumbnails (video_id INTEGER, _data)");
            return true;
        }

        void add(String table, Object... values) {
            // One placeholder per value, so 5 values give "?,?,?,?,?". It starts with one mark, so
            // at least one value is needed.
            StringBuilder marks = new StringBuilder("?");
            for (int i = 1; i < values.length; i++)
                marks.append(",?");
            db.execSQL("INSERT INTO " + table + " VALUES (" + marks + ")", values);
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            List<String> p = uri.getPathSegments();
            if (p.size() == 5) { // external/audio/genres|playlists/<id>/members
                where = p.get(2).substring(0, p.get(2).length() - 1) + "_id=?";
                args = new String[]{p.get(3)};
            }
            // Members come from audio_media. Other paths map directly, so external/audio/albums
            // reads audio_albums and external/video/media reads video_media.
            return db.query(p.get(1) + "_" + (p.size() == 5 ? "media" : p.get(2)), columns, where, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            // Writes are not supported: insert returns null, and delete and update report 0 rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }
}
