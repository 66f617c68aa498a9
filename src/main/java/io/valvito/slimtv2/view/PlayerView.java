/*
 * Hosts the media player screen as a RelativeLayout that inflates its layout, binds its controls
 * and forwards user actions to the shared MediaPlayerService, fetched anew by player() on each
 * use. Media arrives through openMedia or the "player_start_media" broadcast. The service's start,
 * error, finish and status handlers, registered in setupPlayer, drive onVideoStart, onVideoError,
 * onVideoFinished and setStatus. The view switches between a full-window mode with controls and a
 * small draggable window, tracked by the maximized flag. init ends by calling onResume, and finish
 * runs onPause then onDestroy to undo the registrations and timers.
 */
package io.valvito.slimtv2.view;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.lib12.helper.Util;
import android.support.v4.lib12.service.Messenger;
import android.support.v4.lib12.source.Datasource;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.valvito.slimtv2.App;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.controller.RecordingController;
import io.valvito.slimtv2.data.Data;
import io.valvito.slimtv2.data.Query;
import io.valvito.slimtv2.service.DownloadService;
import io.valvito.slimtv2.service.MediaPlayerService;
import io.valvito.slimtv2.service.MediaServer;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class PlayerView extends RelativeLayout implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set once in init by casting the view's context, so this view can only be created inside a
     * MainActivity; otherwise the cast throws ClassCastException.
     */
    private MainActivity owner;

    private RelativeLayout container;
    private Toolbar toolbar;
    private MediaSurface mediaSurface;

    private RelativeLayout controlPanel;
    private ImageButton playButton;
    private ImageButton favoriteButton;
    private ImageButton dashboardButton;
    private TextView titleText;
    private TextView statusText;

    private RelativeLayout controllerLayout;
    private LinearLayout toolsLayout;
    private RelativeLayout inputLayout;

    private LinearLayout playbackSpeedPanel;
    private TextView playbackSpeedText;
    private ImageButton playbackSpeedUpButton;
    private ImageButton playbackSpeedDownButton;

    private RelativeLayout seekBarPanel;
    private SeekBar seekBar;
    private TextView seekBarTimeCurrent;
    private TextView seekBarTimeTotal;
    /**
     * Background timer that refreshes the seek bar each second; initSeekbar replaces it, and
     * onVideoFinished and onDestroy cancel it.
     */
    private Timer seekTimer;

    private ImageButton previousButton;
    private ImageButton fastRewindButton;
    private ImageButton fastForwardButton;
    private ImageButton nextButton;
    private ImageButton playPauseButton;
    private LinearLayout mediaControlPanel;

    private RelativeLayout wallAdPanel;
    private AdView wallAd;
    private ImageButton wallAdCloseButton;

    private RelativeLayout loadingAdPanel;
    private AdView loadingAd;
    private ImageButton loadingAdCloseButton;

    /**
     * Holds the retry dialog built in onVideoError once the interstitial step has finished.
     */
    private MaterialDialog alertDialog;
    private ProgressDialog adProgressDialog;

    private GestureDetector videoGestureDetector;

    private RecordingController recController;

    /**
     * Default shared preferences, assigned in init before initLayout because initLayout already
     * reads "player_show_playback_speed_control" from it.
     */
    public SharedPreferences sharedPref;
    private AudioManager audioManager;
    /**
     * Identifies this player's stream; openMedia hands it to the service, initMedia replaces it
     * with the service's value, and serviceListener uses it to pick which status intents to show.
     */
    private String xid = UUID.randomUUID().toString();

    private Tracker tracker;

    /**
     * Set by initSeekbar once the media reports a duration; showSystemUI shows the seek bar panel
     * only while this is true.
     */
    private boolean seekbarEnable;
    /**
     * True in full-window mode, false in the small window; maximize and minimize flip it, and
     * taps, drags, scrolls and ad panels all branch on it.
     */
    private boolean maximized;
    /**
     * Set when the service reports the end of the media; onResume then skips auto-play and play()
     * reopens the media instead of resuming.
     */
    private boolean videoFinished;
    private boolean wallAdLoaded;
    /**
     * True from the moment an interstitial request starts until it loads or fails, letting
     * showFullscreenAd choose between waiting and running its action at once.
     */
    private boolean interstitialLoading;
    /**
     * Mirrors the icons: true after setButtonStatePlay, false after setButtonStatePause;
     * togglePlayPause reads it to decide between pause() and play().
     */
    private boolean playButtonActive;
    /**
     * Raised while the user drags the seek bar so the timer does not move the thumb under the
     * finger.
     */
    private boolean pauseSeekBarTimer;
    private boolean stopOnPause;

    private String lastInput;
    private String title;
    private InterstitialAd interstitial;
    /**
     * Runs the repeating wall-ad chain started by startPlayAd; clearing all its callbacks stops
     * the chain.
     */
    private final Handler playAdHandler = new Handler();
    private int mediaDecoder;
    /**
     * The favorite record matching the current source, or null when none was found; initFavorite
     * sets it and it supplies titles, history names, tracking labels and screenshot names.
     */
    private Data favoriteObj;
    /**
     * Options passed to openMedia; keys read are "media_title", "disable_source_edit",
     * "disable_add_history" and the "hide_*_button" flags. Null means none apply.
     */
    private Bundle extras;


    /**
     * Returns whatever the service currently holds, which can be null before any media is loaded,
     * as initMedia checks.
     */
    public Datasource getDatasource() {
        return player().getCurrentMedia();
    }


    public PlayerView(Context context) {
        super(context);
        init();
    }


    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    @TargetApi(21)
    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * Order matters: views must be bound by initLayout before setupPlayer attaches touch and
     * service handlers to them, and sharedPref must exist before initLayout reads it.
     */
    private void init() {
        inflate(getContext(), R.layout.view_player, this);
        // The cast fixes the owning activity for every later call such as closePlayerView,
        // startMedia and showInputPanel.
        owner = (MainActivity) getContext();
        prepareFullscreenAd();

        sharedPref = PreferenceManager.getDefaultSharedPreferences(owner);
        initLayout();
        setupPlayer();

        audioManager = (AudioManager) owner.getSystemService(Context.AUDIO_SERVICE);

        // "#40000000" is ARGB: black with alpha 0x40, so the toolbar is a translucent dark bar
        // over the video.
        toolbar.setBackgroundColor(Color.parseColor("#40000000"));
        toolbar.setLogo(R.drawable.ic_launcher_min);

        // A click on the container flips between the two window modes.
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (maximized) {
                    minimize();
                } else {
                    maximize();
                }
            }
        });

        // Called here so the preference listener and both broadcast receivers are registered from
        // the start; with mediaSurface bound and videoFinished false it also asks the service to
        // play and sets the play icons.
        onResume();

        // Fetched last; the click handlers that use it only run later, after init has returned.
        tracker = ((App) owner.getApplication()).getTracker(App.TrackerName.APP_TRACKER);
    }


    public MediaPlayerService player() {
        return MediaPlayerService.instance(getContext());
    }


    /**
     * Loads a single source into the service under this view's xid; the start, error and finish
     * handlers set in setupPlayer then report back.
     */
    public void openMedia(Datasource ds, Bundle extra) {
        extras = extra;

        player().setXid(xid);
        player().loadMedia(ds, -1);

        String url = null;
        if (ds.getUrl() != null) {
            url = ds.getUrl();
        }

        if (url != null && !url.startsWith("file://")) {
            showWallAd();
        }
    }


    /**
     * Loads a playlist starting at index; index must be valid for sources, since
     * sources.get(index) is read right after loading.
     */
    public void openMedia(List<Datasource> sources, int index, Bundle extra) {
        extras = extra;

        player().setXid(xid);
        player().loadMedia(sources, index, -1);

        String url = null;
        if (sources.get(index) != null) {
            if (sources.get(index).getUrl() != null) {
                url = sources.get(index).getUrl();
            }
        }

        if (url != null && !url.startsWith("file://")) {
            showWallAd();
        }
    }


    /**
     * Attaches the view to media the service already holds, rebuilding title, favorite and
     * controls from the service state rather than loading anything.
     */
    public void openMedia(Bundle extra) {
        extras = extra;

        initMedia();
    }


    /**
     * Syncs the view with the service's current media: adopts the service's xid, applies
     * preferences, sets title and favorite, and replays start handling when the stream is already
     * running.
     */
    protected void initMedia() {
        xid = player().getXid();

        initPreference();

        mediaSurface.setVisibility(VISIBLE);

        // An empty Datasource stands in when the service has none, so the title step below still
        // has an object to read.
        Datasource datasource = getDatasource();
        if (datasource == null) {
            datasource = new Datasource();
        }

        setMediaTitle(datasource.getUrl());
        setButtonStatePlay();
        initFavorite();

        tracker.setScreenName(getScreenName());

        // A stream still preparing shows the loading image until the "Loading end" status or a
        // pause hides it.
        if (player().getCurrentState() == MediaPlayerService.STATE_PREPARING) {
            mediaSurface.showLoadingImage();
        }

        mediaSurface.prepareSurface();

        // If playback is already under way, onVideoStart runs now so the seek bar, thumbnail
        // timer, ad chain and history get set up.
        if (player().isPlaying()) {
            onVideoStart();
        }

        // Previous and next are hidden when the service has no neighbor on either side; a
        // single-item load hides both.
        if (!player().hasPrevious() && !player().hasNext()) {
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }

        // Every attach requests a fresh wall ad, whatever the source's scheme.
        showWallAd();
    }


    public String getScreenName() {
        String s = "PlayerView";
        if (getDatasource() != null && getDatasource().getUrl() != null) {
            String url = getDatasource().getUrl().toLowerCase();
            try {
                Uri uri = Uri.parse(url);

                if (uri.getPath().endsWith(".torrent")) {
                    s = "torrent";
                } else if (uri.getPath().endsWith(".acelive")) {
                    s = "acelive";
                } else if (uri.getPath().endsWith(".m3u8")) {
                    s = "hls";
                } else {
                    s = uri.getScheme();
                }
            } catch (Exception e) {
                s = e.getMessage();
            }
        }

        return s;
    }


    /**
     * Pushes stored player settings into the service; quality, buffer size and decoder are stored
     * as strings and parsed here, so a non-numeric stored value throws NumberFormatException.
     */
    protected void initPreference() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(owner);

        // The key "player_deinterlance" is spelled this way here and in onSharedPreferenceChanged;
        // both places must keep the same spelling to read the same preference.
        player().setDeinterlace(p.getBoolean("player_deinterlance", false));
        player().setAdaptiveStreaming(p.getBoolean("player_adaptive", true));
        player().setVideoQuality(Integer.parseInt(p.getString("player_quality", "0")));
        // The buffer size defaults to 1048576 (2^20) when the preference is absent.
        player().setBufferSize(Long.parseLong(p.getString("player_buffer_size", "1048576")));

        mediaDecoder = Integer.parseInt(p.getString("player_decoder", "0"));
    }


    /**
     * Looks up a favorite for the current source asynchronously; the listener updates the icon and
     * title, broadcasts "favorite_init" and then records history through initFavoriteDone.
     */
    public void initFavorite() {
        io.valvito.slimtv2.data.System.getFavoriteFromData(getDatasource().getSource(), new Query.OnFirstListener() {
            @Override
            public void onFirst(Data obj, Exception ex) {
                if (obj != null) {
                    favoriteObj = obj;

                    favoriteButton.setImageResource(R.drawable.favorited);
                    setMediaTitle(favoriteObj.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_NAME));
                } else {
                    favoriteObj = null;
                    title = TextUtils.isEmpty(getDatasource().getTitle()) ? getDatasource().getUrl() : getDatasource().getTitle();
                    titleText.setText(title);
                    App.broadcastEvent("player_new_title");

                    favoriteButton.setImageResource(R.drawable.favorite);
                }

                App.broadcastEvent("favorite_init");

                initFavoriteDone();
            }
        });
    }


    /**
     * Records an inactive history entry (active false) named after the favorite, or with a null
     * name when the source is not a favorite.
     */
    protected void initFavoriteDone() {
        if (getDatasource() != null) {
            addHistory(owner, getDatasource().getSource(), favoriteObj != null ? favoriteObj.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_NAME) : null, false);
        }
    }


    /**
     * Title precedence is: the "media_title" extra, then the given title, then the datasource URL
     * when the given one is null or empty. Example: extras with "media_title" = "News" always show
     * "News", whatever is passed in.
     */
    protected void setMediaTitle(String title) {
        if (extras != null && extras.containsKey("media_title")) {
            title = extras.getString("media_title");
        } else if (title == null || title.length() == 0) {
            if (getDatasource() != null) {
                title = getDatasource().getUrl();
            }
        }

        this.title = title;
        titleText.setText(title);

        App.broadcastEvent("player_new_title");
    }


    /**
     * Runs when the service reports playback started, directly or replayed by initMedia; it hides
     * the wall ad and starts the seek bar, thumbnail and ad timers.
     */
    protected void onVideoStart() {
        hideWallAd();

        if (getDatasource() != null && getDatasource().getUrl() != null) {
            if (!getDatasource().getUrl().startsWith("file://")) {
                trackSource(true);
                addHistory(owner, getDatasource().getSource(), favoriteObj != null ? favoriteObj.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_NAME) : null, true);
            }
        }
        // The duration is checked after 500 ms, giving the service time to report it; a duration
        // of -1 or less leaves the seek bar off.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player().getDuration() > -1) {
                    initSeekbar();
                }
            }
        }, 500);

        setButtonStatePlay();

        // Start make thumbnail timer
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (mediaSurface != null) {
                    if (player().isPlaying()) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                updateThumbnail(getDatasource().getUrl());
                            }
                        });
                    }
                }
            }
        }, 10000);

        // The decoder menu item shows "HW" when the service's active decoder is DECODER_HARDWARE,
        // otherwise "SW".
        toolbar.getMenu().findItem(R.id.action_decoder).setTitle(player().getActiveDecoder() == MediaPlayerService.DECODER_HARDWARE ? "HW" : "SW");

        // First wall ad after 300000 ms (5 min), then one every 720000 ms (12 min). Every call
        // replaces the chain an earlier start began.
        startPlayAd(300000L);

        // For video streams the controls start hidden; a single tap brings them back.
        if (player().isVideoStream()) {
            hideSystemUI();
        }
    }


    /**
     * Restores the controls and pause icon and stops the seek bar updates; videoFinished makes the
     * next play() reopen the media.
     */
    protected void onVideoFinished() {
        showSystemUI();
        setButtonStatePause();

        if (seekTimer != null) {
            seekTimer.cancel();
        }

        videoFinished = true;
    }


    /**
     * On a playback error the failure is tracked, then the interstitial step runs and only
     * afterwards the retry dialog appears.
     */
    protected void onVideoError() {
        setButtonStatePause();

        if (getDatasource() != null) {
            trackSource(false);
        }

        showFullscreenAd(new Runnable() {
            @Override
            public void run() {
                // The dialog's first action restarts the current media in the service; the second
                // closes the whole player view through the owner.
                alertDialog = Util.createRetryDialog(
                        owner,
                        "Oops!",
                        getResources().getString(R.string.error_streaming),
                        new Runnable() {
                            @Override
                            public void run() {
                                player().startCurrentMedia();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                owner.closePlayerView();
                            }
                        }
                );
                alertDialog.show();
            }
        });
    }


    /**
     * Empty source shows an error dialog. Otherwise a paused player resumes, and a finished one
     * reopens its media from the start; in any other state nothing is started. lastInput is set in
     * every case.
     */
    protected void play() {
        String source = getDatasource().getSource();

        if (TextUtils.isEmpty(source)) {
            Util.createErrorDialog(owner, R.string.error_source_empty).show();
        } else {
            if (player().isPaused()){
                player().play();
                setButtonStatePlay();
            } else if (videoFinished) {
                player().openMedia();
                setButtonStatePlay();
            }
        }

        lastInput = source;
    }


    /**
     * Starts the favorite's stored data through the owner activity rather than the service
     * directly.
     */
    protected void play(Data favorite) {
        owner.startMedia(favorite.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_DATA), null);
    }


    /**
     * The pause icons are set even when nothing was playing, so the buttons always end in the
     * paused state.
     */
    protected void pause() {
        if (player().isPlaying()) {
            player().pause();
        }

        setButtonStatePause();
    }


    /**
     * Three cases: an existing favorite asks to confirm removal and then reloads favorites and
     * this view's state; a full list at FAVORITE_LIMIT shows an error; otherwise the edit panel
     * opens and the player shrinks so the panel is visible.
     */
    public void toggleFavorite() {
        if (favoriteObj != null) {
            String title = favoriteObj.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_NAME);
            String message = getResources().getString(R.string.delete_confirm);

            Util.createConfirmationDialog(owner, title, message, new Runnable() {
                @Override
                public void run() {
                    io.valvito.slimtv2.data.System.removeFavorite(favoriteObj, new Data.OnDoneListener() {
                        @Override
                        public void onDone(Exception ex) {
                            App.broadcastEvent("favorites_reload");
                            initFavorite();
                        }
                    });
                }
            }).show();
        } else if (io.valvito.slimtv2.data.System.getFavoriteTotal() >= io.valvito.slimtv2.data.System.FAVORITE_LIMIT) {
            Util.createErrorDialog(owner, R.string.favorite_save_failed, R.string.favorite_limit_error).show();
        } else {
            owner.showFavoriteEditPanel(getDatasource().getSource());
            minimize();
        }
    }


    /**
     * Decides from the icon state, not the service state, so the buttons and playButtonActive must
     * stay in step through setButtonStatePlay and setButtonStatePause.
     */
    public void togglePlayPause() {
        if (playButtonActive) {
            pause();
        } else {
            play();
        }
    }


    /**
     * Saves a frame into the public Pictures directory; the name joins the optional favorite name,
     * a dash and a timestamp of year, month abbreviation, day, hour and minute with ".jpg".
     */
    protected void captureScreenshot() {
        // Send tracker event
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("capture screenshot")
                .setAction(getDatasource().getUrl())
                .setLabel(titleText.getText().toString())
                .build());

        if (mediaSurface != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd_HH-mm");
                String filename = sdf.format(new Date()) + ".jpg";
                if (favoriteObj != null) {
                    filename = favoriteObj.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_NAME) + "-" + filename;
                }

                File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                String fullpath = folder.getAbsolutePath() + "/" + filename;

                mediaSurface.captureScreenshot(fullpath);
                Toast.makeText(owner, "Screenshot saved: " + filename, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(owner, "Saving screenshot failed", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }


    /**
     * The "disable_source_edit" extra blocks editing; otherwise the input panel opens and the
     * player shrinks out of its way.
     */
    public void editInput() {
        if (extras == null || !extras.getBoolean("disable_source_edit")) {
            owner.showInputPanel();
            minimize();
        }
    }


    /**
     * History is written only when the "disable_add_history" extra is absent or false and the
     * "player_history" preference is on, which defaults to true.
     */
    protected void addHistory(Context ctx, String data, String name, boolean active) {
        if ((extras == null || !extras.getBoolean("disable_add_history"))
                && sharedPref.getBoolean("player_history", true)
                ) {
            io.valvito.slimtv2.data.System.addHistory(ctx, data, name, active);
        }
    }


    /**
     * Sends "source_connect" or "source_error" with the URL as action and, as label, the favorite
     * name when one exists or else the datasource title.
     */
    protected void trackSource(boolean connect) {
        String label;
        if (favoriteObj != null) {
            label = favoriteObj.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_NAME);
        } else {
            label = getDatasource().getTitle();
        }

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(connect ? "source_connect" : "source_error")
                .setAction(getDatasource().getUrl())
                .setLabel(label)
                .build());
    }


    /**
     * Both play buttons show the pause image while playing; the broadcast lets other parts of the
     * app follow the state.
     */
    protected void setButtonStatePlay() {
        playButton.setImageResource(R.drawable.pause);
        playPauseButton.setImageResource(R.drawable.btn_playback_pause_light);

        playButtonActive = true;

        App.broadcastEvent("player_state_play");
    }


    /**
     * Also hides the loading image, so a pause or error clears a spinner left by "Loading start".
     */
    public void setButtonStatePause() {
        mediaSurface.hideLoadingImage();
        playButton.setImageResource(R.drawable.play);
        playPauseButton.setImageResource(R.drawable.btn_playback_play_light);

        playButtonActive = false;

        App.broadcastEvent("player_state_pause");
    }


    /**
     * Only INVISIBLE is switched to visible; a status view that hideSystemUI set to GONE stays
     * hidden while its text updates.
     */
    public void setStatus(String status) {
        if (statusText.getVisibility() == View.INVISIBLE) {
            statusText.setVisibility(View.VISIBLE);
        }
        statusText.setText(status);
    }


    /**
     * Each call sends a fresh request; when it loads, the panel is shown only if the view is
     * maximized at that moment, and a failed load hides it.
     */
    protected void showWallAd() {
        AdRequest.Builder builder = new AdRequest.Builder();

        wallAd.loadAd(builder.build());
        wallAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (maximized) {
                    wallAdPanel.setVisibility(View.VISIBLE);
                }
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                wallAdPanel.setVisibility(View.GONE);

                super.onAdFailedToLoad(errorCode);
            }
        });
    }


    protected void hideWallAd() {
        if (wallAdPanel != null) {
            wallAdPanel.setVisibility(GONE);
        }
    }


    protected void destroyWallAd() {
        hideWallAd();
        if (wallAd != null) {
            wallAd.destroy();
        }
    }


    /**
     * Same pattern as the wall ad for the loading-ad panel: shown on load only when maximized,
     * hidden on failure.
     */
    protected void showLoadingAd() {
        AdRequest.Builder builder = new AdRequest.Builder();

        loadingAd.loadAd(builder.build());
        loadingAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (maximized) {
                    loadingAdPanel.setVisibility(View.VISIBLE);
                }
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loadingAdPanel.setVisibility(View.GONE);

                super.onAdFailedToLoad(errorCode);
            }
        });
    }


    protected void hideLoadingAd() {
        if (loadingAdPanel != null) {
            loadingAdPanel.setVisibility(GONE);
        }
    }


    protected void destroyLoadingAd() {
        hideLoadingAd();
        if (loadingAd != null) {
            loadingAd.destroy();
        }
    }


    /**
     * Creates a new interstitial and starts loading it; interstitialLoading stays true until the
     * listener reports load or failure. onAdClosed calls this again, so each shown ad is followed
     * by a new load.
     */
    protected void prepareFullscreenAd() {
        interstitial = new InterstitialAd(owner);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitial.loadAd(new AdRequest.Builder().build());
        interstitialLoading = true;

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialLoading = false;

                // A waiting progress dialog means showFullscreenAd is holding an action; the ad
                // replaces the dialog and the action then runs from onAdClosed.
                if (adProgressDialog != null && adProgressDialog.isShowing()) {
                    adProgressDialog.dismiss();
                    interstitial.show();
                }

                super.onAdLoaded();
            }

            // A failed load runs any pending action once and falls back to a wall ad; no new
            // interstitial load starts here, so later showFullscreenAd calls take the immediate
            // branch.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (adProgressDialog != null && adProgressDialog.isShowing()) {
                    adProgressDialog.dismiss();
                }
                interstitialLoading = false;
                showWallAd();
                if (fullscreenAdCallback != null) {
                    fullscreenAdCallback.run();
                    fullscreenAdCallback = null;
                }

                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdClosed() {
                showWallAd();
                // The pending action runs after the ad is dismissed and is cleared so it cannot
                // run twice.
                if (fullscreenAdCallback != null) {
                    fullscreenAdCallback.run();
                    fullscreenAdCallback = null;
                }

                // Preload next ads
                prepareFullscreenAd();
            }
        });
    }


    /**
     * The action waiting for the interstitial step; each path that runs it sets it back to null,
     * so it runs at most once.
     */
    Runnable fullscreenAdCallback;


    /**
     * Callers put the follow-up work in callback; it may run now, after the ad closes, after a
     * failed load, or when the user cancels the wait dialog.
     */
    protected void showFullscreenAd(Runnable callback) {
        fullscreenAdCallback = callback;
        // A loaded ad shows at once; while loading, a cancelable progress dialog waits, and
        // cancelling it runs the action without the ad; with neither the action runs at once.
        if (interstitial.isLoaded()) {
            interstitial.show();
        } else if (interstitialLoading){
            // Only show loading it is previously started loading
            adProgressDialog = ProgressDialog.show(owner, "Loading", "Please wait...", true);
            adProgressDialog.setCancelable(true);
            adProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (fullscreenAdCallback != null) {
                        fullscreenAdCallback.run();
                        fullscreenAdCallback = null;
                    }
                }
            });
        } else {
            // The last load failed, so no ad comes and the action runs at once.
            fullscreenAdCallback = null;
            callback.run();
        }
    }


    /**
     * The runnable reschedules itself through the handler rather than by recursion on the stack,
     * so the chain continues until onDestroy or the next startPlayAd clears the handler.
     */
    protected void startPlayAd(long time){
        // Schedule next ads; a chain started earlier is dropped first
        playAdHandler.removeCallbacksAndMessages(null);
        playAdHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showWallAd();
                startPlayAd(720000L);
            }
        }, time);
    }


    /**
     * Sets maximized before showSystemUI, which shows controls only when maximized is true.
     */
    public void maximize() {
        maximized = true;

        RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.topMargin = 0;
        params.rightMargin = 0;
        params.leftMargin = 0;
        params.bottomMargin = 0;
        // Passing 0 as the anchor removes the bottom-left rules that minimize added, so the view
        // fills the parent again.
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        setLayoutParams(params);

        showSystemUI();
        Util.toggleFullscreen(owner);

        setBackgroundResource(R.drawable.black);
        setPadding(0, 0, 0, 0);
    }


    @TargetApi(21)
    public void minimize() {
        Util.toggleFullscreen(owner);
        // showSystemUI runs while maximized may still be true, but the lines after it hide the
        // same panels, so the window always ends with no controls.
        showSystemUI();
        toolbar.setVisibility(GONE);
        controlPanel.setVisibility(GONE);
        seekBarPanel.setVisibility(GONE);
        playbackSpeedPanel.setVisibility(GONE);
        statusText.setVisibility(GONE);
        mediaControlPanel.setVisibility(GONE);
        hideLoadingAd();
        hideWallAd();

        maximized = false;

        RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        params.width = 250;
        params.height = 150;
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(ALIGN_PARENT_LEFT);
        params.bottomMargin = 20;
        params.leftMargin = 20;
        setLayoutParams(params);
        setBackgroundResource(android.R.drawable.dialog_frame);
    }


    /**
     * Clears and reinflates the toolbar menu, so it can be called again to refresh titles and
     * visibility. extras is null while init runs, so the hide flags take effect only on a later
     * call.
     */
    public boolean onCreateOptionsMenu() {
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_player);

        Menu menu = toolbar.getMenu();

        // Remove some button on specific need
        if (extras != null) {
            if (extras.getBoolean("hide_screenshot_button")) {
                menu.findItem(R.id.action_screenshot).setVisible(false);
            }
            if (extras.getBoolean("hide_record_button")) {
                menu.findItem(R.id.action_record).setVisible(false);
            }
            if (extras.getBoolean("hide_share_button")) {
                menu.findItem(R.id.action_share).setVisible(false);
            }
        }

        menu.findItem(R.id.action_decoder).setTitle(player().getActiveDecoder() == MediaPlayerService.DECODER_HARDWARE ? "HW" : "SW");

        // The menu title names the opposite of the current "player_show_playback_speed_control"
        // preference.
        if (sharedPref.getBoolean("player_show_playback_speed_control", false)) {
            menu.findItem(R.id.action_toggle_playback_speed).setTitle("Hide playback speed control");
        } else {
            menu.findItem(R.id.action_toggle_playback_speed).setTitle("Show playback speed control");
        }

        return true;
    }


    /**
     * Dispatches toolbar items; it returns true for any item, including ids it does not handle.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_decoder:
                player().switchDecoder();
                break;

            case R.id.action_screenshot:
                captureScreenshot();

                App.trackButtonHit(tracker, "screenshot");
                break;

            case R.id.action_record:
                recordMedia();

                App.trackButtonHit(tracker, "record");
                break;

            case R.id.action_copy_link:
                App.trackButtonHit(tracker, "copy link");

                // The clip label is the datasource title and the clip text its URL.
                android.content.ClipboardManager cm = (android.content.ClipboardManager) owner.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText(getDatasource().getTitle(), getDatasource().getUrl()));

                Toast.makeText(owner, "Link has copied to clipboard", Toast.LENGTH_SHORT).show();
                break;

            case R.id.action_share_link:
                owner.share(getDatasource());

                App.trackButtonHit(tracker, "share");
                break;

            case R.id.action_open_other_player:
                App.trackButtonHit(tracker, "open other player");
                playInOtherPlayer();
                break;
            case R.id.action_equalizer:
                owner.openEqualizer();
                break;

            // Flips the speed-panel preference and the panel together, then rebuilds the menu so
            // the item's title matches the new state.
            case R.id.action_toggle_playback_speed:
                if (sharedPref.getBoolean("player_show_playback_speed_control", false)) {
                    sharedPref.edit().putBoolean("player_show_playback_speed_control", false).apply();
                    playbackSpeedPanel.setVisibility(View.GONE);
                } else {
                    sharedPref.edit().putBoolean("player_show_playback_speed_control", true).apply();
                    playbackSpeedPanel.setVisibility(View.VISIBLE);
                }

                onCreateOptionsMenu();
                break;
        }

        return true;
    }


    /**
     * Hands the stream to another app after the interstitial step, then closes this player when an
     * app accepts the intent.
     */
    private void playInOtherPlayer() {
        // Send track data
        App.trackUserAction(tracker, "play external", getDatasource().getUrl());

        // Show ads before play in external player
        showFullscreenAd(new Runnable() {
            @Override
            public void run() {
                Datasource playDs = player().getCurrentMedia();
                // Streams for which MediaServer.isAcestream or MediaServer.isSopcast is true are
                // replaced by a URL from MediaServer.getNetworkUrl under a fresh random id; other
                // sources pass their URL unchanged.
                boolean p2pstream = MediaServer.isAcestream(playDs.getUrl()) || MediaServer.isSopcast(playDs.getUrl());
                String url;

                if (p2pstream) {
                    url = MediaServer.getNetworkUrl(owner, UUID.randomUUID().toString(), playDs.getSource());
                } else {
                    url = playDs.getUrl();
                }

                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                // setDataAndType sets the "video/mp4" type together with the same URI, so
                // receiving apps match on a video type.
                i.setDataAndType(uri, "video/mp4");
                Toast.makeText(owner, "Shutdown proxy service from notification panel if you done", Toast.LENGTH_LONG).show();
                try {
                    owner.startActivity(i);

                    // Minimize and close player
                    minimize();
                    owner.closePlayerView();
                } catch (android.content.ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * Toggles recording: with no controller it starts one after the interstitial step; with one,
     * it stops it and drops the reference.
     */
    public void recordMedia() {
        if (recController == null) {
            App.trackUserAction(tracker, "record", getDatasource().getUrl());

            // Record starting
            showFullscreenAd(new Runnable() {
                @Override
                public void run() {

                    // Stop media to prepare recording
                    if (MediaServer.isAcestream(getDatasource().getUrl())) {
                        player().stop();
                        player().clearCurrentStream();
                    } else if (MediaServer.isSopcast(getDatasource().getUrl())) {
                        player().pause();
                    }

                    // Start recording
                    final Datasource recorded = getDatasource();
                    recController = new RecordingController(owner, PlayerView.this);
                    recController.setDatasource(recorded);
                    recController.start();
                    // When recording ends the recorded datasource is reopened with the original
                    // extras.
                    recController.setOnFinishedHandler(new Runnable() {
                        @Override
                        public void run() {
                            // When recording finished
                            recController = null;
                            openMedia(recorded, extras);
                        }
                    });
                }
            });
        } else {
            // Stop recording
            recController.stop();
            recController = null;
        }
    }


    /**
     * Hides every overlay control; showSystemUI restores them only in maximized mode.
     */
    protected void hideSystemUI() {
        controlPanel.setVisibility(GONE);
        statusText.setVisibility(GONE);
        playbackSpeedPanel.setVisibility(GONE);
        seekBarPanel.setVisibility(GONE);
        mediaControlPanel.setVisibility(GONE);
        toolbar.setVisibility(GONE);
    }


    /**
     * In the small window nothing is shown. The seek bar needs seekbarEnable, and the speed panel
     * needs both active playback and the speed-control preference.
     */
    protected void showSystemUI() {
        if (maximized) {
            if (seekbarEnable) {
                seekBarPanel.setVisibility(VISIBLE);
            }

            controlPanel.setVisibility(VISIBLE);
            statusText.setVisibility(VISIBLE);
            mediaControlPanel.setVisibility(VISIBLE);

            if (player().isPlaying() && sharedPref.getBoolean("player_show_playback_speed_control", false)) {
                playbackSpeedPanel.setVisibility(VISIBLE);
            }

            toolbar.setVisibility(VISIBLE);
        }
    }


    /**
     * Stores a 300 by 300 thumbnail keyed by the given URL; a null bitmap stores nothing and any
     * exception is printed and ignored.
     */
    private void updateThumbnail(String data) {
        try {
            Bitmap thmb = mediaSurface.getThumbnail(300, 300);
            if (thmb != null) {
                io.valvito.slimtv2.data.System.setThumbnail(owner, data, thmb);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Wires touch gestures on the video surface and registers this view's handlers with the shared
     * service, replacing whatever handlers the service held before.
     */
    private void setupPlayer() {
        // Video touch event
        videoGestureDetector = new GestureDetector(owner, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets GestureDetector go on to report taps, double taps and
            // scrolls for the same gesture.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!maximized) {
                    maximize();
                } else if (controlPanel.isShown()) {
                    hideSystemUI();
                } else {
                    showSystemUI();
                }

                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!maximized) {
                    owner.closePlayerView();
                } else {
                    if (player().getMode() == MediaPlayerService.MODE_ORIGIN) {
                        player().setMode(MediaPlayerService.MODE_FIT_WINDOW);
                    } else if (player().getMode() == MediaPlayerService.MODE_FIT_WINDOW) {
                        player().setMode(MediaPlayerService.MODE_ORIGIN);
                    }
                }

                return super.onDoubleTap(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (maximized) {
                    if (distanceY > 5) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    } else if (distanceY < -5) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    }
                }
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });

        mediaSurface.setOnTouchListener(new OnTouchListener() {
            public float lastX;
            public float lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the gesture detector first, so taps and scrolls work in both
                // modes while the code below handles dragging only in the small window.
                videoGestureDetector.onTouchEvent(event);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!maximized) {
                            lastX = event.getRawX();
                            lastY = event.getRawY();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!maximized) {
                            // Calculate the distance moved
                            float dx = (event.getRawX() - lastX);
                            float dy = (event.getRawY() - lastY);

                            // Move the minimized player
                            RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
                            params.leftMargin = (int) (params.leftMargin + dx);
                            params.bottomMargin = (int) (params.bottomMargin - dy);

                            // Margins stay at least 20 pixels. Above the top, with a drawer 1000
                            // pixels tall and a window 150 tall, a bottomMargin past 850 is set to
                            // 830.
                            if (params.leftMargin < 20) {
                                params.leftMargin = 20;
                            }
                            if (params.bottomMargin < 20) {
                                params.bottomMargin = 20;
                            } else if (params.bottomMargin > owner.getDrawerLayout().getMeasuredHeight() - params.height) {
                                params.bottomMargin = owner.getDrawerLayout().getMeasuredHeight() - params.height - 20;
                            }
                            setLayoutParams(params);

                            // Dragging the window more than 300 pixels to the right closes the
                            // player.
                            if (params.leftMargin > 300) {
                                owner.closePlayerView();
                            }

                            // Remember the X and Y coordinates for the next calculations
                            lastX = event.getRawX();
                            lastY = event.getRawY();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release the window snaps back to the left margin of 20, keeping
                        // whatever height it was dragged to.
                        if (!maximized) {
                            RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
                            params.leftMargin = 20;
                            setLayoutParams(params);
                            invalidate();
                        }
                        break;
                }

                return true;
            }
        });

        // Video start callback
        player().setOnStartHandler(new Runnable() {
            @Override
            public void run() {
                onVideoStart();
            }
        });

        // Video error callback
        player().setOnErrorHandler(new Runnable() {
            @Override
            public void run() {
                onVideoError();
            }
        });

        // Video finished callback
        player().setOnFinishHandler(new Runnable() {
            @Override
            public void run() {
                onVideoFinished();
            }
        });

        // Video status callback
        player().setOnStatusHandler(new MediaPlayerService.IStatusReceiver() {
            // The strings "Loading start" and "Loading end" toggle the loading image; any other
            // status is shown as text.
            @Override
            public void onStatus(String status) {
                switch (status) {
                    case "Loading start":
                        mediaSurface.showLoadingImage();
                        break;

                    case "Loading end":
                        mediaSurface.hideLoadingImage();
                        break;

                    default:
                        setStatus(status);
                        break;
                }
            }
        });
    }


    /**
     * Binds the inflated views and their listeners; it runs before setupPlayer and before the
     * tracker is fetched, which the click handlers read only when clicked.
     */
    protected void initLayout() {
        container = (RelativeLayout) findViewById(R.id.container);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mediaSurface = (MediaSurface) findViewById(R.id.stream_view);
        playButton = (ImageButton) findViewById(R.id.toggle_play_button);
        favoriteButton = (ImageButton) findViewById(R.id.toggle_favorite_button);
        dashboardButton = (ImageButton) findViewById(R.id.dashboard_button);
        controlPanel = (RelativeLayout) findViewById(R.id.control_panel);
        titleText = (TextView) findViewById(R.id.title_text);
        statusText = (TextView) findViewById(R.id.status_text);
        controllerLayout = (RelativeLayout) findViewById(R.id.controller_layout);
        toolsLayout = (LinearLayout) findViewById(R.id.controller_tools_layout);
        inputLayout = (RelativeLayout) findViewById(R.id.controller_input_layout);
        playbackSpeedPanel = (LinearLayout) findViewById(R.id.playback_speed_panel);
        playbackSpeedText = (TextView) findViewById(R.id.playback_speed_text);
        playbackSpeedUpButton = (ImageButton) findViewById(R.id.playback_speed_up_button);
        playbackSpeedDownButton = (ImageButton) findViewById(R.id.playback_speed_down_button);
        seekBarPanel = (RelativeLayout) findViewById(R.id.seekbar_panel);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBarTimeCurrent = (TextView) findViewById(R.id.seekbar_time_current);
        seekBarTimeTotal = (TextView) findViewById(R.id.seekbar_time_total);
        previousButton = (ImageButton) findViewById(R.id.previous_button);
        fastRewindButton = (ImageButton) findViewById(R.id.fast_rewind_button);
        fastForwardButton = (ImageButton) findViewById(R.id.fast_forward_button);
        nextButton = (ImageButton) findViewById(R.id.next_button);
        playPauseButton = (ImageButton) findViewById(R.id.play_pause_button);
        mediaControlPanel = (LinearLayout) findViewById(R.id.media_control_panel);
        wallAdPanel = (RelativeLayout) findViewById(R.id.wall_ad_panel);
        wallAd = (AdView) findViewById(R.id.wall_ad_view);
        wallAdCloseButton = (ImageButton) findViewById(R.id.wall_ad_close_button);
        loadingAdPanel = (RelativeLayout) findViewById(R.id.loading_ad_panel);
        loadingAd = (AdView) findViewById(R.id.loading_ad_view);
        loadingAdCloseButton = (ImageButton) findViewById(R.id.loading_ad_close_button);

        titleText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                editInput();
                App.trackButtonHit(tracker, "title");
            }
        });

        if (sharedPref.getBoolean("player_show_playback_speed_control", false)) {
            playbackSpeedPanel.setVisibility(VISIBLE);
        }

        // Builds the toolbar menu once here; later rebuilds come from the playback speed toggle.
        onCreateOptionsMenu();
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onOptionsItemSelected(menuItem);
                return true;
            }
        });

        // The dashboard button shrinks the player and tells the owner to forget its requested
        // datasource, leaving playback running.
        dashboardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                minimize();
                owner.clearRequestedDatasource();
                App.trackButtonHit(tracker, "dashboard");
            }
        });

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayPause();
                App.trackButtonHit(tracker, "play pause");
            }
        });

        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayPause();
                App.trackButtonHit(tracker, "play pause");
            }
        });

        favoriteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFavorite();
                App.trackButtonHit(tracker, "favorite");
            }
        });

        // Both speed buttons go to playbackSpeedClick, which tells them apart by their view tags
        // "up" and "down" set in the layout.
        playbackSpeedUpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                playbackSpeedClick(view);
                App.trackButtonHit(tracker, "playback speed up");
            }
        });

        playbackSpeedDownButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                playbackSpeedClick(view);
                App.trackButtonHit(tracker, "playback speed down");
            }
        });

        // Both close buttons go to adsCloseClick, which reads their view tags "wall" and
        // "loading".
        wallAdCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adsCloseClick(view);
                App.trackButtonHit(tracker, "wall ad close");
            }
        });

        loadingAdCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adsCloseClick(view);
                App.trackButtonHit(tracker, "loading ad close");
            }
        });

        // Seek 5 seconds forward, 30 seconds on long click
        fastForwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Targets past the end seek to the duration instead. Example: position 58000 ms in
                // a 60000 ms media gives 63000, so the seek goes to 60000.
                long tar = player().getCurrentPosition() + 5000;
                if (tar <= player().getDuration()) {
                    player().setCurrentPosition(tar);
                } else {
                    player().setCurrentPosition(player().getDuration());
                }
            }
        });

        fastForwardButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                long tar = player().getCurrentPosition() + 30000;
                if (tar <= player().getDuration()) {
                    player().setCurrentPosition(tar);
                } else {
                    player().setCurrentPosition(player().getDuration());
                }
                return true;
            }
        });

        // Seek 5 seconds back, 30 seconds on long click
        fastRewindButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Targets before zero seek to 0. Example: position 3000 ms gives -2000, so the
                // seek goes to 0.
                long tar = player().getCurrentPosition() - 5000;
                if (tar >= 0) {
                    player().setCurrentPosition(tar);
                } else {
                    player().setCurrentPosition(0);
                }
            }
        });

        fastRewindButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                long tar = player().getCurrentPosition() - 30000;
                if (tar >= 0) {
                    player().setCurrentPosition(tar);
                } else {
                    player().setCurrentPosition(0);
                }
                return true;
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current stream is cleared before moving, and only when the playlist has a
                // neighbor in that direction.
                if (player().hasNext()) {
                    player().clearCurrentStream();
                    player().next();
                }
            }
        });

        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player().hasPrevious()) {
                    player().clearCurrentStream();
                    player().previous();
                }
            }
        });
    }


    /**
     * Enables the seek bar, attaches its drag handling and starts the one-second refresh timer; it
     * runs 500 ms after each start when the duration is at least 0.
     */
    public void initSeekbar() {
        // The panel is shown now only when the controls are on screen; otherwise seekbarEnable
        // lets showSystemUI show it later.
        if (maximized && controlPanel.isShown()) {
            seekBarPanel.setVisibility(View.VISIBLE);
        }

        seekbarEnable = true;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers whether playback was running when a drag began, so the drag's end resumes
            // only media that was playing.
            public boolean lastStatePlay;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                if (lastStatePlay) {
                    player().play();
                }
                pauseSeekBarTimer = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging pauses running media, mutes the music stream and stops timer updates
                // until the finger lifts.
                if (player().isPlaying()) {
                    player().pause();
                    lastStatePlay = true;
                } else {
                    lastStatePlay = false;
                }

                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                pauseSeekBarTimer = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mediaSurface != null) {
                    if (fromUser && player().getDuration() > 0) {
                        // Progress runs from 0 to 1000. Example: progress 250 with a 600000 ms
                        // duration seeks to 150000 ms; the product is computed as long since the
                        // duration is long.
                        long curPos = (progress * player().getDuration()) / 1000;
                        player().setCurrentPosition(curPos);
                    }
                }

                App.trackButtonHit(tracker, "seekbar");
            }
        });

        // A previous timer is cancelled first so repeated starts do not leave two timers updating
        // the bar.
        if (seekTimer != null) {
            seekTimer.cancel();
        }
        seekTimer = new Timer();
        seekTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread every second after a one-second delay; the time labels
                // are changed through post() on the UI thread.
                if (!pauseSeekBarTimer && mediaSurface != null) {
                    if (player().isPlaying() && player().getDuration() >= 1) {
                        final long position = player().getCurrentPosition();
                        final long duration = player().getDuration();

                        post(new Runnable() {
                            @Override
                            public void run() {
                                seekBarTimeCurrent.setText(Util.convertMilisecondsToHhMmSs(position));
                                seekBarTimeTotal.setText(Util.convertMilisecondsToHhMmSs(duration));
                            }
                        });

                        // A position beyond the duration is taken as an unreliable duration: the
                        // bar is hidden and seekbarEnable cleared so showSystemUI no longer shows
                        // its panel.
                        if (duration < position) {
                            // Duration is invalid
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    seekBar.setVisibility(View.GONE);
                                }
                            });
                            seekbarEnable = false;
                            seekTimer.purge();
                        } else {
                            // Progress is the rounded-up position fraction on the 0 to 1000 scale.
                            // Example: 30000 ms of 120000 ms gives 0.25, which becomes 250.
                            double pos = (double) position / (double) duration;
                            seekBar.setProgress((int) (Math.ceil(1000 * pos)));
                        }
                    }
                }
            }
        }, 1000, 1000);
    }


    /**
     * Registered through App.receiver in onResume; a "player_start_media" broadcast makes the view
     * re-sync with the service's new media through initMedia.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("player_start_media")) {
                initMedia();
            }
        }
    };


    /**
     * Undoes onResume: removes the preference listener, pauses running media and unregisters both
     * receivers.
     */
    public void onPause() {
        PreferenceManager.getDefaultSharedPreferences(owner).unregisterOnSharedPreferenceChangeListener(this);

        if (player().isPlaying()) {
            player().pause();
            setButtonStatePause();
        }

        // unregisterReceiver throws when the receiver is not registered, for example on a second
        // onPause; the exception is printed and ignored.
        try {
            owner.unregisterReceiver(serviceListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        App.receiverStop(receiver);
    }


    /**
     * Resumes playback unless the media has finished, lets an active recording resume, then
     * registers the preference listener, the DownloadService.GATE listener and the
     * "player_start_media" receiver.
     */
    public void onResume() {
        if (mediaSurface != null) {
            if (!videoFinished) {
                player().play();
                setButtonStatePlay();
            }
        }

        if (recController != null) {
            recController.onResume();
        }
        PreferenceManager.getDefaultSharedPreferences(owner).registerOnSharedPreferenceChangeListener(this);
        owner.registerReceiver(serviceListener, new IntentFilter(DownloadService.GATE));

        IntentFilter filter = new IntentFilter();
        filter.addAction("player_start_media");
        App.receiver(receiver, filter);
    }


    /**
     * Releases both ad views, stops the repeating wall-ad chain and cancels the seek bar timer.
     */
    protected void onDestroy() {
        destroyLoadingAd();
        destroyWallAd();
        playAdHandler.removeCallbacksAndMessages(null);
        if (seekTimer != null) {
            seekTimer.cancel();
        }
    }


    /**
     * onPause runs first so receivers and the listener are removed before the ads and timers are
     * torn down.
     */
    public void finish() {
        onPause();
        onDestroy();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences p, String key) {
        if (mediaSurface != null) {
            switch (key) {
                case "player_deinterlance":
                    player().setDeinterlace(p.getBoolean("player_deinterlance", false));
                    break;

                case "player_adaptive":
                    player().setAdaptiveStreaming(p.getBoolean("player_adaptive", true));
                    break;

                case "player_quality":
                    player().setVideoQuality(Integer.parseInt(p.getString("player_quality", "0")));
                    break;

                case "player_buffer_size":
                    player().setBufferSize(Long.parseLong(p.getString("player_buffer_size", "1048576")));
                    break;

                case "player_decoder":
                    mediaDecoder = Integer.parseInt(p.getString("player_decoder", "0"));
                    break;
            }
        }
    }


    /**
     * The closed panel is chosen by the button's view tag; a tag other than "wall" or "loading"
     * does nothing, and a missing tag throws on toString.
     */
    public void adsCloseClick(View v) {
        String tag = v.getTag().toString();
        if (tag.equals("wall")) {
            hideWallAd();
        } else if (tag.equals("loading")) {
            hideLoadingAd();
        }
    }


    /**
     * Steps the speed by 0.1, reading the current value back from the label. "up" applies only
     * below 2 and "down" only above 0.5, so values stay between 0.5 and 2.0. Example: "1.0"
     * becomes 1.1.
     */
    public void playbackSpeedClick(View v) {
        String tag = v.getTag().toString();
        if (tag.equals("up")) {
            try {
                float speed = Float.parseFloat(playbackSpeedText.getText().toString());
                if (speed < 2) {
                    speed += 0.1;
                    player().setPlaybackSpeed(speed);

                    // DecimalFormat uses the device locale and may write a comma; replacing it
                    // with a dot keeps the label parseable by Float.parseFloat on the next click,
                    // and the one-decimal text also drops float drift each step.
                    DecimalFormat form = new DecimalFormat("0.0");
                    playbackSpeedText.setText(form.format(speed).replace(",", "."));
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        } else if (tag.equals("down")) {
            try {
                float speed = Float.parseFloat(playbackSpeedText.getText().toString());
                if (speed > 0.5) {
                    speed -= 0.1;
                    player().setPlaybackSpeed(speed);

                    DecimalFormat form = new DecimalFormat("0.0");
                    playbackSpeedText.setText(form.format(speed).replace(",", "."));
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
    }


    public boolean isMaximized() {
        return maximized;
    }


    public Toolbar getToolbar() {
        return toolbar;
    }


    public RelativeLayout getContainer() {
        return container;
    }


    public MediaSurface getMediaSurface() {
        return mediaSurface;
    }


    /**
     * The title last set by setMediaTitle or by initFavorite when no favorite exists.
     */
    public String getTitle() {
        return title;
    }


    /**
     * Receives DownloadService.GATE broadcasts registered in onResume and shows their data as
     * status only when Messenger.isInfo matches this view's xid.
     */
    private BroadcastReceiver serviceListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Messenger.isInfo(xid, intent)) {
                setStatus(Messenger.getData(intent));
            }
        }
    };


}
