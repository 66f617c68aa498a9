/*
 * Shows either a scanned list of playlists on the device or the entries of one opened playlist in
 * a DataView, switching between the two by whether path is null. Item clicks, the file dialog,
 * menu actions and back presses change path and then call reload, which picks scanPlaylist or
 * loadPlaylistFile. Both run their loading in an AsyncTask that stores the result in the shared
 * playlist field and then fills the list on the UI thread. A search view, present only while a
 * playlist is open, narrows the shown entries through filter, and the query survives reloads of
 * the same file.
 */
package io.valvito.slimtv2.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.lib12.dialog.SimpleFileDialog;
import android.support.v4.lib12.source.Datasource;
import android.support.v4.lib12.source.Playlist;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.valvito.slimtv2.App;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.ui.DataView;

import java.io.File;
import java.util.ArrayList;

public class PlaylistFragment extends TabPageFragment {

    private DataView listView;
    private TextView infoText;
    /**
     * Last result of either scanMedia or fromFile; it is written on a background thread and read
     * by filter and the post-execute handlers.
     */
    protected Playlist playlist;
    private String path;
    /**
     * Path of the last loadPlaylistFile call, compared against the next call to decide whether the
     * search query is kept.
     */
    public String activityPath;
    /**
     * Set only when an entry in the scanned list opens a playlist; onBackPressed returns to the
     * scan only while it is true, and openPlaylist never sets it.
     */
    protected boolean playlistChosen;
    public String getPath() {
        return path;
    }
    public void setPath(String path){
        this.path = path;
    }
    /**
     * Starts at -1; loadPlaylistFile overwrites it with whatever position it is given.
     */
    public int currentPosition = -1;

    public PlaylistFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public PlaylistFragment(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        listView = (DataView) view.findViewById(R.id.listView);
        infoText = (TextView) view.findViewById(R.id.info_text);
        setHasOptionsMenu(true);
        listView.asLinear();
        // Three cases by entry: an entry with no url goes back to the scan, a non-m3u entry inside
        // an open playlist starts playback, and anything else (every entry of the scanned list, or
        // an m3u inside a playlist) is opened as a new playlist.
        listView.setOnItemClickListener(new DataView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object data, int position) {
                getToolbar().setVisibility(View.VISIBLE);
                Datasource ds = (Datasource) data;
                if (ds.getUrl()==null){
                    path = null;
                    activityPath = null;
                    reload(getMainActivity());
                }else if(path != null && !ds.getUrl().endsWith("m3u")){
                    // Builds the queue from what the list currently shows, so after a search the
                    // queue holds only the matching entries and position indexes into that
                    // filtered list.
                    ArrayList<Datasource> sources = new ArrayList<Datasource>();
                    for(Object item: listView.getData()){
                        sources.add((Datasource) item);
                    }
                    getMainActivity().startMedia(sources, position);
                }
                else {
                    getMainActivity().showFullscreenAd();
                    playlistChosen = true;
                    path = "file://" + ds.getUrl();
                    reload(getMainActivity());
                }
                // Invalidates the menu so onCreateOptionsMenu can swap between the scan and detail
                // menus now that path may have changed.
                updateOptionsMenu();
            }
        });

        listView.setOnDataTitleListener(new DataView.OnDataListener() {
            @Override
            public Object onData(Object item, View view) {
               Datasource ds = (Datasource) item;
               return ds.getTitle();
            }
        });
        listView.setOnDataSubtitleListener(new DataView.OnDataListener() {
            @Override
            public Object onData(Object item, View view) {
               Datasource ds = (Datasource) item;
               String url = ds.getUrl();
               // placeholder subtitle for entries without a url
               if(url == null) url = "  ";
               return url;
            }
        });
        listView.setOnDataIconListener(new DataView.OnDataListener() {
            @Override
            public Object onData(Object item, View view) {
               Datasource ds = (Datasource) item;
               String url = ds.getUrl();
               String icon;
               // m3u playlists get no thumbnail
               if(url == null || !url.toLowerCase().endsWith("m3u")){
                   // Shows a thumbnail only when the file returned for this url exists on disk; an
                   // empty string means no icon.
                   icon = io.valvito.slimtv2.data.System.getThumbnail(getMainActivity(), ds.getUrl());
                   if(!new File(icon).exists())
                     icon = "";
               }else{
                   icon = "";
               }

               return icon;
            }
        });
        // Tapping the loading or error text opens the file dialog.
        infoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlaylist((MainActivity)getActivity());
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hooks listView into the refresh handling of the base class; onRefresh below then reloads
        // whichever mode is current.
        this.refreshable(this.listView);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        reload(getMainActivity());
    }
    @Override
    public void onResume(){
        super.onResume();
        // Reloads on every resume, so a path stored while the view was absent is loaded once the
        // view is back.
        reload(getMainActivity());
    }
    private String filterQuery = "";
    /**
     * Case-insensitive substring match on each source's text; an empty query keeps every
     * entry. The query is stored even with no playlist so later loads can reapply it.
     */
    public void filter(String f){
        filterQuery = f;
        // Read once: a load running in the background may replace the field during the loop.
        final Playlist playlist = this.playlist;
        if(playlist != null){
            ArrayList<Datasource> filteredItems = new ArrayList<>();
            // Matches against getSource, not the title shown in the row.
            for (int i = 0, l= playlist.getSources().size(); i<l; i++) {
                Datasource ds = (Datasource) playlist.getSources().get(i);
                if(ds.getSource().toLowerCase().contains(f.toLowerCase())){
                    filteredItems.add(ds);
                }
            }
            // Replaces the list contents in either mode, since playlist holds whichever load
            // finished last.
            listView.setData(new ArrayList<Object>(filteredItems));
        }
    }

    /**
     * Chooses the mode from path: an open playlist is reread from its file, otherwise the device
     * is scanned again.
     */
    public void reload(Context ctx){
        if(path != null)
            loadPlaylistFile(ctx, path, currentPosition);
        else
            scanPlaylist(ctx);
    }

    public void scanPlaylist(final Context context){
        // Without a view nothing loads and no state changes; a later reload from onResume or
        // onRefresh does the work.
        if(listView != null){
            setRefreshing(true);
            listView.setVisibility(View.GONE);
            infoText.setVisibility(View.VISIBLE);
            infoText.setText("Loading playlist..");

            AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    Exception ex = null;
                    try{
                        // Runs off the UI thread; the result goes to the shared field, and any
                        // failure is returned so onPostExecute can tell success from error.
                        playlist = Playlist.scanMedia(context);
                    }catch (Exception e){
                        ex = e;
                        e.printStackTrace();
                    }
                    return ex;
                }
                @Override
                protected void onPostExecute(Object result){
                    // On error the list stays hidden and the message replaces the loading text.
                    if(result instanceof Exception){
                        infoText.setText("Error: " + result.toString());
                        setRefreshing(false);
                    }else{
                        // Unlike loadPlaylistFile, no stored search is reapplied to the scanned
                        // list.
                        listView.setData( new ArrayList<Object>(playlist.getSources()) );
                        listView.setVisibility(View.VISIBLE);
                        infoText.setVisibility(View.GONE);
                        setRefreshing(false);
                        super.onPostExecute(result);
                    }
                }
            };
            task.execute();
        }
    }
    public void openPlaylist(final MainActivity act){
        SimpleFileDialog fileOpenDialog =  new SimpleFileDialog(act, "FileOpen..",  new SimpleFileDialog.SimpleFileDialogListener() {
            @Override
            public void onChosenDir(String chosenDir) {
                loadPlaylistFile(getMainActivity(), "file://" + chosenDir, currentPosition);
                act.showFullscreenAd();
            }
        });
        fileOpenDialog.chooseFile_or_Dir();
    }
    public void loadPlaylistFile(Context context, final String pl, final int position){
        // A reload keeps the search typed in this playlist; another playlist starts unfiltered.
        if(!TextUtils.equals(pl, activityPath)) filterQuery = "";
        // State is stored before the view check, so a call made while the view is absent still
        // takes effect at the next reload.
        path = pl;
        activityPath = pl;
        currentPosition = position;

        // The context must be a MainActivity, or this cast throws.
        App.trackUserAction(((MainActivity) context).getTracker(), "load playlist", pl);
        if(listView != null){
            listView.setVisibility(View.GONE);
            infoText.setVisibility(View.VISIBLE);
            infoText.setText("Loading playlist..");
            setRefreshing(true);
            AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    Throwable ex = null;
                    try{
                        playlist = Playlist.fromFile(pl);
                    }catch(OutOfMemoryError err){
                        ex = err;
                        err.printStackTrace();
                    }catch (Exception e){
                        ex = e;
                        e.printStackTrace();
                    }
                    return ex;
                }
                @Override
                protected void onPostExecute(Object result){
                    if(result instanceof Throwable){
                        infoText.setText("Error: " + result.toString());
                        setRefreshing(false);
                    }else{
                        listView.setData( new ArrayList<Object>(playlist.getSources()) );
                        // Keeps an active search applied to the freshly loaded entries.
                        filter(filterQuery);
                        listView.setVisibility(View.VISIBLE);
                        infoText.setVisibility(View.GONE);
                        setRefreshing(false);
                        super.onPostExecute(result);
                    }
                }
            };
            task.execute();
        }

    }

    protected void updateOptionsMenu() {
        getMainActivity().supportInvalidateOptionsMenu();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        getToolbar().setTitle("");
        this.showActionButton(R.drawable.ic_add_white_48dp);
        getActionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlaylist(getMainActivity());
            }
        });
        // The scanned list uses the playlist menu; an open playlist uses playlist_detail, which
        // carries the search item looked up below.
        inflater.inflate((path == null) ? R.menu.playlist : R.menu.playlist_detail, menu);
        if(path != null){
            final MenuItem item = menu.findItem(R.id.action_search);
            SearchView sv = (SearchView) MenuItemCompat.getActionView(item);


            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    // Filtering already happened on each text change; returning false leaves
                    // submit to the SearchView's default handling.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filters on every keystroke, and filter stores the text so reloads and
                    // re-expansion can reapply it.
                    filter(newText);
                    return false;
                }
            });

            MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    // Reapplies the stored query when the search opens again.
                    filter(filterQuery);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    // Collapsing keeps the stored query; only a back press or new text clears it.
                    return true;
                }
            });
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_reload){
            this.reload(getMainActivity());
            updateOptionsMenu();
        }else if(id == R.id.action_up){
            // With path null, reload scans the device and the refreshed menu drops the search
            // item.
            path = null;
            this.reload(getMainActivity());
            updateOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        boolean ret;
        // Order matters: first leave an opened playlist, then clear an active search, and only
        // when neither applies return false so the caller handles back.
        if(playlistChosen && path != null){
            path = null;
            this.reload(getMainActivity());
            updateOptionsMenu();
            ret = true;
        }else if(filterQuery != null && filterQuery.length() > 0){
            // Also empties filterQuery, so the next back press with no playlist chosen falls
            // through to false.
            filter("");
            ret = true;
        }else
            ret = false;
        return ret;
    }
}
