/*
 * Base fragment that bundles shared helpers for screens of the app: action-button control, loading
 * and message dialogs, thread and timer helpers, preference and HTTP shortcuts through Ion,
 * pull-to-refresh wiring, an optional search menu, and an optional editable address bar in the
 * action bar. Most helpers resolve their context through getMainActivity, so they need either the
 * MainActivity constructor or an attached activity. Subclasses hook in by overriding
 * onSearchSubmit, onSearchChange, onRefresh, onBrowseSubmit and onBackPressed. The browsable and
 * searchable switches are flags read later by onCreateOptionsMenu and onResume, so they should be
 * set before those callbacks run.
 */
package io.valvito.slimtv2.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.lib12.helper.Util;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.parse.ParseException;

import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.data.Data;
import io.valvito.slimtv2.data.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class UtilityFragment extends Fragment implements MainActivity.IBackPressable, SwipeRefreshLayout.OnRefreshListener {


    private android.support.v7.widget.Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private CoordinatorLayout coordinatorLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton actionButton;
    private ProgressDialog loadingDialog;
    /**
     * Set to false by each showLoading call and to true when the user cancels that dialog.
     */
    private boolean loadingCancelled;
    /**
     * Read only in onCreateOptionsMenu, so it must be set through searchable() before the menu is
     * built.
     */
    private boolean _searchable;
    /**
     * When true, onResume puts the custom address-bar layout back into the action bar;
     * browsable(true) also creates that layout, so the flag is never true while the layout is
     * null.
     */
    private boolean _browsable;
    private RelativeLayout browsableViewLayout;
    private AutoCompleteTextView browsableView;
    private ImageView browsableClearButton;
    /**
     * In-memory history backing the address-bar suggestions; it is loaded from the preference
     * string set stored under browsableHistoryKey.
     */
    private ArrayList<String> browsableViewList;
    private ArrayAdapter browsableViewAdapter;
    /**
     * Text shown in the address field whenever it gains focus; subclasses keep it current through
     * setCurrentBrowsableUrl.
     */
    private String currentBrowsableUrl;
    /**
     * Preference key under which the address history is stored as a string set.
     */
    private String browsableHistoryKey = "fragment-browserable";

    public UtilityFragment() {

    }

    public String getBrowsableHistoryKey() {
        return browsableHistoryKey;
    }

    /**
     * Switches to another history key and reloads the list from preferences. If browsable(true)
     * has not run yet, the adapter is null and only the list changes; browsable later reloads from
     * the new key anyway.
     */
    public void setBrowsableHistoryKey(String browsableHistoryKey) {
        this.browsableHistoryKey = browsableHistoryKey;

        Set<String> data = preference().getStringSet(browsableHistoryKey, new HashSet<>());
        browsableViewList = new ArrayList<>(data);

        if (browsableViewAdapter != null) {
            browsableViewAdapter.clear();
            browsableViewAdapter.addAll(browsableViewList);
        }
    }

    public android.support.v7.widget.Toolbar getToolbar() {
        return toolbar;
    }

    public void setToolbar(android.support.v7.widget.Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public AppBarLayout getAppBarLayout() {
        return appBarLayout;
    }

    public void setAppBarLayout(AppBarLayout appBarLayout) {
        this.appBarLayout = appBarLayout;
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    public void setCoordinatorLayout(CoordinatorLayout coordinatorLayout) {
        this.coordinatorLayout = coordinatorLayout;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    /**
     * Besides storing the layout, this applies the app colour and registers this fragment, so pull
     * gestures reach onRefresh.
     */
    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
        swipeRefreshLayout.setColorSchemeResources(R.color.actionButton);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    public void setActionButton(FloatingActionButton actionButton) {
        this.actionButton = actionButton;

    }

    public FloatingActionButton getActionButton() {
        return this.actionButton;
    }

    private MainActivity mainActivity;

    /**
     * Cached on first success; with the no-argument constructor it returns null until the fragment
     * is attached to an activity.
     */
    public MainActivity getMainActivity() {
        if (mainActivity == null) {
            if(this.getActivity() != null)
                mainActivity = (MainActivity) this.getActivity();
        }

        return mainActivity;
    }

    /**
     * Pre-sets the activity so helpers work before attachment.
     */
    @SuppressLint("ValidFragment")
    public UtilityFragment(MainActivity act) {
        mainActivity = act;
    }

    public void showActionButton(int iconRes) {
        if (actionButton != null) {
            actionButton.setImageResource(iconRes);
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The image is loaded asynchronously by Ion from a path or URL, so the button becomes visible
     * before its icon arrives.
     */
    public void showActionButton(String imgpath) {
        if (actionButton != null) {
            actionButton.setVisibility(View.VISIBLE);
            Ion.with(getMainActivity()).load(imgpath).intoImageView(actionButton);
        }
    }

    public void hideActionButton() {
        if (actionButton != null) {
            actionButton.setVisibility(View.GONE);
        }
    }


    /**
     * Shows an indeterminate, cancellable progress dialog; a second call replaces the stored
     * reference, so stopLoading only dismisses the newest one.
     */
    public Dialog showLoading() {
        loadingDialog = ProgressDialog.show(getActivity(), null, null, true);
        loadingDialog.setCancelable(true);
        loadingCancelled = false;

        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                loadingCancelled = true;
            }
        });

        return loadingDialog;
    }

    /**
     * Does nothing if showLoading was never called; otherwise it dismisses the last dialog shown.
     */
    public void stopLoading() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }


    public Dialog showConfirm(String title, String text, Runnable okCallback) {
        Dialog dialog = Util.createConfirmationDialog(getMainActivity(), title, text, okCallback);
        dialog.show();

        return dialog;
    }

    public Dialog showError(String title, String text) {
        Dialog dialog = Util.createErrorDialog(getMainActivity(), title, text);
        dialog.show();
        return dialog;
    }

    public Dialog showRetry(String title, String text, Runnable okCallback) {
        Dialog dialog = Util.createRetryDialog(getMainActivity(), title, text, okCallback);
        dialog.show();
        return dialog;
    }

    /**
     * Posting to the main looper lets this be called from worker threads as well as the UI thread.
     */
    public void toast(final String text) {
        uiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getMainActivity(), text, Toast.LENGTH_SHORT).show();
            }
        });

    }

    public void toast(final String text, final boolean longToast) {
        uiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getMainActivity(), text, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Runs work off the UI thread through AsyncTask; a null work finishes as an empty task, and
     * there is no result or completion callback.
     */
    public void worker(final Runnable work) {
        AsyncTask t = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                if (work != null) {
                    work.run();
                }

                return null;
            }
        };

        t.execute();
    }

    /**
     * Always posts, even when already on the main thread, so work runs after the current message
     * finishes.
     */
    public void uiThread(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    public void delay(Runnable work, long timems) {
        new Handler(Looper.getMainLooper()).postDelayed(work, timems);
    }

    /**
     * java.util.Timer runs work on its own background thread, first after timems and then every
     * timems (e.g. 1000 gives runs at 1s, 2s, 3s). The caller must cancel the returned Timer to
     * stop it.
     */
    public Timer loop(final Runnable work, final long timems) {

        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if (work != null)
                    work.run();
            }
        }, timems, timems);

        return t;
    }


    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (_searchable) {
            inflater.inflate(R.menu.searchable, menu);

            MenuItem item = menu.findItem(R.id.action_search);

            final SearchView sv = (SearchView) MenuItemCompat.getActionView(item);

            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String q) {
                    UtilityFragment.this.onSearchSubmit(q);
                    // Returning false leaves SearchView to perform its default submit handling
                    // after the hook runs.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {

                    UtilityFragment.this.onSearchChange(query);
                    return false;
                }
            });

            MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Re-sends the current query when the search view opens, so a subclass can
                    // refresh results for text left from before.
                    UtilityFragment.this.onSearchChange(sv.getQuery().toString());
                    return true;
                }
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Returning true lets the action view both expand and collapse.
                    return true;
                }
            });
        }
    }

    /**
     * Updates the address field too when browsable mode is on, so the bar shows the title instead
     * of the URL until focused.
     */
    public void setTitle(String title) {
        if (browsableView != null) {
            browsableView.setText(title);
        }

        if (getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().setTitle(title);
        }
    }


    //region context
    public Data data(String table) {
        return new Data(table);
    }

    public Data data(String table, String objectId) throws ParseException {
        return new Data(table, objectId);
    }

    public Query query(String table) {
        return Query.instance(table);
    }

    /**
     * All preference helpers use the app-wide default preferences of the activity.
     */
    public SharedPreferences preference() {
        return PreferenceManager.getDefaultSharedPreferences(getMainActivity());
    }

    public String preference(String key) {
        // A missing key yields an empty string, never null.
        return preference().getString(key, "");
    }

    public void preference(String key, String value) {
        // commit writes synchronously and blocks the calling thread until saved.
        preference().edit().putString(key, value).commit();
    }


    public File file(String path) {
        return new File(path);
    }

    public void get(String url, FutureCallback<String> cb) {
        Ion.with(getMainActivity()).load(url).asString().setCallback(cb);
    }

    /**
     * Each map value is sent as a form body parameter using its toString form; the response body
     * comes back as a string to cb.
     */
    public void post(String url, Map<String, Object> data, FutureCallback<String> cb) {
        Builders.Any.B request = Ion.with(getMainActivity()).load(url);

        for (String s : data.keySet()) {
            request.setBodyParameter(s, data.get(s).toString());
        }

        request.asString().setCallback(cb);
    }

    public void download(String url, String targetPath, FutureCallback<File> cb) {
        Ion.with(getMainActivity()).load(url).write(new File(targetPath)).setCallback(cb);
    }

    public void upload(String url, String name, String filePath, FutureCallback<String> cb) {
        Ion.with(getMainActivity()).load(url).setMultipartFile(name, new File(filePath)).asString().setCallback(cb);
    }

    /**
     * Reuses the view's existing layout params, so the view must already have them, as views added
     * to a parent do.
     */
    public void stretch(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        view.setLayoutParams(params);
    }

    /**
     * Wraps view in a new SwipeRefreshLayout at the same position in its parent. The wrapper is
     * added at the view's index first, which pushes the view one slot on (index 2 becomes 3);
     * removing the view then leaves the wrapper at 2, keeping sibling order. The view needs a
     * ViewGroup parent.
     */
    public SwipeRefreshLayout refreshable(View view) {
        swipeRefreshLayout = new SwipeRefreshLayout(getMainActivity());

        ViewGroup parent = (ViewGroup) view.getParent();
        parent.addView(swipeRefreshLayout, parent.indexOfChild(view));

        parent.removeView(view);
        swipeRefreshLayout.setColorSchemeResources(R.color.actionButton);
        swipeRefreshLayout.addView(view);
        // Fills the parent's space, as the wrapper was added without explicit size params.
        stretch(swipeRefreshLayout);
        // Also replaces the stored layout, so setRefreshing targets this new wrapper.
        swipeRefreshLayout.setOnRefreshListener(this);

        return swipeRefreshLayout;
    }


    public void searchable(boolean value) {
        _searchable = value;
    }

    public void onSearchSubmit(String query) {

    }

    public void onSearchChange(String query) {

    }

    /**
     * With true, it inflates the address bar, loads its history and replaces the action bar title
     * with it; with false, it only restores the plain title and leaves the built views in place.
     * The activity must have a support action bar.
     */
    public void browsable(boolean value) {
        _browsable = value;
        if (_browsable) {
            browsableViewLayout = (RelativeLayout) View.inflate(getMainActivity(), R.layout.actionbar_custom_browserable, null);
            browsableView = (AutoCompleteTextView) browsableViewLayout.findViewById(R.id.text);
            browsableClearButton = (ImageView) browsableViewLayout.findViewById(R.id.delete);

            Set<String> data = new HashSet<String>();
            // The key's set is returned when present; the empty set only stands in for a missing
            // key.
            data = preference().getStringSet(browsableHistoryKey, data);
            browsableViewList = new ArrayList<String>(data);

            // The adapter gets its own copy: onBrowseSubmit adds to both lists.
            browsableViewAdapter = new ArrayAdapter<String>(getMainActivity(), android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(browsableViewList));

            browsableClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBrowsableClear();
                }
            });

            browsableView.setAdapter(browsableViewAdapter);

            browsableView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Any editor action, not only "go", submits the text and drops focus so the
                    // field can show titles again.
                    onBrowseSubmit(v.getText().toString());
                    browsableView.clearFocus();
                    return true;
                }
            });

            browsableView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On focus the field switches from the displayed title to the current URL for
                    // editing.
                    if (hasFocus) {
                        browsableView.setText(getCurrentBrowsableUrl());
                    }
                }
            });

            ActionBar actionBar = getMainActivity().getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(browsableViewLayout);
        } else {
            ActionBar actionBar = getMainActivity().getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    public void onBrowsableClear() {
        browsableView.setText("");
    }

    /**
     * Adds the entry to both suggestion lists and stores the list as a set, which removes
     * duplicates and order: submitting "a" twice leaves the list as [a, a] but stores {a}, so the
     * next reload shows one "a".
     */
    public void onBrowseSubmit(String value) {
        browsableViewAdapter.add(value);
        browsableViewList.add(value);

        Set<String> values = new HashSet(browsableViewList);
        preference().edit().putStringSet(browsableHistoryKey, values).commit();
    }

    public String getCurrentBrowsableUrl() {
        return currentBrowsableUrl;
    }

    public void setCurrentBrowsableUrl(String url) {
        currentBrowsableUrl = url;
    }

    public void openFragment(String path) {
        getMainActivity().openFragment(path);
    }


    @Override
    public void onResume() {
        super.onResume();

        if (_browsable) {
            ActionBar actionBar = getMainActivity().getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // Skips setCustomView while the layout is still attached, as a view with a parent
            // cannot be added again.
            if (browsableViewLayout.getParent() == null)
                actionBar.setCustomView(browsableViewLayout);
        }
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Posting through the layout runs the change on the UI thread via the view's queue, so callers
     * on any thread can use it; without a layout it does nothing.
     */
    public void setRefreshing(final boolean value) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(value);
                }
            });
        }
    }
}
