package io.vov.vitamio.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for Vitamio's io.vov.vitamio.utils.IOUtils, written from its callers (Init): closes,
 * ignoring null and errors.
 */
public class IOUtils {
    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
        }
    }
}
