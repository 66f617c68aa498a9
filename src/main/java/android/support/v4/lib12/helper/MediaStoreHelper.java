/*
 * Each public method picks a content URI, a projection, an optional filter and a sort column, and
 * hands them to query(), which passes them straight to the ContentResolver. Filters bind their
 * values through "?" arguments, so ids are never spliced into the SQL text. Every track query
 * shares TRACK_COLUMNS, so the same column positions hold for any of those cursors. The resolver
 * may return null, which only getVideoThumbnail checks for, and it is also the only method that
 * closes its own cursor.
 */
package android.support.v4.lib12.helper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Cursors over the MediaStore with the columns Library reads. The caller closes them.
 */
public class MediaStoreHelper {

    /**
     * Order matters: _ID is column 0 and DATA column 6 in every track cursor, so reordering would
     * shift the columns seen by any caller reading by position.
     */
    private static final String[] TRACK_COLUMNS = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA
    };

    public static Cursor getAllVideo(Context context) {
        // BUCKET_ID and BUCKET_DISPLAY_NAME give each video's folder, so rows can be grouped by
        // folder.
        String[] columns = {
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DURATION
        };
        return query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Video.Media.TITLE);
    }

    /**
     * The file:// URI of the thumbnail the media store keeps for the video, or "" when it has none.
     */
    public static String getVideoThumbnail(Context context, int id) {
        Cursor cur = query(context, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Thumbnails.DATA},
                MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[]{String.valueOf(id)}, null);
        // A null cursor and a video with no thumbnail row give the same empty result.
        if (cur == null) {
            return "";
        }
        try {
            // Only the first row is read, so a video with several thumbnail rows gets whichever
            // the provider returns first; DATA is the only projected column, hence index 0.
            return cur.moveToFirst() ? "file://" + cur.getString(0) : "";
        } finally {
            cur.close();
        }
    }

    /**
     * A thumbnail made from the video at location ("file://..."), or null when none can be made.
     * Slow: call it off the main thread.
     */
    public static Bitmap getVideoBitmap(Context context, String location) {
        return ThumbnailUtils.createVideoThumbnail(location.replaceFirst("^file://", ""), MediaStore.Video.Thumbnails.MINI_KIND);
    }

    public static Cursor getAllTracks(Context context) {
        // In SQL a NULL IS_MUSIC fails "!=0" just as 0 does, so only rows flagged as music are
        // kept.
        return query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS,
                MediaStore.Audio.Media.IS_MUSIC + "!=0", null, MediaStore.Audio.Media.TITLE);
    }

    public static Cursor getAlbumItems(Context context, String albumId) {
        // Sorted by TRACK so an album lists in track-number order.
        return query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS,
                MediaStore.Audio.Media.ALBUM_ID + "=?", new String[]{albumId}, MediaStore.Audio.Media.TRACK);
    }

    /**
     * Library passes the artist's _ID here.
     */
    public static Cursor getArtistItems(Context context, String artistId) {
        return query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS,
                MediaStore.Audio.Media.ARTIST_ID + "=?", new String[]{artistId}, MediaStore.Audio.Media.TITLE);
    }

    public static Cursor getGenreItems(Context context, long genreId) {
        // The members URI already limits rows to the genre on the "external" volume, so no
        // selection is needed; getPlaylistItems works the same way and sorts by the playlist's own
        // order.
        return query(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId), TRACK_COLUMNS,
                null, null, MediaStore.Audio.Media.TITLE);
    }

    public static Cursor getPlaylistItems(Context context, long playlistId) {
        return query(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), TRACK_COLUMNS,
                null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
    }

    public static Cursor getAllUniqueAlbums(Context context) {
        String[] columns = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };
        return query(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Audio.Albums.ALBUM);
    }

    public static Cursor getAllUniqueGenres(Context context) {
        String[] columns = {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
        return query(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Audio.Genres.NAME);
    }

    public static Cursor getAllUniqueArtists(Context context) {
        String[] columns = {
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        };
        return query(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Audio.Artists.ARTIST);
    }

    public static Cursor getAllUniquePlaylists(Context context) {
        String[] columns = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        return query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Audio.Playlists.NAME);
    }

    private static Cursor query(Context context, Uri uri, String[] columns, String selection, String[] args, String order) {
        return context.getContentResolver().query(uri, columns, selection, args, order);
    }
}
