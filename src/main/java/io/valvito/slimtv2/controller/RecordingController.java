/*
 * Records the stream shown in a player view to a .ts file through a background record service, and
 * drives the REC overlay and toolbar icon while it runs. start() takes the player's current URL,
 * looks up a favorite matching the datasource's source to name the file, starts the messenger and
 * the service, then plays the URL the service returns. Progress and the end of the recording
 * arrive as numbered messages on the messenger, which update the status text and, on finish,
 * restore the UI through finish(). setDatasource() must be called before start(). stop() asks the
 * service to end, and the finish message that follows is reported as done.
 */
package io.valvito.slimtv2.controller;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.lib12.helper.Util;
import android.support.v4.lib12.service.Messenger;
import android.support.v4.lib12.source.Datasource;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.valvito.slimtv2.App;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.data.Data;
import io.valvito.slimtv2.data.Query;
import io.valvito.slimtv2.service.DownloadService;
import io.valvito.slimtv2.service.MediaPlayerService;
import io.valvito.slimtv2.service.MediaServer;
import io.valvito.slimtv2.view.PlayerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class RecordingController {
    private static final String TAG = "RecordingController";

    private final PlayerView view;
    private final MainActivity activity;

    private File tempDir;

    private String filename;

    /**
     * Receives messages sent through DownloadService.GATE for this recording: string messages
     * carry status text, and bundle messages carry the lifecycle ids handled below.
     */
    private final Messenger messenger = new Messenger() {
        @Override
        public void init() {
            // Addresses messages by this recording's xid, which start() assigns before it calls
            // startMessenger().
            target = RecordingController.this.xid;
            gate = DownloadService.GATE;
            context = RecordingController.this.activity;

            super.init();
        }

        @Override
        public void onMessage(int id, String msg) {
            switch (id) {
                case Messenger.VALUE_INFO:
                    view.setStatus(msg);
                    break;
                // Id 5 is handled as a download error: the status shows the message and then a
                // fixed error text, the REC label reads Error, and finish() tears the UI down.
                case 5:
                    log("onDownloadError");

                    if (view != null) {
                        view.setStatus(msg);
                    }

                    setRecordingStatus("Error");
                    view.setStatus("Download error");
                    RecordingController.this.finish();
                    break;
            }
        }

        @Override
        public void onMessage(int id, Bundle data) {
            switch (id) {
                case 0:
                    log("onDownloadStart");
                    view.setStatus("Download start..");
                    blinkRecRedIcon();
                    break;
                case 1:
                    log("onDownloadReady");
                    break;
                case 2:

                    // finished makes the end handling run only once, even if id 2 arrives again;
                    // finish() runs first so the UI is restored before any toast or dialog.
                    if (!finished) {
                        finished = true;

                        RecordingController.this.finish();
                        log("onDownloadFinish");

                        // requestStop is true only after stop() was called, so a finish without it
                        // is treated as an unrequested stop and shown as a dialog; resetting it
                        // lets a later stop() send its request again.
                        if (requestStop) {
                            setRecordingStatus("Done");
                            Toast.makeText(activity, "Download finish", Toast.LENGTH_SHORT).show();
                            requestStop = false;
                        } else {
                            view.setStatus("Download stopped");

                            Util.createConfirmationDialog(
                                    activity,
                                    "Download stopped",
                                    "Click OK for restart download process."
                        , null
                            ).show();
                        }
                    }

                    break;
                // Id 3 sets the label back to REC and blinks the icon, the same blink that id 0
                // triggers at start.
                case 3:
                    setRecordingStatus("REC");
                    blinkRecRedIcon();
                    break;
            }
        }
    };

    /**
     * Must be set through setDatasource() before start(), which reads its source and title.
     */
    private Datasource datasource;

    private final LinearLayout recordSign;
    private final ImageView recRedIcon;
    private final TextView recStatus;

    private final MediaPlayerService player;
    /**
     * Captured at construction so that finish() can put the player's original finish handler back.
     */
    private final Runnable playerFinishHandler;

    /**
     * Unique id of this recording, passed to the record service and used as the messenger target.
     */
    private String xid;
    /**
     * Set by stop() and cleared by the finish message, so repeated stop() calls send only one stop
     * request.
     */
    private boolean requestStop;
    private boolean streamFinished;
    private boolean downloadStopped;

    private int lastNum;

    private String playerUrl;
    private Map<String, String> playerHeaders;

    private String downloadUrl;

    private String previewUrl;

    private boolean finished;

    private Runnable onFinishedHandler;

    public RecordingController(MainActivity activity, PlayerView view) {
        this.activity = activity;
        this.view = view;

        recordSign = (LinearLayout) View.inflate(activity, R.layout.rec_sign, null);
        recRedIcon = (ImageView) recordSign.findViewById(R.id.rec_red_icon);
        recStatus = (TextView) recordSign.findViewById(R.id.rec_status);

        player = MediaPlayerService.instance(activity);
        playerFinishHandler = player.getOnFinishHandler();
    }

    public void startMessenger() {
        messenger.start();
    }

    public void start() {
        // xid is only assigned inside the lookup callback, so start() acts only while no recording
        // has begun; a second call before the callback fires would run the setup again.
        if (xid == null) {
            player.stop();

            // URL and headers come from the player's current media, or from the view's datasource
            // when the media has no URL.
            playerUrl = player.getCurrentMedia().getUrl();
            playerHeaders = player.getCurrentMedia().getOptions();

            if (playerUrl == null) {
                playerUrl = view.getDatasource().getUrl();
                playerHeaders = view.getDatasource().getOptions();
            }

            // The datasource is dereferenced here, so start() fails at this point if
            // setDatasource() was not called.
            final String viewSource = datasource.getSource();

            player.setErrorLoop(8000);

            // Swaps the toolbar record icon and shows the REC sign below the toolbar before the
            // lookup finishes.
            view.getToolbar().getMenu().findItem(R.id.action_record)
            .setIcon(R.drawable.ic_brightness_1_white_48dp);
            view.getContainer().addView(recordSign);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                recordSign.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.toolbar);
            recordSign.setLayoutParams(params);

            // With an empty or blank source no lookup runs, so xid stays null and no service
            // starts; the record icon and the REC sign are taken back.
            if (viewSource == null || viewSource.trim().length() == 0) {
                Toast.makeText(activity, R.string.error_source_empty, Toast.LENGTH_SHORT).show();
                view.getToolbar().getMenu().findItem(R.id.action_record).setIcon(R.drawable.rec_red);
                view.getContainer().removeView(recordSign);
            } else {
                // Looks up a local favorite whose data equals the source; its name, if one is
                // found, titles the file.
                io.valvito.slimtv2.data.System.getFavoriteFromData(viewSource, new Query.OnFirstListener() {
                    @Override
                    public void onFirst(Data obj, Exception e) {
                        String title = null;

                        if (obj != null) {
                            title = io.valvito.slimtv2.data.System.getFavoriteTitle(obj);
                        }

                        SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MMM-dd_HH-mm");
                        filename = sdf.format(new Date());
                        xid = UUID.randomUUID().toString();

                        // The title comes from the favorite, else from the datasource title when
                        // it is not empty; otherwise it stays null and the name is just the
                        // timestamp. For example, the title "Sport One" gives
                        // "/Sport_One-<timestamp>.ts" after the replace and the prefix below.
                        if (title != null) {
                            filename = title + "-" + filename;
                        } else if (datasource.getTitle() != null && !TextUtils.isEmpty(
                                datasource.getTitle())) {
                            title = datasource.getTitle();
                            filename = title + "-" + filename;
                        }

                        filename = filename.replace(" ", "_");
                        filename = "/" + filename + ".ts";

                        // P2P streams have to be recorded through their local network URL
                        if (MediaServer.isAcestream(playerUrl) ||
                                MediaServer.isSopcast(playerUrl)) {
                            playerUrl = MediaServer.getNetworkUrl(activity, player.getXid(),
                                playerUrl);
                        }

                        // The messenger is started after xid is set, since its init() uses xid as
                        // the target.
                        startMessenger();
                        downloadUrl = App.startRecordService(activity, playerUrl, title, filename,
                            xid);
                        // The player then plays the URL returned by the record service instead of
                        // the original one.
                        player.loadMedia(downloadUrl, null, -1);
                    }
                });
            }
        }
    }

    /**
     * Sends one stop request per recording; the service's finish message (id 2) then ends the UI
     * and clears requestStop.
     */
    public void stop() {
        if (!requestStop) {
            requestStop = true;
            App.stopRecordService(activity, xid);
        }
    }

    /**
     * Undoes what start() changed: it stops the player, resets the play button and record icon,
     * removes the REC sign, restores the saved finish handler and stops the messenger, and it runs
     * the caller's callback last.
     */
    private void finish() {
        player.stop();

        view.setButtonStatePause();

        streamFinished = true;

        view.getToolbar().getMenu().findItem(R.id.action_record)
        .setIcon(R.drawable.rec_red);

        view.getContainer().removeView(recordSign);
        player.setOnFinishHandler(playerFinishHandler);

        onPause();

        if (onFinishedHandler != null) {
            onFinishedHandler.run();
        }
    }

    /**
     * Pairs with onPause(); the messenger keeps the same xid, so messages resume for the running
     * recording.
     */
    public void onResume() {
        startMessenger();
    }

    /**
     * finish() calls this too, so no messages arrive after a recording ends.
     */
    public void onPause() {
        messenger.stop();
    }

    private Handler recIconBlinkHandler;
    /**
     * Hides the icon, shows it again after 500 ms and clears the handler 500 ms later; calls made
     * in that one-second window are ignored because the handler is not yet null.
     */
    public void blinkRecRedIcon() {
        if (recIconBlinkHandler == null) {
            recRedIcon.setVisibility(View.INVISIBLE);
            recIconBlinkHandler = new Handler();
            recIconBlinkHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recRedIcon.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recIconBlinkHandler = null;
                        }
                    }, 500);
                }
            }, 500);
        }
    }

    private void log(String str) {
        Log.v(TAG, str);
    }

    public Datasource getDatasource() {
        return datasource;
    }

    public void setDatasource(Datasource datasource) {
        this.datasource = datasource;
    }

    public String getXid() {
        return xid;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setRecordingStatus(String str) {
        recStatus.setText(str);
    }

    public void setOnFinishedHandler(Runnable cb) {
        this.onFinishedHandler = cb;
    }
}
