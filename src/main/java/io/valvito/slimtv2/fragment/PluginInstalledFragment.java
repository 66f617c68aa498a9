/*
 * Shows the plugin records returned by query("plugin") in a linear DataView, with a search filter
 * and a multi-select mode for deleting them. reload runs the query through worker, stores the
 * result in plugins and reapplies filterQuery. filter narrows plugins by a case-insensitive
 * substring match on four string fields and hands the result to the list. checkMode is shared by
 * the click, long-click, menu and back handlers; each change to it is followed by
 * updateOptionsMenu so the menu is rebuilt for the current mode. Deleting removes each selected
 * plugin's folder under App.getPluginPath and then its stored record through Data.remove.
 */
package io.valvito.slimtv2.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.lib12.helper.Util;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import io.valvito.slimtv2.App;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.data.Data;
import io.valvito.slimtv2.data.Query;
import io.valvito.slimtv2.ui.DataView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginInstalledFragment extends TabPageFragment {
    private DataView listView;
    private Menu _optionsMenu;
    /**
     * True while rows are being picked for a bulk action; a long press or select-all sets it, and
     * it is cleared once the selection is empty.
     */
    protected boolean checkMode;
    private ArrayList<JSONObject> data;
    private View root;
    /**
     * Last search text, starting empty so the first load shows every row; it survives reloads so
     * the search stays applied.
     */
    private String filterQuery = "";

    /**
     * Unfiltered source list, replaced on each reload; filter always reads from it, so successive
     * searches never narrow an already narrowed list.
     */
    private List<Data> plugins = new ArrayList<>();

    /**
     * No-argument constructor needed when the framework re-creates the fragment by reflection.
     */
    public PluginInstalledFragment() {
    }

    /**
     * The lint check for fragments with non-default constructors is suppressed because this
     * constructor passes the activity to the base class.
     */
    @SuppressLint("ValidFragment")
    public PluginInstalledFragment(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.fragment_dataview, container, false);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);

        listView = (DataView)root.findViewById(R.id.listView);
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
                    Data jsonData = (Data)listView.getItem(position);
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
        // Rows are the records PluginInstallActivity writes, which always hold these keys.
        listView.setOnDataTitleListener(new DataView.OnDataListener() {
            @Override
            public Object onData(Object o, View convertView) {
                return ((Data) o).getString("title");
            }
        });
        listView.setOnDataSubtitleListener(new DataView.OnDataListener() {
            @Override
            public Object onData(Object o, View convertView) {
                return ((Data) o).getString("subtitle");
            }
        });
        listView.setOnDataIconListener(new DataView.OnDataListener() {
            @Override
            public Object onData(Object o, View convertView) {
                return ((Data) o).getString("icon");
            }
        });
        return root;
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
        // Reloads on every resume, so records added or removed while another screen was shown
        // appear here.
        reload();
    }

    protected void updateOptionsMenu() {
        // Invalidating makes the activity call onCreateOptionsMenu again, which picks the menu
        // resource from checkMode.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * The query is stored before matching so reload and search expansion can reapply it; for
     * example "Tv" becomes "tv" and keeps any row whose title, subtitle, description or developer
     * contains "tv" in any case, while null or "" shows the whole list.
     */
    public void filter(String f) {
        filterQuery = f;
        if(filterQuery != null && filterQuery.length() > 0) {
            // item text is lower-cased, so the query must be too
            String query = filterQuery.toLowerCase();
            ArrayList<Data> filteredItems = new ArrayList<>();
            int count = plugins.size();
            for(int i=0; i<count; i++) {
                Data item = plugins.get(i);
                if(item.getString("title").toLowerCase().contains(query) ||
                        item.getString("subtitle").toLowerCase().contains(query) ||
                        item.getString("description").toLowerCase().contains(query) ||
                        item.getString("developer").toLowerCase().contains(query)) {
                    filteredItems.add(item);
                }
            }
            // A new list is passed so the view never holds the plugins list itself.
            listView.setData(new ArrayList<Object>(filteredItems));
        } else if(plugins != null) {
            // empty filter shows the full list again
            listView.setData(new ArrayList<Object>(plugins));
        }
    }

    /**
     * Turns the refresh spinner on, runs the query on the worker, and in the callback replaces
     * plugins, shows it and turns the spinner off.
     */
    public void reload() {
        setRefreshing(true);
        worker(new Runnable() {
            @Override
            public void run() {
                query("plugin").find(new Query.OnFindListener() {
                    @Override
                    public void onFind(List<Data> list, Exception e) {
                        plugins = list;
                        listView.setData(new ArrayList<Object>(list));
                        // Keeps an active search applied to the fresh list.
                        filter(filterQuery);
                        setRefreshing(false);
                    }
                });
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The action button is shown with an add icon on this tab.
        showActionButton(R.drawable.ic_add_white_48dp);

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
                    // Text changes are ignored while rows are being selected so the list under the
                    // selection does not change.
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
            // enters check mode; with some rows selected, e.g. 3 of 5, it selects all 5; with all
            // 5 selected it clears the selection and leaves check mode.
            if(!checkMode) {
                listView.selectAll();
                listView.notifyDataSetChanged();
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
        else if (id == R.id.action_delete) {
            // The removal runs only after the user confirms the dialog.
            showConfirm(getMainActivity().getString(R.string.Confirm), "Remove selected plugins?", new Runnable() {
                @Override
                public void run() {
                    // An indeterminate dialog that cannot be cancelled is shown while files are
                    // deleted.
                    final ProgressDialog progress = ProgressDialog.show(getActivity(), "", "Removing plugins...", true);
                    progress.setCancelable(false);
                    progress.show();

                    ArrayList<Data> list = new ArrayList<Data>();
                    // Each selected record is collected for Data.remove, and its folder, named by
                    // its "package" value, is deleted from the plugin directory.
                    for(Object obj : listView.getSelectedItems()) {
                        list.add((Data) obj);
                        Util.delete(new File(App.getPluginPath(getMainActivity()) + "/" + ((Data) obj).getString("package")));
                    }

                    // Once the stored records are removed, the callback reloads the list to match.
                    Data.remove(list, new Data.OnDoneListener() {
                        @Override
                        public void onDone(Exception e) {
                            reload();
                        }
                    });

                    // Leaves check mode and rebuilds the menu for the normal state.
                    checkMode = false;
                    updateOptionsMenu();
                    progress.dismiss();
                    reload();
                }
            });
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
