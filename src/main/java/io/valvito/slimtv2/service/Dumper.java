package io.valvito.slimtv2.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.lib12.helper.Util;
import android.support.v4.lib12.libs.FFmpeg;
import android.support.v4.lib12.service.AceClient;
import android.support.v4.lib12.service.SopClient;
import android.support.v4.lib12.service.WorkerService;
import android.support.v4.lib12.source.Datasource;
import android.util.Log;

import io.valvito.slimtv2.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each instance handles one download identified by xid, which keys its ongoing notification, its
 * broadcasts and its entry in the service.
 */
public class Dumper implements WorkerService.IWorker {

    /**
     * States roughly in the order a download passes through them: start() sets INIT, prepare()
     * PREPARED, exec() EXEC, the "Stream mapping:" line STARTED, onStreamReady() PLAYING,
     * produceStreams() CONCAT and onStreamFinish() FINISH.
     */
    public static final int STATE_INIT = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_EXEC = 3;
    public static final int STATE_STARTED = 4;
    public static final int STATE_PLAYING = 5;
    public static final int STATE_CONCAT = 6;
    public static final int STATE_FINISH = 7;
    /**
     * Event codes sent with xid through service.broadcast.
     */
    public static final int EVENT_START = 0;
    public static final int EVENT_READY = 1;
    public static final int EVENT_FINISH = 2;
    public static final int EVENT_INFO = 3;
    public static final int EVENT_STATUS = 4;
    public static final int EVENT_ERROR = 5;
    public static final int EVENT_TEMP_DIR = 6;
    public static final int EVENT_TIME = 7;
    private static final String TAG = "Dumper";
    protected final WorkerService service;
    protected String xid;
    protected String downloadUrl;
    protected boolean _stop;
    protected FFmpeg ffmpeg;
    protected int currentState;
    protected NotificationCompat.Builder notifBuilder;
    protected TaskStackBuilder stackBuilder;
    protected boolean processActive;
    /**
     * Set from the port argument of create(); used as the request code of the Open pending intent.
     */
    protected int id;
    protected Datasource url;
    protected String title;
    protected InputStream stdOut;
    private SopClient sopClient;
    private int sopServerPort;
    private int sopClientPort;
    private String sopUrl;
    private String aceUrl;
    private String filename;
    /**
     * Zero until the first finish notification; after that the random id is reused, so later calls
     * replace the same notification.
     */
    private int finishNotifId;
    private FileOutputStream logStream;
    private String logPath;
    private Process buildProcess;
    /**
     * Records which source client prepare() set up, so destroy() releases only that one.
     */
    private int mode = MODE_GENERAL;
    private AceClient aceClient;
    private final Timer timer;
    /**
     * Latest FFmpeg output line, written by onStreamInfo() and cleared by the timer after each
     * read, so each line is reported at most once.
     */
    private String lastInfo;
    private String currentDuration;
    /**
     * Kept so that onStreamFinish() can show the last error's message.
     */
    private Exception lastException;
    private File file;
    public static final int MODE_GENERAL = 1;
    public static final int MODE_SOP = 2;
    public static final int MODE_ACE = 3;
    public static final int MODE_HTTP = 4;
    private boolean streamStarted;

    /**
     * Builds a worker from the intent extras; the port becomes the worker id, and a missing title
     * falls back in the constructor.
     */
    public static Dumper create(WorkerService service, Intent intent, int port) {
        String data = intent.getStringExtra("url");
        String logpath = intent.getStringExtra("logpath");
        String title = intent.getStringExtra("title");
        String filename = intent.getStringExtra("filename");
        String xid = intent.getStringExtra("xid");
        Datasource url = new Datasource(data);
        return new Dumper(service, port, url, filename, xid, logpath, title);
    }

    public Dumper(WorkerService service, int id, Datasource url, String filename, String xid, String logpath, String title) {
        log("Init dumper");
        this.service = service;
        this.id = id;
        this.url = url;
        this.logPath = logpath;
        this.filename = filename;
        this.xid = xid;
        this.title = title;
        if(this.title == null) {
            this.title = "Download Stream";
        }
        // Created once and reused by activityIntent().
        this.stackBuilder = TaskStackBuilder.create(this.service);
        this.timer = new Timer();
    }

    /**
     * Builds the Open action: a video/mp4 view of the URL that MediaServer.getDownloadUrl returns
     * for the temp folder, where exec() writes play.m3u8. Because the request code is id and the
     * flag is FLAG_UPDATE_CURRENT, a later call updates the same pending intent instead of adding
     * a new one.
     */
    public PendingIntent activityIntent() {
        Uri url = Uri.parse(MediaServer.getDownloadUrl(this.service, getTempFolder()));
        Intent i = new Intent(Intent.ACTION_VIEW, url);
        i.setDataAndType(url, "video/mp4");
        this.stackBuilder.addNextIntent(i);
        return this.stackBuilder.getPendingIntent(this.id, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Asks DownloadService to stop the recording with this xid. A random request code gives each
     * call its own pending intent, so the Stop action and the delete intent are separate.
     */
    public PendingIntent stopIntent() {
        Intent istop = new Intent(this.service, DownloadService.class);
        istop.putExtra("xid", xid);
        istop.putExtra("action", DownloadService.INTENT_ACTION_STOP_RECORD);
        return PendingIntent.getService(this.service, Util.random(1, Integer.MAX_VALUE), istop, 0);
    }

    public void showNotification() {
        this.notifBuilder = new NotificationCompat.Builder(this.service);
        this.notifBuilder.setContentText("Downloading..");
        this.notifBuilder.setContentTitle(this.title);
        this.notifBuilder.setSmallIcon(R.drawable.download_small);
        this.notifBuilder.setTicker("Downloading " + title);
        // Built once: each activityIntent() call adds its view intent to the shared task stack.
        PendingIntent open = this.activityIntent();
        this.notifBuilder.addAction(R.drawable.play, "Open", open);
        this.notifBuilder.addAction(R.drawable.stop, "Stop", this.stopIntent());
        // Clearing the notification stops the download in the same way as the Stop button.
        this.notifBuilder.setDeleteIntent(this.stopIntent());
        this.notifBuilder.setContentIntent(open);
        service.notify(xid, this.notifBuilder.build());
    }

    /**
     * Needs showNotification() to have run first; until then notifBuilder is null.
     */
    public void updateNotification(String info) {
        this.notifBuilder.setContentText(info);
        service.notify(xid, this.notifBuilder.build());
    }

    public void showProcessNotification() {
        this.notifBuilder.setContentText("Processing download files..");
        this.notifBuilder.setTicker("Processing files: " + getCurrentPath());
        this.notifBuilder.setContentTitle(this.title);
        this.notifBuilder.setSmallIcon(R.drawable.download_small);
        // The builder still holds the download's Open and Stop actions.
        this.notifBuilder.mActions.clear();
        this.notifBuilder.addAction(R.drawable.stop, "Stop", this.stopIntent());
        this.notifBuilder.setDeleteIntent(this.stopIntent());
        service.notify(xid, this.notifBuilder.build());
    }

    /**
     * Uses its own builder and id instead of xid, so stop() can cancel the download notification
     * and still leave this one. Tapping it opens the result file and dismisses it.
     */
    public void showFinishNotification() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(getCurrentPath()));
        view.setDataAndType(Uri.parse(getCurrentPath()), "video/mp4");
        NotificationCompat.Builder b = new NotificationCompat.Builder(this.service);
        b.setContentText("Download finish");
        b.setContentTitle(this.title);
        b.setTicker("Download finish " + getCurrentPath());
        b.setAutoCancel(true);
        b.setContentIntent(PendingIntent.getActivity(service, Util.random(1, Integer.MAX_VALUE), view, 0));
        b.setSmallIcon(R.drawable.download_small);
        if (finishNotifId == 0) {
            finishNotifId = Util.random(10000, 20000);
        }
        service.notify(finishNotifId, b.build());
    }

    public String getCurrentPath() {
        return filename;
    }

    /**
     * Returns the parent of filename, for example "/sdcard/x" for "/sdcard/x/a.mp4". A bare name
     * such as "a.mp4" has no parent, so the public Downloads folder is used.
     */
    public String getCurrentFolder() {
        File f = new File(filename);
        String s = f.getParent();
        if (s == null) {
            s = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        return s;
    }

    /**
     * Every dot in the file name becomes an underscore. For example, "/sdcard/x/show.hd.mp4" gives
     * "/sdcard/x/show_hd_mp4_temp".
     */
    public String getTempFolder() {
        File f = new File(filename);
        String tempFolder = f.getName().replace(".", "_") + "_temp";
        return getCurrentFolder() + "/" + tempFolder;
    }

    @Override
    public void start() {
        log("Start dumper");
        _stop = false;
        try {
            File dir = new File(getCurrentFolder());
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }

            File tempFolder = new File(getTempFolder());
            if (tempFolder.exists()) {
                tempFolder.delete();
            }
            tempFolder.mkdirs();
            file = new File(getCurrentPath());

            log("Remove existing result file");
            // An old result is removed so the later join writes a new file.
            if (file.exists()) {
                file.delete();
            }

            // showNotification() must come before prepare(), because exec() and the client
            // listeners call updateNotification().
            currentState = STATE_INIT;
            showNotification();
            prepare();
            // The first check runs after 1000 ms and then every 900 ms until stop() cancels the
            // timer.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (lastInfo != null) {
                        service.broadcast(xid, EVENT_INFO);
                        // ffmpeg progress lines carry the elapsed time as " time=HH:MM:SS"
                        int timeIndex = lastInfo.indexOf(" time=");
                        if (timeIndex > -1) {
                            // For example, for "frame=10 size=256kB time=00:00:05.12 bitrate=..."
                            // the index lands on the space. Adding 6 skips " time=", and the next
                            // 8 characters give "00:00:05".
                            currentDuration = lastInfo.substring(timeIndex + 6, timeIndex + 14);
                            updateNotification(currentDuration);
                            service.broadcast(xid, EVENT_TIME, currentDuration);
                        }
                        lastInfo = null;
                    }
                }
            }, 1000, 900);
        }
        catch (Exception e) {
            e.printStackTrace();
            this.onStreamError(new Exception(e.getMessage()));
            this.stop();
        }
    }

    /**
     * Called from onStreamInfo() when FFmpeg prints "Stream mapping:".
     */
    private void onStreamStart() {
        service.broadcast(xid, EVENT_START);
        updateNotification("Starting...");
        currentState = STATE_STARTED;
    }

    protected void onStreamReady() {
        streamStarted = true;
        updateNotification("Connecting...");
        currentState = STATE_PLAYING;
        service.broadcast(xid, EVENT_READY);
    }

    protected void onStreamFinish() {
        if (lastException != null) {
            updateNotification(lastException.getMessage());
        }
        service.broadcast(xid, EVENT_FINISH);
        currentState = STATE_FINISH;
    }

    /**
     * Only records, shows and broadcasts the error; it does not stop any run.
     */
    protected void onStreamError(Exception ex) {
        updateNotification("Error");
        this.lastException = ex;
        service.broadcast(xid, EVENT_ERROR, ex.getMessage());
    }

    /**
     * While the segments are being joined, lines are not checked, so the join's output cannot
     * trigger a start or an error event. Every line is still logged and kept for the timer.
     */
    protected void onStreamInfo(String line) {
        if (currentState != STATE_CONCAT) {
            line = line.trim();
            if (line.equals("Stream mapping:")) {
                this.onStreamStart();
            }
            else if (line.startsWith("Unknown error occured")) {
                this.onStreamError(new Exception("Unknown error occured"));
            }
            else if (line.startsWith("Invalid data found when processing the input")) {
                this.onStreamError(new Exception("Invalid data found when processing the input"));
            }
            else if (line.startsWith("Error opening filters")) {
                this.onStreamError(new Exception("Error opening filters"));
            }
        }
        log(line);
        lastInfo = line;
    }

    /**
     * Sends the raw status text to listeners and also shows it as the notification text.
     */
    protected void onStreamStatus(String line) {
        updateNotification(line);
        service.broadcast(xid, line);
    }

    public void prepare() {
        log("Preparing...");
        try {
            // If the log path cannot be opened, logStream stays null and destroy() skips closing
            // it.
            logStream = new FileOutputStream(logPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (url.getUrl().startsWith("sop://")) {
            log("Run on SOP mode");
            mode = MODE_SOP;
            this.sopUrl = this.url.getUrl();
            // New ports are drawn for each download, from separate ranges.
            this.sopServerPort = Util.random(4000, 10000);
            this.sopClientPort = Util.random(10000, 40000);

            // FFmpeg reads the SOP client's local HTTP output on the client port.
            this.downloadUrl = "http://localhost:" + this.sopClientPort + "/tv.MPEG";

            this.sopClient = new SopClient();
            this.sopClient.setUrl(sopUrl);
            this.sopClient.setClientPort(this.sopClientPort);
            this.sopClient.setServerPort(this.sopServerPort);
            this.sopClient.setContext(service);
            this.sopClient.setListener(new SopClient.IListener() {
                @Override
                public void onStatus(String s) {
                    onStreamStatus(s);
                    // Every status is shown, but the download starts only after the client reports
                    // "start".
                    if (s.equals("start")) {
                        exec();
                    }
                }
            });
            this.sopClient.start();
        }
        else if (url.getUrl().startsWith("acestream://")) {
            log("Run on ACE mode");
            mode = MODE_ACE;
            aceUrl = this.url.getUrl();
            aceClient = new AceClient(service);
            aceClient.setPID(aceUrl);
            aceClient.setReceiver(new AceClient.IReceiver() {
                @Override
                public void onStatus(AceClient.Status status) {
                    switch (status.getType()) {
                        case AceClient.TYPE_MESSAGE:
                            onStreamStatus(status.getMessage());
                            break;
                        case AceClient.TYPE_READY:
                            // Only this status supplies the URL FFmpeg reads, so it is the only
                            // one that starts exec().
                            downloadUrl = status.getUrl();
                            exec();
                            break;
                        case AceClient.TYPE_PEERS:
                            onStreamStatus("peers: " + status.getPeers());
                            break;
                        case AceClient.TYPE_BUFFERING:
                            onStreamStatus("Buffering: " + status.getProgress() + "% peers: " + status.getPeers());
                            break;
                        case AceClient.TYPE_PREBUFFERING:
                            onStreamStatus("Prebuffering: " + status.getProgress() + "% peers: " + status.getPeers());
                            break;
                        case AceClient.TYPE_ERROR:
                            onStreamError(status.getException());
                            break;
                        case AceClient.TYPE_ENGINE_MESSAGE:
                            onStreamStatus(status.getMessage());
                            break;
                    }
                }
            });
            aceClient.bind();
        }
        else {
            downloadUrl = url.getUrl();
            exec();
        }
        // In the plain URL case exec() has already run here, so STATE_EXEC is overwritten with
        // STATE_PREPARED. In the SOP and Ace cases exec() runs later from a listener.
        currentState = STATE_PREPARED;
    }

    public void exec() {
        currentState = STATE_EXEC;
        ffmpeg = new FFmpeg(this.service, new FFmpeg.IListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onReady() {

            }

            @Override
            public void onError(Exception ex) {
                onStreamError(ex);
            }

            // When the download run stops, joining the segments begins.
            @Override
            public void onStop() {
                updateNotification("Download stop");
                produceStreams();
            }

            @Override
            public void onInfo(String info) {
                onStreamInfo(info);
            }
        });
        Uri uri = Uri.parse(downloadUrl);
        // An xid query parameter on the source sends INTENT_ACTION_STOP_NOTIFICATION with that xid.
        // stop() sends INTENT_ACTION_STOP_WORKER for the same xid.
        if (uri.getQueryParameter("xid") != null) {
            Intent i = new Intent(service, DownloadService.class);
            i.putExtra("action", DownloadService.INTENT_ACTION_STOP_NOTIFICATION);
            i.putExtra("xid", uri.getQueryParameter("xid"));
            service.startService(i);
        }
        // The source options stored in the Datasource go to FFmpeg with the source, and the
        // playlist is written as play.m3u8 in the temp folder.
        String datasource = parseDatasource(downloadUrl);
        HashMap<String, String> avoptions = url.getOptions();
        ffmpeg.downloadHLS(datasource, avoptions, getTempFolder() + "/play.m3u8");
        ffmpeg.start();
    }

    public String parseDatasource(String ds) {
        if (ds.startsWith("file://")) {
            try {
                // A path's plus sign is kept: only %-escapes are decoded.
                ds = URLDecoder.decode(ds.replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (ds.startsWith("rtmp://$OPT:rtmp-raw=")) {
            return (ds.replace("rtmp://$OPT:rtmp-raw=", ""));
        }
        return ds;
    }

    protected void produceStreams() {
        showProcessNotification();
        // Setting CONCAT before the run starts makes onStreamInfo() stop checking lines and keeps
        // stop() from halting this run.
        currentState = STATE_CONCAT;
        // Replacing the field lets stop() tell this joining run, which it leaves to finish, from the
        // finished download run.
        ffmpeg = new FFmpeg(service, new FFmpeg.IListener() {
            // Set by onError(); if set, onStop() leaves the temp folder alone.
            public boolean isError;
            @Override
            public void onStart() {
            }

            @Override
            public void onReady() {
            }

            @Override
            public void onError(Exception ex) {
                isError = true;
                Dumper.this.onStreamError(ex);
            }

            @Override
            public void onStop() {
                // The segments are deleted only after a join that reported no error; otherwise
                // they stay on disk.
                if (!isError) {
                    File temp = new File(getTempFolder());
                    if (temp.exists()) {
                        File[] files = temp.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                file.delete();
                            }
                        }
                        temp.delete();
                    }
                }
                // stop() runs whether or not the join succeeded.
                stop();
            }

            @Override
            public void onInfo(String info) {
                Dumper.this.onStreamInfo(info);
            }
        });
        // Unlike prepare(), this check ignores case; SOP sources have AAC audio turned on for the
        // join.
        if (url.getUrl().toLowerCase().startsWith("sop://")) {
            ffmpeg.setAudioAAC(true);
        }
        // Reads the segments from the temp folder and writes the joined file to the target path.
        ffmpeg.concatHLS(getTempFolder(), getCurrentPath());
        ffmpeg.start();
    }

    private void log(String line) {
        Log.v(TAG, line);
    }

    /**
     * Cancels the download notification and posts the finish notification. It then removes the
     * worker from the service, releases the log file and the client, and halts FFmpeg unless a
     * join is running. Finally it broadcasts EVENT_FINISH, cancels the timer and asks any upstream
     * worker to stop.
     */
    @Override
    public void stop() {
        _stop = true;
        service.cancelNotify(xid);
        showFinishNotification();

        log("Remove dumper from cache");
        service.remove(xid);
        log("Stream cleaning resources");
        destroy();
        // A joining run is not halted: its end would delete the segments of a half-joined file.
        if (ffmpeg != null && currentState != STATE_CONCAT) {
            ffmpeg.stop();
        }
        onStreamFinish();
        timer.cancel();
        // downloadUrl stays null if no source was ever started, for example when a client never
        // became ready.
        if (downloadUrl != null) {
            Uri uri = Uri.parse(downloadUrl);
            if (uri.getQueryParameter("xid") != null) {
                Intent i = new Intent(service, DownloadService.class);
                i.putExtra("action", DownloadService.INTENT_ACTION_STOP_WORKER);
                i.putExtra("xid", uri.getQueryParameter("xid"));
                service.startService(i);
            }
        }
    }

    /**
     * Closes the log file, then finishes only the client matching the current mode; plain URLs
     * have no client to release.
     */
    protected void destroy() {
        if (logStream != null) {
            try {
                logStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mode == MODE_SOP && sopClient != null) {
            log("Stopping sopService");
            sopClient.finish();
        }
        else if (mode == MODE_ACE && aceClient != null) {
            log("Stopping aceService");
            aceClient.finish();
        }
    }
}
