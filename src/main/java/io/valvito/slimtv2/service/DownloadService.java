/*
 * Runs as a started Android service that hosts long-running workers (recorders, stream proxies,
 * sessions) keyed by an xid string, and also drives the media player's notification, audio focus
 * and equalizer. Every start intent carries an integer "action" extra that onStartCommand
 * dispatches on: worker actions use the inherited workers map through add and remove, and player
 * actions call MediaPlayerService through player() and then refresh the notification. The server,
 * player and worker states all share foreground notification id 1000, so each startForeground call
 * replaces whatever that slot showed before. onCreate finishes most setup on a background thread,
 * so audioManager, mediaServer and equalizerHelper stay null until that thread has run.
 */
package io.valvito.slimtv2.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.media.audiofx.PresetReverb;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.lib12.helper.AudioManagerHelper;
import android.support.v4.lib12.helper.Util;
import android.support.v4.lib12.service.WorkerService;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import io.valvito.slimtv2.App;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;

import java.io.File;
import java.util.ArrayList;

public class DownloadService extends WorkerService {

    public static final String TAG = "Slimtv/DownloadService";

    /**
     * Action of every broadcast sent by broadcast(Bundle); a listener must register for this exact
     * string to receive worker data.
     */
    public static final String GATE = DownloadService.class.getCanonicalName() + ".GATE";

    /**
     * Set true by the setup thread once the media server and the state receiver are registered,
     * and false in onDestroy; equalizerHelper is assigned only after it turns true.
     */
    protected static boolean RUNNING = false;

    /**
     * Values of the "action" extra. INIT is also the value used when the extra is missing, and
     * onStartCommand has no case for it, so such an intent only reaches the superclass.
     */
    public static final int INTENT_ACTION_INIT = 0;
    public static final int INTENT_ACTION_RECORD = 1;
    public static final int INTENT_ACTION_STOP_RECORD = 2;
    public static final int INTENT_ACTION_PROXY = 3;
    public static final int INTENT_ACTION_STOP_PROXY = 4;
    public static final int INTENT_ACTION_START_ONGOING = 5;
    public static final int INTENT_ACTION_STOP_ONGOING = 6;
    public static final int INTENT_ACTION_STOP_ACE_SESSION = 8;
    public static final int INTENT_ACTION_STOP_SOP_SESSION = 10;

    /**
     * Sent back to this service by the player notification buttons and the media session's button
     * receiver.
     */
    public static final int INTENT_ACTION_PLAYER_PAUSE = 20;
    public static final int INTENT_ACTION_PLAYER_PLAY = 21;
    public static final int INTENT_ACTION_PLAYER_OPEN = 22;
    public static final int INTENT_ACTION_PLAYER_PREVIOUS = 23;
    public static final int INTENT_ACTION_PLAYER_NEXT = 24;
    public static final int INTENT_ACTION_PLAYER_STOP = 25;
    public static final int INTENT_ACTION_PLAYER_ONGOING = 26;
    public static final int INTENT_ACTION_PLAYER_STOP_ONGOING = 27;

    /**
     * xid-addressed actions: 800 mutes one worker's notifications, 801 stops a worker and removes
     * it from the map.
     */
    public static final int INTENT_ACTION_STOP_NOTIFICATION = 800;
    public static final int INTENT_ACTION_STOP_WORKER = 801;

    /**
     * Assigned on the setup thread; onDestroy skips all audio cleanup while it is still null.
     */
    private AudioManager audioManager;
    /**
     * Holds the focus and ducking state (current, target and original volume, step sizes) that the
     * two duck runnables read and update.
     */
    private AudioManagerHelper audioManagerHelper;
    private ComponentName remoteMediaReceiverComponent;
    private MediaSessionCompat mediaSession;

    /**
     * Created lazily by the first initRemoteControlClient call and kept until destroy.
     */
    private RemoteControlClientCompat remoteControlClientCompat;
    /**
     * Reused across createPlayerNotification calls, so anything set on it once (style, large icon)
     * carries into later notifications unless set again.
     */
    private NotificationCompat.Builder notifBuilder;
    /**
     * The "server active" notification; rebuilt each time the service falls back from the player
     * notification to server mode.
     */
    private Notification onGoingNotification;

    /**
     * xids whose notifications notify() drops. Entries are added by
     * INTENT_ACTION_STOP_NOTIFICATION and nothing in this class removes them, so a muted xid stays
     * muted for the life of the service.
     */
    private ArrayList<String> blockNotify = new ArrayList<String>();

    /**
     * True only between START_ONGOING and STOP_ONGOING; while true, remove() keeps the service in
     * the foreground even with no workers left.
     */
    private boolean foreground;

    private App app;

    private MediaServer mediaServer;

    private EqualizerHelper equalizerHelper;

    private Handler handler;

    /**
     * Refreshes the player notification when the player reports a state change, registered through
     * App.receiver on the setup thread.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch (action) {

                case "player_state_changed":

                    // A non-null mediaSession means the player notification has been built and not
                    // torn down by PLAYER_STOP, so server mode is not replaced by a player
                    // notification here.
                    if (mediaSession != null) {
                        updatePlayerNotification();
                    }

                break;

            }

        }

    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Registers this instance with the application object so other components can reach the
        // running service.
        app = (App) getApplicationContext();
        app.setService(this);

        // Created in onCreate, which runs on the main thread, so posted runnables (toast, volume
        // ducking) run on the main looper rather than on the setup thread.
        handler = new Handler();

        // Built here, not on the setup thread, so a worker added by an intent that arrives before
        // that thread has run finds the notification add() puts in the foreground.
        onGoingNotification = buildNotification();

        // Setup runs off the main thread in this order: optional foreground, audio focus, media
        // button receiver, media server, state receiver, RUNNING flag, equalizer. Code that runs
        // before it finishes must tolerate the null fields.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The service enters the foreground at startup only when the "server_on"
                // preference is set; otherwise add() or an ongoing action does it later.
                if (PreferenceManager.getDefaultSharedPreferences(DownloadService.this).getBoolean("server_on", false)) {
                    startForeground(1000, onGoingNotification);
                }

                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManagerHelper = new AudioManagerHelper();
                // On refusal requestAudioFocus calls stopSelf, but this thread keeps going and
                // still starts the media server and registers the receiver.
                audioManagerHelper.setHasAudioFocus(requestAudioFocus());

                remoteMediaReceiverComponent = new ComponentName(getPackageName(), RemoteMediaReceiver.class.getName());
                // Routes hardware media buttons to RemoteMediaReceiver; the same component is used
                // by the remote control client and the media session.
                audioManager.registerMediaButtonEventReceiver(remoteMediaReceiverComponent);

                mediaServer = new MediaServer(DownloadService.this);
                mediaServer.start();

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("player_state_changed");

                App.receiver(receiver, intentFilter);

                RUNNING = true;

                // Until this line runs, applyMediaPlayerEQ does nothing and getEqualizerHelper
                // returns null.
                equalizerHelper = new EqualizerHelper(DownloadService.this);
            }

        }).start();

    }

    /**
     * Builds the server-mode notification: Stop sends INTENT_ACTION_STOP_ONGOING back to this
     * service, and Open or a tap launches MainActivity.
     */
    private Notification buildNotification() {

        Intent i = new Intent(this, DownloadService.class);
        i.putExtra("action", INTENT_ACTION_STOP_ONGOING);
        // A random request code makes each PendingIntent distinct; with flags 0 and a repeated
        // code, the system would hand back an earlier PendingIntent whose extras were set by
        // another call.
        PendingIntent closeIntent = PendingIntent.getService(this, Util.random(1, Integer.MAX_VALUE), i, 0);

        Intent ii = new Intent(this, MainActivity.class);
        PendingIntent openIntent = PendingIntent.getActivity(this, Util.random(1, Integer.MAX_VALUE), ii, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setContentTitle("Slim TV");
        builder.setContentText("Server active");
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.addAction(R.drawable.stop, "Stop", closeIntent);
        builder.addAction(android.R.drawable.ic_menu_manage, "Open", openIntent);
        builder.setContentIntent(openIntent);

        return builder.build();

    }

    /**
     * Each call asks MediaPlayerService.instance for the player, so the methods here never cache
     * it in a field.
     */
    public MediaPlayerService player() {
        return MediaPlayerService.instance(this);
    }

    /**
     * Requests permanent focus on the music stream and reports whether it was granted; the result
     * seeds audioManagerHelper's hasAudioFocus flag.
     */
    private boolean requestAudioFocus() {
        int result = audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            // Without focus the service asks to stop itself and warns the user, then returns
            // false.
            stopSelf();

            // Called on the setup thread, which has no looper: the toast is shown on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DownloadService.this, "Close any other apps that may be playing audio.", Toast.LENGTH_LONG).show();
                }
            });

            return false;

        } else {
            return true;
        }

    }

    /**
     * Reacts to focus changes: transient or permanent loss pauses the player and refreshes the
     * notification, a duckable loss lowers the volume gradually, and a regain either restores the
     * ducked volume or marks focus as held again.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            // The transient-loss branch catches any exception from the player; the permanent-loss
            // branch below does not.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {

                try {

                    player().pause();
                    updatePlayerNotification();
                    audioManagerHelper.setHasAudioFocus(false);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

                // Records the volume before ducking as both current and original so the regain
                // branch can step back up to it; the ducking target is volume 5, one step per
                // tick.
                audioManagerHelper.setAudioDucked(true);
                audioManagerHelper.setTargetVolume(5);
                audioManagerHelper.setStepDownIncrement(1);
                audioManagerHelper.setCurrentVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                audioManagerHelper.setOriginalVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

                handler.post(duckDownVolumeRunnable);

            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

                // After a duck, regaining focus only ramps the volume back to the saved original;
                // hasAudioFocus was never cleared by the duck, so it is left as is.
                if (audioManagerHelper.isAudioDucked()) {

                    audioManagerHelper.setTargetVolume(audioManagerHelper.getOriginalVolume());
                    audioManagerHelper.setStepUpIncrement(1);
                    audioManagerHelper.setCurrentVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

                    handler.post(duckUpVolumeRunnable);

                    audioManagerHelper.setAudioDucked(false);

                } else {

                    audioManagerHelper.setHasAudioFocus(true);

                }

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {

                // Same effect as the transient loss, but without a try block around the player
                // calls.
                player().pause();
                updatePlayerNotification();
                audioManagerHelper.setHasAudioFocus(false);

            }

        }
    };

    /**
     * Lowers the music volume by one step every 50 ms until it reaches the target, reading the
     * real volume back after each step. Example: from 12 with target 5 it goes 11, 10, … 5 in
     * seven ticks, about 350 ms; at 5 or lower it does nothing.
     */
    private Runnable duckDownVolumeRunnable = new Runnable() {
        @Override
        public void run() {

            if (audioManagerHelper.getCurrentVolume() > audioManagerHelper.getTargetVolume()) {

                // The read-back on the next line keeps the loop from spinning when the stream
                // clamps the requested volume.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManagerHelper.getCurrentVolume() - audioManagerHelper.getStepDownIncrement(), 0);
                audioManagerHelper.setCurrentVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                handler.postDelayed(this, 50);
            }

        }
    };

    /**
     * Mirror of the duck-down loop: raises the volume one step per 50 ms until it reaches the
     * original volume saved before ducking.
     */
    private Runnable duckUpVolumeRunnable = new Runnable() {
        @Override
        public void run() {

            if (audioManagerHelper.getCurrentVolume() < audioManagerHelper.getTargetVolume()) {

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManagerHelper.getCurrentVolume() + audioManagerHelper.getStepUpIncrement(), 0);
                audioManagerHelper.setCurrentVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                handler.postDelayed(this, 50);
            }

        }
    };

    /**
     * Registers a legacy remote control client the first time it is called, then on every call
     * marks it as playing and enables previous, play, pause, next and stop keys. Needs
     * audioManager and remoteMediaReceiverComponent from the setup thread.
     */
    public void initRemoteControlClient() {

        if (remoteControlClientCompat == null) {
            Intent remoteControlIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            remoteControlIntent.setComponent(remoteMediaReceiverComponent);

            remoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(this, 0, remoteControlIntent, 0));

            RemoteControlHelper.registerRemoteControlClient(audioManager, remoteControlClientCompat);

        }

        remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        remoteControlClientCompat.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                        | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                        | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_STOP);

    }

    /**
     * Returns null, so the service cannot be bound and is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Every handled action falls through to the superclass's onStartCommand with the same
     * arguments, which decides the restart policy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");

        // A null intent skips the dispatch and goes straight to the superclass.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        int action = intent.getIntExtra("action", INTENT_ACTION_INIT);

        switch (action) {

            // Leaves foreground mode and asks every worker to stop, but does not remove them from
            // the map here.
            case INTENT_ACTION_STOP_ONGOING:

                stopForeground(true);
                foreground = false;

                for (IWorker w : workers.values()) {
                    w.stop();
                }

            break;

            // Drops the player notification and rebuilds the server one; the service returns to
            // the foreground only if "server_on" is set.
            case INTENT_ACTION_PLAYER_STOP_ONGOING:

                stopForeground(true);

                onGoingNotification = buildNotification();

                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("server_on", false)) {
                    startForeground(1000, onGoingNotification);
                }

            break;

            // Forces foreground mode with the server notification whatever "server_on" says, and
            // marks it explicit so remove() will not drop it.
            case INTENT_ACTION_START_ONGOING:

                onGoingNotification = buildNotification();

                startForeground(1000, onGoingNotification);

                foreground = true;

            break;

            // Shows the player notification, or falls back to server mode if nothing is playing,
            // preparing or paused.
            case INTENT_ACTION_PLAYER_ONGOING:

                updatePlayerNotification();

            break;

            // add() stores the dumper under its xid and enters the foreground before start(); a
            // worker already stored under that xid is not stopped by this code.
            case INTENT_ACTION_RECORD: {

                Dumper dump = Dumper.create(this, intent, startId);
                String xid = intent.getStringExtra("xid");
                add(xid, dump);
                dump.start();
                log("Action record received: " + xid);
            }

            break;

            // Stops the dumper but leaves it in the map; unlike the ace-session and stop-worker
            // actions, no remove() call follows.
            case INTENT_ACTION_STOP_RECORD: {
                log("Destroy dumper");

                String xid = intent.getStringExtra("xid");

                log("Action record stop: " + xid);

                IWorker d = workers.get(xid);

                if (d != null) {
                    log("Dumper found. Try to stop");
                    d.stop();
                }
            }

            break;

            // Same sequence as recording: create, store under xid, enter the foreground, then
            // start.
            case INTENT_ACTION_PROXY: {

                Streamer stream = Streamer.create(this, intent, startId);
                String xid = intent.getStringExtra("xid");
                add(xid, stream);
                stream.start();
                log("Action proxy received");
            }

            break;

            // Stops a running proxy without removing it; when no proxy has that xid, the given
            // cache directory is deleted instead, and File.delete removes a directory only if it
            // has no entries.
            case INTENT_ACTION_STOP_PROXY: {
                log("Destroy proxy");

                String xid = intent.getStringExtra("xid");

                log("Action proxy stop: " + xid);

                IWorker d = workers.get(xid);

                if (d != null) {
                    log("Proxy found. Try to stop");
                    d.stop();
                } else {
                    if (intent.hasExtra("cache_dir")) {
                        File dir = new File(intent.getStringExtra("cache_dir"));
                        if (dir.exists()) dir.delete();
                    }
                }
            }

            break;

            // Stops the worker and removes it, which may also take the service out of the
            // foreground.
            case INTENT_ACTION_STOP_ACE_SESSION: {
                log("Destroy ace session");

                String xid = intent.getStringExtra("xid");

                log("Action ace session stop: " + xid);

                IWorker d = workers.get(xid);

                if (d != null) {
                    log("Ace session found. Try to stop");
                    d.stop();
                    remove(xid);
                }

            }

            break;

            // Stops the worker but leaves it in the map.
            case INTENT_ACTION_STOP_SOP_SESSION: {
                log("Destroy sop session");

                String xid = intent.getStringExtra("xid");

                log("Action sop session stop: " + xid);

                IWorker d = workers.get(xid);

                if (d != null) {
                    log("Sop session found. Try to stop");
                    d.stop();
                }

            }

            break;

            // Mutes further notifications for the xid and cancels the one already shown; a
            // repeated request changes nothing.
            case INTENT_ACTION_STOP_NOTIFICATION: {

                String xid = intent.getStringExtra("xid");

                if (!blockNotify.contains(xid)) {
                    blockNotify.add(xid);
                    cancelNotify(xid);
                }

                log("Action stop notification received: " + xid);

            }

            break;

            // Generic stop for any worker type: stop, then remove from the map.
            case INTENT_ACTION_STOP_WORKER: {
                log("Destroy worker");

                String xid = intent.getStringExtra("xid");

                log("Action stop: " + xid);

                IWorker d = workers.get(xid);

                if (d != null) {
                    log("Worker found. Try to stop: " + d.getClass().getName());
                    d.stop();
                    remove(xid);
                }
            }

            break;

            // Pauses and redraws, so the notification's play icon switches.
            case INTENT_ACTION_PLAYER_PAUSE:

                player().pause();
                updatePlayerNotification();

                break;

            // Acts as a play/pause toggle based on whether the player is playing right now.
            case INTENT_ACTION_PLAYER_PLAY:

                if (player().isPlaying()) {
                    player().pause();
                } else {
                    player().play();
                }

                updatePlayerNotification();

                break;

            // The current stream is cleared even when there is no previous item, and the
            // notification is redrawn either way.
            case INTENT_ACTION_PLAYER_PREVIOUS:

                player().clearCurrentStream();

                if (player().hasPrevious()) {
                    player().previous();

                }

                updatePlayerNotification();

                break;

            // Same as previous: clear first, move only if a next item exists, redraw either way.
            case INTENT_ACTION_PLAYER_NEXT:

                player().clearCurrentStream();

                if (player().hasNext()) {
                    player().next();
                }

                updatePlayerNotification();

                break;

            // Tears down playback in full and releases the media session, then falls back to the
            // server notification if "server_on" is set.
            case INTENT_ACTION_PLAYER_STOP:

                player().stop();
                player().release();
                player().clearCurrentStream();

                if (mediaSession != null) {
                    mediaSession.release();
                }

                // Nulling the session makes the next createPlayerNotification build a new one and
                // keeps the state receiver from redrawing the player notification.
                mediaSession = null;

                stopForeground(true);

                onGoingNotification = buildNotification();

                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("server_on", false)) {
                    startForeground(1000, onGoingNotification);
                }


                break;

        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the worker and always puts the service in the foreground with the server notification
     * under id 1000, replacing a player notification shown there.
     */
    @Override
    public void add(String xid, IWorker worker) {
        workers.put(xid, worker);

        startForeground(1000, onGoingNotification);
    }

    /**
     * Leaves the foreground only when it was not forced by START_ONGOING and the map is empty;
     * otherwise the notification stays.
     */
    @Override
    public void remove(String xid) {
        super.remove(xid);

        if (!foreground && workers.size() == 0) {
            stopForeground(true);
        }

    }

    /**
     * Sends the bundle as extras on a GATE broadcast to any registered listener.
     */
    @Override
    public void broadcast(Bundle data) {
        Intent i = new Intent(GATE);
        i.putExtras(data);
        sendBroadcast(i);
    }

    /**
     * Drops notifications for xids muted by INTENT_ACTION_STOP_NOTIFICATION; other xids pass to
     * the superclass.
     */
    @Override
    public void notify(String xid, Notification notification) {
        if (!blockNotify.contains(xid)) {
            super.notify(xid, notification);
        }
    }

    /**
     * Chooses between the two notification modes for id 1000; called after every player action and
     * on each player state broadcast.
     */
    public void updatePlayerNotification() {

        // Hide the player notification if nothing is playing or preparing.
        if (!(player().isPlaying() || player().isPreparing()) && !(player().getCurrentState() == MediaPlayerService.STATE_PAUSED)) {
            // Fall back to the server notification.
            stopForeground(true);

            onGoingNotification = buildNotification();

            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("server_on", false)) {
                startForeground(1000, onGoingNotification);
            }
        } else {
            // A player in STATE_PAUSED also keeps the player notification even when not playing or
            // preparing.
            startForeground(1000, createPlayerNotification());
        }

    }

    /**
     * Builds the ongoing player notification with collapsed and expanded custom views whose
     * buttons send PLAYER_PREVIOUS, PLAYER_PLAY, PLAYER_NEXT and PLAYER_STOP back to this service.
     * It also creates or updates the media session with metadata, playback state and a transport
     * callback.
     */
    public Notification createPlayerNotification() {

        // The builder is created once and reused; each call sets its fields again.
        if (notifBuilder == null) {
            notifBuilder = new NotificationCompat.Builder(this);
        }

        notifBuilder.setOngoing(true);
        notifBuilder.setAutoCancel(false);

        // The small icon shows the current state (play icon while playing), while the play button
        // below shows the action a tap will perform (pause icon while playing).
        notifBuilder.setSmallIcon(player().isPlaying() ? R.drawable.btn_playback_play_light : R.drawable.btn_playback_pause_light);

        Intent launchNowPlayingIntent = new Intent(this, MainActivity.class);
        launchNowPlayingIntent.putExtra("show_player", true);
        // Each button gets its own random request code because the four service intents differ
        // only in their "action" extra, which PendingIntent matching ignores.
        PendingIntent launchNowPlayingPendingIntent = PendingIntent.getActivity(getApplicationContext(), Util.random(1, Integer.MAX_VALUE), launchNowPlayingIntent, 0);
        notifBuilder.setContentIntent(launchNowPlayingPendingIntent);

        RemoteViews notificationView = new RemoteViews(this.getPackageName(), R.layout.notification_custom_layout);
        RemoteViews expNotificationView = new RemoteViews(this.getPackageName(), R.layout.notification_custom_expanded_layout);

        // Previous track
        Intent previousTrackIntent = new Intent(this, DownloadService.class);
        previousTrackIntent.putExtra("action", DownloadService.INTENT_ACTION_PLAYER_PREVIOUS);
        PendingIntent previousTrackPendingIntent = PendingIntent.getService(getApplicationContext(), Util.random(1, Integer.MAX_VALUE), previousTrackIntent, 0);

        // Play-Pause
        Intent playPauseTrackIntent = new Intent(this, DownloadService.class);
        playPauseTrackIntent.putExtra("action", DownloadService.INTENT_ACTION_PLAYER_PLAY);
        PendingIntent playPauseTrackPendingIntent = PendingIntent.getService(getApplicationContext(), Util.random(1, Integer.MAX_VALUE), playPauseTrackIntent, 0);

        // Next Track
        Intent nextTrackIntent = new Intent(this, DownloadService.class);
        nextTrackIntent.putExtra("action", DownloadService.INTENT_ACTION_PLAYER_NEXT);
        PendingIntent nextTrackPendingIntent = PendingIntent.getService(getApplicationContext(), Util.random(1, Integer.MAX_VALUE), nextTrackIntent, 0);

        // Stop playback
        Intent stopServiceIntent = new Intent(this, DownloadService.class);
        stopServiceIntent.putExtra("action", DownloadService.INTENT_ACTION_PLAYER_STOP);
        PendingIntent stopServicePendingIntent = PendingIntent.getService(getApplicationContext(), Util.random(1, Integer.MAX_VALUE), stopServiceIntent, 0);

        if (player().isPlaying()) {
            notificationView.setImageViewResource(R.id.notification_base_play, R.drawable.btn_playback_pause_light);
            expNotificationView.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.btn_playback_pause_light);
        } else {
            notificationView.setImageViewResource(R.id.notification_base_play, R.drawable.btn_playback_play_light);
            expNotificationView.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.btn_playback_play_light);
        }

        // getCurrentMedia() is dereferenced without a check, so it must be non-null here;
        // updatePlayerNotification calls this only when playing, preparing or paused.
        expNotificationView.setTextViewText(R.id.notification_expanded_base_line_one, player().getCurrentMedia().getTitle());
        expNotificationView.setTextViewText(R.id.notification_expanded_base_line_two, player().getCurrentMedia().getUrl());

        notificationView.setTextViewText(R.id.notification_base_line_one, player().getCurrentMedia().getTitle());
        notificationView.setTextViewText(R.id.notification_base_line_two, player().getCurrentMedia().getUrl());

        notifBuilder.setLargeIcon(player().getIcon());

        expNotificationView.setViewVisibility(R.id.notification_expanded_base_previous, View.VISIBLE);
        expNotificationView.setViewVisibility(R.id.notification_expanded_base_next, View.VISIBLE);

        expNotificationView.setOnClickPendingIntent(R.id.notification_expanded_base_play, playPauseTrackPendingIntent);
        expNotificationView.setOnClickPendingIntent(R.id.notification_expanded_base_next, nextTrackPendingIntent);
        expNotificationView.setOnClickPendingIntent(R.id.notification_expanded_base_previous, previousTrackPendingIntent);

        notificationView.setViewVisibility(R.id.notification_base_previous, View.VISIBLE);
        notificationView.setViewVisibility(R.id.notification_base_next, View.VISIBLE);

        notificationView.setOnClickPendingIntent(R.id.notification_base_play, playPauseTrackPendingIntent);
        notificationView.setOnClickPendingIntent(R.id.notification_base_next, nextTrackPendingIntent);
        notificationView.setOnClickPendingIntent(R.id.notification_base_previous, previousTrackPendingIntent);

        expNotificationView.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, stopServicePendingIntent);
        notificationView.setOnClickPendingIntent(R.id.notification_base_collapse, stopServicePendingIntent);

        expNotificationView.setImageViewBitmap(R.id.notification_expanded_base_image, player().getIcon());
        notificationView.setImageViewBitmap(R.id.notification_base_image, player().getIcon());

        // The session is created once and kept until PLAYER_STOP or onDestroy releases it; its
        // button PendingIntent uses request code 0 with the same intent as
        // initRemoteControlClient, so both resolve to one PendingIntent.
        if (mediaSession == null) {

            Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
            i.setComponent(remoteMediaReceiverComponent);

            PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);

            mediaSession = new MediaSessionCompat(this, "slimtv", remoteMediaReceiverComponent, pi);
            mediaSession.setMediaButtonReceiver(pi);
        }

        // Metadata is rebuilt on every call from the player's current media and icon.
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, player().getIcon())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, player().getCurrentMedia().getArtist())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, player().getCurrentMedia().getAlbum())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, player().getCurrentMedia().getTitle())
                .build();

        mediaSession.setMetadata(metadata);

        // Reports playing or paused at the player's current position with speed 1; a preparing
        // player is reported as paused.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setState(player().isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, player().getCurrentPosition(), 1)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE)
                .build();

        MediaSessionHelper.applyState(mediaSession, state);

        // A new callback replaces the previous one on each call. Unlike the notification buttons,
        // skip here does not clear the current stream and does not redraw the notification.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPlay() {
                super.onPlay();

                player().play();
            }

            @Override
            public void onPause() {
                super.onPause();

                player().pause();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                if (player().hasNext()) {
                    player().next();
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                if (player().hasPrevious()) {
                    player().previous();
                }
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
            }

            @Override
            public void onStop() {
                super.onStop();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }

        });

        // Asks for media buttons and transport controls to be delivered to the callback above.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setActive(true);

        android.support.v7.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v7.app.NotificationCompat.MediaStyle();
        mediaStyle.setMediaSession(mediaSession.getSessionToken());

        notifBuilder.setStyle(mediaStyle);

        notifBuilder.setShowWhen(false);

        notifBuilder.setContent(notificationView);

        Notification notification = notifBuilder.build();

        // The expanded view is attached directly, and only on Jelly Bean or later, the first
        // version with expandable notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.bigContentView = expNotificationView;
        }

        // Assigning the flags replaces any flags build() set, leaving the notification ongoing,
        // not clearable and marked as a foreground-service notification.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

        return notification;

    }

    /**
     * Reads the equalizer settings from preferences and applies them to the helper's equalizer,
     * virtualizer, bass boost and reverb; it does nothing before the setup thread has created
     * equalizerHelper.
     */
    public void applyMediaPlayerEQ() {

        if (equalizerHelper != null) {
            // Equalizer.getBand takes a frequency in milliHertz and returns the band containing
            // it, so 50000 selects the band holding 50 Hz.
            short fiftyHertzBand = equalizerHelper.getEqualizer().getBand(50000);
            short oneThirtyHertzBand = equalizerHelper.getEqualizer().getBand(130000);
            short threeTwentyHertzBand = equalizerHelper.getEqualizer().getBand(320000);
            short eightHundredHertzBand = equalizerHelper.getEqualizer().getBand(800000);
            short twoKilohertzBand = equalizerHelper.getEqualizer().getBand(2000000);
            short fiveKilohertzBand = equalizerHelper.getEqualizer().getBand(5000000);
            short twelvePointFiveKilohertzBand = equalizerHelper.getEqualizer().getBand(9000000);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

            // The seven band sliders use 0..32 with 16 as flat; virtualizer and bass boost are
            // strengths passed through unchanged, and reverb is a preset index from 0 to 6.
            int[] eqValues = new int[]{
                    pref.getInt("eq_fiftyHertz", 16),
                    pref.getInt("eq_oneThirtyHertz", 16),
                    pref.getInt("eq_threeTwentyHertz", 16),
                    pref.getInt("eq_eightHundredHertz", 16),
                    pref.getInt("eq_twoKilohertz", 16),
                    pref.getInt("eq_fiveKilohertz", 16),
                    pref.getInt("eq_twelvePointFiveKilohertz", 16),
                    pref.getInt("eq_virtualizer", 0),
                    pref.getInt("eq_bassBoost", 0),
                    pref.getInt("eq_reverb", 0)
            };

            // Level in millibels is (value − 16) × 100, except 0 maps to −1500. Example: 20 gives
            // +400 (4 dB), 10 gives −600, 1 gives −1500, and 0 is also capped at −1500 rather than
            // −1600.
            if (eqValues[0] == 16) {
                equalizerHelper.getEqualizer().setBandLevel(fiftyHertzBand, (short) 0);
            } else if (eqValues[0] < 16) {
                if (eqValues[0] == 0) {
                    equalizerHelper.getEqualizer().setBandLevel(fiftyHertzBand, (short) -1500);
                } else {
                    equalizerHelper.getEqualizer().setBandLevel(fiftyHertzBand, (short) - ((16 - eqValues[0]) * 100));
                }
            } else if (eqValues[0] > 16) {
                equalizerHelper.getEqualizer().setBandLevel(fiftyHertzBand, (short) ((eqValues[0] - 16) * 100));
            }

            // Same slider-to-millibel mapping for each following band.
            if (eqValues[1] == 16) {
                equalizerHelper.getEqualizer().setBandLevel(oneThirtyHertzBand, (short) 0);
            } else if (eqValues[1] < 16) {
                if (eqValues[1] == 0) {
                    equalizerHelper.getEqualizer().setBandLevel(oneThirtyHertzBand, (short) -1500);
                } else {
                    equalizerHelper.getEqualizer().setBandLevel(oneThirtyHertzBand, (short) - ((16 - eqValues[1]) * 100));
                }
            } else if (eqValues[1] > 16) {
                equalizerHelper.getEqualizer().setBandLevel(oneThirtyHertzBand, (short) ((eqValues[1] - 16) * 100));
            }

            if (eqValues[2] == 16) {
                equalizerHelper.getEqualizer().setBandLevel(threeTwentyHertzBand, (short) 0);
            } else if (eqValues[2] < 16) {
                if (eqValues[2] == 0) {
                    equalizerHelper.getEqualizer().setBandLevel(threeTwentyHertzBand, (short) -1500);
                } else {
                    equalizerHelper.getEqualizer().setBandLevel(threeTwentyHertzBand, (short) - ((16 - eqValues[2]) * 100));
                }
            } else if (eqValues[2] > 16) {
                equalizerHelper.getEqualizer().setBandLevel(threeTwentyHertzBand, (short) ((eqValues[2] - 16) * 100));
            }

            if (eqValues[3] == 16) {
                equalizerHelper.getEqualizer().setBandLevel(eightHundredHertzBand, (short) 0);
            } else if (eqValues[3] < 16) {
                if (eqValues[3] == 0) {
                    equalizerHelper.getEqualizer().setBandLevel(eightHundredHertzBand, (short) -1500);
                } else {
                    equalizerHelper.getEqualizer().setBandLevel(eightHundredHertzBand, (short) - ((16 - eqValues[3]) * 100));
                }
            } else if (eqValues[3] > 16) {
                equalizerHelper.getEqualizer().setBandLevel(eightHundredHertzBand, (short) ((eqValues[3] - 16) * 100));
            }

            if (eqValues[4] == 16) {
                equalizerHelper.getEqualizer().setBandLevel(twoKilohertzBand, (short) 0);
            } else if (eqValues[4] < 16) {
                if (eqValues[4] == 0) {
                    equalizerHelper.getEqualizer().setBandLevel(twoKilohertzBand, (short) -1500);
                } else {
                    equalizerHelper.getEqualizer().setBandLevel(twoKilohertzBand, (short) - ((16 - eqValues[4]) * 100));
                }
            } else if (eqValues[4] > 16) {
                equalizerHelper.getEqualizer().setBandLevel(twoKilohertzBand, (short) ((eqValues[4] - 16) * 100));
            }

            if (eqValues[5] == 16) {
                equalizerHelper.getEqualizer().setBandLevel(fiveKilohertzBand, (short) 0);
            } else if (eqValues[5] < 16) {
                if (eqValues[5] == 0) {
                    equalizerHelper.getEqualizer().setBandLevel(fiveKilohertzBand, (short) -1500);
                } else {
                    equalizerHelper.getEqualizer().setBandLevel(fiveKilohertzBand, (short) - ((16 - eqValues[5]) * 100));
                }
            } else if (eqValues[5] > 16) {
                equalizerHelper.getEqualizer().setBandLevel(fiveKilohertzBand, (short) ((eqValues[5] - 16) * 100));
            }

            if (eqValues[6] == 16) {
                equalizerHelper.getEqualizer().setBandLevel(twelvePointFiveKilohertzBand, (short) 0);
            } else if (eqValues[6] < 16) {
                if (eqValues[6] == 0) {
                    equalizerHelper.getEqualizer().setBandLevel(twelvePointFiveKilohertzBand, (short) -1500);
                } else {
                    equalizerHelper.getEqualizer().setBandLevel(twelvePointFiveKilohertzBand, (short) - ((16 - eqValues[6]) * 100));
                }
            } else if (eqValues[6] > 16) {
                equalizerHelper.getEqualizer().setBandLevel(twelvePointFiveKilohertzBand, (short) ((eqValues[6] - 16) * 100));
            }

            // The stored values are cast to short without range checks.
            equalizerHelper.getVirtualizer().setStrength((short) eqValues[7]);
            equalizerHelper.getBassBoost().setStrength((short) eqValues[8]);

            // Index 0 turns reverb off and 1 to 6 pick a preset; any other value leaves the
            // current preset in place.
            if (eqValues[9] == 0) {
                equalizerHelper.getReverb().setPreset(PresetReverb.PRESET_NONE);
            } else if (eqValues[9] == 1) {
                equalizerHelper.getReverb().setPreset(PresetReverb.PRESET_LARGEHALL);
            } else if (eqValues[9] == 2) {
                equalizerHelper.getReverb().setPreset(PresetReverb.PRESET_LARGEROOM);
            } else if (eqValues[9] == 3) {
                equalizerHelper.getReverb().setPreset(PresetReverb.PRESET_MEDIUMHALL);
            } else if (eqValues[9] == 4) {
                equalizerHelper.getReverb().setPreset(PresetReverb.PRESET_MEDIUMROOM);
            } else if (eqValues[9] == 5) {
                equalizerHelper.getReverb().setPreset(PresetReverb.PRESET_SMALLROOM);
            } else if (eqValues[9] == 6) {
                equalizerHelper.getReverb().setPreset(PresetReverb.PRESET_PLATE);
            }

        }

    }

    @Override
    public void onDestroy() {
        // mediaServer is stopped before the superclass teardown. It is null when the service is
        // destroyed before the setup thread created it.
        if (mediaServer != null) {
            mediaServer.stop();
        }

        super.onDestroy();

        // Cleared only after the superclass teardown has run.
        RUNNING = false;

        if (mediaSession != null) {
            mediaSession.release();
        }

        // Unregisters the state receiver registered on the setup thread.
        App.receiverStop(receiver);

        // A null audioManager means setup never reached audio, so there is no focus, button
        // receiver or client to undo.
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
            audioManager.unregisterMediaButtonEventReceiver(remoteMediaReceiverComponent);
            if (remoteControlClientCompat != null) {
                audioManager.unregisterRemoteControlClient(remoteControlClientCompat.getActualRemoteControlClient());
            }
        }

        // A helper that was never created makes this call throw, and the catch turns that into a
        // printed stack trace.
        try {
            equalizerHelper.releaseEQObjects();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs at verbose level under TAG for this class and for the superclass calls to log.
     */
    @Override
    protected void log(String msg) {
        Log.v(TAG, msg);
    }

    /**
     * Null until the setup thread has run to its last step.
     */
    public EqualizerHelper getEqualizerHelper() {
        return equalizerHelper;
    }

}
