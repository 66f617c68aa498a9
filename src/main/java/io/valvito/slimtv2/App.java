/*
 * Application subclass that sets up a process-wide LocalBroadcastManager and initialises Data when
 * the app is created, then offers static helpers used across the app. Most helpers drive
 * DownloadService by sending start-service intents: the "action" extra selects the operation and
 * the "xid" extra names the job. The record and proxy starters also return a MediaServer download
 * URL for a temp folder derived from the target file. Other helpers resolve storage directories,
 * fetch script patches in the background into the patch directory, and lazily build cached
 * analytics trackers. Every static broadcast and receiver helper needs onCreate to have run first.
 */
package io.valvito.slimtv2;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.lib12.helper.Util;
import android.support.v4.lib12.source.Datasource;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;

import io.valvito.slimtv2.data.Data;
import io.valvito.slimtv2.service.DownloadService;
import io.valvito.slimtv2.service.MediaPlayerService;
import io.valvito.slimtv2.service.MediaServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class App extends Application {
    public static final String PACKAGE = "io.valvito.slimtv2";
    public static final String LOG_PATH = Environment.getExternalStorageDirectory()+"/stream.txt";
    /**
     * Set only in onCreate. Every static broadcast and receiver helper dereferences it, so calling
     * them before the Application is created throws NullPointerException.
     */
    private static LocalBroadcastManager eventServer;
    /**
     * Stored from outside through setService; isServiceRunning only reports whether a reference
     * has been stored here, not the service's real lifecycle state.
     */
    private DownloadService service;
    private MediaPlayerService player;
    
    public static final String PATCH_ACTIVITY = "activity.patch.js";
    public static final String PATCH_PLAYER = "player.patch.js";
    public static final String PATCH_FFMPEG = "ffmpeg.patch.js";

    public DownloadService getService() {
        return service;
    }

    public void setService(DownloadService service) {
        this.service = service;
    }

    public boolean isServiceRunning() {
        return (service==null)?false:true;
    }

    public MediaPlayerService getPlayer() {
        return player;
    }

    public void setPlayer(MediaPlayerService player) {
        this.player = player;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before Data.init, so code run during that initialisation can already use the
        // static broadcast helpers.
        eventServer = LocalBroadcastManager.getInstance(this);
        Data.init(this);
    }

    public static void broadcast(Intent i) {
        App.eventServer.sendBroadcast(i);
    }

    /**
     * The event string becomes the intent action, so receivers must register an IntentFilter for
     * exactly that string.
     */
    public static void broadcastEvent(String e) {
        Intent i = new Intent(e);
        App.eventServer.sendBroadcast(i);
    }

    /**
     * The Sync variants block and dispatch to matching receivers before returning, while the plain
     * variants queue delivery for later.
     */
    public static void broadcastEventSync(String e) {
        Intent i = new Intent(e);
        App.eventServer.sendBroadcastSync(i);
    }

    public static void broadcastSync(Intent i) {
        App.eventServer.sendBroadcastSync(i);
    }

    public static void receiver(BroadcastReceiver rec, IntentFilter i) {
        App.eventServer.registerReceiver(rec, i);
    }

    public static void receiverStop(BroadcastReceiver rec) {
        App.eventServer.unregisterReceiver(rec);
    }

    /**
     * Null, blank, or Datasource-unparsable input shows an error dialog instead. Otherwise
     * MainActivity gets the raw input under "url", plus each extras entry copied by key; for
     * example, extras {"title":"News"} adds a "title" extra.
     */
    public static void play(Context ctx, String input, Map<String, String> extras) {
        if (input==null || input.trim().equals("")) {
            Util.createErrorDialog(ctx, R.string.error_source_empty).show();
        } else {
            Datasource ds = new Datasource(input);
            if (ds.getUrl()==null) {
                Util.createErrorDialog(ctx, R.string.error_source_empty).show();
            } else {
                Intent intent = new Intent(ctx, MainActivity.class);
                intent.putExtra("url", input);
                if (extras!=null) {
                    for (String key : extras.keySet()) {
                        intent.putExtra(key, extras.get(key));
                    }
                }
                // NO_HISTORY keeps the launched activity out of the back stack once the user
                // leaves it.
                intent.setFlags(intent.getFlags() |
                        Intent.FLAG_ACTIVITY_NO_HISTORY);
                ctx.startActivity(intent);
            }
        }
    }

    /**
     * The target directory comes from the "download_folder" preference, defaulting to the public
     * Downloads path. That path has no trailing slash, so filename must start with "/" for the
     * concatenation to form a valid path.
     */
    public static String startRecordService(Context ctx, String url, String title, String filename, String xid) {
        String dir = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("download_folder",
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                .getAbsolutePath());
        Intent i = new Intent(ctx, DownloadService.class);
        i.putExtra("logpath", LOG_PATH);
        i.putExtra("url", url);
        i.putExtra("title", title);
        i.putExtra("filename", dir + filename);
        i.putExtra("xid", xid);
        i.putExtra("action", DownloadService.INTENT_ACTION_RECORD);
        ctx.startService(i);
        File file = new File(dir + filename);
        // Example: dir "/sdcard/Download" and filename "/show.ts" give the file
        // /sdcard/Download/show.ts and the temp folder /sdcard/Download/show_ts_temp, which is
        // passed to MediaServer.getDownloadUrl.
        String temp_folder = file.getParent() + "/" + file.getName().replace(".", "_") + "_temp";
        return MediaServer.getDownloadUrl(ctx, temp_folder);
    }

    /**
     * The job is identified only by xid, the same key startRecordService sent with the record
     * action.
     */
    public static void stopRecordService(Context ctx, String xid) {
        Intent istop = new Intent(ctx, DownloadService.class);
        istop.putExtra("xid", xid);
        istop.putExtra("action", DownloadService.INTENT_ACTION_STOP_RECORD);
        ctx.startService(istop);
    }

    /**
     * Same flow as recording, but into the app cache directory and without the "_temp" suffix. For
     * example, filename "/live.m3u8" maps to the folder <cache>/live_m3u8.
     */
    public static String startProxyService(Context ctx, String url, String title, String filename, String xid) {
        String dir = ctx.getCacheDir().getAbsolutePath();
        Intent i = new Intent(ctx, DownloadService.class);
        i.putExtra("logpath", LOG_PATH);
        i.putExtra("url", url);
        i.putExtra("title", title);
        i.putExtra("filename", dir+filename);
        i.putExtra("xid", xid);
        i.putExtra("action", DownloadService.INTENT_ACTION_PROXY);
        ctx.startService(i);
        File file = new File(dir + filename);
        String temp_folder = file.getParent() + "/" + file.getName().replace(".", "_");
        return MediaServer.getDownloadUrl(ctx, temp_folder);
    }

    public static void stopProxyService(Context ctx, String xid) {
        Intent istop = new Intent(ctx, DownloadService.class);
        istop.putExtra("xid", xid);
        istop.putExtra("action", DownloadService.INTENT_ACTION_STOP_PROXY);
        ctx.startService(istop);
    }

    /**
     * The init, start-ongoing and stop-ongoing requests carry only an action and no xid, so they
     * address the service as a whole rather than one job.
     */
    public static void initService(Context ctx) {
        Intent i = new Intent(ctx, DownloadService.class);
        i.putExtra("action", DownloadService.INTENT_ACTION_INIT);
        ctx.startService(i);
    }

    public static void startService(Context ctx) {
        Intent i = new Intent(ctx, DownloadService.class);
        i.putExtra("action", DownloadService.INTENT_ACTION_START_ONGOING);
        ctx.startService(i);
    }

    public static void stopService(Context ctx) {
        Intent istop = new Intent(ctx, DownloadService.class);
        istop.putExtra("action", DownloadService.INTENT_ACTION_STOP_ONGOING);
        ctx.startService(istop);
    }

    /**
     * Ends a single worker, chosen by the xid it was started with.
     */
    public static void stopWorkerService(Context ctx, String xid) {
        Intent istop = new Intent(ctx, DownloadService.class);
        istop.putExtra("action", DownloadService.INTENT_ACTION_STOP_WORKER);
        istop.putExtra("xid", xid);
        ctx.startService(istop);
    }

    /**
     * Throws when getExternalFilesDir returns null, meaning external storage is unavailable.
     * Otherwise it creates the thumbs subfolder on first use.
     */
    public static String getThumbnailDir(Context ctx) throws FileNotFoundException {
        File picDir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (picDir==null)
            throw new FileNotFoundException("External storage not mounted");
        String path = picDir.getAbsolutePath()+"/thumbs";
        File file = new File(path);
        if (!file.exists())
            file.mkdirs();
        return path;
    }

    public static String getFilesDir(Context ctx) throws FileNotFoundException {
        File dir = ctx.getExternalFilesDir(null);
        if (dir==null)
            throw new FileNotFoundException("External storage not mounted");
        if (!dir.exists())
            dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getCacheDir(Context ctx) {
        return ctx.getCacheDir().getAbsolutePath();
    }

    /**
     * Only builds the path; the directory is created later by the patch download's mkdirs call
     * before copying.
     */
    public static String getPatchDir(Context ctx) {
        return ctx.getFilesDir().getAbsolutePath() + "/patch";
    }

    /**
     * Runs the three fetches off the main thread. Each fetch is itself asynchronous through
     * AsyncHttpClient, so the task ends before the downloads finish, and they can complete in any
     * order.
     */
    public static void getPatch(final Context ctx) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                App.getPatch(ctx, PATCH_ACTIVITY);
                App.getPatch(ctx, PATCH_PLAYER);
                App.getPatch(ctx, PATCH_FFMPEG);
                return null;
            }
        }.execute();
    }

    /**
     * The server base comes from the "patch-server" preference. The request appends the file name
     * and a fixed ver=25, downloads to a cache file named after jsFile, and then copies that file
     * into the patch directory.
     */
    public static void getPatch(final Context ctx, final String jsFile) {
        String patchUrl = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("patch-server", "http://updates.example/patch?");
        if ("release".equals("debug"))
            patchUrl = "http://updates.example/patch/beta.php?";
        AsyncHttpRequest req = new AsyncHttpRequest(
                Uri.parse(patchUrl + "file=" + jsFile + "&ver=25"),
                "GET");
        String tempFile = ctx.getCacheDir() + "/" + jsFile;
        AsyncHttpClient.getDefaultInstance().executeFile(req, tempFile, new AsyncHttpClient.FileCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, File result) {
                if (e != null) {
                    e.printStackTrace();
                } else {
                    // Only a 200 response with a file replaces the patch. The existing copy is
                    // deleted before copying, so a failed copy leaves no patch in place. The
                    // cached download is removed either way.
                    if (source.code()==200 && result!=null) {
                        String patchPath = App.getPatchDir(ctx) + "/" + jsFile;
                        File patchFile = new File(patchPath);
                        if (patchFile.exists())
                            patchFile.delete();
                        patchFile.getParentFile().mkdirs();
                        try {
                            Util.copy(result, patchFile);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        result.delete();
                    }
                }
            }
        });
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Writing needs a fully mounted volume; the readable check below also accepts a read-only
        // mount.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public static String getPluginPath(Context ctx) {
        // A single-level mkdir is enough because the directory returned by getFilesDir is created
        // by Context itself.
        File dir = new File(ctx.getFilesDir().getAbsolutePath()+"/plugins");
        if (!dir.exists())
            dir.mkdir();
        return dir.getAbsolutePath();
    }

    // Analytics Tracker
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    private String PROPERTY_ID = "UA-XXXXXXXX-X";

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    /**
     * Lazily creates one tracker per name and caches it. APP_TRACKER is built from PROPERTY_ID,
     * while GLOBAL and ECOMMERCE each get their own tracker built from the same
     * R.xml.global_tracker configuration. Synchronisation stops concurrent first calls from
     * creating duplicates, and advertising-ID collection is enabled on each new tracker.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker;
            if (trackerId == TrackerName.APP_TRACKER) {
                tracker = analytics.newTracker(PROPERTY_ID);
            } else {
                tracker = analytics.newTracker(R.xml.global_tracker);
            }
            mTrackers.put(trackerId, tracker);
            tracker.enableAdvertisingIdCollection(true);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Sends an event hit with the fixed category "user action". Because the method is static and
     * synchronized, it locks on App.class, separately from getTracker's instance lock.
     */
    public synchronized static void trackUserAction(Tracker tracker,
                                             String action,
                                             String label) {
        tracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory("user action")
                        .setAction(action)
                        .setLabel(label)
                        .build()
        );
    }

    public synchronized static void trackButtonHit(Tracker tracker, String button) {
        // Button presses are recorded with the action "buttons hit" and the button name as the
        // label.
        App.trackUserAction(tracker, "buttons hit", button);
    }
}
