package io.vov.vitamio;

import android.app.Activity;

import io.vov.vitamio.utils.ContextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for Vitamio's io.vov.vitamio.LibsChecker, written from its callers (Init): makes the
 * library folder ready and holds there libffmpeg.0.so, the ffmpeg executable FFmpeg runs: a script
 * handing its arguments to the system's ffmpeg.
 */
public class LibsChecker {
    private static final String FFMPEG = "#!/bin/sh\nexec ffmpeg \"$@\"\n";

    public static boolean checkVitamioLibs(Activity context) {
        String path = ContextUtils.getDataDir(context) + "libs/";
        File dir = new File(path);
        dir.mkdirs();
        File ffmpeg = new File(dir, "libffmpeg.0.so");
        if (!ffmpeg.exists()) {
            try {
                FileOutputStream out = new FileOutputStream(ffmpeg);
                try {
                    out.write(FFMPEG.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                io.vov.vitamio.utils.Log.e("checkVitamioLibs", e);
            }
            ffmpeg.setExecutable(true, false);
        }
        Vitamio.setLibraryPath(path);
        return true;
    }
}
