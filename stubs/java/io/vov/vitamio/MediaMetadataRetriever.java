/*
 * Wraps one platform retriever and ignores the constructor's context; paths with no scheme or a
 * file scheme open as local files.
 */
package io.vov.vitamio;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Stand-in for Vitamio's io.vov.vitamio.MediaMetadataRetriever, written from its callers
 * (MediaPlayerEx.getEmbeddedArt): hands on to android.media.MediaMetadataRetriever.
 */
public class MediaMetadataRetriever {
    private final android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();

    public MediaMetadataRetriever(Context context) {
    }

    public void setDataSource(String path) throws IOException {
        Uri uri = Uri.parse(path);
        try {
            if (uri.getScheme() == null || "file".equals(uri.getScheme()))
                retriever.setDataSource(uri.getPath());
            else
                retriever.setDataSource(path, new HashMap<String, String>());
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public byte[] getEmbeddedPicture() {
        return retriever.getEmbeddedPicture();
    }

    public void release() {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
