/*
 * Builds the app's home screen. It inflates the layout and wires the play/pause, favorite,
 * dashboard and title controls. It also sets up a tabbed pager whose favorite, playlist and
 * library pages the inner adapter creates on demand, and it manages two closable banner ad panels.
 * Between onResume and onPause a broadcast receiver keeps the title text and button icons in step
 * with player and favorite events. Most methods use the views found in initLayout, so onCreateView
 * must run first; the viewCreated and requestInitIntent flags let initIntent be called earlier and
 * replayed once the view exists.
 */
package io.valvito.slimtv2.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.lib12.source.Datasource;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.valvito.slimtv2.App;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.data.Data;
import io.valvito.slimtv2.data.Query;
import io.valvito.slimtv2.service.MediaPlayerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Of the public methods, only initIntent checks whether the view exists yet; the others use the
 * view fields directly and assume onCreateView has already run.
 */
public class HomeFragment extends ToolbarFragment {

    private static final String TAG = "HomeFragment";

    private RelativeLayout rootLayout;
    private RelativeLayout controlPanel;
    private ViewPager listPanel;
    private ImageButton playButton, favoriteButton, dashboardButton;
    private RelativeLayout controllerLayout;
    private LinearLayout toolsLayout;
    private TextView titleText;
    private ListPanelPagerAdapter listPanelAdapter;
    /**
     * playButtonActive is true while the pause icon is shown, meaning playback is running.
     * viewCreated turns true once onCreateView has found the views, and initIntent reads it.
     */
    private boolean playButtonActive, viewCreated;

    private TabLayout tabLayout;
    private RelativeLayout wallAdPanel;
    private ImageButton wallAdCloseButton;
    private AdView wallAd;

    // ads
    private RelativeLayout loadingAdPanel;
    private ImageButton loadingAdCloseButton;
    private AdView loadingAd;

    /**
     * Set when initIntent arrives before the view exists, so onCreateView can run it again later.
     */
    private boolean requestInitIntent;

    /**
     * Kept for the framework, which re-creates fragments through a public no-argument constructor.
     */
    public HomeFragment() {
        super();
    }

    /**
     * The lint check is suppressed because fragments with argument constructors are flagged; this
     * one passes the activity up to ToolbarFragment.
     */
    @SuppressLint("ValidFragment")
    public HomeFragment(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the container attaches the returned view itself.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_home, container, false);

        // initLayout looks every view up under rootLayout, so rootLayout has to be assigned first.
        initLayout();
        setHasOptionsMenu(true);

        // Set only after initLayout, so the initIntent call below, and any later one, finds the
        // views ready.
        viewCreated = true;

        if (requestInitIntent) {
            initIntent();
        }

        return rootLayout;
    }

    private void initLayout() {

        playButton = (ImageButton) rootLayout.findViewById(R.id.toggle_play_button);
        favoriteButton = (ImageButton) rootLayout.findViewById(R.id.toggle_favorite_button);
        dashboardButton = (ImageButton) rootLayout.findViewById(R.id.dashboard_button);
        controlPanel = (RelativeLayout) rootLayout.findViewById(R.id.control_panel);
        titleText = (TextView) rootLayout.findViewById(R.id.title_text);
        controllerLayout = (RelativeLayout) rootLayout.findViewById(R.id.controller_layout);
        toolsLayout = (LinearLayout) rootLayout.findViewById(R.id.controller_tools_layout);

        tabLayout = (TabLayout) rootLayout.findViewById(R.id.tab_layout);

        wallAdPanel = (RelativeLayout) rootLayout.findViewById(R.id.wall_ad_panel);
        wallAd = (AdView) rootLayout.findViewById(R.id.wall_ad_view);
        wallAdCloseButton = (ImageButton) rootLayout.findViewById(R.id.wall_ad_close_button);
        // The close button only hides the panel; the ad view stays loaded until destroyWallAd
        // runs.
        wallAdCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wallAdPanel.setVisibility(View.GONE);
            }
        });

        // ads
        loadingAdPanel = (RelativeLayout) rootLayout.findViewById(R.id.loading_ad_panel);
        loadingAd = (AdView) rootLayout.findViewById(R.id.loading_ad_view);
        loadingAdCloseButton = (ImageButton) rootLayout.findViewById(R.id.loading_ad_close_button);
        loadingAdCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingAdPanel.setVisibility(View.GONE);
            }
        });

        // This must run before setupWithViewPager below, which needs listPanel assigned, and
        // before any listener that uses listPanelAdapter.
        setupListPanel();

        dashboardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // isShown is also false when an ancestor is hidden, so the button toggles on what
                // the user actually sees.
                if (HomeFragment.this.controlPanel.isShown()) {
                    HomeFragment.this.hideDashboardPanel();
                } else {
                    HomeFragment.this.showDashboardPanel();
                }

                App.trackButtonHit(getMainActivity().getTracker(), "dashboard");
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Without a player view there is nothing to pause, so the activity is asked to
                // start playback instead.
                if (getMainActivity().getPlayerView() != null) {
                    getMainActivity().getPlayerView().togglePlayPause();
                } else {
                    HomeFragment.this.getMainActivity().play();
                }

                App.trackButtonHit(getMainActivity().getTracker(), "play pause");
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A stored favorite makes the button remove it. Once removal is done, the icon is
                // reset, the activity's favorite is cleared and re-initialised, and the list is
                // reloaded. Otherwise the edit panel opens with the current source, or an empty
                // string when there is no datasource.
                if (HomeFragment.this.getMainActivity().getFavoriteObj() != null) {
                    listPanelAdapter.getFavoritesFragment().removeFavorite(getMainActivity(),
                            getMainActivity().getFavoriteObj(), new FavoritesFragment.IFavoriteRemoveHandler() {
                                @Override
                                public void done() {
                                    favoriteButton.setImageResource(R.drawable.favorite);
                                    getMainActivity().setFavoriteObj(null);
                                    getMainActivity().initFavorite();
                                    listPanelAdapter.getFavoritesFragment().reload();
                                }
                            });
                } else {
                    HomeFragment.this.getMainActivity().showFavoriteEditPanel(HomeFragment.this.getMainActivity().getDatasource() != null ?
                            HomeFragment.this.getMainActivity().getDatasource().getSource() : "");
                }

                App.trackButtonHit(getMainActivity().getTracker(), "favorite");
            }
        });

        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeFragment.this.getMainActivity().showInputPanel();

                App.trackButtonHit(getMainActivity().getTracker(), "title");
            }
        });

        // The tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(listPanel);
    }

    private void setupListPanel() {

        hideDashboardPanel(); // hidden by default

        // The child fragment manager keeps the pages nested inside this fragment's lifecycle.
        listPanelAdapter = new ListPanelPagerAdapter(this.getChildFragmentManager());

        listPanel = (ViewPager) rootLayout.findViewById(R.id.list_panel);
        listPanel.setAdapter(listPanelAdapter);
        // With three tabs the limit is 2, so every page stays alive while the user swipes.
        listPanel.setOffscreenPageLimit(listPanelAdapter.FRAGMENTS.size() - 1);

        // indexOf gives 0, so the pager opens on the favorite tab.
        listPanel.setCurrentItem(listPanelAdapter.FRAGMENTS.indexOf("favorite")); // select Favorite by default

        // open the playlist tab when the launching intent asks for it
        Bundle extras = getMainActivity().getIntent().getExtras();
        // A launch extra tab=playlist switches to index 1 and reloads the activity's saved
        // playlist at its saved position.
        if (extras != null) {
            String tab = extras.getString("tab");
            if ((tab != null) && tab.equals("playlist") && listPanelAdapter.FRAGMENTS.contains("playlist")) {
                listPanel.setCurrentItem(listPanelAdapter.FRAGMENTS.indexOf("playlist"));
                listPanelAdapter.getPlaylistFragment().loadPlaylistFile(getMainActivity(), getMainActivity().getPlaylistPath(), getMainActivity().getPlaylistPosition());
            }
        }
    }

    /**
     * The dashboard and the controller bar swap visibility. The wall ad is hidden while the
     * dashboard is open and requested again when it closes.
     */
    public void showDashboardPanel() {
        controllerLayout.setVisibility(View.GONE);
        controlPanel.setVisibility(View.VISIBLE);
        hideWallAd();
    }

    public void hideDashboardPanel() {
        controllerLayout.setVisibility(View.VISIBLE);
        controlPanel.setVisibility(View.GONE);
        showWallAd();
    }

    /**
     * Each call requests a fresh ad. The panel appears only on a successful load and is hidden on
     * failure.
     */
    protected void showWallAd() {

        AdRequest.Builder builder = new AdRequest.Builder();
        wallAd.loadAd(builder.build());
        wallAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // If the list panel became visible while the ad was loading, the panel stays
                // hidden. For example, after opening the dashboard, a late-arriving ad does not
                // cover it.
                if (!listPanel.isShown()) { // only while the list panel is not visible
                    wallAdPanel.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                wallAdPanel.setVisibility(View.GONE);
                super.onAdFailedToLoad(errorCode);
            }

        });
    }

    /**
     * The null checks let the hide and destroy methods run from onPause or onDestroy even if
     * onCreateView never ran.
     */
    protected void hideWallAd() {
        if (wallAdPanel != null) {
            wallAdPanel.setVisibility(View.GONE);
        }
    }

    protected void destroyWallAd() {
        hideWallAd();
        if (wallAd != null) {
            wallAd.destroy();
        }
    }

    /**
     * Unlike the wall ad, the loading ad panel is shown on any successful load, whatever the list
     * panel's state.
     */
    protected void showLoadingAd() {

        AdRequest.Builder builder = new AdRequest.Builder();
        loadingAd.loadAd(builder.build());
        loadingAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loadingAdPanel.setVisibility(View.VISIBLE);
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
            loadingAdPanel.setVisibility(View.GONE);
        }
    }

    protected void destroyLoadingAd() {
        hideLoadingAd();
        if (loadingAd != null) {
            loadingAd.destroy();
        }
    }

    /**
     * The favorites list is reloaded straight away. The lookup for the current source's favorite
     * is asynchronous, and its callback sets the icon and title.
     */
    public void refreshFavorites() {
        listPanelAdapter.getFavoritesFragment().reload();

        Datasource data = getMainActivity().getDatasource();

        if (data != null) {
            String source = data.getSource();

            // The callback's data parameter hides the outer Datasource of the same name. That is
            // why the no-match branch reads the datasource from the activity again.
            io.valvito.slimtv2.data.System.getFavoriteFromData(source, new Query.OnFirstListener() {
                @Override
                public void onFirst(final Data data, Exception e) {
                    if (data != null) {
                        favoriteButton.setImageResource(R.drawable.favorited);
                        // On a match the title shows the saved favorite name; with no match it
                        // falls back to the datasource URL.
                        titleText.setText(data.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_NAME));
                    } else {
                        favoriteButton.setImageResource(R.drawable.favorite);
                        titleText.setText(HomeFragment.this.getMainActivity().getDatasource().getUrl());
                    }
                }
            });
        }
    }

    public void initIntent() {
        if (!viewCreated) {
            requestInitIntent = true;
        } else {
            // The activity's requested datasource is used only when its URL is present; otherwise
            // nothing happens.
            Datasource datasource = getMainActivity().getRequestDatasource();

            if ((datasource != null) && (datasource.getUrl() != null)) {
                setMediaTitle(datasource.getUrl());

                // playlists open in the list panel, anything else starts playing
                if (datasource.getUrl().toLowerCase().endsWith(".m3u")) {
                    openPlaylist(datasource.getUrl());
                } else {
                    // Non-playlist media starts at once, and the button shows pause because
                    // playback is assumed to be running.
                    getMainActivity().startMedia(datasource.getSource(), null);
                    this.setButtonStatePlay();
                    requestInitIntent = false;
                }
            }
        }
    }

    /**
     * The activity shows its fullscreen ad, the dashboard opens, and the pager scrolls smoothly to
     * the playlist tab. The file then loads from position 0.
     */
    public void openPlaylist(String path) {
        getMainActivity().showFullscreenAd();
        showDashboardPanel();
        listPanel.setCurrentItem(listPanelAdapter.FRAGMENTS.indexOf("playlist"), true);
        listPanelAdapter.getPlaylistFragment().loadPlaylistFile(getMainActivity(), path, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause only hides the wall ad, so each resume requests a new one into the same view.
        this.showWallAd();

        // REGISTER RECEIVER
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("favorite_init");
        intentFilter.addAction("favorites_reload");
        intentFilter.addAction("media_started");
        intentFilter.addAction("input_panel_hidden");
        intentFilter.addAction("player_state_changed");
        intentFilter.addAction("player_new_title");
        intentFilter.addAction("player_start_media");

        // The receiver gets these seven actions only while resumed, because onPause stops it.
        App.receiver(eventReceiver, intentFilter);


        // The title is cleared on every resume.
        setTitle("");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only hidden here: onResume loads the wall ad again into the same views, which
        // onDestroy releases.
        this.hideLoadingAd();
        this.hideWallAd();

        // UNREGISTER RECEIVER
        App.receiverStop(eventReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both ad views are released here, after the last onPause has hidden them.
        this.destroyWallAd();
        this.destroyLoadingAd();
    }

    /**
     * Returning true means the back press was consumed. While the list panel is visible, the
     * current page gets the first chance, then the dashboard closes; either way the press is
     * consumed. When the panel is hidden, false lets the activity handle it.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = true;

        if (listPanel.isShown()) {
            if (!listPanelAdapter.onBackPressed()) {
                hideDashboardPanel();
            }
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * The receiver dispatches on the action string. Unknown actions and a null action are ignored.
     */
    BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if (event != null) {
                log("receive: " + event);

                // With no stored favorite, the title falls back to the datasource URL, or an empty
                // string, and the plain icon is shown. Otherwise the saved name goes through
                // setMediaTitle, where a media_title extra can still override it.
                if (event.equals("favorite_init")) {
                    Data fav = getMainActivity().getFavoriteObj();
                    if (fav == null) {
                        Datasource datasource = getMainActivity().getDatasource();
                        titleText.setText(datasource != null ? datasource.getUrl() : "");

                        favoriteButton.setImageResource(R.drawable.favorite);
                    } else {
                        favoriteButton.setImageResource(R.drawable.favorited);
                        setMediaTitle(fav.getString(io.valvito.slimtv2.data.System.FIELD_FAVORITE_NAME));
                    }
                } else if (event.equals("favorites_reload")) {
                    // Reloading the favorites list also updates the icon and title for the current
                    // source.
                    refreshFavorites();
                } else if (event.equals("media_started")) {
                    refreshFavorites();
                } else if (event.equals("input_panel_hidden")) {
                    Datasource datasource = getMainActivity().getDatasource();
                    if (datasource != null) {
                        setMediaTitle(datasource.getUrl());
                    }
                } else if (event.equals("player_state_changed")) {
                    // The service reports the real playing state, so the icon follows it rather
                    // than the last button press.
                    if (MediaPlayerService.instance(getMainActivity()).isPlaying()) {
                        setButtonStatePlay();
                    } else {
                        setButtonStatePause();
                    }
                } else if (event.equals("player_new_title")) {
                    // The title comes from the player view only when one exists; otherwise the
                    // text is left unchanged.
                    if (HomeFragment.this.getMainActivity().getPlayerView() != null) {
                        titleText.setText(getMainActivity().getPlayerView().getTitle());
                    }
                } else if (event.equals("player_start_media")) {
                    // The service's current media drives both the title and the favorite lookup.
                    Datasource datasource = MediaPlayerService.instance(getMainActivity()).getCurrentMedia();
                    if (datasource != null) {
                        setMediaTitle(datasource.getUrl());
                        refreshFavorites();
                    }
                }

            }
        }
    };

    /**
     * The pause icon is shown because the media is playing, so the next tap pauses it.
     */
    public void setButtonStatePlay() {
        playButton.setImageResource(R.drawable.pause);
        playButtonActive = true;
    }

    public void setButtonStatePause() {
        playButton.setImageResource(R.drawable.play);
        playButtonActive = false;
    }

    /**
     * A media_title extra on the activity overrides the argument whenever the key is present. For
     * example, extras {media_title: "News"} show "News" for any title passed in.
     */
    public void setMediaTitle(String title) {
        String mediaTitle = "";

        Bundle extras = getMainActivity().getExtras();

        if(extras!=null && extras.containsKey("media_title"))
            mediaTitle = extras.getString("media_title");
        else
            mediaTitle = title;

        titleText.setText(mediaTitle);
    }

    /**
     * Messages are logged at verbose level under the class tag.
     */
    protected void log(String info) {
        Log.v(TAG, info);
    }

    /**
     * Class ListPanelPagerAdapter
     */
    class ListPanelPagerAdapter extends FragmentPagerAdapter {

        /**
         * The order of this list fixes tab positions: favorite 0, playlist 1, library 2. getCount,
         * getItem and getPageTitle all index into it.
         */
        public List<String> FRAGMENTS = Arrays.asList("favorite", "playlist", "library");
        /**
         * Pages are collected in the order they were created, not in tab order.
         */
        ArrayList<Fragment> fragments = new ArrayList<>();

        /**
         * Each page is created on first use and then cached in its field.
         */
        private FavoritesFragment favoritesFragment; // store ref
        private LibraryFragment libraryFragment;
        private PlaylistFragment playlistFragment;

        public ListPanelPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * These getters create the page on demand, so callers get an instance even before the
         * pager has asked for that position.
         */
        public PlaylistFragment getPlaylistFragment() {
            if (playlistFragment == null) {
                initPlaylistFragment();
            }
            return playlistFragment;
        }

        public FavoritesFragment getFavoritesFragment() {
            if (favoritesFragment == null) {
                initFavoritesFragment();
            }
            return favoritesFragment;
        }

        /**
         * The null check makes repeated calls create the page only once and notify the adapter
         * only once.
         */
        public void initFavoritesFragment() {
            if (favoritesFragment == null) {
                favoritesFragment = new FavoritesFragment(getMainActivity());
                favoritesFragment.setParent(HomeFragment.this);
                fragments.add(favoritesFragment);
                notifyDataSetChanged();
            }
        }

        /**
         * This creates a page on every call, so both callers check playlistFragment for null
         * first. The path comes from the activity at creation time.
         */
        public void initPlaylistFragment() {
            playlistFragment = new PlaylistFragment(getMainActivity());
            playlistFragment.setPath(getMainActivity().getPlaylistPath());
            playlistFragment.setParent(HomeFragment.this);
            fragments.add(playlistFragment);
            notifyDataSetChanged();
        }

        public void initLibraryFragment() {
            if (libraryFragment == null) {
                libraryFragment = new LibraryFragment(getMainActivity());
                libraryFragment.setParent(HomeFragment.this);
                fragments.add(libraryFragment);
                notifyDataSetChanged();
            }
        }

        /**
         * getItem returns the cached page for the current position. Only pages that implement
         * IBackPressable can consume the press; the others return false.
         */
        public boolean onBackPressed() {
            Fragment fragment = getItem(listPanel.getCurrentItem());

            return fragment instanceof MainActivity.IBackPressable ? ((MainActivity.IBackPressable) fragment).onBackPressed() : false;
        }

        /**
         * Positions map to upper-case labels; a name outside the switch yields an empty title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String name = FRAGMENTS.get(position);

            String title = "";
            switch (name) {
                case "favorite":
                    title = "FAVORITE";
                    break;
                case "playlist":
                    title = "PLAYLIST";
                    break;
                case "library":
                    title = "LIBRARY";
                    break;
            }
            return title;
        }

        /**
         * FragmentPagerAdapter calls this only when its fragment manager has no page for the
         * position. The cached field is returned, and the page is created first if it is missing.
         */
        @Override
        public Fragment getItem(int position) {
            String name = FRAGMENTS.get(position);
            Fragment fragment = null;

            switch (name) {
                case "favorite":
                    if (favoritesFragment == null) {
                        HomeFragment.this.listPanelAdapter.initFavoritesFragment();
                    }
                    fragment = favoritesFragment;
                    break;
                case "playlist":
                    if (playlistFragment == null) {
                        HomeFragment.this.listPanelAdapter.initPlaylistFragment();
                    }
                    fragment = playlistFragment;
                    break;
                case "library":
                    if (libraryFragment == null) {
                        HomeFragment.this.listPanelAdapter.initLibraryFragment();
                    }
                    fragment = libraryFragment;
                    break;
            }
            return fragment;
        }

        /**
         * The count is the fixed size of FRAGMENTS, which is 3.
         */
        @Override
        public int getCount() {
            return FRAGMENTS.size();
        }

    }
}
