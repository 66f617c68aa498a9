/*
 * Streams a Datasource by having FFmpeg write an HLS playlist, play.m3u8, into the temp folder,
 * which MediaServer exposes as the URL the notification's Open action views. create builds an
 * instance from intent extras, and exec starts FFmpeg and a pruning thread. FFmpeg's ready, error
 * and info events are passed to the inherited stream handlers. Its stop event deletes the temp
 * folder, sets _stop, unregisters the xid from the service, destroys the object and reports
 * finish. While _stop is false, the pruning thread trims old .ts segments every 10 seconds.
 */
package io.valvito.slimtv2.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.lib12.libs.FFmpeg;
import android.support.v4.lib12.service.WorkerService;
import android.support.v4.lib12.source.Datasource;
import android.util.Log;

import io.valvito.slimtv2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Streamer extends Dumper {

    private static final String TAG = "Streamer";

    /**
     * Reads the url, logpath, title, filename and xid extras; the url is wrapped in a Datasource,
     * and absent extras are passed on as null.
     */
    public static Streamer create(WorkerService service, Intent intent, int id) {
        String url = intent.getStringExtra("url");
        String logPath = intent.getStringExtra("logpath");
        String title = intent.getStringExtra("title");
        String filename = intent.getStringExtra("filename");
        String xid = intent.getStringExtra("xid");
        Datasource datasource = new Datasource(url);
        return new Streamer(service, id, datasource, filename, xid, logPath, title);
    }

    public Streamer(WorkerService service, int id, Datasource url, String filename, String xid, String logpath, String title) {
        super(service, id, url, filename, xid, logpath, title);
    }

    @Override
    public PendingIntent activityIntent() {
        // The view intent points at MediaServer's URL for this stream's temp folder, where the HLS
        // playlist is written.
        Uri url = Uri.parse(MediaServer.getDownloadUrl(service, getTempFolder()));
        Intent i = new Intent(Intent.ACTION_VIEW, url);
        i.setDataAndType(url, "video/mp4");

        stackBuilder.addNextIntent(i);

        return stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public PendingIntent stopIntent() {
        Intent istop = new Intent(service, DownloadService.class);
        istop.putExtra("xid", xid);
        istop.putExtra("action", DownloadService.INTENT_ACTION_STOP_PROXY);
        istop.putExtra("cache_dir", getTempFolder());
        // Uses this stream's id as request code, so FLAG_UPDATE_CURRENT replaces only this stream's
        // extras and not those of another stream running at the same time.
        return PendingIntent.getService(service, id, istop, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void showNotification() {
        notifBuilder = new NotificationCompat.Builder(service);
        notifBuilder.setContentText("Proxy stream...");
        notifBuilder.setContentTitle(title);
        notifBuilder.setSmallIcon(R.drawable.download_small);
        notifBuilder.setTicker("Proxy stream: " + title);
        // Built once: each activityIntent() call adds its view intent to the shared task stack.
        PendingIntent open = activityIntent();
        notifBuilder.addAction(R.drawable.play, "Open", open);
        notifBuilder.addAction(R.drawable.stop, "Stop", stopIntent());
        // Dismissing the notification sends the same stop request as the Stop action.
        notifBuilder.setDeleteIntent(stopIntent());
        notifBuilder.setContentIntent(open);

        service.notify(xid, notifBuilder.build());
    }


    @Override
    protected void onStreamFinish() {
        // Listeners get EVENT_FINISH under this xid before currentState changes.
        service.broadcast(xid, EVENT_FINISH);
        currentState = STATE_FINISH;
    }

    @Override
    public void exec() {
        ffmpeg = new FFmpeg(service, new FFmpeg.IListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onReady() {
                Streamer.this.onStreamReady();
            }

            @Override
            public void onError(Exception e) {
                Streamer.this.onStreamError(e);
            }

            @Override
            public void onStop() {

                // Files are deleted before the folder because File.delete fails on a non-empty
                // directory; listFiles returns null if the folder is missing.
                File temp = new File(getTempFolder());
                File ifiles[] = temp.listFiles();
                if (ifiles != null) {
                    for (File file : ifiles) {
                        file.delete();
                    }
                }
                temp.delete();

                // Ends the pruning thread's loop, at the latest after its current 10 s sleep.
                _stop = true;

                log("Remove dumper from cache");
                service.remove(xid);
                service.cancelNotify(xid);

                destroy();

                log("Report finish");

                Streamer.this.onStreamFinish();
            }

            @Override
            public void onInfo(String str) {
                Streamer.this.onStreamInfo(str);
            }
        });
        Uri uri = Uri.parse(downloadUrl);
        // Only when the download URL carries an xid query parameter does the service get
        // INTENT_ACTION_STOP_NOTIFICATION for that xid.
        if(uri.getQueryParameter("xid") != null){
            Intent i = new Intent(service, DownloadService.class);
            i.putExtra("action", DownloadService.INTENT_ACTION_STOP_NOTIFICATION);
            i.putExtra("xid", uri.getQueryParameter("xid"));
            service.startService(i);
        }
        String datasource = parseDatasource(downloadUrl);

        HashMap<String, String> avoptions = url.getOptions();

        if (datasource.contains("/sop/sop://")) {
            ffmpeg.setLibx264Codec(true);
        }

        // Playlist and segments go into the temp folder that both the pruning thread and onStop
        // clean.
        ffmpeg.getHLS(datasource, avoptions, getTempFolder() + "/play.m3u8");
        ffmpeg.start();

        // Periodically prune the oldest segments so the temp folder keeps about 10 files
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!_stop) {
                    try {
                        File temp = new File(getTempFolder());
                        File ifiles[] = temp.listFiles();
                        if (ifiles != null) {

                            ArrayList<File> files = new ArrayList<File>(Arrays.asList(ifiles));

                            // The count includes every file, play.m3u8 too, and pruning happens
                            // only above 10.
                            if (files.size() > 10) {
                                // Sorts by lastModified ascending, so the oldest files come first.
                                Collections.sort(files, new Comparator<File>() {
                                    @Override
                                    public int compare(File lhs, File rhs) {
                                        return lhs.lastModified() > rhs.lastModified() ? 1 : (lhs.lastModified() < rhs.lastModified() ? -1 : 0);
                                    }
                                });
                                // n starts at minus the excess and counts up to zero, so only that
                                // many of the oldest entries are visited. With 14 files, n = -4
                                // and the four oldest are checked, each deleted only if it ends in
                                // .ts; a non-.ts file still uses up a slot.
                                int n = 10 - files.size();
                                for (File file : files) {

                                    if (n == 0) {
                                        break;
                                    }
                                    if (file.getName().endsWith(".ts")) {
                                        file.delete();
                                    }
                                    n++;
                                }
                            }
                        }
                    } catch (Exception e) {

                    } finally {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    protected void log(String str){
        Log.v(TAG, str);
    }
}
