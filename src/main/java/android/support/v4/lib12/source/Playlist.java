package android.support.v4.lib12.source;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Playlist {

    private ArrayList<Datasource> sources = new ArrayList<>();

    private String textSource;

    public String getTextSource() {
        return textSource;
    }

    public ArrayList<Datasource> getSources() {
        return sources;
    }

    public Playlist() {

    }

    /**
     * Create playlist from text source
     * @param source the playlist content
     */
    public Playlist(String source) {
        parse(source);
    }

    /**
     * Parse text source of playlist
     * @param source
     */
    public void parse(String source) {
        // The text is stored even when empty, and earlier sources are always cleared first.
        textSource = source;

        sources.clear();
        if (TextUtils.isEmpty(textSource))
            return;

        try {
            // The header is removed first. Splitting on "#EXTINF" removes the tag, so it is added
            // back before each fragment is parsed.
            String[] splits = textSource.replace("#EXTM3U", "").split("#EXTINF");
            for (String s : splits) {
                //skip empty fragment (for first fragment)
                String trimmed = s.replace("\n", "").trim();
                // Fragments of at most one character, once newlines are removed, are skipped; this
                // drops the empty piece in front of the first tag.
                if (TextUtils.isEmpty(trimmed) || trimmed.length() <= 1)
                    continue;

                Datasource ds = new Datasource("#EXTINF" + s);
                sources.add(ds);
            }
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Find datasource position by using source text
     * @param st source text to find
     * @return index of value, -1 if not found
     */
    public int getPositionOfSource(String st) {
        for (Datasource ds : sources) {
            // Compares full source text, which getSource may build and cache; the first match's
            // index is returned.
            if (ds.getSource().equals(st))
                return sources.indexOf(ds);
        }

        return -1;
    }

    /**
     * Parse and build playlist from url
     * @param path
     * @return
     * @throws IOException
     * @throws RuntimeException
     */
    public static Playlist fromFile(String path) throws IOException, RuntimeException {
        List<String> buffer = new ArrayList<>();
        Uri url = Uri.parse(path);
        BufferedReader in = new BufferedReader(
                new InputStreamReader(new URL(url.toString()).openStream()));
        String nl = "\n";
        String line;
        try {
            while ((line = in.readLine()) != null) {
                // Every line keeps its "\n" and is also joined with "\n", so blank lines appear
                // between lines; Datasource.parse skips them.
                buffer.add(line + nl);
            }
        } finally {
            in.close();
        }
        return new Playlist(TextUtils.join(nl, buffer));
    }

    /**
     * Scan all playlist items in android global media store
     * @param ctx
     * @return
     * @throws IOException
     * @throws RuntimeException
     */
    public static Playlist scanMedia(Context ctx) throws IOException, RuntimeException {
        Playlist p = new Playlist();

        ContentResolver cr = ctx.getContentResolver();

        String[] projection = null;
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        // A null projection returns all columns; only DATA is read.
        Cursor c = cr.query(uri, projection, selection, selectionArgs, sortOrder);

        try {
            while (c.moveToNext()) {
                final String filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.DATA));
                File file = new File(filePath);
                // Only existing files ending in ".m3u", in any case, are added, with the file name as
                // title and the path as url; their contents are not parsed.
                if (file.exists() && file.getName().toLowerCase().endsWith(".m3u")) {
                    Datasource ds = new Datasource();
                    ds.setTitleAndUrl(file.getName(), filePath);
                    p.sources.add(ds);
                }
            }
        } finally {
            c.close();
        }
        return p;
    }
}
