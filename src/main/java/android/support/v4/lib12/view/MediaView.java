/*
 * Hosts a video surface inside a RelativeLayout and drives playback through the inner Player
 * class, which wraps a MediaPlayerEx. start() resolves the decoder and cleans the URL. It then
 * either opens the media at once, if a surface is already ready, or builds a new SurfaceView or
 * TextureView through prepareSurface. That surface's callbacks set surfaceReady and call
 * openVideo, which runs Player.playMedia: it recreates the MediaPlayerEx, attaches the display
 * through a handler, and prepares asynchronously until onPrepared starts playback. The view and
 * Player share url, headers, surfaceReady, holder and surfaceTexture, and every listener callback
 * is posted to the view's message queue through broadcastEvent.
 */
package android.support.v4.lib12.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.lib12.R;
import android.support.v4.lib12.extended.MediaPlayerEx;
import android.support.v4.lib12.extended.SurfaceViewEx;
import android.support.v4.lib12.extended.TextureViewEx;
import android.support.v4.lib12.source.Datasource;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import io.vov.vitamio.ThumbnailUtils;
import io.vov.vitamio.widget.CenterLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

/**
 * Video widget: callers call start() to play and use the pass-through methods to control the inner
 * Player; it also produces thumbnails and JPEG screenshots from the current frame.
 */
public class MediaView extends RelativeLayout {

    private static String TAG = "MediaView";

    /**
     * Which surface view prepareSurface builds; a TextureView is only used when the software
     * decoder is not active.
     */
    public static final int SURFACE_TYPE_SURFACEVIEW = 0;
    public static final int SURFACE_TYPE_TEXTUREVIEW = 1;

    /**
     * Decoder choices passed to start(): SYSTEM reads the choice from shared preferences, AUTO
     * lets parseDecoder pick from the URL, and UNSET is only the initial active decoder before any
     * start.
     */
    public static final int DECODER_SYSTEM = -1;
    public static final int DECODER_AUTO = 0;
    public static final int DECODER_SOFTWARE = 1;
    public static final int DECODER_HARDWARE = 2;
    public static final int DECODER_UNSET = -2;

    /**
     * Player states in ascending order; Player.stop, isStopped and setCurrentPosition compare them
     * with < and >, so the numeric order carries meaning.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_PREPARED = 3;
    public static final int STATE_STARTED = 4;
    public static final int STATE_PAUSED = 5;
    public static final int STATE_STOPPED = 6;
    public static final int STATE_ERROR = 7;
    public static final int STATE_COMPLETED = 8;
    public static final int STATE_END = 9;

    /**
     * Display modes applied by the mode-changed handler in init; these are static but not final,
     * so their values can be reassigned at run time.
     */
    public static int MODE_FIT_WINDOW = 1;
    public static int MODE_ORIGIN = 0;
    public static int MODE_SMALL = 2;

    // Internal Variables
    private Player player;
    /**
     * Data source after parseDatasource has cleaned it; playMedia reads it on every (re)open.
     */
    private String url;
    private int surfaceType;
    private SurfaceTexture surfaceTexture;
    private CenterLayout surfaceContainer;
    /**
     * Non-null only while a SurfaceView is in use; the video-size and set-display handlers use it
     * to tell the two surface kinds apart.
     */
    private SurfaceHolder holder;
    private SurfaceViewEx surfaceView;
    private TextureViewEx textureView;
    /**
     * Set by the surface callbacks once a drawable surface exists; it gates both the auto-start in
     * onPrepared and Player.play, and is cleared whenever a decoder change needs a new surface.
     */
    private boolean surfaceReady;
    private ProgressBar loadingImage;
    private Map<String, String> headers;

    /**
     * Shared by all three constructors: inflates the layout, creates the Player in STATE_IDLE,
     * chooses the default surface kind, and wires the handlers through which Player reaches the
     * view's surfaces.
     */
    protected void init() {
        // In a layout editor preview no layout or player is created, so every other method would
        // fail there.
        if (isInEditMode())
            return;

        inflate(getContext(), R.layout.videoview, this);

        surfaceContainer = (CenterLayout) findViewById(R.id.surface_container);
        loadingImage = (ProgressBar) findViewById(R.id.loading_image);

        player = new Player();
        player.setCurrentState(STATE_IDLE);

        // TextureView is the default from Ice Cream Sandwich on; parseDecoder and switchDecoder
        // can still move this to SurfaceView later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // TextureView is only available from ICS on
            surfaceType = SURFACE_TYPE_SURFACEVIEW;
        } else {
            surfaceType = SURFACE_TYPE_TEXTUREVIEW;
        }

        // Runs after each Player.setMode, posted through broadcastEvent, and resizes whichever
        // surface view exists; with neither view built yet it does nothing.
        player.setOnModeChangedHandler(new Runnable() {
            @Override
            public void run() {
                if (surfaceType == SURFACE_TYPE_SURFACEVIEW) {
                    if (surfaceView == null)
                        return;

                    ViewGroup.LayoutParams param = surfaceView.getLayoutParams();

                    // ORIGIN wraps the surface to its content, FIT_WINDOW fills the container,
                    // SMALL uses half the video size; a mode matching none of these leaves the
                    // layout params unchanged.
                    if (player.getMode() == MODE_ORIGIN) {
                        param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else if (player.getMode() == MODE_FIT_WINDOW) {
                        param.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        param.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else if (player.getMode() == MODE_SMALL) {
                        // Example: a 1280x720 video gives a 640x360 surface; before the size is
                        // known both are 0.
                        param.width = player.getVideoWidth() / 2;
                        param.height = player.getVideoHeight() / 2;
                    }

                    surfaceView.setLayoutParams(param);

                } else {
                    if (textureView == null)
                        return;

                    ViewGroup.LayoutParams param = textureView.getLayoutParams();

                    if (player.getMode() == MODE_ORIGIN) {
                        param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else if (player.getMode() == MODE_FIT_WINDOW) {
                        param.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        param.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else if (player.getMode() == MODE_SMALL) {
                        param.width = player.getVideoWidth() / 2;
                        param.height = player.getVideoHeight() / 2;
                    }

                    textureView.setLayoutParams(param);
                }
            }
        });

        // Posted from onPrepared and onVideoSizeChanged; it passes the player's aspect ratio, and
        // for a TextureView also the pixel size, to the active view.
        player.setOnVideoSizeChangedHandler(new Runnable() {
            @Override
            public void run() {
                // holder is assigned in the SurfaceView branch of prepareSurface and cleared in the
                // TextureView branch.
                if (holder != null) {
                    surfaceView.setAspectRatio(player.getVideoAspectRatio());
                } else {
                    textureView.setAspectRatio(player.getVideoAspectRatio());
                    textureView.setVideoWidth(player.getVideoWidth());
                    textureView.setVideoHeight(player.getVideoHeight());
                }
            }
        });

        // playMedia runs this right after creating a new MediaPlayerEx, so each recreated player
        // gets the current display. It must run after the surface callback has set holder or
        // surfaceTexture.
        player.setOnSetDisplayHandler(new Runnable() {
            @Override
            public void run() {

                if (holder != null) {
                    player.setDisplay(holder);
                } else {
                    // A new Surface is wrapped around the same SurfaceTexture on each open.
                    player.setSurface(new Surface(surfaceTexture));
                }

            }
        });
    }

    public MediaView(Context context) {
        super(context);
        init();
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Replaces any existing surface view with a fresh one and then waits for its creation
     * callback, which marks the surface ready and opens the video. Callers only start playback
     * this way; nothing plays until that callback fires.
     */
    public void prepareSurface() {

        // Both old views are detached, so the container never holds more than one surface view.
        if (surfaceView != null)
            surfaceContainer.removeView(surfaceView);

        if (textureView != null)
            surfaceContainer.removeView(textureView);

        log("Prepare surface");

        // The TextureView branch also needs a decoder other than software. That is why a switch to
        // DECODER_SOFTWARE lands in the SurfaceView branch even when surfaceType still says
        // TextureView.
        if (surfaceType == SURFACE_TYPE_TEXTUREVIEW &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                player.getActiveDecoder() != DECODER_SOFTWARE) {

            // TextureView

            log("prepare textureview");

            textureView = new TextureViewEx(getContext());
            textureView.setFocusable(false);
            // Clearing holder is what routes the display and size handlers to the TextureView.
            holder = null;

            log("show textureview");

            surfaceContainer.addView(textureView);

            // The video opens only once the texture is available, because the set-display handler
            // needs surfaceTexture.
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

                    log("surface texture available");

                    // surfaceTexture must be stored before openVideo, since playMedia hands it to
                    // the new player through the set-display handler.
                    surfaceTexture = surface;
                    surfaceReady = true;
                    openVideo();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                    // Resumes playback on a size change only if the caller wants it started and
                    // the view now matches the video's pixel size. Example: with a 640x360 video,
                    // a change to 640x360 calls play; a change to 1280x720 does not.
                    boolean isValidState = (player.getExpectedState() == STATE_STARTED);
                    boolean hasValidSize = ((player.getVideoWidth() == width) && (player.getVideoHeight() == height));

                    log("surfacetexture size changed");
                    log("Current state:" + player.getCurrentState());

                    if (player != null && isValidState && hasValidSize)
                        play();
                }

                // Returning false tells TextureView not to release the SurfaceTexture itself, so
                // the stored surfaceTexture is not freed by the view.
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                }
            });
        } else {
            // SurfaceView
            try {
                log("Prepare surfaceview");

                surfaceView = new SurfaceViewEx(getContext());
                surfaceView.setKeepScreenOn(true);
                surfaceView.setFocusable(true);

                // holder is set before the callback is added, so the handlers in init see a
                // SurfaceView setup by the time surfaceCreated opens the video.
                holder = surfaceView.getHolder();
                holder.addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {

                        surfaceReady = true;
                        log("surface holder created");
                        openVideo();
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {

                    }
                });

                // Before Honeycomb a SurfaceHolder needs the push-buffers type for video to be
                // shown; later versions set it automatically.
                holder.setFormat(PixelFormat.RGBA_8888);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);


                surfaceContainer.addView(surfaceView);
                surfaceView.requestFocus();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Entry point for playback: it resolves the decoder, cleans and stores the source, then opens
     * at once or builds a surface first. The loading indicator stays visible until onPrepared
     * hides it, or onError hides it when errors are not retried.
     */
    public void start(String url, Map<String, String> headers, int decoder) {

        // The preference is stored as a string; its default "0" means DECODER_AUTO, and a
        // non-numeric value makes parseInt throw NumberFormatException.
        if (decoder == DECODER_SYSTEM) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            decoder = Integer.parseInt(prefs.getString("player_decoder", "0"));
        }

        // Compares against the requested decoder before parseDecoder resolves it. activeDecoder
        // never holds DECODER_AUTO once parseDecoder has run, so passing DECODER_AUTO always
        // clears surfaceReady and leads to a new surface.
        if (player.getActiveDecoder() != decoder)
            this.surfaceReady = false;

        showLoadingImage();

        this.url = parseDatasource(url);
        this.headers = headers;
        player.setMediaDecoder(decoder);

        // Must run after url is assigned, because AUTO selection inspects the cleaned URL.
        parseDecoder();

        // An existing ready surface is reused; otherwise prepareSurface's callback will call
        // openVideo.
        if (surfaceReady) {
            openVideo();
        } else {
            prepareSurface();
        }
    }

    /**
     * Turns the requested decoder into activeDecoder. An explicit choice is copied; AUTO is
     * decided from the lower-cased URL, with scheme checks first, then file extensions, then more
     * schemes, and software as the fallback.
     */
    private void parseDecoder() {
        if (player.getMediaDecoder() != DECODER_AUTO) {
            player.setActiveDecoder(player.getMediaDecoder());
        } else {
            String u = url.toLowerCase();
            if (u.startsWith("rtmp") ||
                    u.startsWith("udp") ||
                    u.startsWith("mmsh:") ||
                    u.contains("/sop/sop://")) {
                // RTMP, UDP, MMSH, SOP
                player.setActiveDecoder(DECODER_SOFTWARE);
            } else {
                if (u.endsWith(".mp4") ||
                        u.endsWith(".mpeg") ||
                        u.endsWith(".ts") ||
                        u.endsWith(".m3u8") ||
                        u.endsWith(".3gp") ||
                        u.endsWith(".m4a") ||
                        u.endsWith(".mkv") ||
                        u.endsWith(".webm")) {
                    player.setActiveDecoder(DECODER_HARDWARE);
                } else {
                    if (u.startsWith("rtsp") || u.startsWith("rtp") || u.startsWith("sdp")) {
                        player.setActiveDecoder(DECODER_HARDWARE);
                    } else {
                        player.setActiveDecoder(DECODER_SOFTWARE);
                    }
                }
            }
        }

        // Software decoding forces a SurfaceView; this method never sets TextureView back, so a
        // later hardware start keeps the current surface kind.
        if (player.getActiveDecoder() == DECODER_SOFTWARE)
            surfaceType = SURFACE_TYPE_SURFACEVIEW;
    }

    /**
     * Re-opening always rebuilds the player from scratch, because playMedia begins with reset().
     */
    public void openVideo() {
        player.playMedia();
    }

    public void play() {
        player.play();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void release() {
        player.release();
    }

    public void reset() {
        player.reset();
    }

    public boolean isBuffering() {
        return player.isBuffering();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public boolean isPaused() {
        return player.isPaused();
    }

    public boolean isStopped() {
        return player.isStopped();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void setCurrentPosition(long pos) {
        player.setCurrentPosition(pos);
    }

    /**
     * Toggles the active decoder: HARDWARE becomes SOFTWARE on a SurfaceView, and any other value
     * (SOFTWARE or UNSET) becomes HARDWARE on a TextureView.
     */
    public void switchDecoder() {

        if (player.getActiveDecoder() == DECODER_HARDWARE) {
            player.setActiveDecoder(DECODER_SOFTWARE);
            surfaceType = SURFACE_TYPE_SURFACEVIEW;
        } else {
            player.setActiveDecoder(DECODER_HARDWARE);
            surfaceType = SURFACE_TYPE_TEXTUREVIEW;
        }
        // The surface is marked not ready whether or not playback is running, so the next start()
        // builds a new surface.
        surfaceReady = false;
        // Only a playing video is rebuilt now: it is stopped, its position is kept in
        // seekOnPrepare for onPrepared, and a new surface is prepared whose callback reopens the
        // media.
        if (isPlaying()) {
            stop();
            player.seekOnPrepare = getCurrentPosition();
            prepareSurface();
        }
    }

    public void showLoadingImage() {
        loadingImage.setVisibility(VISIBLE);
    }

    public void hideLoadingImage() {
        loadingImage.setVisibility(GONE);
    }

    /**
     * Returning true sends every touch to this view's own onTouchEvent, so the surface children
     * never receive touch events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Posting runs the callback later on the view's thread rather than inside the player callback
     * that fired it; a null callback is ignored.
     */
    protected void broadcastEvent(final Runnable cb) {
        if (cb != null) {
            post(cb);
        }
    }

    public Datasource getCurrentMedia() {
        return new Datasource(url, headers);
    }

    /**
     * Returns null when no frame can be had; otherwise the frame is scaled and cropped to width x
     * height by ThumbnailUtils.extractThumbnail.
     */
    public Bitmap getThumbnail(int width, int height) {
        Bitmap bitmap = null;

        log("Request thumbnail");

        if (player != null) {

            Bitmap img = player.getCurrentFrame();

            // If the decoder gives no frame, a TextureView can still give the pixels it currently
            // shows; a SurfaceView has no such fallback.
            if (img == null && surfaceType == SURFACE_TYPE_TEXTUREVIEW) {
                img = textureView.getBitmap();
            }

            if (img != null) {
                bitmap = ThumbnailUtils.extractThumbnail(img, width, height);
            }
        }
        return bitmap;
    }

    /**
     * Writes the current frame as a JPEG at quality 80 to filepath and replaces any existing file.
     * It throws if there is no player or no frame, and any I/O error from the stream also
     * propagates.
     */
    public void captureScreenshot(String filepath) throws Exception {

        if (player == null) {
            throw new Exception("Player not available");
        }

        Bitmap img = player.getCurrentFrame();

        if (img == null && surfaceType == SURFACE_TYPE_TEXTUREVIEW) {
            img = textureView.getBitmap();
        }

        if (img == null) {
            throw new Exception("Screenshot not available");
        }

        File f = new File(filepath);
        if (f.exists()) {
            f.delete();
        }

        FileOutputStream fos = new FileOutputStream(f);

        try {
            // finally closes the stream even when compress or flush throws.
            img.compress(Bitmap.CompressFormat.JPEG, 80, fos);

            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * Logs the line and posts it to the status receiver, if one is set; the receiver is looked up
     * again when the post runs.
     */
    public void setStatus(final String s) {
        log(s);
        if (player.getOnStatusHandler() != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    player.getOnStatusHandler().onStatus(s);
                }
            });
        }
    }

    /**
     * Cleans a source string before it is stored as url; a null ds throws NullPointerException.
     */
    public String parseDatasource(String ds) {

        if (ds.startsWith("file://")) {
            try {
                ds = URLDecoder.decode(ds, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            if (ds.startsWith("rtmp://$OPT:rtmp-raw=")) {
                return ds.replace("rtmp://$OPT:rtmp-raw=", "");
            }
        }

        return ds;
    }

    protected void log(String data) {
        Log.v(TAG, data);
    }

    public int getCurrentState() {
        return player.getCurrentState();
    }

    public void setPlaybackSpeed(float speed) {
        player.setPlaybackSpeed(speed);
    }

    public int getMode() {
        return player.getMode();
    }

    public void setMode(int mode) {
        player.setMode(mode);
    }

    public Runnable getOnStartHandler() {
        return player.getOnStartHandler();
    }

    public void setOnStartHandler(Runnable onStartHandler) {
        player.setOnStartHandler(onStartHandler);
    }

    public Runnable getOnFinishHandler() {
        return player.getOnFinishHandler();
    }

    public void setOnFinishHandler(Runnable onFinishHandler) {
        player.setOnFinishHandler(onFinishHandler);
    }

    public Runnable getOnStopHandler() {
        return player.getOnStopHandler();
    }

    public void setOnStopHandler(Runnable onStopHandler) {
        player.setOnStopHandler(onStopHandler);
    }

    public Runnable getOnErrorHandler() {
        return player.getOnErrorHandler();
    }

    public void setOnErrorHandler(Runnable onErrorHandler) {
        player.setOnErrorHandler(onErrorHandler);
    }

    public IStatusReceiver getOnStatusHandler() {
        return player.getOnStatusHandler();
    }

    public void setOnStatusHandler(IStatusReceiver onStatusHandler) {
        player.setOnStatusHandler(onStatusHandler);
    }

    public int getVideoQuality() {
        return player.getVideoQuality();
    }

    public void setVideoQuality(int videoQuality) {
        player.setVideoQuality(videoQuality);
    }

    public boolean isDeinterlace() {
        return player.isDeinterlace();
    }

    public void setDeinterlace(boolean deinterlace) {
        player.setDeinterlace(deinterlace);
    }

    public boolean isAdaptiveStreaming() {
        return player.isAdaptiveStreaming();
    }

    public void setAdaptiveStreaming(boolean adaptiveStreaming) {
        player.setAdaptiveStreaming(adaptiveStreaming);
    }

    public long getBufferSize() {
        return player.getBufferSize();
    }

    public void setBufferSize(long bufferSize) {
        player.setBufferSize(bufferSize);
    }

    public int getErrorLoop() {
        return player.getErrorLoop();
    }

    public void setErrorLoop(int errorLoop) {
        player.setErrorLoop(errorLoop);
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getActiveDecoder() {
        return player.getActiveDecoder();
    }

    public interface IStatusReceiver {
        public void onStatus(String line);
    }

    /**
     * Wraps one MediaPlayerEx at a time and tracks both the state the player is in (currentState)
     * and the state the caller asked for (expectedState). Requests made before preparation, such
     * as play or seek, are therefore applied when onPrepared fires. Settings are kept in fields
     * and pushed to each newly created player.
     */
    public class Player implements MediaPlayerEx.OnBufferingUpdateListener,
            MediaPlayerEx.OnSeekCompleteListener,
            MediaPlayerEx.OnErrorListener, MediaPlayerEx.OnInfoListener {

        // Internal Variables
        private MediaPlayerEx player;

        /**
         * Both flags are set in onPrepared and cleared by stop and release; play() needs both,
         * plus surfaceReady, before it starts the player.
         */
        private boolean isVideoReadyToBePlayed;
        private boolean isVideoSizeKnown;

        /**
         * Milliseconds to wait for preparation before reopening; 0 or less disables the watchdog
         * in playMedia.
         */
        private long connectTimeout = 0L;
        /**
         * -1 or lower means errors are reported to the error handler. Zero or more suppresses that
         * report and, on completion after an error, reopens the media after this many
         * milliseconds.
         */
        private int errorLoop = -1;

        private int videoQuality = 0;
        private int mediaDecoder = 0;
        /**
         * Stays DECODER_UNSET until start or switchDecoder sets it; playMedia asks MediaPlayerEx
         * for hardware decoding only when this is DECODER_HARDWARE.
         */
        private int activeDecoder = DECODER_UNSET;

        private boolean adaptiveStreaming = true;
        private boolean deinterlace = false;

        /**
         * Default buffer size given to every new player in playMedia.
         */
        private long bufferSize = 1048576L;
        /**
         * Position to seek to once preparation finishes; 0 means none, and onPrepared clears it
         * after seeking.
         */
        private long seekOnPrepare;

        /**
         * What the caller last asked for; onPrepared auto-starts only when this is STATE_STARTED,
         * and the connect watchdog stops retrying once it is STATE_STOPPED.
         */
        private int expectedState = STATE_STOPPED;
        private int currentState = STATE_IDLE;

        private int mode = MODE_ORIGIN;
        private int surfaceType;

        private int videoWidth;
        private int videoHeight;

        protected Runnable onModeChangedHandler;
        protected Runnable onVideoSizeChangedHandler;

        protected Runnable onStartHandler;
        protected Runnable onFinishHandler;
        protected Runnable onStopHandler;
        protected Runnable onErrorHandler;
        protected IStatusReceiver onStatusHandler;

        /**
         * Set by MediaView.init; playMedia calls it without a null check, so it must be set before
         * the first open.
         */
        private Runnable onSetDisplayHandler;

        public Runnable getOnSetDisplayHandler() {
            return onSetDisplayHandler;
        }

        public void setOnSetDisplayHandler(Runnable onSetDisplayHandler) {
            this.onSetDisplayHandler = onSetDisplayHandler;
        }

        /**
         * Tears down any old player and builds a new one: it attaches the display, applies the
         * data source and stored settings, registers listeners and starts asynchronous
         * preparation. Any exception on the way is routed to onError as unsupported media, which
         * can trigger the hardware-to-software fallback.
         */
        public void playMedia() {

            try {

                // reset releases the previous player, so only one MediaPlayerEx exists at a time.
                reset();
                setStatus("Player: Preparing..");

                Context context = getContext();

                // The constructor's flag requests hardware decoding only when activeDecoder is
                // DECODER_HARDWARE.
                player = new MediaPlayerEx(context, activeDecoder == DECODER_HARDWARE);

                // Pass the Display to Handler, and have the Handler make sure
                // it gets set after the player is recreated
                onSetDisplayHandler.run();

                // Without headers the plain string form is used; with headers the URL is parsed to
                // a Uri and the headers are sent with it.
                if (headers == null || headers.size() == 0)
                    player.setDataSource(url);
                else
                    player.setDataSource(getContext(), Uri.parse(url), headers);

                player.setDeinterlace(deinterlace);
                player.setVideoQuality(getVideoQuality());
                player.setAdaptiveStream(isAdaptiveStreaming());
                player.setBufferSize(getBufferSize());

                player.setScreenOnWhilePlaying(true);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // INITIALIZED is set before the listeners go on and is overwritten with PREPARING
                // once prepareAsync has been called; expectedState STARTED means the media plays
                // as soon as it is prepared.
                setCurrentState(STATE_INITIALIZED);
                setExpectedState(STATE_STARTED);

                player.setOnBufferingUpdateListener(this);
                player.setOnSeekCompleteListener(this);
                player.setOnErrorListener(this);
                player.setOnInfoListener(this);

                // Marks the media ready and records its size. Only if the surface exists and the
                // caller still wants playback does it notify the start handler, apply any pending
                // seek, re-apply the display mode and start playing.
                player.setOnPreparedListener(new MediaPlayerEx.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayerEx mp) {

                        setIsVideoReadyToBePlayed(true);
                        setCurrentState(STATE_PREPARED);

                        setVideoWidth(mp.getVideoWidth());
                        setVideoHeight(mp.getVideoHeight());

                        log("Video size  " + getVideoWidth() + "/" + getVideoHeight());

                        setIsVideoSizeKnown(true);

                        broadcastEvent(onVideoSizeChangedHandler);

                        setStatus("Player: Media is ready");

                        // If the surface is not ready yet, nothing starts here; the surface
                        // callback's reopen, or a later play() call, starts it instead.
                        if (surfaceReady && getExpectedState() == STATE_STARTED) {
                            broadcastEvent(onStartHandler);
                            if (seekOnPrepare != 0) {
                                player.seekTo(seekOnPrepare);
                                seekOnPrepare = 0;
                            }

                            // Re-applying the mode lets the mode handler resize the surface now
                            // that the video size is known, for example for MODE_SMALL.
                            MediaView.this.setMode(mode);
                            play();

                            hideLoadingImage();
                        }
                    }
                });

                // Takes the size from this callback only while one of the stored dimensions is
                // still 0, so a size already set by onPrepared is never overwritten here.
                player.setOnVideoSizeChangedListener(new MediaPlayerEx.OnVideoSizeChangedListener() {

                    @Override
                    public void onVideoSizeChanged(MediaPlayerEx mp, int width, int height) {
                        if (getVideoHeight() == 0 || getVideoWidth() == 0) {
                            setVideoWidth(width);
                            setVideoHeight(height);

                            broadcastEvent(onVideoSizeChangedHandler);
                            setMode(mode);

                            log("new media size: " + width + "/" + height);
                        }
                    }
                });

                // Completion after an error counts as a retry point when errorLoop is 0 or more;
                // otherwise it is a normal finish and the finish handler is notified.
                player.setOnCompletionListener(new MediaPlayerEx.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayerEx mp) {

                        // Example: errorLoop 3000 and an error earlier gives STATE_COMPLETED now
                        // and a full reopen through openVideo three seconds later.
                        if (getCurrentState() == STATE_ERROR && errorLoop > -1) {
                            setCurrentState(STATE_COMPLETED);

                            MediaView.this.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MediaView.this.openVideo();
                                }
                            }, errorLoop);
                        } else {
                            setCurrentState(STATE_COMPLETED);

                            log("Player: Process complete");

                            broadcastEvent(onFinishHandler);
                        }
                    }
                });

                // State becomes PREPARING only after prepareAsync returns, so an exception from it
                // leaves the earlier state for onError to overwrite.
                player.prepareAsync();
                setCurrentState(STATE_PREPARING);

                setStatus("Player: Connecting...");
                log("Datasource = " + url);

                // Watchdog example: connectTimeout 10000 checks after ten seconds and reopens if
                // preparation has not finished and the caller has not asked for a stop; each
                // reopen schedules a new check.
                if (connectTimeout > 0) {

                    MediaView.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getCurrentState() == STATE_PREPARING && getExpectedState() != STATE_STOPPED) {
                                log("Connecting timeout: " + connectTimeout + " ms. Reconnecting...");
                                MediaView.this.openVideo();
                            }
                        }
                    }, connectTimeout);
                }

            } catch (Exception ex) {
                onError(player, MediaPlayer.MEDIA_ERROR_UNSUPPORTED, -1);
                ex.printStackTrace();
            }
        }

        /**
         * Starts the player when it can. From STATE_COMPLETED the media is reopened instead,
         * because a finished player is rebuilt rather than restarted.
         */
        public void play() {

            log("Player: Request play");

            if (getCurrentState() == STATE_COMPLETED) {
                MediaView.this.openVideo();
            } else {

                // If any condition is missing the call only records the intent; onPrepared or
                // onSurfaceTextureSizeChanged starts playback later.
                if (isVideoSizeKnown && isVideoReadyToBePlayed && surfaceReady) {

                    player.start();
                    log("playing..");

                    setCurrentState(STATE_STARTED);
                }
            }

            // Set in every case, so a play request made during preparation is remembered.
            setExpectedState(STATE_STARTED);
        }

        /**
         * Pauses only a started player, but always records PAUSED as expected, so onPrepared will
         * not auto-start afterwards.
         */
        public void pause() {

            setStatus("Player: Request pause");

            if (getCurrentState() == STATE_STARTED) {

                player.pause();
                log("pausing..");
                setCurrentState(STATE_PAUSED);

            }

            setExpectedState(STATE_PAUSED);
        }

        /**
         * Acts only in STATE_STARTED or STATE_PAUSED (between PREPARED and STOPPED), then clears
         * the readiness flags and notifies the stop handler; in any other state it only records
         * STOPPED as expected.
         */
        public void stop() {

            log("Player: Request stop");

            if (getCurrentState() > STATE_PREPARED && getCurrentState() < STATE_STOPPED) {
                player.stop();
                log("stopping..");

                isVideoReadyToBePlayed = false;
                isVideoSizeKnown = false;

                setCurrentState(STATE_STOPPED);
                broadcastEvent(onStopHandler);
            }

            setExpectedState(STATE_STOPPED);
        }

        /**
         * Frees the native player and drops the reference so later calls see null; the state ends
         * as STATE_END for both current and expected.
         */
        public void release() {

            if (player != null) {
                player.release();
                player = null;
            }

            isVideoReadyToBePlayed = false;
            isVideoSizeKnown = false;

            setStatus("Player: Destroyed");

            setCurrentState(STATE_END);
            setExpectedState(STATE_END);
        }

        /**
         * Releases only when the state is below STATE_END, so a player already released is not
         * released twice; the state always returns to STATE_IDLE afterwards.
         */
        public void reset() {

            if (player != null) {
                if (getCurrentState() < STATE_END) {
                    release();
                }
            }

            setStatus("Player: Reset");
            setCurrentState(STATE_IDLE);
            setExpectedState(STATE_IDLE);
        }

        public boolean isBuffering() {
            return (player != null) ? player.isBuffering() : false;
        }

        public boolean isPlaying() {
            return getCurrentState() == STATE_STARTED;
        }

        public boolean isPaused() {
            return getCurrentState() == STATE_PAUSED;
        }

        /**
         * True for STOPPED and for every later state: ERROR, COMPLETED and END.
         */
        public boolean isStopped() {
            return getCurrentState() >= STATE_STOPPED;
        }

        /**
         * Returns -1 with no player, and 0 if the player throws IllegalStateException, for example
         * when queried in a state that has no duration.
         */
        public long getDuration() {

            long duration = 0;

            try {
                duration = (player != null) ? player.getDuration() : -1;
            } catch (IllegalStateException e) {

            }

            return duration;
        }

        public long getCurrentPosition() {

            return (player != null) ? player.getCurrentPosition() : -1;
        }

        /**
         * Seeks at once in states PREPARED through ERROR; otherwise the position is stored for
         * onPrepared. Example: a seek to 60000 while PREPARING is applied right after preparation.
         */
        public void setCurrentPosition(long pos) {

            if (player != null && getCurrentState() > STATE_PREPARING && getCurrentState() < STATE_COMPLETED) {
                player.seekTo(pos);

                log("Seek to: " + pos);
            } else {
                seekOnPrepare = pos;
                log("Seek on prepare: " + seekOnPrepare);
            }
        }

        @Override
        public void onSeekComplete(MediaPlayerEx mp) {

        }

        @Override
        public void onBufferingUpdate(MediaPlayerEx mp, int percent) {

            MediaView.this.setStatus("Player: Buffering: " + percent + "%");
        }

        /**
         * Always records STATE_ERROR. The status and error handler are reported only when
         * errorLoop is -1 or lower; with retries on, onCompletion handles recovery instead.
         */
        @Override
        public boolean onError(MediaPlayerEx mp, int what, int extra) {

            setCurrentState(STATE_ERROR);

            if (errorLoop <= -1) {
                hideLoadingImage();

                switch (what) {

                    case -5:
                        setStatus("Player Error: Server died");
                        broadcastEvent(onErrorHandler);
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:

                        setStatus("Player Error: timed out (" + extra + ")");
                        broadcastEvent(onErrorHandler);
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:

                        setStatus("Player Error: unsupported media type (" + extra + ")");

                        // Fall back to the software decoder on a SurfaceView
                        if (activeDecoder == DECODER_HARDWARE) {
                            // The surfaceType assigned below is Player's own field, not the
                            // view's; the SurfaceView choice comes from prepareSurface seeing
                            // DECODER_SOFTWARE.
                            activeDecoder = DECODER_SOFTWARE;
                            surfaceType = SURFACE_TYPE_SURFACEVIEW;
                            surfaceReady = false;
                            isVideoSizeKnown = false;

                            // Posted so the surface is rebuilt on the view's thread after this
                            // callback returns; the new surface's callback reopens the media with
                            // the software decoder.
                            MediaView.this.post(new Runnable() {
                                @Override
                                public void run() {
                                    prepareSurface();
                                }
                            });

                        } else
                            broadcastEvent(onErrorHandler);
                        break;
                    case MediaPlayer.MEDIA_ERROR_IO:

                        setStatus("Player Error: network or file cannot be reached (" + extra + ")");
                        broadcastEvent(onErrorHandler);
                        break;
                    default:
                        setStatus("Player Error: unknown (" + extra + ")");
                        broadcastEvent(onErrorHandler);
                        break;
                }
            }

            log("errorLooping: " + what + ", " + extra);
            // Returning false marks the error as not handled by this listener.
            return false;
        }

        /**
         * Maps a few info codes to status lines; the first two listed codes are ignored, and codes
         * not listed are only logged.
         */
        @Override
        public boolean onInfo(MediaPlayerEx mp, int what, int extra) {

            String status = "";

            switch (what) {

                case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                case 901:
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:

                    setStatus("Player Info: buffering start");
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    setStatus("Player Info: buffering end");
                    break;
                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:

                    setStatus("Player Info: not seekable");
                    break;
                default:
                    log("onInfo:" + what + ", " + extra);
            }

            setStatus(status);
            return false;
        }

        /**
         * Null when no player exists; getThumbnail and captureScreenshot then fall back to the
         * TextureView bitmap.
         */
        public Bitmap getCurrentFrame() {
            return (player == null) ? null : player.getCurrentFrame();
        }

        public void setPlaybackSpeed(float speed) {
            if (player != null)
                player.setPlaybackSpeed(speed);
        }

        public int getVideoQuality() {
            return videoQuality;
        }

        /**
         * Like the other setters here, it stores the value for future players and also applies it
         * to the current player, if there is one.
         */
        public void setVideoQuality(int videoQuality) {
            this.videoQuality = videoQuality;
            if (player != null)
                player.setVideoQuality(videoQuality);
        }

        public boolean isDeinterlace() {
            return deinterlace;
        }

        public void setDeinterlace(boolean deinterlace) {
            this.deinterlace = deinterlace;
            if (player != null) {
                player.setDeinterlace(deinterlace);
            }
        }

        public boolean isAdaptiveStreaming() {
            return adaptiveStreaming;
        }

        public void setAdaptiveStreaming(boolean adaptiveStreaming) {
            this.adaptiveStreaming = adaptiveStreaming;
            if (player != null) {
                player.setAdaptiveStream(adaptiveStreaming);
            }
        }

        public long getBufferSize() {
            return bufferSize;
        }

        public void setBufferSize(long bufferSize) {
            this.bufferSize = bufferSize;
            if (player != null)
                player.setBufferSize(bufferSize);
        }

        public int getErrorLoop() {
            return errorLoop;
        }

        /**
         * Takes effect at the next error or completion; nothing already scheduled is cancelled.
         */
        public void setErrorLoop(int errorLoop) {
            this.errorLoop = errorLoop;
        }

        public boolean isVideoSizeKnown() {
            return isVideoSizeKnown;
        }

        public void setIsVideoSizeKnown(boolean isVideoSizeKnown) {
            this.isVideoSizeKnown = isVideoSizeKnown;
        }

        public int getCurrentState() {
            return currentState;
        }

        public void setCurrentState(int currentState) {
            this.currentState = currentState;
        }

        public int getExpectedState() {
            return expectedState;
        }

        public void setExpectedState(int expectedState) {
            this.expectedState = expectedState;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public void setVideoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public void setVideoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
        }

        public boolean isVideoReadyToBePlayed() {
            return isVideoReadyToBePlayed;
        }

        public void setIsVideoReadyToBePlayed(boolean isVideoReadyToBePlayed) {
            this.isVideoReadyToBePlayed = isVideoReadyToBePlayed;
        }

        public long getConnectTimeout() {
            return connectTimeout;
        }

        public void setConnectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public int getActiveDecoder() {
            return activeDecoder;
        }

        public void setActiveDecoder(int activeDecoder) {
            this.activeDecoder = activeDecoder;
        }

        public int getMode() {
            return mode;
        }

        /**
         * Each call posts the mode-changed handler, which resizes the surface view on the view's
         * thread.
         */
        public void setMode(int mode) {
            this.mode = mode;
            broadcastEvent(onModeChangedHandler);
        }

        public int getMediaDecoder() {
            return mediaDecoder;
        }

        public void setMediaDecoder(int mediaDecoder) {
            this.mediaDecoder = mediaDecoder;
        }

        public Runnable getOnModeChangedHandler() {
            return onModeChangedHandler;
        }

        public void setOnModeChangedHandler(Runnable onModeChangedHandler) {
            this.onModeChangedHandler = onModeChangedHandler;
        }

        public Runnable getOnVideoSizeChangedHandler() {
            return onVideoSizeChangedHandler;
        }

        public void setOnVideoSizeChangedHandler(Runnable onVideoSizeChangedHandler) {
            this.onVideoSizeChangedHandler = onVideoSizeChangedHandler;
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

        /**
         * Returns 0 while no player exists.
         */
        public float getVideoAspectRatio() {

            return (player != null) ? player.getVideoAspectRatio() : 0;
        }

        /**
         * Without a player this does nothing; that is why the set-display handler runs right after
         * playMedia creates one.
         */
        public void setDisplay(SurfaceHolder display) {
            if (player != null) {
                player.setDisplay(display);
            }
        }

        public void setSurface(Surface display) {
            if (player != null) {
                player.setSurface(display);
            }
        }

    }
}
