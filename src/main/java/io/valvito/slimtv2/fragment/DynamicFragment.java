/*
 * Hosts a screen whose content and behaviour come from a script fetched from fragmentPath, a URL
 * or a local path. loadPage downloads the script with Ion, or reads the cached copy if the
 * download fails, evaluates it in a JSEngine, and expects the script's onCreateView to produce a
 * View. The script builds its UI through asListPanel or asWebPanel, which inflate a toolbar layout
 * into rootLayout. Lifecycle, menu, search, refresh and back events are forwarded to script
 * functions of the same name. Successful http(s) scripts are cached under a name hashed from the
 * path.
 */
package io.valvito.slimtv2.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.lib12.helper.Util;
import android.support.v4.lib12.libs.js.JSEngine;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import io.valvito.slimtv2.App;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.ui.DataView;
import io.valvito.slimtv2.ui.WebPanel;

import java.io.File;
import java.io.IOException;

public class DynamicFragment extends UtilityFragment {

    private static final String TAG = "DynamicFragment";
    /**
     * Kept from onCreateView so that asListPanel and asWebPanel, called later from the script, can
     * inflate their layouts.
     */
    private LayoutInflater layoutInflater;
    /**
     * Script location and base for relative paths in openFragment, for the jsCall folder check and
     * for the cache file name.
     */
    private String fragmentPath;
    private JSEngine jsEngine;
    private FrameLayout frameLayout;
    private RelativeLayout loadingPageBar, rootLayout;
    private View pageView;
    private WebPanel webPanel;
    private String webPanelLastUrl;
    private DataView listPanel;
    /**
     * True between onPageStarted and onPageFinished; onBrowsableClear reads it to decide between
     * stopping the load and clearing.
     */
    private boolean webPanelLoading;
    public DataView getListPanel() {
        return listPanel;
    }
    public DynamicFragment() {
    }

    @SuppressLint("ValidFragment")
    public DynamicFragment(MainActivity mainActivity, String fragmentPath) {
        super(mainActivity);
        this.fragmentPath = fragmentPath;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The engine is built once and reused when the view is recreated, so script state
        // survives; the "Fragment" global lets the script call this object's public methods.
        if (jsEngine == null) {
            jsEngine = new JSEngine(getMainActivity());
            jsEngine.setGlobal("Fragment", this);
        }

        layoutInflater = inflater;
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_dynamic, null);
        loadingPageBar = (RelativeLayout) rootLayout.findViewById(R.id.loading_page_bar);

        // The download is asynchronous, so rootLayout is returned empty apart from the loading bar
        // and filled in by the callback.
        loadPage();

        return rootLayout;
    }

    public void loadPage() {
        if (pageView != null) {
            rootLayout.removeView(pageView);
        }

        setRefreshing(true);

        Builders.Any.B request = Ion.with(getMainActivity()).load(fragmentPath);
        // With a cached copy on disk, a 3000 ms timeout makes a slow network fall back to the
        // cache quickly; with no cache, Ion's default timeout applies.
        if (new File(getCachePath()).exists()) {
            // wait for 3 seconds
            request.setTimeout(3000);
        }

        request.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                setRefreshing(false);

                // On a network error the cached text replaces the result; only when both fail is
                // the error shown and the fragment closed.
                if (e != null) {
                    e.printStackTrace();
                    log("try fetch from cache");
                    result = fromCache();
                    // cache fetch fail.
                    if (result == null) {
                        e.printStackTrace();
                        toast(e.getMessage(), true);
                        finish();
                        return;
                    }
                }

                try {
                    // Any Throwable from the script, not only exceptions, closes the fragment, so
                    // a broken script never reaches the view steps below.
                    jsEngine.eval(result);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    toast(throwable.getMessage(), true);
                    finish();
                    return;
                }

                // clear previous snapshot.

                rootLayout.removeAllViews();

                // The script must leave a View here, normally the panel returned by asListPanel or
                // asWebPanel; any other value, including null, closes the fragment as invalid.
                Object page = jsEngine.getObject("onCreateView");

                if (page instanceof View) {
                    pageView = (View) page;
                    jsEngine.func("onViewCreated", page);
                    // Caching happens only after a View was produced, so a script that fails to
                    // evaluate or build a page never overwrites a good cache; local paths are
                    // never cached.
                    if (fragmentPath.startsWith("http://") || fragmentPath.startsWith("https://")) {
                        cacheScript(result);
                    }
                } else {
                    toast("Invalid page");
                    finish();
                }
            }
        });
    }

    public DataView asListPanel() {
        // Inflating with rootLayout as parent but not attached gives the right layout params type;
        // the view is then added with MATCH_PARENT in both directions.
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) layoutInflater.inflate(R.layout.fragment_dynamic_list, rootLayout, false);
        Toolbar toolbar = (Toolbar) coordinatorLayout.findViewById(R.id.toolbar);
        AppBarLayout appbarLayout = (AppBarLayout) coordinatorLayout.findViewById(R.id.appbar_layout);
        listPanel = (DataView) coordinatorLayout.findViewById(R.id.list_panel);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) coordinatorLayout.findViewById(R.id.swipe_refresh_layout);
        FloatingActionButton actionButton = (FloatingActionButton) coordinatorLayout.findViewById(R.id.action_button);

        // These setters hand the new views to the base class, whose getters (getToolbar,
        // getSwipeRefreshLayout) later code and onResume rely on.
        setCoordinatorLayout(coordinatorLayout);
        setToolbar(toolbar);
        setAppBarLayout(appbarLayout);
        setSwipeRefreshLayout(swipeRefreshLayout);
        setActionButton(actionButton);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        rootLayout.addView(coordinatorLayout, layoutParams);

        getMainActivity().setSupportActionBar(toolbar);
        // Menu clicks from the toolbar go through onOptionsItemSelected, so the script's handler
        // decides them exactly as for activity menu items.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return DynamicFragment.this.onOptionsItemSelected(item);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(this);
        // Pull-to-refresh stays off until the script calls refreshable().
        swipeRefreshLayout.setEnabled(false);
        return listPanel;
    }

    @Override
    public void onResume() {
        // Several fragments share the activity, so the action bar is pointed back at this
        // fragment's toolbar on each resume; before a panel exists getToolbar() is null and this
        // is skipped.
        if (getToolbar() != null) {
            getMainActivity().setSupportActionBar(getToolbar());
        }
        super.onResume();
        jsEngine.func("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        jsEngine.func("onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        jsEngine.func("onDestroy");
    }

    public String getCachePath() {
        // Hashing the path gives every script location its own file, e.g. two different URLs never
        // share a cache entry.
        return App.getCacheDir(getMainActivity()) + "pl_" + Util.md5(fragmentPath);
    }

    public String fromCache() {
        File file = new File(getCachePath());
        // Returns null when no cached copy exists, which loadPage treats as a failed fallback.
        return !file.exists() ? null : Util.read(file);
    }

    public void cacheScript(final String result) {
        // The write runs through worker rather than inline; a failed write is only printed, so the
        // cache may then be absent.
        worker(new Runnable() {
            @Override
            public void run() {
                File cacheFile = new File(getCachePath());

                if (cacheFile.exists()) {
                    cacheFile.delete();
                }

                try {
                    Util.write(cacheFile, result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        jsEngine.func("onCreateOptionsMenu", menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The result comes entirely from the script; there is no fallback to the base class.
        return jsEngine.getBoolean("onOptionsItemSelected", item);

    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // Web history is used up first, and the script is asked only when the web panel cannot go
        // back or does not exist.
        if (webPanel != null && webPanel.canGoBack()) {
            webPanel.goBack();
            handled = true;
        } else {
            handled = jsEngine.getBoolean("onBackPressed");
        }

        return handled;
    }

    public void refreshable() {
        // Needs a panel built first, otherwise getSwipeRefreshLayout() has nothing to enable.
        getSwipeRefreshLayout().setEnabled(true);
    }

    public WebPanel asWebPanel() {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) layoutInflater.inflate(R.layout.fragment_dynamic_web, rootLayout, false);
        Toolbar toolbar = (Toolbar) coordinatorLayout.findViewById(R.id.toolbar);
        AppBarLayout appbarLayout = (AppBarLayout) coordinatorLayout.findViewById(R.id.appbar_layout);
        webPanel = (WebPanel) coordinatorLayout.findViewById(R.id.web_panel);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) coordinatorLayout.findViewById(R.id.swipe_refresh_layout);
        FloatingActionButton actionButton = (FloatingActionButton) coordinatorLayout.findViewById(R.id.action_button);

        setCoordinatorLayout(coordinatorLayout);
        setToolbar(toolbar);
        setAppBarLayout(appbarLayout);
        setSwipeRefreshLayout(swipeRefreshLayout);
        setActionButton(actionButton);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        rootLayout.addView(coordinatorLayout, layoutParams);

        getMainActivity().setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return DynamicFragment.this.onOptionsItemSelected(item);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setEnabled(false);

        WebSettings settings = webPanel.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        webPanel.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                log("url request: " + url);
                // The script's boolean is returned as is: true stops the WebView from loading the
                // URL itself.
                return jsEngine.getBoolean("onWebUrlRequest", view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log("on web page finished: " + url);
                jsEngine.func("onWebPageFinished", view, url);
                DynamicFragment.this.setRefreshing(false);
                webPanelLoading = false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log("on web page started: " + url);

                super.onPageStarted(view, url, favicon);
                DynamicFragment.this.setRefreshing(true);
                // Recording the URL here is what jsCall later compares against the script's
                // folder.
                DynamicFragment.this.setCurrentBrowsableUrl(url);
                webPanelLoading = true;
                jsEngine.func("onWebPageStarted", view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                jsEngine.func("onWebLoadResource", view, url);
                log("load resources: " + url);
            }
        });

        webPanel.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The title is read back from webPanel rather than from the title argument.
                setTitle(webPanel.getTitle());
            }
        });

        // Enables refresh first; the touch listener below then turns it on or off on every touch.
        refreshable();

        // pull-to-refresh only when the page is scrolled to the top
        webPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getSwipeRefreshLayout().setEnabled(webPanel.getScrollY() == 0);
                // Returning false leaves the touch to the WebView, so scrolling and clicks still
                // work.
                return false;
            }
        });

        // Page JavaScript sees this object as "Fragment" too, but only the methods marked
        // @JavascriptInterface: log, onWebCallback and jsCall.
        webPanel.addJavascriptInterface(this, "Fragment");
        return webPanel;
    }

    @JavascriptInterface
    public void log(String s) {
        Log.v(TAG, s);
    }

    @JavascriptInterface
    public void onWebCallback(String data) {
        jsEngine.func("onWebCallback", data);
        log("on web callback: " + data);
    }

    @JavascriptInterface
    public void jsCall(String func) {
        // Only the script's own pages, from its folder, may call its functions by name; another
        // site shown in the panel gets no such access.
        String folder = fragmentPath.substring(0, fragmentPath.lastIndexOf('/') + 1);
        String url = getCurrentBrowsableUrl();
        if (url != null && url.startsWith(folder.startsWith("/") ? "file://" + folder : folder)) {
            jsEngine.func(func);
        }
    }

    @Override
    public void onSearchChange(String query) {
        jsEngine.func("onSearchChange", query);
    }

    @Override
    public void onSearchSubmit(String query) {
        jsEngine.func("onSearchSubmit", query);
    }

    @Override
    public void onBrowseSubmit(String s) {
        jsEngine.func("onBrowseSubmit", s);
        // The script is told first, then the base class handles the submitted address.
        super.onBrowseSubmit(s);
    }

    @Override
    public void onBrowsableClear() {
        // While a page is loading, the clear action stops the load instead of clearing;
        // webPanelLoading stays false when no web panel exists, so the base class handles it then.
        if (webPanelLoading) {
            webPanel.stopLoading();
            webPanelLoading = false;
        } else {
            super.onBrowsableClear();
        }

    }

    @Override
    public void openFragment(String path) {
        // relative to the page's folder
        String base = fragmentPath.substring(0, fragmentPath.lastIndexOf('/'));
        if (path.startsWith("/")) {
            path = Uri.withAppendedPath(Uri.parse(base), path.substring(1)).toString();
        } else if (path.startsWith("./")) {
            path = Uri.withAppendedPath(Uri.parse(base), path.substring(2)).toString();
        }

        super.openFragment(path);
    }

    public void finish() {
        // The activity removes this fragment and returns to the previous one.
        getMainActivity().backFragment(DynamicFragment.this);
    }


    @Override
    public void onRefresh() {
        // Called by the swipe layout since this fragment is its listener; the refreshing state is
        // not cleared here.
        jsEngine.func("onRefresh");
    }

    public void debug(String tag, Object msg) {
        // A Throwable is logged with its full stack trace, anything else with toString(), so msg
        // must not be null; verbose, warning and error below follow the same rule.
        Log.d(tag, msg instanceof Throwable ? Log.getStackTraceString((Throwable) msg) : msg.toString());
    }

    public void verbose(String tag, Object msg) {
        Log.v(tag, msg instanceof Throwable ? Log.getStackTraceString((Throwable) msg) : msg.toString());
    }

    public void warning(String tag, Object msg) {
        Log.w(tag, msg instanceof Throwable ? Log.getStackTraceString((Throwable) msg) : msg.toString());
    }

    public void error(String tag, Object msg) {
        Log.e(tag, msg instanceof Throwable ? Log.getStackTraceString((Throwable) msg) : msg.toString());
    }
}
