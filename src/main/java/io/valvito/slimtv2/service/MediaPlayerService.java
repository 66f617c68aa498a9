/*
 * Plays a playlist of media sources through one MediaPlayerEx at a time, behind a state machine,
 * and a single instance is shared app-wide through the App object. A load call fills mediaList,
 * then startCurrentMedia resolves a playable URL and picks a decoder. If a surface is ready it
 * opens the media at once; otherwise it posts onPrepareSurfaceHandler and waits for surfaceReady
 * to be set through setSurfaceReady. openMedia builds a fresh player, wires its callbacks and
 * prepares it asynchronously. The prepared callback starts playback only when a surface is ready
 * and expectedState asks for it. currentState records what the player has reached, expectedState
 * records what callers asked for, and listener callbacks are posted to the main looper.
 */
package io.valvito.slimtv2.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.lib12.extended.MediaPlayerEx;
import android.support.v4.lib12.source.Datasource;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import io.valvito.slimtv2.App;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MediaPlayerService implements
        MediaPlayerEx.OnBufferingUpdateListener,
        MediaPlayerEx.OnSeekCompleteListener,
        MediaPlayerEx.OnErrorListener,
        MediaPlayerEx.OnInfoListener {

    public static String TAG = "Slimtv/MediaPlayerService";

    /**
     * Layout modes stored in mode; setMode only records the value and posts onModeChangedHandler,
     * so the listener decides what each mode looks like.
     */
    public static int MODE_ORIGIN = 0;
    public static int MODE_FIT_WINDOW = 1;
    public static int MODE_SMALL = 2;

    /**
     * Only an input value for loadMedia. It is replaced there by the integer in the
     * "player_decoder" preference (default "0", which is DECODER_AUTO), so it is never stored.
     */
    public static final int DECODER_SYSTEM=-1;

    /**
     * Starting value of activeDecoder, so the first load always differs from it and clears
     * surfaceReady.
     */
    public static final int DECODER_UNSET=-2;
    public static final int DECODER_AUTO=0;
    public static final int DECODER_SOFTWARE=1;
    public static final int DECODER_HARDWARE=2;

    public static final int SURFACE_TYPE_SURFACEVIEW = 0;
    public static final int SURFACE_TYPE_TEXTUREVIEW = 1;

    /**
     * The state numbers are compared as ranges, so their order matters. stop acts only on 4 and 5,
     * isStopped is true for 6 and above, setCurrentPosition seeks directly only on 3 to 7, and
     * reset releases only below 9.
     */
    public static final int STATE_IDLE=0;
    public static final int STATE_INITIALIZED=1;
    public static final int STATE_PREPARING=2;
    public static final int STATE_PREPARED=3;
    public static final int STATE_STARTED=4;
    public static final int STATE_PAUSED=5;
    public static final int STATE_STOPPED=6;
    public static final int STATE_ERROR=7;
    public static final int STATE_COMPLETED=8;
    public static final int STATE_END=9;

    /**
     * These playback settings are copied into each new player in openMedia. Their setters also
     * push the value into a live player.
     */
    protected int videoQuality = 0;
    protected int mediaDecoder = DECODER_AUTO;
    protected boolean adaptiveStreaming = true;
    private boolean deinterlace = false;
    /**
     * 1024*1024 = 1048576, passed to the player through setBufferSize.
     */
    protected long bufferSize = 1024*1024;

    /**
     * Holds what callers asked for, while currentState holds what the player reached. The prepared
     * callback and the connection watchdog both consult it, so stop or pause during preparation
     * keeps playback from starting.
     */
    protected int expectedState = STATE_STOPPED;
    protected int currentState = STATE_IDLE;

    private int mode = MODE_ORIGIN;

    /**
     * -1 means unknown. isSeekable, getCurrentPosition and auto-advance on completion all depend
     * on it being positive.
     */
    private long duration = -1;
    private Bitmap icon;
    private int activeDecoder = DECODER_UNSET;
    /**
     * -1 disables error looping. Any other value is the delay in ms before onCompletion reopens
     * the media after an error, and while it is set, onError only logs.
     */
    private int errorLoop = -1;
    /**
     * 0 or below disables the connection watchdog in openMedia.
     */
    private long connectTimeout = 0;
    private ArrayList<Datasource> mediaList = new ArrayList<>();
    private int currentMediaIndex = 0;
    private Datasource currentMedia;
    /**
     * Identifies this instance's stream to MediaServer.getNetworkUrl and App.stopWorkerService.
     */
    private String xid = UUID.randomUUID().toString();

    /**
     * Lazily creates the service and stores it on the App object, so callers passing any context
     * share one player.
     */
    public static MediaPlayerService instance(Context ctx) {
        App app = (App)ctx.getApplicationContext();

        if (app.getPlayer() == null) {
            app.setPlayer(new MediaPlayerService(app));
        }

        return app.getPlayer();
    }

    protected MediaPlayerEx player;
    private int surfaceType;
    /**
     * Position applied once after prepare when it is nonzero, then cleared. A requested seek to 0
     * is therefore the same as no seek.
     */
    private long seekOnPrepare;
    /**
     * Both flags are set in onPrepared and cleared by stop, release and the software fallback;
     * play requires both.
     */
    protected boolean isVideoSizeKnown, isVideoReadyToBePlayed;
    protected int  videoHeight, videoWidth;

    protected Runnable onPreparedHandler;
    protected Runnable onVideoSizeChangedHandler;
    protected Runnable onStartHandler;
    protected Runnable onPrepareSurfaceHandler;
    protected Runnable onSetSurfaceHandler;
    protected Runnable onFinishHandler;
    protected Runnable onStopHandler;
    protected Runnable onErrorHandler;
    protected Runnable onModeChangedHandler;
    protected IStatusReceiver onStatusHandler;

    private final Context context;

    public interface IStatusReceiver {
        void onStatus(String msg);
    }

    /**
     * init runs from the constructor, so every instance starts IDLE with a surface type chosen by
     * API level.
     */
    public MediaPlayerService(Context context) {
        this.context = context;

        init();
    }

    /**
     * Picks TextureView on API 14 and up. prepareDecoder, onError and switchDecoder can later
     * override it with SurfaceView.
     */
    protected void init() {
        log("init");
        setCurrentState(STATE_IDLE);

        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            surfaceType = SURFACE_TYPE_TEXTUREVIEW;
        } else {
            surfaceType = SURFACE_TYPE_SURFACEVIEW;
        }
    }

    public void loadMedia(String url, Map<String, String> options, int decoder) {
        loadMedia(new Datasource(url, options), decoder);
    }

    /**
     * A decoder differing from the last active one invalidates the surface, because the software
     * path needs a SurfaceView. Integer.parseInt throws NumberFormatException if the preference is
     * not numeric.
     */
    public void loadMedia(Datasource url, int decoder) {
        log("load media: " + url.getUrl());

        if (decoder==DECODER_SYSTEM) {
            decoder = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("player_decoder", "0"));
        }

        if (activeDecoder != decoder) {
            surfaceReady = false;
        }

        mediaDecoder = decoder;
        mediaList.clear();
        mediaList.add(url);
        currentMediaIndex = 0;
        startCurrentMedia();
    }

    /**
     * index is not checked here. An out-of-range index or an empty list makes startCurrentMedia's
     * ArrayList.get throw IndexOutOfBoundsException.
     */
    public void loadMedia(List<Datasource> urls, int index, int decoder) {
        log("log media list: " + urls.size());

        if (decoder==DECODER_SYSTEM) {
            decoder = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("player_decoder", "0"));
        }

        if (activeDecoder != decoder) {
            surfaceReady = false;
        }

        mediaDecoder = decoder;
        mediaList.clear();
        mediaList.addAll(urls);
        currentMediaIndex = index;
        startCurrentMedia();
    }

    /**
     * Does nothing on the last entry; previous likewise does nothing at index 0.
     */
    public void next() {
        log("request next");

        if (hasNext()) {
            currentMediaIndex++;
            startCurrentMedia();
        }
    }

    public void previous() {
        log("request previous");

        if (hasPrevious()) {
            currentMediaIndex--;
            startCurrentMedia();
        }
    }

    /**
     * Runs on every playlist move. The order matters: playable URL first, then decoder choice
     * (which reads that URL), then either open or request a surface.
     */
    public void startCurrentMedia() {
        setStatus("Loading start");
        setCurrentState(STATE_IDLE);

        currentMedia = mediaList.get(currentMediaIndex);

        // Acestream and Sopcast URLs are resolved through MediaServer with xid; other URLs are
        // only normalised by prepareDatasource.
        if (MediaServer.isAcestream(currentMedia.getUrl()) || MediaServer.isSopcast(currentMedia.getUrl())) {
            currentMedia.setPlayableUrl(MediaServer.getNetworkUrl(context, xid, currentMedia.getUrl()));
        } else {
            currentMedia.setPlayableUrl(prepareDatasource(currentMedia.getUrl()));
        }

        prepareDecoder();

        // send global start event
        App.broadcastEventSync("player_start_media");

        // if we already have surface than reuse it.
        if (surfaceReady)
            openMedia();
        else
            broadcastEvent(onPrepareSurfaceHandler);
    }

    private void prepareDecoder() {
        log("prepare decoder");
        String url;

        if (mediaDecoder != DECODER_AUTO) {
            activeDecoder = mediaDecoder;
        } else {
            url = currentMedia.getPlayableUrl().toLowerCase();

            if (url.startsWith("rtmp") || url.startsWith("udp") || url.startsWith("mmsh:") || url.contains("/sop/sop://")) {
                activeDecoder = DECODER_SOFTWARE;
            } else if (url.endsWith(".mp4") || url.endsWith(".mpeg") || url.endsWith(".ts") || url.endsWith(".m3u8") ||
                    url.endsWith(".3gp") || url.endsWith(".m4a") || url.endsWith(".mkv") || url.endsWith(".webm") ||
                    url.endsWith(".mp3") || url.endsWith(".aac") || url.endsWith(".wav")) {
                activeDecoder = DECODER_HARDWARE;
            } else if (url.startsWith("rtsp") || url.startsWith("rtp") || url.startsWith("sdp")) {
                activeDecoder = DECODER_HARDWARE;
            } else {
                activeDecoder = DECODER_SOFTWARE;
            }
        }

        // Software forces SurfaceView. Hardware leaves surfaceType as it was rather than restoring
        // TextureView.
        if (activeDecoder==DECODER_SOFTWARE) {
            surfaceType = SURFACE_TYPE_SURFACEVIEW;
        }
    }

    /**
     * Each call discards the old player and builds a new one. The watchdog, the error-loop retry
     * and play after completion all reopen through here.
     */
    public void openMedia() {
        try {
            log("open media");

            // reset releases any previous player and zeroes the video size and duration, so the
            // size listener will accept new dimensions.
            reset();
            // Starts an async thumbnail fetch when no icon is cached; the returned value is not
            // used here.
            getIcon();
            setStatus("Player: Preparing..");

            // The second argument is true only for the hardware decoder.
            player = new MediaPlayerEx(context.getApplicationContext(), activeDecoder==DECODER_HARDWARE);
            log("raise set surface handler");
            // Runs synchronously, not posted, so the listener can attach its surface to the new
            // player before the data source is set and prepared.
            if (onSetSurfaceHandler != null) onSetSurfaceHandler.run();

            // With non-empty options the Uri overload is used so the options reach the player;
            // otherwise the plain string overload is used.
            if (currentMedia.getOptions()!=null && currentMedia.getOptions().size()!=0) {
                player.setDataSource(context, Uri.parse(currentMedia.getPlayableUrl()), currentMedia.getOptions());
            } else {
                player.setDataSource(currentMedia.getPlayableUrl());
            }

            player.setDeinterlace(deinterlace);
            player.setVideoQuality(getVideoQuality());
            player.setAdaptiveStream(isAdaptiveStreaming());
            player.setBufferSize(getBufferSize());
            player.setScreenOnWhilePlaying(true);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            setCurrentState(STATE_INITIALIZED);
            // Set before prepareAsync so onPrepared starts playback unless pause or stop changes
            // it in the meantime.
            expectedState = STATE_STARTED;

            player.setOnBufferingUpdateListener(this);
            player.setOnSeekCompleteListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);

            player.setOnPreparedListener(new MediaPlayerEx.OnPreparedListener() {

                @Override
                public void onPrepared(final MediaPlayerEx mp) {

                    log("player prepared");
                    isVideoReadyToBePlayed = true;
                    setCurrentState(STATE_PREPARED);
                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();

                    log("Video size  " + videoWidth + '/' + videoHeight);

                    isVideoSizeKnown = true;

                    setStatus("Player: Media is ready");
                    broadcastEvent(onPreparedHandler);

                    // If the surface is not ready or playback is no longer wanted, the player
                    // stays PREPARED. A later play call can start it, since both flags are now
                    // set.
                    if (surfaceReady && expectedState == STATE_STARTED) {

                        broadcastEvent(onStartHandler);

                        // The pending seek is applied before play, for example the position saved
                        // by switchDecoder.
                        if (seekOnPrepare != 0) {
                            player.seekTo(seekOnPrepare);
                            seekOnPrepare = 0;
                        }
                        // Re-setting the current mode re-broadcasts onModeChangedHandler, so the
                        // layout is recomputed for the new video size.
                        setMode(getMode());

                        // For Acestream sources, the callback thread sleeps 2000 ms before play is
                        // called.
                        if (MediaServer.isAcestream(getCurrentMedia().getUrl())) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        play();

                        // Duration is read after play. The two listed values are treated as
                        // unknown and mapped to -1, which makes isSeekable false.
                        duration = player.getDuration();

                        if (duration == 1511828489 || duration == 0)
                            duration = -1;

                        setStatus("Loading end");

                        // The equalizer is attached only when the "eq_on" preference is true; it
                        // uses this player's audio session id.
                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("eq_on", false)) {
                            startEqualizer();
                        }
                    }
                }
            });

            player.setOnVideoSizeChangedListener(new MediaPlayerEx.OnVideoSizeChangedListener() {

                @Override
                public void onVideoSizeChanged(MediaPlayerEx mp, int videoWidth, int videoHeight) {
                    // if have no info about video size, this event will specify it
                    if (MediaPlayerService.this.videoHeight == 0 || MediaPlayerService.this.videoWidth == 0) {
                        MediaPlayerService.this.videoWidth = videoWidth;
                        MediaPlayerService.this.videoHeight = videoHeight;

                        broadcastEvent(onVideoSizeChangedHandler);

                        setMode(getMode());

                        log("new media size: " + videoWidth + '/' + videoHeight);
                    }
                }
            });

            player.setOnCompletionListener(new MediaPlayerEx.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayerEx mp) {

                    // With errorLoop at 5000, an error followed by completion reopens the same
                    // media after 5 s. The Handler is bound to the looper of the thread delivering
                    // this callback.
                    if (currentState == STATE_ERROR && errorLoop > -1 ) {
                        setCurrentState(STATE_COMPLETED);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                surfaceReady = false;
                                openMedia();
                            }
                        }, errorLoop);
                    } else {
                        // The normal end of playback posts onFinishHandler.
                        setCurrentState(STATE_COMPLETED);
                        log("Player: Process complete");
                        broadcastEvent(onFinishHandler);

                        // Auto-advance requires a known duration, so a stream with duration -1
                        // does not move to the next entry.
                        if (isSeekable() && hasNext()) {
                            next();
                        }

                    }
                }
            });

            log("prepare player");
            player.prepareAsync();
            // The state becomes PREPARING only after prepareAsync returns; the watchdog below
            // checks for it.
            setCurrentState(STATE_PREPARING);
            setStatus("Player: Connecting...");
            log("Datasource = " + currentMedia.getUrl());

            // Watchdog: after connectTimeout ms, if preparation has not finished and stop was not
            // requested, the media is reopened, which in turn schedules a new watchdog.
            if (connectTimeout>0) {
                Handler connectionHandler = new Handler();

                connectionHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (currentState == STATE_PREPARING && expectedState!=STATE_STOPPED) {
                            log("Connecting timeout: " + connectTimeout + " ms. Reconnecting...");
                            openMedia();
                        }
                    }
                }, connectTimeout);

            }

        } catch (Exception ex) {
            // Any exception while building or preparing the player is reported as
            // MEDIA_ERROR_UNSUPPORTED with extra -1. On the hardware decoder this triggers the
            // software fallback in onError.
            onError(player, MediaPlayer.MEDIA_ERROR_UNSUPPORTED, -1);
            ex.printStackTrace();
        }
    }

    /**
     * After completion, play reopens the media from the start. Before prepare it only records the
     * request, and onPrepared then starts playback.
     */
    public void play() {
        log("Player: Request play");

        if (currentState == STATE_COMPLETED) {
            openMedia();
        } else if (isVideoSizeKnown && isVideoReadyToBePlayed && surfaceReady) {
            player.start();
            log("playing..");
            setCurrentState(STATE_STARTED);
        }

        expectedState = STATE_STARTED;
    }

    public void pause() {
        setStatus("Player: Request pause");

        // Only a started player is paused. In any other state just expectedState changes, which
        // onPrepared respects.
        if (currentState == STATE_STARTED) {
            player.pause();
            log("pausing..");
            setCurrentState(STATE_PAUSED);
        }
        expectedState = STATE_PAUSED;
    }

    public void stop() {
        log("Player: Request stop");

        // Only STARTED (4) and PAUSED (5) pass this range, so only those states call player.stop
        // and post onStopHandler.
        if (currentState > STATE_PREPARED && currentState < STATE_STOPPED) {
            player.stop();
            log("stopping..");

            isVideoReadyToBePlayed = false;
            isVideoSizeKnown = false;

            setCurrentState(STATE_STOPPED);

            broadcastEvent(onStopHandler);
        }

        expectedState = STATE_STOPPED;
    }

    /**
     * The state ends as END even when there was no player, so a following reset skips releasing.
     */
    public void release() {
        log("request release");

        if (player != null) {
            log("release player");

            if (isPlaying()) {
                stop();
            }

            player.release();
            player = null;

            // stop android equalizer
            stopEqualizer();
        }

        isVideoReadyToBePlayed = false;
        isVideoSizeKnown = false;
        icon = null;

        setStatus("Player: Destroyed");
        setCurrentState(STATE_END);

        expectedState = STATE_END;
    }

    // reseting object
    public void reset() {
        log("request reset");

        // Releasing sets END and nulls player, so reset then moves the state back to IDLE for the
        // next open.
        if (player != null && currentState < STATE_END) {
            release();
        }

        setStatus("Player: Reset");
        duration = -1;
        setCurrentState(STATE_IDLE);
        expectedState = STATE_IDLE;
        videoHeight = 0;
        videoWidth = 0;
    }

    /**
     * Needs a live player, since the session id is read from it; it is called only from onPrepared
     * in this class.
     */
    public void startEqualizer() {
        App app = (App)context.getApplicationContext();
        DownloadService service = app.getService();
        service.getEqualizerHelper().run(player.getAudioSessionId());
        service.applyMediaPlayerEQ();
    }

    public void stopEqualizer() {
        App app = (App)context.getApplicationContext();
        app.getService().getEqualizerHelper().stop();
    }

    /**
     * True only once both dimensions are nonzero, either from onPrepared or from the size
     * listener.
     */
    public boolean isVideoStream() {
        return videoHeight!=0 && videoWidth!=0;
    }

    public boolean isBuffering() {
        return player != null ? player.isBuffering() : false;
    }

    public boolean isPlaying() {
        return currentState == STATE_STARTED;
    }

    public boolean isPaused() {
        return currentState == STATE_PAUSED;
    }

    /**
     * STOPPED, ERROR, COMPLETED and END all count as stopped.
     */
    public boolean isStopped() {
        return currentState >= STATE_STOPPED;
    }

    public long getDuration() {
        return duration;
    }

    // Returns -1 when the position is unknown
    public long getCurrentPosition() {
        // A paused player also returns -1, because isPlaying is true only while STARTED.
        return player != null && duration>0 && isPlaying()?
                player.getCurrentPosition() : -1;
    }

    public void setCurrentPosition(long value) {
        // Seeks directly in states 3 to 7. Otherwise the value is stored and applied by
        // onPrepared.
        if (player != null && currentState > STATE_PREPARING && currentState < STATE_COMPLETED) {
            player.seekTo(value);
            log("Seek to: " + value);
        } else {
            seekOnPrepare = value;
            log("Seek on prepare: " + value);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayerEx mp) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayerEx mp, int percent) {
        setStatus("Player: Buffering: " + percent + '%');
    }

    @Override
    public boolean onError(MediaPlayerEx mp, int what, int extra) {
        // ERROR is always recorded first; the completion listener checks it to decide whether to
        // retry.
        setCurrentState(STATE_ERROR);

        // While error looping, only logging happens here; the retry is driven by onCompletion.
        if (errorLoop > -1 ) {
            log("errorLooping: " + what + ", " + extra);
        } else {
            setStatus("Loading end");
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    setStatus("Player Error: unsupported media type (" + extra + ")");

                    // retry with the software decoder
                    if (activeDecoder==DECODER_HARDWARE) {
                        activeDecoder = DECODER_SOFTWARE;
                        surfaceType = SURFACE_TYPE_SURFACEVIEW;
                        surfaceReady = false;
                        isVideoSizeKnown = false;

                        Handler handler = new Handler();

                        handler.post(new Runnable() {
                            public void run() {
                                broadcastEvent(onPrepareSurfaceHandler);
                            }
                        });

                    } else {
                        broadcastEvent(onErrorHandler);
                    }

                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    setStatus("Player Error: network or file cannot be reached (" + extra + ")");
                    broadcastEvent(onErrorHandler);
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    setStatus("Player Error: timed out (" + extra + ")");
                    broadcastEvent(onErrorHandler);
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    setStatus("Player Error: Server died");
                    broadcastEvent(onErrorHandler);
                    break;
                default:
                    setStatus("Player Error: unknown (" + extra + ")");
                    broadcastEvent(onErrorHandler);
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayerEx mp, int what, int extra) {
        String msg = "";
        switch (what) {
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                msg = "Player Info: not seekable";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
            // Lagging and 901 are ignored silently; unknown codes are only logged; only the
            // non-empty messages reach setStatus.
            case 901:
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                msg = "Player Info: buffering start";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                msg = "Player Info: buffering end";
                break;
            default:
                log("onInfo:" + what + ", " + extra);
        }
        if (msg.length() > 0) {
            setStatus(msg);
        }
        return false;
    }

    /**
     * Toggles decoder and surface type together. prepareDecoder recomputes activeDecoder from
     * mediaDecoder, so the toggle lasts only until the next startCurrentMedia.
     */
    public void switchDecoder() {

        if (activeDecoder == DECODER_HARDWARE) {
            activeDecoder = DECODER_SOFTWARE;
            surfaceType = SURFACE_TYPE_SURFACEVIEW;
        } else {
            activeDecoder = DECODER_HARDWARE;
            surfaceType = SURFACE_TYPE_TEXTUREVIEW;
        }

        surfaceReady = false;

        // Only a playing player is restarted. Otherwise the new decoder takes effect on the next
        // openMedia.
        if (isPlaying()) {
            // keep the position before stopping, getCurrentPosition() is -1 once stopped
            seekOnPrepare = getCurrentPosition();
            stop();
            // After the new surface is prepared, onPrepared applies the saved seekOnPrepare.
            broadcastEvent(onPrepareSurfaceHandler);
        }
    }

    /**
     * Callbacks are posted to the main looper, so they run after the current call returns. A null
     * callback is ignored.
     */
    protected void broadcastEvent(Runnable cb) {
        if (cb != null) {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(cb);
        }
    }

    /**
     * The status string is posted to the main looper; without a receiver it is dropped.
     */
    public void setStatus(final String status) {

        if (onStatusHandler != null) {

            Handler h = new Handler(context.getMainLooper());

            h.post(new Runnable() {
                @Override
                public void run() {
                    onStatusHandler.onStatus(status);
                }
            });
        }
    }

    public Bitmap getCurrentFrame() {
        return player==null ? null : player.getCurrentFrame();
    }

    public float getVideoAspectRatio() {
        return player==null ? 0 : player.getVideoAspectRatio();
    }

    public String prepareDatasource(String ds) {
        if (ds.startsWith("file://")) {
            try {
                // A path's plus sign is kept: only %-escapes are decoded.
                ds = URLDecoder.decode(ds.replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (ds.startsWith("rtmp://$OPT:rtmp-raw=")) {
            return ds.replace("rtmp://$OPT:rtmp-raw=", "");
        }

        return ds;
    }

    protected void log(String str) {
        Log.v(TAG, str);
    }

    public int getCurrentState() {
        return currentState;
    }

    public void setPlaybackSpeed(float speed) {
        if (player != null) {
            player.setPlaybackSpeed(speed);
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * Called with the current mode from the prepare and size callbacks to force a relayout
     * broadcast.
     */
    public void setMode(int mode) {
        this.mode = mode;
        broadcastEvent(onModeChangedHandler);
    }

    public Runnable getOnStartHandler() {
        return onStartHandler;
    }

    public void setOnStartHandler(Runnable onStartHandler) {
        this.onStartHandler = onStartHandler;
    }

    public Runnable getOnFinishHandler() {
        return onFinishHandler;
    }

    public void setOnFinishHandler(Runnable onFinishHandler) {
        this.onFinishHandler = onFinishHandler;
    }

    public Runnable getOnStopHandler() {
        return onStopHandler;
    }

    public void setOnStopHandler(Runnable onStopHandler) {
        this.onStopHandler = onStopHandler;
    }

    public Runnable getOnErrorHandler() {
        return onErrorHandler;
    }

    public void setOnErrorHandler(Runnable onErrorHandler) {
        this.onErrorHandler = onErrorHandler;
    }

    public IStatusReceiver getOnStatusHandler() {
        return onStatusHandler;
    }

    public void setOnStatusHandler(IStatusReceiver onStatusHandler) {
        this.onStatusHandler = onStatusHandler;
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
        if (player != null) player.setVideoQuality(videoQuality);
    }

    public boolean isDeinterlace() {
        return deinterlace;
    }

    public void setDeinterlace(boolean deinterlace) {
        this.deinterlace = deinterlace;
        if (player != null) player.setDeinterlace(deinterlace);
    }

    public boolean isAdaptiveStreaming() {
        return adaptiveStreaming;
    }

    public void setAdaptiveStreaming(boolean adaptiveStreaming) {
        this.adaptiveStreaming = adaptiveStreaming;
        if (player != null) player.setAdaptiveStream(adaptiveStreaming);
    }

    public long getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(long bufferSize) {
        this.bufferSize = bufferSize;
        if (player != null) player.setBufferSize(bufferSize);
    }

    public int getErrorLoop() {
        return errorLoop;
    }

    /**
     * Takes effect on the next error; -1 turns looping off.
     */
    public void setErrorLoop(int errorLoop) {
        this.errorLoop = errorLoop;
    }

    public int getActiveDecoder() {
        return activeDecoder;
    }

    public Runnable getOnPreparedHandler() {
        return onPreparedHandler;
    }

    public void setOnPreparedHandler(Runnable onPreparedHandler) {
        this.onPreparedHandler = onPreparedHandler;
    }

    public Runnable getOnVideoSizeChangedHandler() {
        return onVideoSizeChangedHandler;
    }

    public void setOnVideoSizeChangedHandler(Runnable onVideoSizeChangedHandler) {
        this.onVideoSizeChangedHandler = onVideoSizeChangedHandler;
    }

    public Runnable getOnPrepareSurfaceHandler() {
        return onPrepareSurfaceHandler;
    }

    public void setOnPrepareSurfaceHandler(Runnable onPrepareSurfaceHandler) {
        this.onPrepareSurfaceHandler = onPrepareSurfaceHandler;
    }

    public Runnable getOnModeChangedHandler() {
        return onModeChangedHandler;
    }

    public void setOnModeChangedHandler(Runnable onModeChangedHandler) {
        this.onModeChangedHandler = onModeChangedHandler;
    }

    public Runnable getOnSetSurfaceHandler() {
        return onSetSurfaceHandler;
    }

    public void setOnSetSurfaceHandler(Runnable onSetSurfaceHandler) {
        this.onSetSurfaceHandler = onSetSurfaceHandler;
    }

    public int getSurfaceType() {
        return surfaceType;
    }

    /**
     * Overridden by prepareDecoder for software decoding and by the decoder switches.
     */
    public void setSurfaceType(int type) {
        this.surfaceType = type;
    }

    /**
     * Cleared on decoder changes and error fallbacks; set to true only through setSurfaceReady.
     */
    private boolean surfaceReady;

    public void setSurfaceReady(boolean ready) {
        surfaceReady = ready;
    }

    public int getExpectedState() {
        return expectedState;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Returns the cached icon, or null on the first call while the fetch runs. The callback stores
     * the result later, and release clears it so the next media fetches its own.
     */
    public Bitmap getIcon() {
        if (icon==null) {
            Ion.with(context)
                    .load(io.valvito.slimtv2.data.System.getThumbnail(context, getCurrentMedia().getUrl()))
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            icon = result;
                        }
                    });
        }

        return icon;
    }

    public Bitmap getMediaArt() {
        // Only video streams with a live player return art; otherwise null.
        return player != null && isVideoStream() ? player.getEmbeddedArt(getCurrentMedia().getUrl()) : null;
    }

    public Datasource getCurrentMedia() {
        // Never returns null. With nothing loaded it returns a new Datasource built with an empty
        // URL.
        return currentMedia==null ? new Datasource("") : currentMedia;
    }

    /**
     * Player state errors are printed and swallowed; getTrackInfo returns null in that case.
     */
    public void selectTrack(int idx) {
        try {
            if (player != null) {
                player.selectTrack(idx);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public Object getTrackInfo() {
        try {
            return player != null ? player.getTrackInfo() : null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return null;
    }

    public boolean hasNext() {
        // Compares against the list size, so a single-item list has no next.
        return currentMediaIndex + 1 < mediaList.size();
    }

    public boolean hasPrevious() {
        return currentMediaIndex > 0;
    }

    public void setDisplay(SurfaceHolder holder) {
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    public void setSurface(Surface surface) {
        if (player != null) {
            player.setSurface(surface);
        }
    }

    public boolean isSeekable() {
        return duration != -1;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    /**
     * Every state change broadcasts "player_state_changed" through App, including repeated
     * identical states.
     */
    private void setCurrentState(int state) {
        currentState = state;
        App.broadcastEvent("player_state_changed");
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    /**
     * Only Acestream and Sopcast streams have a worker service keyed by xid to stop.
     */
    public void clearCurrentStream() {
        Datasource ds = getCurrentMedia();

        if (ds != null && ds.getUrl()!=null && ( MediaServer.isAcestream(ds.getUrl()) || MediaServer.isSopcast(ds.getUrl()) )) {
            App.stopWorkerService(context, xid);
        }
    }

    public boolean isPreparing() {
        return currentState == STATE_PREPARING;
    }

}
