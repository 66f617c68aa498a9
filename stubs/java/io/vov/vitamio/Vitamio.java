package io.vov.vitamio;

/**
 * Stand-in for Vitamio's io.vov.vitamio.Vitamio, written from its callers (Init): only the library
 * folder, the app's data folder + "libs/", set by LibsChecker.checkVitamioLibs.
 */
public class Vitamio {
    private static String libraryPath;

    static void setLibraryPath(String path) {
        libraryPath = path;
    }

    public static String getLibraryPath() {
        return libraryPath;
    }
}
