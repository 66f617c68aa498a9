package android.support.v4.lib12.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.WindowManager;
import android.widget.ListAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers for files, strings and dialogs. The dialogs are returned unshown.
 */
public class Util {

    /**
     * A random number between min and max, both included. The range is counted in long, so max
     * may be Integer.MAX_VALUE.
     */
    public static int random(int min, int max) {
        return (int) (min + (long) (Math.random() * ((long) max - min + 1)));
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of s.
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String URLEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String URLDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The extension of the last path segment with its leading dot (".mp4"), or "" when it has none.
     */
    public static String getExtension(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /**
     * The whole file as UTF-8 text, or null when it can't be read.
     */
    public static String read(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pipe(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    public static void write(File file, String text) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                pipe(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Copies a raw resource to destPath. Only a destination that can't be opened is thrown; a
     * failure while copying is logged.
     */
    public static void copyRaw(Context context, int rawId, String destPath) throws FileNotFoundException {
        OutputStream out = new FileOutputStream(destPath);
        InputStream in = context.getResources().openRawResource(rawId);
        try {
            pipe(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Deletes a file, or a folder with everything in it and the folder itself.
     */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Extracts zip into dir, creating dir and the folders the entries need.
     */
    public static void unzip(File zip, File dir) throws IOException {
        dir.mkdirs();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        pipe(in, out);
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * "1.5 kB" with si (units of 1000), "1.5 KiB" without (units of 1024).
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /**
     * 3723000 gives "01:02:03".
     */
    public static String convertMilisecondsToHhMmSs(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Flips the window's fullscreen flag: on when it was off, off when it was on.
     */
    public static void toggleFullscreen(Activity activity) {
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        attrs.flags ^= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        activity.getWindow().setAttributes(attrs);
    }

    public static MaterialDialog createErrorDialog(Context context, int message) {
        return createErrorDialog(context, "Error", context.getString(message));
    }

    public static MaterialDialog createErrorDialog(Context context, int title, int message) {
        return createErrorDialog(context, context.getString(title), context.getString(message));
    }

    public static MaterialDialog createErrorDialog(Context context, String title, String message) {
        return new MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .positiveText(android.R.string.ok)
                .build();
    }

    /**
     * OK runs onOk (when not null), Cancel only closes the dialog.
     */
    public static MaterialDialog createConfirmationDialog(Context context, String title, String message, final Runnable onOk) {
        return new MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (onOk != null) {
                            onOk.run();
                        }
                    }
                })
                .build();
    }

    public static MaterialDialog createRetryDialog(Context context, String title, String message, Runnable retry) {
        return createRetryDialog(context, title, message, retry, null);
    }

    /**
     * Retry runs retry; Cancel (which cancels the dialog) or Back runs cancel (when not null).
     */
    public static MaterialDialog createRetryDialog(Context context, String title, String message, final Runnable retry, final Runnable cancel) {
        return new MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .positiveText("Retry")
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        retry.run();
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (cancel != null) {
                            cancel.run();
                        }
                    }
                })
                .build();
    }

    /**
     * A list of the adapter's rows (each row's item as text); a tap calls callback with the row's
     * view, index and text.
     */
    public static MaterialDialog createListDialog(Context context, String title, ListAdapter adapter, MaterialDialog.ListCallback callback) {
        CharSequence[] items = new CharSequence[adapter.getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(adapter.getItem(i));
        }
        return new MaterialDialog.Builder(context)
                .title(title)
                .items(items)
                .itemsCallback(callback)
                .build();
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
