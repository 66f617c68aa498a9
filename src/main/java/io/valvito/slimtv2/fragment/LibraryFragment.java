/*
 * Presents a browsable media library as a list. It opens folders, plays or opens files, and
 * manages saved Google Drive accounts as network storage entries at the top level. Clicking a
 * directory pushes the current path onto a history stack and calls reload. reload builds a Library
 * for that path on a worker thread and publishes its items to the list on the UI thread; back
 * presses pop the stack and reload again. A search query narrows the loaded items while an
 * unfiltered copy is kept, and reload discards that copy so filtering always starts from freshly
 * loaded data.
 */
package io.valvito.slimtv2.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.lib12.helper.GoogleDriveHelper;
import android.support.v4.lib12.helper.MediaStoreHelper;
import android.support.v4.lib12.helper.Util;
import android.support.v4.lib12.source.Datasource;
import android.support.v4.lib12.source.Library;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.afollestad.materialdialogs.MaterialDialog;

import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.data.Data;
import io.valvito.slimtv2.data.Query;
import io.valvito.slimtv2.service.MediaServer;
import io.valvito.slimtv2.ui.DataView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LibraryFragment extends TabPageFragment {

    private DataView listView;
    private Library library;
    private String currentPath = "root";
    /**
     * Stack of previously visited paths: pushed on each directory click, popped by onBackPressed.
     */
    private ArrayList<String> history = new ArrayList<>();
    /**
     * Toolbar titles keyed by path, filled from the title of the clicked directory. "root" never
     * gets an entry, so its lookup returns null.
     */
    private HashMap<String, String> pathTitle = new HashMap<>();
    /**
     * Last search text. It is reapplied after every reload so a new listing stays filtered.
     */
    private String filterQuery;
    /**
     * Unfiltered items captured by the first non-empty filter call; null when the list shows data
     * that has not been filtered since the last reload.
     */
    private List<Object> originalItems;

    public LibraryFragment() {}

    /**
     * The lint ValidFragment check flags fragment constructors that take arguments, so it is
     * suppressed here.
     */
    @SuppressLint("ValidFragment")
    public LibraryFragment(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dataview, container, false);
        // Required so onCreateOptionsMenu is called, which is where the add button is shown or
        // hidden for the current path.
        setHasOptionsMenu(true);

        listView = (DataView) view.findViewById(R.id.listView);
        listView.asLinear();
        listView.setOnItemClickListener(new DataView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object data, int position) {
                LibraryFragment.this.getToolbar().setVisibility(View.VISIBLE);
                Library.Media o = (Library.Media) listView.getItem(position);
                // Directories navigate. Anything else is treated as a playlist, a playable file or
                // a file for another app, but only if it has a location.
                if (o.dir) {
                    history.add(currentPath);
                    // The ad appears only when a network storage is entered from the root, not on
                    // deeper navigation.
                    if (currentPath.equals("root") && o.location.startsWith("network://")) {
                        getMainActivity().showFullscreenAd();
                    }
                    currentPath = o.location;
                    pathTitle.put(currentPath, o.title);
                    reload();
                } else if (o.location != null) {
                    // A Drive item's location is not tested for the playlist extension, so its
                    // filename is checked in the next branch.
                    if (o.location.toLowerCase().endsWith(".m3u")) {
                        getMainActivity().openPlaylist(o.location);
                    } else if (o instanceof GoogleDriveHelper.DriveMedia && ((GoogleDriveHelper.DriveMedia) o).filename.toLowerCase().endsWith(".m3u")) {
                        getMainActivity().openPlaylist(MediaServer.getGDriveUrl(getMainActivity(), (GoogleDriveHelper.DriveMedia) o));
                    } else {
                        // Builds a play queue from every non-directory item currently listed whose
                        // name ends in a known media extension, and records the clicked item's
                        // index in that queue. Example: listing [folder, a.mp3, b.txt, c.mp4] and
                        // clicking c.mp4 gives a queue of two with pos 1.
                        ArrayList<Datasource> ds = new ArrayList<>();
                        int pos = -1;
                        for (Object obj : listView.getData()) {
                            Library.Media m = (Library.Media) obj;
                            if (m.dir) continue;

                            String s = m.location != null ? m.location.toLowerCase() : "";
                            // For Drive items the filename is matched instead of the location, and
                            // it is not lowercased first.
                            if (m instanceof GoogleDriveHelper.DriveMedia) {
                                s = ((GoogleDriveHelper.DriveMedia) m).filename;
                            }
                            if (s.endsWith(".mp3") || s.endsWith(".aac") || s.endsWith(".mp4") || s.endsWith(".mkv")
                                    || s.endsWith(".mpg") || s.endsWith(".ts") || s.endsWith(".flv")
                                    || s.endsWith(".3gp") || s.endsWith(".mov")) {
                                Datasource d = new Datasource();
                                String url = m.location;
                                // Drive items are played through the URL that MediaServer returns
                                // rather than their raw location.
                                if (m instanceof GoogleDriveHelper.DriveMedia) {
                                    url = MediaServer.getGDriveUrl(getMainActivity(), (GoogleDriveHelper.DriveMedia) m);
                                }
                                d.setTitleAndUrl(m.title, url);
                                d.setArtist(m.artist);
                                d.setAlbum(m.album);
                                ds.add(d);
                                if (m.location.equals(o.location)) {
                                    pos = ds.size() - 1;
                                }
                            }
                        }
                        if (ds.size() > 0 && pos > -1) {
                            getMainActivity().startMedia(ds, pos);
                        } else {
                            String url = o.location;
                            String mime = "*/*";
                            if (o instanceof GoogleDriveHelper.DriveMedia) {
                                url = MediaServer.getGDriveUrl(getMainActivity(), (GoogleDriveHelper.DriveMedia) o);
                                mime = ((GoogleDriveHelper.DriveMedia) o).mimeType;
                            }
                            Uri uri = Uri.parse(url);
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            i.setDataAndType(uri, mime);
                            // startActivity throws when no installed app handles the intent. The
                            // error is shown as a toast instead of crashing.
                            try {
                                getMainActivity().startActivity(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                                toast(e.getMessage());
                            }
                        }
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new DataView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, Object data, int position) {
                // Outside the root the long press is left unhandled. At the root it is always
                // consumed, even for entries that are not network storage.
                if (!currentPath.equals("root")) return false;

                final Library.Media media = (Library.Media) listView.getItem(position);
                if (media.location != null && media.location.startsWith("network://")) {
                    showConfirm("Remove Confirmation", "Are you sure want to remove " + media.title + "?", new Runnable() {
                        @Override
                        public void run() {
                            // The tag is the stored record attached in reload. Deleting it and
                            // reloading drops the entry from the root listing.
                            Data data = (Data) media.tag;
                            data.delete(new Data.OnDoneListener() {
                                @Override
                                public void onDone(Exception e) {
                                    if (e != null) {
                                        toast("Error: " + e.getMessage());
                                    } else {
                                        toast(media.title + " removed");
                                        reload();
                                    }
                                }
                            });
                        }
                    });
                }

                return true;
            }
        });
        listView.setOnTypeListener(new DataView.OnTypeListener() {
            @Override
            public int onType(Object data) {
                Library.Media o = (Library.Media) data;
                // Category rows get view type 1, all other items 0.
                return o.category ? 1 : 0;
            }
        });
        listView.setOnDataTitleListener(new DataView.OnDataListener() {
            @Override
            public Object onData(Object data, View view) {
                Library.Media o = (Library.Media) data;
                return o.title == null ? "" : o.title;
            }
        });
        listView.setOnDataSubtitleListener(new DataView.OnDataListener() {
            @Override
            public Object onData(Object data, View view) {
                Library.Media o = (Library.Media) data;
                return o.subtitle == null ? "" : o.subtitle;
            }
        });
        listView.setOnDataInfoListener(new DataView.OnDataListener() {
            @Override
            public Object onData(Object data, View view) {
                // The info column is always blank for library items.
                return "";
            }
        });
        listView.setOnDataIconListener(new DataView.OnDataListener() {
            @Override
            public Object onData(Object data, View view) {
                Library.Media o = (Library.Media) data;
                return currentPath.startsWith("video://") && currentPath.length() > 8 ? MediaStoreHelper.getVideoBitmap(getMainActivity(), o.location) : o.pictureArt;
            }
        });
        listView.setOnDataIconResListener(new DataView.OnDataListener() {
            @Override
            public Object onData(Object data, View view) {
                Library.Media o = (Library.Media) data;
                return o.icon;
            }
        });
        // Enables search so typed queries arrive in onSearchChange.
        searchable(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pull-to-refresh on the list triggers onRefresh, which reloads the current path.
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
        // Loads only when the list is empty, so returning to the fragment keeps the current folder
        // without refetching it.
        if (listView.dataSize() == 0) {
            reload();
        }
    }

    @Override
    public void onSearchChange(String query) {
        super.onSearchChange(query);
        filter(query);
    }

    /**
     * Case-insensitive substring match of the query against artist, title or album; null fields
     * never match and category rows are always dropped. A null or empty query restores the
     * snapshot. The snapshot itself is kept for reuse until the next reload.
     */
    public void filter(String f) {
        filterQuery = f;
        if (f != null && f.length() != 0) {
            // Filtering always runs over this one snapshot, not the already filtered list, so
            // shortening a query brings hidden items back.
            if (originalItems == null) {
                originalItems = listView.getData();
            }

            ArrayList<Library.Media> filteredItems = new ArrayList<>();
            int l = originalItems.size();
            f = f.toLowerCase();
            for (int i = 0; i < l; i++) {
                Library.Media media = (Library.Media) originalItems.get(i);
                if (!media.category && (
                        media.artist != null && media.artist.toLowerCase().contains(f)
                        || media.title != null && media.title.toLowerCase().contains(f)
                        || media.album != null && media.album.toLowerCase().contains(f))) {
                    filteredItems.add(media);
                }
            }

            listView.setData(new ArrayList<>(filteredItems));
        } else if (originalItems != null) {
            listView.setData(originalItems);
        }
    }

    public void reload() {
        // Cleared so the filter call in done snapshots the newly loaded items instead of the
        // previous folder's.
        originalItems = null;
        // Shown before loading starts; the root title is null because pathTitle has no root entry.
        getToolbar().setTitle(pathTitle.get(currentPath));
        setRefreshing(true);
        worker(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the worker thread. Listing UI updates are posted back through
                    // uiThread, while the toast and setRefreshing calls in the error paths are
                    // made from here directly.
                    library = new Library(getMainActivity(), currentPath);
                    if (currentPath.equals("root")) {
                        ArrayList<Data> nets = Query.instance("library_network").find();
                        for (Data net : nets) {
                            String type = net.getString("type");
                            Library.Media media = new Library.Media();
                            media.title = net.getString("id");
                            media.location = "network://" + type + "/" + media.title;
                            media.subtitle = type.equals("google-drive") ? "Google Drive" : "";
                            media.icon = R.drawable.ic_folder_open_white_24dp;
                            media.tag = net;
                            media.dir = true;
                            library.getNetworkStorage().add(media);
                        }
                    }
                    // Shared by both load paths. It publishes the items, reapplies the current
                    // search, stops the refresh indicator and rebuilds the options menu so the add
                    // button matches the path.
                    final Runnable done = new Runnable() {
                        @Override
                        public void run() {
                            listView.setData(new ArrayList<>(library.getItems()));
                            filter(filterQuery);
                            setRefreshing(false);
                            getMainActivity().supportInvalidateOptionsMenu();
                        }
                    };
                    // Local paths are loaded on this worker thread and then published. Network
                    // paths load asynchronously, and the list is emptied first so the previous
                    // folder's items are not shown while waiting.
                    if (!currentPath.startsWith("network://")) {
                        library.reload();
                        uiThread(done);
                    } else {
                        uiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.setData(new ArrayList<>());
                            }
                        });
                        // done runs even when the callback reports an exception, so the refresh
                        // indicator is stopped and whatever items the Library holds are shown.
                        library.reload(new Library.ReloadCallback() {
                            @Override
                            public void onFinish(Exception ex) {
                                // Runs whether or not the load reported an exception; a failure
                                // is also reported to the user.
                                if (ex != null) {
                                    toast("Error: " + ex.getMessage());
                                }
                                uiThread(done);
                            }
                        });
                    }
                } catch (Exception e) {
                    // A failure before loading starts never reaches done, so the refresh indicator
                    // is stopped here.
                    e.printStackTrace();
                    toast("Error: " + e.getMessage());
                    setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getToolbar().setTitle(pathTitle.get(currentPath));
        if (currentPath == "root") {
            // The add button offers one option, "Google Drive" at index 0. Choosing it asks for an
            // account and saves a library_network record with that type and account as id, which
            // the next reload lists at the root.
            showActionButton(R.drawable.ic_add_white_48dp);
            getActionButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<String> list = new ArrayList<>();
                    list.add("Google Drive");
                    ListAdapter adapter = new ArrayAdapter<>(getMainActivity(), android.R.layout.select_dialog_item, list);
                    // One-element array so the selection callback can reach the dialog that is
                    // assigned only after the callback object is created.
                    final MaterialDialog[] dialogs = new MaterialDialog[1];
                    dialogs[0] = Util.createListDialog(getMainActivity(), "Add Network Storage", adapter, new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            dialogs[0].dismiss();
                            switch (which) {
                                case 0:
                                    GoogleDriveHelper.getAccount(getMainActivity(), new GoogleDriveHelper.GetAccountCallback() {
                                        @Override
                                        public void onResult(Exception ex, String accountName) {
                                            if (ex != null) {
                                                ex.printStackTrace();
                                                showError("Error", ex.getMessage());
                                                return;
                                            }
                                            Data data = new Data("library_network");
                                            data.put("type", "google-drive");
                                            data.put("id", accountName);
                                            data.save(new Data.OnDoneListener() {
                                                @Override
                                                public void onDone(Exception e) {
                                                    if (e != null) {
                                                        e.printStackTrace();
                                                        showError("Error", e.getMessage());
                                                    } else {
                                                        reload();
                                                        toast("Network storage added");
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    break;

                            }
                        }
                    });
                    dialogs[0].show();
                }
            });
        } else {
            // The add button is hidden in every non-root listing.
            hideActionButton();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first clears an active search, then steps up the folder history, and otherwise
        // returns false so the caller handles the press.
        if (filterQuery != null && filterQuery.length() > 0) {
            filter("");
            return true;
        } else if (history.size() > 0) {
            // The popped path already has its toolbar title in pathTitle, since it was stored when
            // that folder was first entered.
            currentPath = history.remove(history.size() - 1);
            reload();
            return true;
        } else return false;
    }
}
