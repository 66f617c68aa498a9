/*
 * Drives the playlist page of the home screen under Robolectric. open() seeds the media store with
 * two playlist paths, starts the app, shows the page at tab index 1 and keeps its list view in the
 * list field. The two tests then click rows, search from the toolbar and go up or back, comparing
 * titles() after each step. The fields are filled only by open(), so it must run first in every
 * test, and release() runs after each one. choose() picks names in whichever file dialog was shown
 * last.
 */
package io.valvito.slimtv2.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.support.design.widget.TabLayout;
import android.support.v4.lib12.source.Datasource;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.valvito.slimtv2.Host;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.service.MediaPlayerService;
import io.valvito.slimtv2.ui.DataView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaylistTest {
    /**
     * Set by open(): the activity, the home fragment in content_frame, the playlist page's list
     * view and the folder holding list.m3u.
     */
    private MainActivity a;
    private HomeFragment home;
    private DataView list;
    private File dir;

    /** Job 11: scanned playlists, open one, search and play its entries, a nested one, up, the file dialog. */
    @Test
    public void playlists() throws Exception {
        open();
        // Of the two media-store rows only list.m3u is listed, titled by its file name rather than
        // its store name "list"; notes.txt stays out.
        assertEquals(asList("list.m3u"), titles());
        FavoritesTest.item(list, "list.m3u").performClick();
        // Only looked up, not clicked, before the titles are compared.
        FavoritesTest.item(list, "Inner");
        // Entries keep the file's order; Inner is an entry that is itself a playlist.
        assertEquals(asList("One", "Two", "Inner"), titles());

        // "TWO" matches "Two", so the filter ignores case; the refresh below must keep the filter,
        // which the second comparison shows.
        SearchView sv = search("TWO");
        assertEquals(asList("Two"), titles());
        FavoritesTest.page(home, PlaylistFragment.class).onRefresh();
        Host.run(500);
        assertEquals(asList("Two"), titles());
        // Clearing the query brings back all three entries.
        sv.setQuery("", false);
        assertEquals(3, list.dataSize());

        // an entry plays the list from it
        FavoritesTest.item(list, "Two").performClick();
        Host.run(500);
        MediaPlayerService player = MediaPlayerService.instance(a);
        // The player takes the whole list from the clicked entry: it plays two.ts, and One stays
        // before it, hence hasPrevious.
        assertEquals("http://localhost/two.ts", player.getCurrentMedia().getUrl());
        assertTrue(player.hasPrevious());
        a.onBackPressed();

        // an entry that is a playlist opens; up returns to the scanned ones
        FavoritesTest.item(list, "Inner").performClick();
        FavoritesTest.item(list, "Three");
        // Up from Inner lands on the scanned list, not on list.m3u, so it leaves every nested
        // level at once.
        toolbar().getMenu().performIdentifierAction(R.id.action_up, 0);
        FavoritesTest.item(list, "list.m3u");

        // the action button's file dialog opens a file
        home.getView().findViewById(R.id.action_button).performClick();
        // Media/ is a folder in the dialog and list.m3u a file inside it; choose() asserts that
        // each name is offered before clicking it.
        choose("Media/");
        choose("list.m3u");
        FavoritesTest.item(list, "One");
        assertEquals("file://" + dir + "/list.m3u", FavoritesTest.page(home, PlaylistFragment.class).getPath());

        // a row bound again to another item before its icon loaded shows that item's icon; the
        // subtitle listener is handed the subtitle view
        Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // One-element array, so the lambda below can record the view it is handed.
        View[] given = {null};
        // Only position 0 gets a bitmap; position 1 gets null and so keeps its placeholder.
        list.setOnDataIconListener((item, view) -> list.indexOf(item) == 0 ? first : null);
        list.setOnDataSubtitleListener((item, view) -> {
            given[0] = view;
            return "";
        });
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // The same row is bound to position 0 and then at once to position 1; after the wait it
        // must show item 1's placeholder, so item 0's bitmap was not applied to it.
        list.getAdapter().onBindViewHolder(row, 0);
        list.getAdapter().onBindViewHolder(row, 1);
        Host.run(300);
        assertEquals(R.id.subtitle, given[0].getId());
        ImageView icon = row.itemView.findViewById(R.id.icon);
        // getCreatedFromResId tells which resource the drawable was built from.
        assertEquals(R.drawable.favorite_grid_item_background, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** Back from a nested playlist returns to the scanned list; a search left open is cleared there. */
    @Test
    public void nestingAndSearch() throws Exception {
        open();
        FavoritesTest.item(list, "list.m3u").performClick();
        FavoritesTest.item(list, "Inner").performClick();
        FavoritesTest.item(list, "Three");
        // Back from Inner returns to the scanned list, which is why list.m3u has to be clicked
        // again.
        a.onBackPressed();
        FavoritesTest.item(list, "list.m3u").performClick();
        FavoritesTest.item(list, "One");
        search("one");
        assertEquals(asList("One"), titles());
        toolbar().getMenu().performIdentifierAction(R.id.action_up, 0);
        FavoritesTest.item(list, "list.m3u");
        // The search is still open on the scanned list; back clears it and stays on the page, so
        // only list.m3u is listed.
        a.onBackPressed();
        assertEquals(asList("list.m3u"), titles());
    }

    @After
    public void release() {
        Host.release();
    }

    /** The media store knows list.m3u, a missing playlist and a file that is no playlist. */
    private void open() throws Exception {
        dir = LibraryTest.folder();
        LibraryTest.MediaStore store = LibraryTest.mediaStore();
        // notes.txt is stored as an audio playlist too, and is one of the rows that must not be
        // listed.
        store.add("audio_playlists", 8, "list", dir + "/list.m3u");
        store.add("audio_playlists", 9, "notes", dir + "/notes.txt");
        a = FavoritesTest.start();
        home = (HomeFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The dashboard button, then the tab at index 1, show the playlist page.
        a.findViewById(R.id.dashboard_button).performClick();
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(1).select();
        Host.run(300);
        list = FavoritesTest.page(home, PlaylistFragment.class).getView().findViewById(R.id.listView);
        // Checks that list.m3u is shown before the test goes on.
        FavoritesTest.item(list, "list.m3u");
    }

    private Toolbar toolbar() {
        return home.getView().findViewById(R.id.toolbar);
    }

    /**
     * Expands the toolbar's search item and sets the query without submitting it; the SearchView
     * is returned so the caller can clear the query later.
     */
    private SearchView search(String query) {
        MenuItem item = toolbar().getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView sv = (SearchView) MenuItemCompat.getActionView(item);
        sv.setQuery(query, false);
        return sv;
    }

    /**
     * Titles of every item in the list's data, in order; each item is a Datasource.
     */
    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (Object o : list.getData())
            out.add(((Datasource) o).getTitle());
        return out;
    }

    /**
     * Clicks an entry by its label in the latest alert dialog; if the label is missing, the
     * assertion message lists the names that were offered.
     */
    private static void choose(String name) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> names = asList(shadowOf(d).getItems());
        assertTrue(names + "", names.contains(name));
        shadowOf(d).clickOnItem(names.indexOf(name));
        Host.run(200);
    }
}
