package io.vov.vitamio.utils;

import android.content.Context;

/**
 * Stand-in for Vitamio's io.vov.vitamio.utils.ContextUtils, written from its callers (Init,
 * LibsChecker): the app's data folder with a trailing "/".
 */
public class ContextUtils {
    public static String getDataDir(Context context) {
        return context.getApplicationInfo().dataDir + "/";
    }
}
