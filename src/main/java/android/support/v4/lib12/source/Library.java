/*
 * Turns a path string into a flat list of Media rows for a media browser. reload() clears items
 * and picks a loader by the path's prefix: fixed menu rows, the local file system, MediaStore
 * queries through MediaStoreHelper, or Google Drive through GoogleDriveHelper. Each directory
 * row's location is itself a path that reload accepts, so a caller can browse by passing that
 * location back as the path of a Library. Only the Drive loader reports through ReloadCallback,
 * and it can finish later on another thread. The other loaders fill items before reload returns,
 * so getItems can be read right after. The Drive credential, client and token stay cached across
 * reloads until the account name changes.
 */
package android.support.v4.lib12.source;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.lib12.R;
import android.support.v4.lib12.helper.GoogleDriveHelper;
import android.support.v4.lib12.helper.MediaStoreHelper;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class Library {
    /**
     * Plain row holder filled differently by each loader; dir marks rows that open into their
     * location, and category marks section headers, which only loadRoot creates. Unlike the other
     * strings, album has no default, so it stays null unless a loader sets it.
     */
    public static class Media {
        public String title = "";
        public String subtitle = "";
        public String artist = "";
        public String location = "";
        public String pictureArt = "";
        public String filePath = "";
        public String album;
        public String name = "";

        public boolean dir;
        public boolean category;

        public int id;
        public int albumId;

        public int total;
        public long duration;
        public int icon;
        public Object tag;
    }

    /**
     * Only loadGoogleDrive calls this, with null after items were filled, or with the exception
     * that stopped the load.
     */
    public interface ReloadCallback {
        void onFinish(Exception ex);
    }

    /**
     * Album art base URI; loaders append an album id with ContentUris to build the pictureArt
     * string.
     */
    Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");

    private String path;
    private final Context context;

    /**
     * Rebuilt by every reload, and getItems hands out this same list, so a holder of it sees the
     * next reload's contents.
     */
    private ArrayList<Media> items = new ArrayList<>();
    /**
     * Returned live by its getter, so rows a caller adds here are appended after the network
     * header on the next root reload.
     */
    private ArrayList<Media> networkStorage = new ArrayList<>();

    public ArrayList<Media> getNetworkStorage() {
        return networkStorage;
    }

    /**
     * Set only by reload(cb); the no-argument reload keeps whatever callback was stored before.
     */
    private ReloadCallback currentReloadCallback;

    private GoogleAccountCredential currentDriveCredential;
    private Drive currentDriveClient;
    private String currentDriveToken;
    /**
     * Starts empty so the first Drive load with a non-empty account name resets the cached
     * credential, client and token.
     */
    private String currentDriveAccount = "";

    public Library(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    /**
     * Reload library with callback
     * @param cb
     */
    public void reload(ReloadCallback cb) {
        // Stored before loading because the Drive loader, including its retry after account
        // recovery, reads it from this field.
        currentReloadCallback = cb;
        reload();
    }

    /**
     * Reload library
     */
    public void reload() {
        // Cleared first so every branch fills from empty; a path no branch matches leaves the list
        // empty.
        items.clear();

        if (path.equals("root")) {
            loadRoot();
        }
        else if (path.equals("music://")) {
            loadMusic();
        }
        else if (path.equals("music://all")) {
            loadMusicAll();
        }
        else if (path.startsWith("music://albums")) {
            loadMusicAlbums(path.replace("music://albums", ""));
        }
        else if (path.startsWith("music://genres")) {
            loadMusicGenres(path.replace("music://genres", ""));
        }
        else if (path.startsWith("music://artists")) {
            loadMusicArtists(path.replace("music://artists", ""));
        }
        else if (path.startsWith("music://playlists")) {
            loadMusicPlaylists(path.replace("music://playlists", ""));
        }
        else if (path.equals("video://")) {
            loadVideo();
        }
        else if (path.startsWith("video://")) {
            loadVideoItems(path.replace("video://", ""));
        }
        else if (path.startsWith("file://")) {
            if (path.length() == 7)
                path += "/storage";
            loadLocal(path);
        }
        else if (path.startsWith("network://google-drive")) {
            loadGoogleDrive(path.replace("network://google-drive", ""));
        }
    }

    private void loadGoogleDrive(final String s) {
        // The leading slash makes ss[0] empty, so "/<account>/<folder>" splits into three parts; a
        // lone "" splits into one part and returns without any callback.
        final String[] ss = s.split("/");
        String account_name;
        String parent_id = null;
        if (ss.length == 1)
            return;
        else {
            account_name = ss[1];
            if (ss.length > 2)
                parent_id = ss[2];
        }


        // After a successful recovery the whole load runs again, with a new client and token, on a
        // new thread, because the Drive calls block.
        GoogleDriveHelper.GetAccountCallback recoverCallback = new GoogleDriveHelper.GetAccountCallback() {
            @Override
            public void onResult(Exception ex, String accountName) {
                if (ex != null) {
                    ex.printStackTrace();
                    if (currentReloadCallback != null)
                        currentReloadCallback.onFinish(ex);
                } else {
                    // Dropping the client forces the retried load to build a new credential,
                    // client and token.
                    currentDriveClient = null;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadGoogleDrive(s);
                        }
                    }).start();
                }
            }
        };

        try {
            // A different account invalidates everything cached for the previous one.
            if(!currentDriveAccount.equals(account_name)) {
                currentDriveAccount = account_name;
                currentDriveClient = null;
                currentDriveCredential = null;
                currentDriveToken = null;
            }
            if(currentDriveClient == null) {
                // The context must be an Activity for Drive paths, since it is cast here and in
                // the recovery call.
                currentDriveCredential = GoogleDriveHelper.createCredential((Activity) context, account_name);
                currentDriveClient = GoogleDriveHelper.getService((Activity) context, currentDriveCredential);
                try {
                    // If fetching the token fails, it is only logged, and currentDriveToken keeps
                    // whatever it held before for this account (null after a change of account).
                    currentDriveToken = currentDriveCredential.getToken();
                } catch (GoogleAuthException e) {
                    e.printStackTrace();
                }
            }
            // parent_id stays null when the path names only an account; the returned DriveMedia
            // rows are added to items directly.
            ArrayList<GoogleDriveHelper.DriveMedia> files = GoogleDriveHelper.getFiles(currentDriveClient, account_name, currentDriveToken, parent_id);
            items.addAll(files);
            if (currentReloadCallback != null)
                currentReloadCallback.onFinish(null);

        } catch (UserRecoverableAuthIOException e) {
            //we need recover account
            e.printStackTrace();
            // This catch has to stay ahead of the IOException one, because the recoverable
            // exception is an IOException subtype; no callback fires here, and recoverCallback
            // reports or reloads once recovery ends.
            GoogleDriveHelper.recoverAccount((Activity) context, e.getIntent(), recoverCallback);
        } catch (IOException e) {
            // Other I/O failures go to the callback; items may hold nothing from this load.
            e.printStackTrace();
            if (currentReloadCallback != null)
                currentReloadCallback.onFinish(e);
        }
    }

    private void loadLocal(String path) {
        File current = new File(path.substring(7));
        if (current.isDirectory()) {
            // Files are gathered apart so the list shows every directory first, then every file,
            // each group in listFiles order.
            ArrayList<Media> files = new ArrayList<>();
            // listFiles() returns null when the directory can't be read
            File[] children = current.listFiles();
            if (children != null) {
                for (File item : children) {
                    Media media = new Media();
                    media.location = media.subtitle = "file://" + item.getAbsolutePath();
                    media.name = media.title = item.getName();
                    media.dir = item.isDirectory();
                    if (media.dir) {
                        // Counts the children, or 0 when they can't be listed; 0 and 1 both take
                        // the " item" ending, 2 gives "2 items".
                        media.total = item.listFiles() != null ? item.listFiles().length : 0;
                        media.subtitle = media.total + (media.total > 1 ? " items" : " item");
                        media.icon = R.drawable.ic_folder_open_white_24dp;
                        items.add(media);
                    }
                    else {
                        media.icon = R.drawable.ic_insert_drive_file_white_24dp;
                        files.add(media);
                    }
                }
            }
            items.addAll(files);
        }
    }

    private void loadVideoItems(String s) {
        Cursor cur = MediaStoreHelper.getAllVideo(context);
        while(cur.moveToNext()) {
            int colindex = cur.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
            int bid = cur.getInt(colindex);
            if (bid == Integer.parseInt(s)) {
                Media media = new Media();
                media.albumId = bid;
                colindex = cur.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                media.album = cur.getString(colindex);
                colindex = cur.getColumnIndex(MediaStore.Video.Media._ID);
                media.id = cur.getInt(colindex);
                colindex = cur.getColumnIndex(MediaStore.Video.Media.DATA);
                media.location = media.subtitle = "file://" + cur.getString(colindex);
                colindex = cur.getColumnIndex(MediaStore.Video.Media.TITLE);
                media.title = cur.getString(colindex);
                colindex = cur.getColumnIndex(MediaStore.Video.Media.DURATION);
                media.duration = cur.getLong(colindex);
                // Thumbnail looked up per matching video by its MediaStore id.
                media.pictureArt = MediaStoreHelper.getVideoThumbnail(context, media.id);
                media.icon = R.drawable.ic_movie_white_24dp;
                items.add(media);
            }
        }
        cur.close();
    }

    /**
     * Collapses all videos to one row per bucket; a repeated bucket id keeps the last display name
     * seen, and row order follows HashMap iteration.
     */
    private void loadVideo() {
        Cursor cur = MediaStoreHelper.getAllVideo(context);
        HashMap<Integer, String> res = new HashMap<>();
        while(cur.moveToNext()) {
            int colindex = cur.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
            int bid = cur.getInt(colindex);
            colindex = cur.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            String bname = cur.getString(colindex);
            res.put(bid, bname);
        }
        cur.close();

        for (int id : res.keySet()) {
            Media media = new Media();
            media.id = id;
            media.name = media.title = res.get(id);
            media.dir = true;
            media.icon = R.drawable.ic_video_library_white_24dp;
            media.location = media.subtitle = "video://" + id;
            items.add(media);
        }
    }

    /**
     * Reads only the cursor's current row, so callers must have moved onto a row of an audio query
     * that provides these columns; shared by every track list.
     */
    private Media buildMusicMedia(Cursor cur) {
        Media media = new Media();
        int colindex = cur.getColumnIndex(MediaStore.Audio.Media._ID);
        media.id = cur.getInt(colindex);
        colindex = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        media.artist = media.subtitle = cur.getString(colindex);
        colindex = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
        media.title = cur.getString(colindex);
        colindex = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        media.album = cur.getString(colindex);
        colindex = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        media.albumId = cur.getInt(colindex);
        colindex = cur.getColumnIndex(MediaStore.Audio.Media.DURATION);
        media.duration = cur.getLong(colindex);
        colindex = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
        media.filePath = "file://" + cur.getString(colindex);
        // Art is keyed by the track's album id, so tracks of one album share one art URI.
        media.pictureArt = ContentUris.withAppendedId(ART_CONTENT_URI, media.albumId).toString();
        media.icon = R.drawable.ic_audiotrack_white_24dp;
        media.location = media.filePath;
        return media;
    }

    private void loadMusicAll() {
        Cursor cur = MediaStoreHelper.getAllTracks(context);
        while(cur.moveToNext()) {
            items.add(buildMusicMedia(cur));
        }
        cur.close();
    }

    private void loadMusicAlbums(String s) {
        // An empty suffix lists albums; otherwise the suffix is "/<id>" and substring(1) drops the
        // slash.
        if (s.length() == 0) {
            Cursor cur = MediaStoreHelper.getAllUniqueAlbums(context);
            while(cur.moveToNext()) {
                Media media = new Media();
                int colindex = cur.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
                media.album = media.title = cur.getString(colindex);
                colindex = cur.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
                media.artist = media.subtitle = cur.getString(colindex);
                colindex = cur.getColumnIndex(MediaStore.Audio.Albums._ID);
                media.id = cur.getInt(colindex);
                colindex = cur.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
                media.total = cur.getInt(colindex);

                // Here the row is an album, so its own _ID is the album id for the art URI.
                media.pictureArt = ContentUris.withAppendedId(ART_CONTENT_URI, media.id).toString();
                media.icon = R.drawable.ic_library_music_white_24dp;
                media.dir = true;
                media.location = "music://albums/" + media.id;
                items.add(media);
            }
            cur.close();
        }
        else {
            String album_id = s.substring(1);
            Cursor cur = MediaStoreHelper.getAlbumItems(context, album_id);
            while(cur.moveToNext()) {
                items.add(buildMusicMedia(cur));
            }
            cur.close();
        }
    }

    private void loadMusicGenres(String s) {
        if (s.length() == 0) {
            Cursor cur = MediaStoreHelper.getAllUniqueGenres(context);
            while(cur.moveToNext()) {
                Media media = new Media();
                int colindex = cur.getColumnIndex(MediaStore.Audio.Genres.NAME);
                media.name = media.title = cur.getString(colindex);
                colindex = cur.getColumnIndex(MediaStore.Audio.Genres._ID);
                media.id = cur.getInt(colindex);
                media.location = media.subtitle = "music://genres/" + media.id;
                media.icon = R.drawable.ic_library_music_white_24dp;
                media.dir = true;
                items.add(media);
            }
            cur.close();

        }
        else {
            // Genre and playlist ids are parsed as long, while album and artist ids are passed on
            // as strings.
            long id = Long.parseLong(s.substring(1));
            Cursor cur = MediaStoreHelper.getGenreItems(context, id);
            while(cur.moveToNext()) {
                items.add(buildMusicMedia(cur));
            }
            cur.close();
        }
    }

    private void loadMusicArtists(String s) {
        if (s.length() == 0) {
            Cursor cur = MediaStoreHelper.getAllUniqueArtists(context);
            while(cur.moveToNext()) {
                Media media = new Media();
                int colindex = cur.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
                media.artist = media.title = cur.getString(colindex);
                colindex = cur.getColumnIndex(MediaStore.Audio.Artists._ID);
                media.id = cur.getInt(colindex);
                colindex = cur.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
                media.total = cur.getInt(colindex);
                // Same ending rule as folders: 0 or 1 gives " song", more gives " songs".
                media.subtitle = media.total + (media.total > 1 ? " songs" : " song");
                media.icon = R.drawable.ic_library_music_white_24dp;
                media.location = "music://artists/" + media.id;
                media.dir = true;
                items.add(media);
            }
            cur.close();

        }
        else {
            String artistId = s.substring(1);
            Cursor cur = MediaStoreHelper.getArtistItems(context, artistId);
            while(cur.moveToNext()) {
                items.add(buildMusicMedia(cur));
            }
            cur.close();
        }
    }

    private void loadMusicPlaylists(String s) {
        if (s.length() == 0) {
            Cursor cur = MediaStoreHelper.getAllUniquePlaylists(context);
            while(cur.moveToNext()) {
                Media media = new Media();
                int colindex = cur.getColumnIndex(MediaStore.Audio.Playlists.NAME);
                media.name = media.title = cur.getString(colindex);
                colindex = cur.getColumnIndex(MediaStore.Audio.Playlists._ID);
                media.id = cur.getInt(colindex);
                media.dir = true;
                media.location = media.subtitle = "music://playlists/" + media.id;
                media.icon = R.drawable.ic_library_music_white_24dp;
                items.add(media);
            }
            cur.close();

        }
        else {
            long id = Long.parseLong(s.substring(1));
            Cursor cur = MediaStoreHelper.getPlaylistItems(context, id);
            while(cur.moveToNext()) {
                items.add(buildMusicMedia(cur));
            }
            cur.close();
        }
    }

    /**
     * Fixed five-row menu; each location is a prefix that reload sends to one of the music
     * loaders.
     */
    private void loadMusic() {
        Media media = new Media();
        media.title = "Albums";
        media.dir = true;
        media.icon = R.drawable.ic_library_music_white_24dp;
        media.subtitle = "music://albums";
        media.location = "music://albums";
        items.add(media);

        Media media1 = new Media();
        media1.title = "Artists";
        media1.dir = true;
        media1.icon = R.drawable.ic_library_music_white_24dp;
        media1.subtitle = "music://artists";
        media1.location = "music://artists";
        items.add(media1);

        Media media2 = new Media();
        media2.title = "Genres";
        media2.dir = true;
        media2.icon = R.drawable.ic_library_music_white_24dp;
        media2.subtitle = "music://genres";
        media2.location = "music://genres";
        items.add(media2);

        Media media3 = new Media();
        media3.title = "Playlists";
        media3.dir = true;
        media3.icon = R.drawable.ic_library_music_white_24dp;
        media3.subtitle = "music://playlists";
        media3.location = "music://playlists";
        items.add(media3);

        Media media4 = new Media();
        media4.title = "All Tracks";
        media4.dir = true;
        media4.icon = R.drawable.ic_library_music_white_24dp;
        media4.subtitle = "music://all";
        media4.location = "music://all";
        items.add(media4);
    }

    /**
     * Root page: a local header, three fixed entries, a network header, then the caller-supplied
     * network rows.
     */
    private void loadRoot() {
        Media localHeader = new Media();
        localHeader.title = "LOCAL STORAGE";
        localHeader.category = true;
        items.add(localHeader);

        Media localStorage = new Media();
        localStorage.title = "Local Storage";
        localStorage.dir = true;
        localStorage.icon = R.drawable.ic_folder_open_white_24dp;
        localStorage.subtitle = "file://";
        localStorage.location = "file://";
        items.add(localStorage);

        Media video = new Media();
        video.title = "Video";
        video.dir = true;
        video.icon = R.drawable.ic_video_library_white_24dp;
        video.subtitle = "video://";
        video.location = "video://";
        items.add(video);

        Media music = new Media();
        music.title = "Music";
        music.dir = true;
        music.icon = R.drawable.ic_library_music_white_24dp;
        music.subtitle = "music://";
        music.location = "music://";
        items.add(music);

        Media networkHeader = new Media();
        networkHeader.title = "NETWORK STORAGE";
        networkHeader.category = true;
        items.add(networkHeader);

        // The same Media objects from networkStorage are appended, not copies, so changes to them
        // show in this list.
        items.addAll(networkStorage);
    }

    /**
     * Get list of items for library
     * @return
     */
    public ArrayList<Media> getItems() {
        // The live list that the next reload clears and refills.
        return items;
    }
}
