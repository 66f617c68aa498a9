package io.vov.vitamio.utils;

/**
 * Stand-in for Vitamio's io.vov.vitamio.utils.Log, written from its callers (Init): logs an error
 * with its throwable under the tag "Vitamio".
 */
public class Log {
    public static void e(String msg, Throwable t) {
        android.util.Log.e("Vitamio", msg, t);
    }
}
