/*
 * Lists plugin entries from a JSON array downloaded from the address saved under the "plugin-list"
 * preference, with the same search and selection handling as the installed list. reload fetches
 * the text through get, parses each array element into plugins, shows the list and reapplies
 * filterQuery. Parse failures and request errors are shown as toasts. Row title, subtitle and icon
 * come from optional JSON keys and are empty when absent; the info line is always blank. checkMode
 * decides which menu is inflated, and the menu handles only reload and select-all.
 */
package io.valvito.slimtv2.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.koushikdutta.async.future.FutureCallback;

import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.ui.DataView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginRecommendedFragment extends TabPageFragment {
    private DataView listView;
    private Menu _optionsMenu;
    protected boolean checkMode;
    /**
     * Last search text, empty at first so every entry shows, and reapplied after each download.
     */
    private String filterQuery = "";

    /**
     * Unfiltered entries from the latest successful parse; filter always starts from this list.
     */
    private ArrayList<JSONObject> plugins = new ArrayList<>();

    /**
     * No-argument constructor needed when the framework re-creates the fragment by reflection.
     */
    public PluginRecommendedFragment() {
    }

    /**
     * The lint check for fragments with non-default constructors is suppressed because this
     * constructor passes the activity to the base class.
     */
    @SuppressLint("ValidFragment")
    public PluginRecommendedFragment(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dataview, container, false);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);

        listView = (DataView)rootView.findViewById(R.id.listView);
        listView.asLinear();
        listView.setOnItemClickListener(new DataView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object data, int position) {
                // In check mode a tap toggles the row's selection, and deselecting the last row
                // leaves check mode and swaps the menu back.
                if(checkMode) {
                    if(listView.isSelected(position)) {
                        listView.deselect(position);
                        if(listView.selectedSize() == 0) {
                            checkMode = false;
                            updateOptionsMenu();
                        }
                    } else {
                        listView.select(position);
                    }
                } else {
                    JSONObject jsonData = (JSONObject)listView.getItem(position);
                }
            }
        });
        listView.setOnItemLongClickListener(new DataView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, Object data, int position) {
                // A long press enters check mode and selects the pressed row; returning true
                // reports the press as handled.
                checkMode = true;
                updateOptionsMenu();
                listView.select(position);
                return true;
            }
        });
        listView.setOnDataTitleListener(new DataView.OnDataListener() {
            @Override
            public Object onData(Object o, View convertView) {
                JSONObject c = (JSONObject) o;
                String res = "";
                try {
                    // The has check avoids the JSONException getString throws for a missing key,
                    // so an entry without a title shows an empty string.
                    if(c.has("title")) {
                        res = c.getString("title");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return res;
            }
        });
        listView.setOnDataSubtitleListener(new DataView.OnDataListener() {
            @Override
            public Object onData(Object o, View convertView) {
                JSONObject c = (JSONObject) o;
                String res = "";
                try {
                    // A missing subtitle gives an empty string instead of an exception.
                    if(c.has("subtitle")) {
                        res = c.getString("subtitle");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return res;
            }
        });
        listView.setOnDataInfoListener(new DataView.OnDataListener() {
            @Override
            public Object onData(Object o, View convertView) {
                // The info line is blank for every entry.
                return "";
            }
        });
        listView.setOnDataIconListener(new DataView.OnDataListener() {
            @Override
            public Object onData(Object o, View convertView) {
                JSONObject c = (JSONObject) o;
                String res = "";
                try {
                    // A missing icon gives an empty string instead of an exception.
                    if(c.has("icon")) {
                        res = c.getString("icon");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return res;
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshable(listView);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume downloads the list again.
        reload();
    }

    protected void updateOptionsMenu() {
        // Invalidating makes the activity call onCreateOptionsMenu again, which picks the menu
        // resource from checkMode.
        getActivity().supportInvalidateOptionsMenu();
    }

    public void filter(String f) {
        filterQuery = f;
        // getString throws when any of the four keys is missing, so such an entry is caught and
        // skipped during a search but still shown when the query is empty; e.g. an entry without
        // "developer" never matches "tv".
        if(plugins != null && filterQuery != null && filterQuery.length() > 0) {
            // item text is lower-cased, so the query must be too
            String query = filterQuery.toLowerCase();
            ArrayList<JSONObject> filteredItems = new ArrayList<>();
            int count = plugins.size();
            for(int i=0; i<count; i++) {
                try {
                    JSONObject item = plugins.get(i);
                    if(item.getString("title").toLowerCase().contains(query) ||
                            item.getString("subtitle").toLowerCase().contains(query) ||
                            item.getString("description").toLowerCase().contains(query) ||
                            item.getString("developer").toLowerCase().contains(query)) {
                        filteredItems.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A new list is passed so the view never holds the plugins list itself.
            listView.setData(new ArrayList<Object>(filteredItems));
        } else if(plugins != null) {
            // empty filter shows the full list again
            listView.setData(new ArrayList<Object>(plugins));
        }
    }

    public void reload() {
        setRefreshing(true);
        get(preference().getString("plugin-list", "https://plugins.example/plugin-list/plugins.json"), new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // The spinner stops as soon as the request completes, whether or not it succeeded.
                setRefreshing(false);

                // With no result text, parsing is skipped and only the error check below runs.
                if(result != null) {
                    try {
                        JSONArray array = new JSONArray(result);
                        // A fresh list is built from each array element; an element that is not an
                        // object throws and ends up in the catch below.
                        plugins = new ArrayList<JSONObject>();
                        int len = array.length();
                        for(int i=0; i<len; i++) {
                            plugins.add(array.getJSONObject(i));
                        }

                        // The view may not exist yet when the response arrives, so the list is
                        // only updated if it does.
                        if(listView != null) {
                            listView.setData(new ArrayList<Object>(plugins));
                            // Keeps an active search applied to the fresh list.
                            filter(filterQuery);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        toast(e1.getMessage(), true);
                        // Returning here keeps a parse error from also reaching the request error
                        // toast.
                        return;
                    }
                }

                if(e != null) {
                    e.printStackTrace();
                    toast(e.getMessage(), true);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This tab has no add action, so the action button is hidden.
        hideActionButton();

        _optionsMenu = menu;
        // checkMode selects the menu resource; the search view is looked up and wired only for the
        // normal menu.
        inflater.inflate(checkMode ? R.menu.history_selected : R.menu.history, menu);
        if(!checkMode) {
            MenuItem searchMenuItem = menu.findItem(R.id.action_search);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Text changes are ignored while rows are being selected.
                    if(!checkMode) {
                        filter(s);
                    }
                    return false;
                }
            });

            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    // Reapplies the stored query when search opens; returning true from both
                    // callbacks lets the item expand and collapse.
                    filter(filterQuery);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    return true;
                }
            });
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_reload) {
            reload();
        }
        else if (id == R.id.action_select_all) {
            // Select-all cycles through three cases: outside check mode it selects everything and
            // enters check mode; with some rows selected it selects the rest; with all selected it
            // clears the selection and leaves check mode.
            if(!checkMode) {
                listView.selectAll();
                checkMode = true;
            } else if(checkMode && listView.selectedSize() < listView.dataSize()) {
                listView.selectAll();
                checkMode = true;
            } else {
                listView.deselectAll();
                checkMode = false;
            }
            updateOptionsMenu();
        }

        // The base class result is returned, so items not matched above are still handled there.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first press clears any selection and the next clears an active search; when neither
     * applies it returns false, leaving the press unhandled.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if(listView.selectedSize() > 0) {
            listView.deselectAll();
            checkMode = false;
            updateOptionsMenu();
            handled = true;
        } else if(filterQuery != null && filterQuery.length() > 0) {
            filter("");
            handled = true;
        }

        return handled;
    }
}
