package io.vov.vitamio;

import android.graphics.Bitmap;

/**
 * Stand-in for Vitamio's io.vov.vitamio.ThumbnailUtils, written from its callers (MediaView,
 * MediaSurface): hands on to android.media.ThumbnailUtils.
 */
public class ThumbnailUtils {
    public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
        return android.media.ThumbnailUtils.extractThumbnail(source, width, height);
    }
}
