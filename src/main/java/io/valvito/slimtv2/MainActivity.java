/*
 * Hosts the main screen: a navigation drawer that swaps fragments in the content frame, a player
 * view layered in the front layout, an input panel for opening a source and a panel for editing
 * favorites. onCreate sets things up in a fixed order: crash logging, Init, layout, ads, tracking,
 * the script engine and its patch file, launch-intent extras, views and navigation, the home
 * fragment, and finally initIntent. initIntent decides whether to open a requested source, show
 * the player or resume a running stream. Playback state lives in the shared MediaPlayerService
 * instance, and the input fields follow its current media through the player_state_changed
 * receiver. Lifecycle callbacks and unhandled menu or navigation ids are passed to the script
 * engine by name, and DownloadService is told when playback goes to or returns from the
 * background.
 */
package io.valvito.slimtv2;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.lib12.activity.IActivityResultCallback;
import android.support.v4.lib12.activity.IActivityResultRequest;
import android.support.v4.lib12.helper.Util;
import android.support.v4.lib12.libs.Init;
import android.support.v4.lib12.libs.js.JSEngine;
import android.support.v4.lib12.source.Datasource;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;
import com.kobakei.ratethisapp.RateThisApp;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import io.valvito.slimtv2.data.Data;
import io.valvito.slimtv2.data.Query;
import io.valvito.slimtv2.fragment.DynamicFragment;
import io.valvito.slimtv2.fragment.EqualizerFragment;
import io.valvito.slimtv2.fragment.HistoryFragment;
import io.valvito.slimtv2.fragment.HomeFragment;
import io.valvito.slimtv2.fragment.PlayerSettingsFragment;
import io.valvito.slimtv2.fragment.PluginFragment;
import io.valvito.slimtv2.fragment.ServerFragment;
import io.valvito.slimtv2.service.DownloadService;
import io.valvito.slimtv2.service.MediaPlayerService;
import io.valvito.slimtv2.service.MediaServer;
import io.valvito.slimtv2.view.PlayerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, IActivityResultRequest {
    private static final String TAG = "MainActivity";
    protected boolean readyToPurchase;
    protected BillingProcessor bp;
    protected AudioManager audioManager;
    protected boolean playButtonActive;
    protected Tracker tracker;
    protected EditText inputText;
    protected RelativeLayout inputLayout;
    /**
     * Favorite whose stored source matches the current input and options fields, or null when none
     * matches; set asynchronously by initFavorite and by saveFavoriteEditPanel.
     */
    protected Data favoriteObj;
    /**
     * Source string built by the most recent play() call, recorded even when that call showed an
     * error.
     */
    protected String lastInput;
    protected RelativeLayout inputPanel;

    protected SharedPreferences sharedPref;

    /**
     * Stays -1 unless the launch intent carries a "playlist" extra, in which case it holds the
     * parsed "position" extra.
     */
    protected int playlistPosition = -1;
    protected EditText optionsText;
    protected RelativeLayout favoriteEditPanel;
    protected EditText favoriteEditPanelName;
    protected EditText favoriteEditPanelInput;
    protected EditText favoriteEditPanelOptions;
    protected Bundle extras;
    protected PlayerView playerView;
    protected String playlistPath;
    protected InterstitialAd interstitial;
    /**
     * True from loadAd until the ad either loads or fails; showFullscreenAd uses it to decide
     * whether waiting is worthwhile.
     */
    protected boolean interstitialLoading;
    protected ProgressDialog adProgressDialog;
    /**
     * Created on the first addOnDestroyListener call; run in registration order by onDestroy.
     */
    protected ArrayList<Runnable> onDestroyListener;
    protected JSEngine jsEngine;
    /**
     * Source requested by the launch intent ("url" extra or data URI). It is cleared by
     * showInputPanel, showFavoriteEditPanel(Data) and startMedia(List, int); onBackPressed treats
     * a non-null value as a direct launch.
     */
    private Datasource requestDatasource;
    private Toolbar favoriteEditPanelToolbar;
    private DrawerLayout drawerLayout;
    private Toolbar inputPanelToolbar;
    private ActionBarDrawerToggle drawerToggle;
    private HomeFragment homeFragment;
    private FrameLayout frameLayout;
    /**
     * Fragment shown in content_frame; openFragment updates it, and the back-stack listener
     * updates it after a pop.
     */
    private Fragment currentFragment;
    private RelativeLayout frontLayout;
    private RelativeLayout rootLayout;
    private NavigationView navView;
    /**
     * One-shot receiver of the next onActivityResult; a later registration replaces an earlier
     * one.
     */
    private IActivityResultCallback currentActivityResultCallback;
    private HistoryFragment historyFragment;
    private ServerFragment serverFragment;
    private PlayerSettingsFragment settingFragment;
    private PluginFragment pluginFragment;
    private EqualizerFragment equalizerFragment;

    public RelativeLayout getFrontLayout() {
        return frontLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Captured before the replacement handler is installed so the crash can still be handed on
        // to the platform handler afterwards.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Only the calling (main) thread gets this handler. Each crash overwrites slimtv.log in
        // the app's external files directory with the latest stack trace.
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                ex.printStackTrace();
                File logger = new File(MainActivity.this.getExternalFilesDir(null) + "/slimtv.log");
                if (logger.exists()) {
                    logger.delete();
                }
                try {
                    PrintWriter writer = new PrintWriter(new FileOutputStream(logger));
                    ex.printStackTrace(writer);
                    writer.flush();
                    writer.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // the default handler reports the crash and ends the process
                defaultHandler.uncaughtException(thread, ex);
            }
        });
        // When Init refuses, onCreate stops here and every later field stays null; onDestroy
        // checks jsEngine for this reason.
        if (!Init.init(this)) return;

        initContentView();

        prepareFullscreenAd();

        tracker = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        tracker.setScreenName(getClass().getCanonicalName());
        // The engine must exist before initLayout, because initMainNavigation calls into it. The
        // patch script receives this activity as the global "Activity". Errors from loading the
        // script or from its onCreate are printed and ignored, so the screen still starts without
        // a patch.
        jsEngine = new JSEngine(this);
        jsEngine.setGlobal("Activity", this);
        try {
            jsEngine.evalFileOrUrl(App.getPatchDir(this)+"/"+App.PATCH_ACTIVITY);
            jsEngine.func("onCreate", savedInstanceState);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        extras = this.getIntent().getExtras();
        // The intent's data URI is the default source, and a "url" extra overrides it. For
        // example, a VIEW intent with an http stream URI and no extras yields that URI.
        String sourceUrl = this.getIntent().getDataString();
        if (extras != null && extras.containsKey("url")) {
            sourceUrl = extras.getString("url");
        }
        String playUrl = null;
        if (extras != null) {
            playUrl = extras.getString("play_url");
        }
        playlistPath = null;
        if (extras != null) {
            playlistPath = extras.getString("playlist", null);
        }
        if (playlistPath != null) {
            // When "playlist" is present, "position" must be a numeric string; Integer.parseInt
            // throws on a missing or non-numeric value.
            playlistPosition = Integer.parseInt(extras.getString("position"));
        }

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        if (sourceUrl != null) {
            // play_url may be null; the pair is kept as the requested source until something
            // clears it.
            requestDatasource = new Datasource(sourceUrl, playUrl);
        }

        initData();

        // Views must be bound here before initIntent and the receiver write to inputText and
        // optionsText.
        initLayout();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        homeFragment = new HomeFragment(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, homeFragment)
                .commit();
        // Set by hand because commit() runs asynchronously, and initIntent casts currentFragment
        // to HomeFragment right after this.
        currentFragment = homeFragment;
        // a pop (Back or backFragment) shows the fragment under it again
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        });
        initIntent();
        App.getPatch(this);

    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) actionbar.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) actionbar.setTitle(titleId);
    }

    public void showActionBar() {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) actionbar.show();
    }

    public void hideActionBar() {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) actionbar.hide();
    }


    public void openEqualizer() {
        if (equalizerFragment == null) {
            equalizerFragment = new EqualizerFragment(this);
        }
        openFragment(equalizerFragment);
    }

    /**
     * Every switch except re-opening the home fragment while it is already shown goes on the back
     * stack. Back then returns to the previous fragment, and the listener from onCreate restores
     * currentFragment. An open player is minimized so the new fragment is visible.
     */
    public void openFragment(Fragment fragment) {
        //no reopen homeFragment
        if (fragment == homeFragment && currentFragment == homeFragment) {
            return;
        }
        currentFragment = fragment;
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
        if (playerView != null) {
            playerView.minimize();
        }
    }

    /**
     * The argument is ignored: this pops the top back-stack entry synchronously, and the
     * back-stack listener then resets currentFragment.
     */
    public void backFragment(Fragment fragment) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        fragmentManager.popBackStackImmediate();
    }

    /**
     * Each call builds a new DynamicFragment for the given path, so repeated calls stack separate
     * instances.
     */
    public void openFragment(String fragmentPath) {
        Fragment fragment = new DynamicFragment(this, fragmentPath);
        openFragment(fragment);
    }

    /**
     * Loads one interstitial and arms the listener. Closing a shown ad calls this again, so a
     * fresh ad is always being prepared after each display.
     */
    protected void prepareFullscreenAd() {
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
        interstitialLoading = true;
        interstitial.setAdListener(new AdListener() {
            // A showing progress dialog means showFullscreenAd was called while loading, so the ad
            // is shown as soon as it arrives.
            public void onAdLoaded() {
                interstitialLoading = false;
                if (adProgressDialog != null && adProgressDialog.isShowing()) {
                    adProgressDialog.dismiss();
                    interstitial.show();
                }
                super.onAdLoaded();
            }

            // On failure the waiting dialog is only dismissed and no ad is shown;
            // interstitialLoading turns false, so later showFullscreenAd calls do nothing until a
            // new load starts.
            public void onAdFailedToLoad(int errorCode) {
                if (adProgressDialog != null && adProgressDialog.isShowing()) {
                    adProgressDialog.dismiss();
                }
                interstitialLoading = false;
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdClosed() {
                prepareFullscreenAd();
            }
        });
    }

    /**
     * Three cases: a loaded ad is shown at once; an ad still loading gets a cancelable wait
     * dialog, which the listener replaces with the ad; after a failed load nothing happens.
     */
    public void showFullscreenAd() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        } else if (interstitialLoading) {
            adProgressDialog = ProgressDialog.show(this, "Loading", "Please wait...", true);
            adProgressDialog.setCancelable(true);
        }
    }

    /**
     * Switches to the home fragment first (a no-op if it is already current) and then lets it open
     * the playlist.
     */
    public void openPlaylist(String path) {
        openFragment(homeFragment);
        homeFragment.openPlaylist(path);
    }

    protected void initContentView() {

        setContentView(R.layout.activity_main);

    }

    private void initData() {
        App application = (App) getApplication();
        application.getTracker(App.TrackerName.GLOBAL_TRACKER);

    }

    /**
     * Three launch paths in priority order. A requested source fills the input fields and is
     * handed to the home fragment. A true "show_player" extra opens the player on the service's
     * current media. Otherwise a stream the service is still playing or preparing is reattached
     * and shown minimized.
     */
    protected void initIntent() {
        if (requestDatasource != null) {
            inputText.setText(requestDatasource.getUrl());
            optionsText.setText(requestDatasource.getOptionsString());
            ((HomeFragment)currentFragment).initIntent();
        } else if (extras != null && extras.containsKey("show_player") && extras.getBoolean("show_player",false)) {
            startMedia();
        } else {
            MediaPlayerService player = MediaPlayerService.instance(this);
            if (player.getCurrentMedia() != null && player.getCurrentMedia().getUrl() != null) {
                if (player.isPlaying() || player.isPreparing()) {
                    startMedia();
                    playerView.minimize();
                }
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Builds the source from the input and options fields and looks up a favorite with that
     * source. The callback replaces favoriteObj with the result (null when nothing matches) and
     * broadcasts "favorite_init" so listeners can refresh favorite state.
     */
    public void initFavorite() {
        String input = inputText.getText().toString();
        String options = optionsText.getText().toString();
        Datasource ds = Datasource.build(input, options);
        io.valvito.slimtv2.data.System.getFavoriteFromData(ds.getSource(), new Query.OnFirstListener() {
            @Override
            public void onFirst(Data obj, Exception ex) {
                if (obj != null) {
                    favoriteObj = obj;
                } else {
                    favoriteObj = null;
                }
                App.broadcastEvent("favorite_init");
            }
        });
    }

    protected void initLayout() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        frontLayout = (RelativeLayout) findViewById(R.id.front_layout);
        frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        navView = (NavigationView) findViewById(R.id.navigation_view);
        inputLayout = (RelativeLayout) findViewById(R.id.controller_input_layout);
        inputPanel = (RelativeLayout) findViewById(R.id.input_panel);
        inputText = (EditText) findViewById(R.id.input_text);
        optionsText = (EditText) findViewById(R.id.options_text);
        favoriteEditPanel = (RelativeLayout) findViewById(R.id.favorite_edit_panel);
        favoriteEditPanelName = (EditText) findViewById(R.id.favorite_edit_panel_name_text);
        favoriteEditPanelInput = (EditText) findViewById(R.id.favorite_edit_panel_input_text);
        favoriteEditPanelOptions = (EditText) findViewById(R.id.favorite_edit_panel_options_text);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Any editor action on the input field, including the keyboard's done or go key, starts
        // playback of the current text.
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                play();
                return true;
            }
        });

        inputPanelToolbar = (Toolbar) findViewById(R.id.input_panel_toolbar);
        inputPanelToolbar.setTitle("Open Media");
        inputPanelToolbar.inflateMenu(R.menu.input_panel);
        inputPanelToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                switch (id) {
                    case R.id.action_input_panel_play:
                        play();
                        hideInputPanel();
                        return true;
                }

                return false;

            }
        });

        favoriteEditPanelToolbar = (Toolbar) findViewById(R.id.favorite_edit_panel_toolbar);
        favoriteEditPanelToolbar.setTitle("Favorite Editor");
        favoriteEditPanelToolbar.inflateMenu(R.menu.favorite_edit_panel);
        favoriteEditPanelToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                switch (id) {
                    case R.id.action_favorite_edit_panel_save:
                        saveFavoriteEditPanel();
                        return true;
                }

                return false;

            }
        });

        initMainNavigation();
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        super.setSupportActionBar(toolbar);

        // Opening or closing the drawer rebuilds the options menu, so onPrepareOptionsMenu can
        // empty it while the drawer is open. Both events are broadcast; "navigation_closed" is
        // broadcast synchronously.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
                App.broadcastEventSync("navigation_closed");
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                showActionBar();
                invalidateOptionsMenu();
                App.broadcastEvent("navigation_opened");
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // Posted so the indicator syncs after the drawer has restored its open or closed state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Built-in ids open fragments that are created lazily and reused afterwards. Any other id,
     * such as one added by addNavigationItem from a script, is passed to the script's
     * mainNavigationOnClick. The drawer is closed in every case.
     */
    private void initMainNavigation() {
        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                int id = menuItem.getItemId();

                switch (id) {
                    case R.id.action_home:
                        if (homeFragment == null) {
                            homeFragment = new HomeFragment(MainActivity.this);
                        }
                        openFragment(homeFragment);
                        break;
                    case R.id.action_history:
                        if (historyFragment == null) {
                            historyFragment = new HistoryFragment(MainActivity.this);
                        }
                        openFragment(historyFragment);
                        break;
                    case R.id.action_server:
                        if (serverFragment == null) {
                            serverFragment = new ServerFragment();
                        }
                        openFragment(serverFragment);
                        break;
                    case R.id.action_settings:
                        if (settingFragment == null) {
                            settingFragment = new PlayerSettingsFragment();
                        }
                        openFragment(settingFragment);
                        break;
                    case R.id.action_plugins:
                        if (pluginFragment == null) {
                            pluginFragment = new PluginFragment(MainActivity.this);
                        }
                        openFragment(pluginFragment);
                        break;

                    default:
                        jsEngine.func("mainNavigationOnClick",id);
                        break;
                }
                MainActivity.this.drawerLayout.closeDrawer(GravityCompat.START);
                invalidateOptionsMenu();
                return true;
            }
        });

        // Lets the patch script add its own entries, for example through addNavigationItem.
        jsEngine.func("initMainNavigation");
    }

    public MenuItem addNavigationItem(final int id, String title, String icon) {
        MenuItem item = navView.getMenu().add(0, id, 0, title);
        if (icon != null) {
            if (icon.startsWith("file://")) {
                icon = icon.substring(7);
            }
            if (icon.startsWith("/")) {
                Drawable drawable = Drawable.createFromPath(icon);
                item.setIcon(drawable);
            } else {
                final File temp = new File(MainActivity.this.getCacheDir().getAbsolutePath() + "/navicon_" + id);
                Ion.with(this).load(icon).write(temp).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        Drawable drawable = Drawable.createFromPath(temp.getAbsolutePath());
                        item.setIcon(drawable);
                    }
                });
            }

        }
        return item;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // drawerToggle is only assigned in setSupportActionBar.
        drawerToggle.onConfigurationChanged(newConfig);
    }


    /**
     * Source text that is empty after trimming is rejected with an error dialog, and the panel
     * stays open. The panel's tag decides between creating a new favorite (null tag) and updating
     * the Data it holds. Both callbacks reload the favorite lists and recompute favoriteObj. The
     * panel is hidden immediately, before the asynchronous save finishes.
     */
    public void saveFavoriteEditPanel() {
        String input = favoriteEditPanelInput.getText().toString();
        String options = favoriteEditPanelOptions.getText().toString();

        Datasource ds = Datasource.build(input,options);

        if (ds.getSource().trim().equals("")) {
            Util.createErrorDialog(this, R.string.error_source_empty).show();
            return;
        }
        Data fav = (Data) favoriteEditPanel.getTag();

        if (fav == null) {
            favoriteObj = io.valvito.slimtv2.data.System.createFavorite(favoriteEditPanelName.getText().toString(), ds.getSource(), new Data.OnDoneListener() {
                @Override
                public void onDone(Exception e) {
                    App.broadcastEventSync("favorites_reload");
                    initFavorite();
                }
            });
        } else {
            io.valvito.slimtv2.data.System.saveFavorite(fav, favoriteEditPanelName.getText().toString(), ds.getSource(), new Data.OnDoneListener() {
                @Override
                public void onDone(Exception e) {
                    App.broadcastEventSync("favorites_reload");
                    initFavorite();
                }
            });
        }
        hideFavoriteEditPanel();
    }

    public void recordStream(Datasource ds) {
    }


    public void share(Datasource ds) {
        // Requires a non-null URL; an empty one switches to the generic share text without a link.
        String link = ds.getUrl();
        String shareBody = "";

        if(!link.equals("")) {
            shareBody = "Link: " + link + " | Install player from Playstore http://play.google.com/store/apps/details?id=io.vizz.slimtv2";
        } else {
            shareBody = "Play all livestream with Slim TV. Install now from Playstore http://play.google.com/store/apps/details?id=io.vizz.slimtv2";
        }

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Livestream Link");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        // The chooser's start is wrapped so a device with no handler for the share only prints the
        // error.
        try {
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }

    }

    public void showInputPanel() {
        // Clearing the requested source means Back no longer finishes the activity directly (see
        // onBackPressed).
        clearRequestedDatasource();
        inputPanel.setVisibility(View.VISIBLE);
    }

    protected void hideInputPanel() {
        inputPanel.setVisibility(View.GONE);
        App.broadcastEventSync("input_panel_hidden");
        // Closing the panel re-checks whether the typed source is already a favorite.
        initFavorite();
    }

    public void showFavoriteEditPanel(Data fav) {
        clearRequestedDatasource();
        Datasource ds = new Datasource(fav.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_DATA));
        favoriteEditPanelName.setText(fav.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_NAME));
        favoriteEditPanelInput.setText(ds.getUrl());
        favoriteEditPanelOptions.setText(ds.getOptionsString());
        favoriteEditPanelToolbar.setTitle(R.string.edit_favorite);
        // The tag marks edit mode; saveFavoriteEditPanel updates this Data instead of creating a
        // new favorite.
        favoriteEditPanel.setTag(fav);
        favoriteEditPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Add mode: the tag is left as hideFavoriteEditPanel cleared it (null), so saving creates a
     * new favorite. The name is prefilled from the source's title.
     */
    public void showFavoriteEditPanel(String source) {
        Datasource ds = new Datasource(source);
        favoriteEditPanelName.setText(ds.getTitle());
        favoriteEditPanelInput.setText(ds.getUrl());
        favoriteEditPanelOptions.setText(ds.getOptionsString());
        favoriteEditPanelToolbar.setTitle(R.string.add_favorite);
        favoriteEditPanel.setVisibility(View.VISIBLE);
    }

    public void hideFavoriteEditPanel() {
        setTitle(R.string.app_name);
        favoriteEditPanel.setTag(null);
        favoriteEditPanel.setVisibility(View.GONE);
    }

    /**
     * Every startMedia variant first tears down any existing player, then adds a new maximized
     * PlayerView to the front layout before opening media. selected must be a valid index into
     * sources; its entry fills the input fields.
     */
    public void startMedia(List<Datasource> sources,int selected) {
        closePlayerView();
        requestDatasource = null;
        playerView = new PlayerView(this);
        frontLayout.addView(playerView);

        playerView.maximize();

        Datasource datasource = sources.get(selected);
        playerView.openMedia(sources,selected, extras);
        inputText.setText(datasource.getUrl());
        optionsText.setText(datasource.getOptionsString());
        App.broadcastEvent("media_started");
    }

    /**
     * The options map is not used; the input string alone is parsed into a Datasource.
     */
    public void startMedia(String input,Map<String,String> options) {
        closePlayerView();
        playerView = new PlayerView(this);
        frontLayout.addView(playerView);
        playerView.maximize();
        Datasource datasource = new Datasource(input);
        playerView.openMedia(datasource, extras);
        inputText.setText(datasource.getUrl());
        optionsText.setText(datasource.getOptionsString());
        App.broadcastEvent("media_started");
    }


    /**
     * Opens whatever the launch extras and the service describe, without a new source; the input
     * fields are filled from the service's current media when there is one.
     */
    public void startMedia() {
        closePlayerView();
        playerView = new PlayerView(this);
        frontLayout.addView(playerView);
        playerView.maximize();
        if (getDatasource() != null) {
            inputText.setText(getDatasource().getUrl());
            optionsText.setText(getDatasource().getOptionsString());
        }
        playerView.openMedia(extras);
        App.broadcastEvent("media_started");
    }

    /**
     * Only acts when a player view exists. It releases the service player and clears its stream,
     * removes and finishes the view, and sends the stop-ongoing action so background playback
     * handling ends too.
     */
    public void closePlayerView() {
        if (playerView != null) {
            MediaPlayerService player = MediaPlayerService.instance(this);
            player.release();
            player.clearCurrentStream();
            frontLayout.removeView(playerView);
            playerView.finish();
            playerView = null;
            Intent intent = new Intent(this, DownloadService.class);
            intent.putExtra("action", DownloadService.INTENT_ACTION_PLAYER_STOP_ONGOING);
            startService(intent);
        }
    }

    /**
     * Parses the input and options fields. An empty URL shows an error dialog instead of playing;
     * otherwise the player is rebuilt on that source.
     */
    public void play() {
        String input = inputText.getText().toString();
        String options = optionsText.getText().toString();
        Datasource ds = Datasource.build(input, options);
        String source = ds.getSource();
        if (TextUtils.isEmpty(ds.getUrl())) {
            Util.createErrorDialog(this, R.string.error_source_empty).show();
        } else {
            if (lastInput != null && !lastInput.equals(source)) {
                startMedia(source, null);
            } else {
                startMedia(source, null);
            }
        }
        lastInput = source;
    }

    protected void play(Data favorite) {
        // The favorite's stored data field is the full source string, options included.
        startMedia(favorite.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_DATA), null);
    }

    @Override
    public void onBackPressed() {
        if (requestDatasource != null && (!requestDatasource.getUrl().toLowerCase().endsWith(".m3u") && !MediaServer.isSopcast(requestDatasource.getUrl()) && ! MediaServer.isAcestream(requestDatasource.getUrl()))) {
            closePlayerView();
            super.onBackPressed();
            return;
        }
        // The remaining steps each consume Back in turn: open drawer, input panel, favorite panel,
        // maximized player, then the current fragment.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        if (inputPanel.isShown()) {
            hideInputPanel();
            return;
        }
        if (favoriteEditPanel.isShown()) {
            hideFavoriteEditPanel();
            return;
        }
        if (playerView != null && playerView.isMaximized()) {
            // With the hide-dashboard extra set to true, a maximized player stays maximized, yet
            // Back is still consumed.
            if (extras == null || !extras.getBoolean(INTENT_EXTRA_HIDE_DASHBOARD_BUTTON)) {
                playerView.minimize();
            }
            return;
        }
        // A fragment that returns true from its IBackPressable.onBackPressed keeps Back; otherwise
        // the default pops the fragment back stack or finishes.
        if (currentFragment != null  && currentFragment instanceof IBackPressable) {
            IBackPressable backPressable = (IBackPressable) currentFragment;
            if (backPressable.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While the drawer is open the toolbar shows no actions; the drawer callbacks invalidate
        // the menu so this runs again on each open and close.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            menu.clear();
            return false;
        } else {
            return super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // If both panels are visible the favorite editor's menu wins.
        if (favoriteEditPanel.isShown()) {
            getMenuInflater().inflate(R.menu.favorite_edit_panel, menu);
        } else if (inputPanel.isShown()) {
            getMenuInflater().inflate(R.menu.input_panel, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's home button toggles the drawer; any other id goes to the script, as in
            // the navigation listener.
            case android.R.id.home:
                if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.openDrawer(GravityCompat.START);
                } else {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                break;
            default:

                jsEngine.func("mainNavigationOnClick",id);

                break;
        }

        Intent intent = null;
        boolean launch = false;

        if (launch) {
            PackageManager manager = getPackageManager();
            List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
            if (infos.size() > 0) {
                startActivity(intent);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        if (playerView != null) {
            playerView.onPause();
            MediaPlayerService player = MediaPlayerService.instance(this);
            // Background handling applies only while the service is between STATE_PREPARING and
            // STATE_STOPPED inclusive.
            if (player.getCurrentState() >= MediaPlayerService.STATE_PREPARING && player.getCurrentState() <= MediaPlayerService.STATE_STOPPED) {
                // player_background_mode is stored as a numeric string, default "0": 0 keeps any
                // stream playing in the background, 1 only non-video streams, 2 only video
                // streams, and 3 closes the player. Other values leave the player as it is.
                final int playerBackgroundMode = Integer.parseInt(sharedPref.getString("player_background_mode", "0"));
                switch (playerBackgroundMode) {
                    case 0:
                        asOngoing();
                        break;
                    case 1:
                        if (!player.isVideoStream()) {
                            asOngoing();
                        }
                        break;
                    case 2:
                        if (player.isVideoStream()) {
                            asOngoing();
                        }
                        break;
                    case 3:
                        closePlayerView();
                        break;
                }
            }
        }
        jsEngine.func("onPause");
        // Paired with the receiver registration in onResume.
        App.receiverStop(receiver);
    }

    protected void asOngoing() {
        // Keeps the shared player running after the activity pauses and sends DownloadService the
        // player-ongoing action; onResume sends the matching stop action.
        MediaPlayerService.instance(this).play();
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("action", DownloadService.INTENT_ACTION_PLAYER_ONGOING);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Monitor launch times and interval from installation
        RateThisApp.onStart(this);
        // If the criteria is satisfied, "Rate this app" dialog will be shown
        RateThisApp.showRateDialogIfNeeded(this);

    }

    @Override
    protected void onResume() {
        // Registered before super.onResume and removed in onPause, so this listener is active only
        // while the activity is in front.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

        super.onResume();
        // Returning to the foreground cancels the background state that asOngoing started in
        // onPause.
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("action", DownloadService.INTENT_ACTION_PLAYER_STOP_ONGOING);
        startService(intent);
        if (playerView != null) {
            playerView.onResume();
        }

        jsEngine.func("onResume");

        App.initService(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("player_state_changed");
        // Receives player_state_changed only between onResume and onPause.
        App.receiver(receiver,filter);
    }

    public void addOnDestroyListener(Runnable run) {
        if (onDestroyListener == null) {
            onDestroyListener = new ArrayList<>();
        }
        onDestroyListener.add(run);
    }

    @Override
    protected void onDestroy() {
        // The billing processor is released and any ad wait dialog is dismissed before
        // super.onDestroy, so no dialog outlives the window it belongs to.
        if (bp != null) {
            bp.release();
        }
        if (adProgressDialog != null && adProgressDialog.isShowing()) {
            adProgressDialog.dismiss();
        }
        super.onDestroy();
        if (onDestroyListener != null) {
            for (Runnable r:onDestroyListener) {
                r.run();
            }
        }
        // jsEngine is null when onCreate returned early after Init.init failed.
        if (jsEngine != null) {
            jsEngine.func("onDestroy");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with no registered callback are dropped; a delivered callback is cleared, so
        // each registration handles one result.
        if (currentActivityResultCallback != null) {
            currentActivityResultCallback.onActivityResultCallback(requestCode,resultCode,data);
            currentActivityResultCallback = null;
        }

    }


    public void log(String message) {
        Log.v(TAG, message);
    }


    public EditText getInputText() {
        return inputText;
    }

    public RelativeLayout getInputLayout() {
        return inputLayout;
    }

    public Data getFavoriteObj() {
        return favoriteObj;
    }

    public boolean isPlayButtonActive() {
        return playButtonActive;
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    public Bundle getExtras() {
        return extras;
    }

    /**
     * Reads the service's current media, not requestDatasource, so it reflects what is actually
     * loaded in the player.
     */
    public Datasource getDatasource() {
        return MediaPlayerService.instance(this).getCurrentMedia();
    }

    public Tracker getTracker() {
        return tracker;
    }

    public RelativeLayout getInputPanel() {
        return inputPanel;
    }

    public EditText getOptionsText() {
        return optionsText;
    }

    public RelativeLayout getFavoriteEditPanel() {
        return favoriteEditPanel;
    }

    public EditText getFavoriteEditPanelName() {
        return favoriteEditPanelName;
    }

    public EditText getFavoriteEditPanelInput() {
        return favoriteEditPanelInput;
    }

    public EditText getFavoriteEditPanelOptions() {
        return favoriteEditPanelOptions;
    }

    public String getPlaylistPath() {
        return playlistPath;
    }

    public InterstitialAd getInterstitial() {
        return interstitial;
    }

    public SharedPreferences getSharedPref() {
        return sharedPref;
    }



    public int getPlaylistPosition() {
        return playlistPosition;
    }

    public ProgressDialog getAdProgressDialog() {
        return adProgressDialog;
    }

    public boolean isInterstitialLoading() {
        return interstitialLoading;
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    public void setFavoriteObj(Data favoriteObj) {
        this.favoriteObj = favoriteObj;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public Datasource getRequestDatasource() {
        return requestDatasource;
    }

    @Override
    public void registerActivityRequestHandler(IActivityResultCallback cb) {
        currentActivityResultCallback = cb;
    }

    /**
     * Launch-extra keys. Only the dashboard key is read in this class; the whole extras bundle is
     * passed to PlayerView.openMedia.
     */
    public static final String INTENT_EXTRA_HIDE_DASHBOARD_BUTTON = "hide_dashboard_button";
    public static final String INTENT_EXTRA_HIDE_SHARE_BUTTON = "hide_share_button";
    public static final String INTENT_EXTRA_HIDE_FAVORITE_BUTTON = "hide_favorite_button";
    public static final String INTENT_EXTRA_HIDE_RECORD_BUTTON = "hide_record_button";
    public static final String INTENT_EXTRA_HIDE_SCREENSHOT_BUTTON = "hide_screenshot_button";
    public static final String INTENT_EXTRA_DISABLE_SOURCE_EDIT = "disable_source_edit";
    public static final String INTENT_EXTRA_DISABLE_ADD_HISTORY = "disable_add_history";
    public static final String INTENT_EXTRA_MEDIA_TITLE = "media_title";

    public void clearRequestedDatasource() {
        requestDatasource = null;
    }

    /**
     * Keeps the input and options fields in step with the service's current media, emptying both
     * when nothing is loaded, then re-checks the favorite state for the new source.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("player_state_changed")) {
                Datasource ds = MediaPlayerService.instance(MainActivity.this).getCurrentMedia();
                if (ds == null) {
                    inputText.setText("");
                    optionsText.setText("");
                } else {
                    inputText.setText(ds.getUrl());
                    optionsText.setText(ds.getOptionsString());
                }
                initFavorite();
            }
        }
    };

    /**
     * Implemented by fragments that handle Back themselves; returning true means the press was
     * consumed and the activity does nothing more.
     */
    public interface IBackPressable {
        boolean onBackPressed();
    }
}
