/*
 * Checks the history of played links. One test drives the UI: it plays three links, then on the
 * History page checks that the list is newest first with a date, that search works including a
 * query typed before loading finishes, that a tap plays the list as a queue, and that selecting
 * all and deleting empties both the list and the stored data. The other test feeds
 * System.addHistory directly and checks order, the refresh of a repeated newest entry and the size
 * cap. stored reads the saved JSON from shared preferences and urls reduces entries to URLs for
 * comparison. It reuses FavoritesTest's start, waitFor and item helpers.
 */
package io.valvito.slimtv2.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v4.lib12.source.Datasource;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import io.valvito.slimtv2.Host;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.data.System;
import io.valvito.slimtv2.service.MediaPlayerService;
import io.valvito.slimtv2.ui.DataView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class HistoryTest {
    /**
     * Played in this order, so newest first is THREE, TWO, ONE.
     */
    private static final String ONE = "http://localhost/one.ts", TWO = "http://localhost/two.ts",
            THREE = "http://localhost/three.ts";

    /** Job 10: played links listed newest first with their date, searched, played as a queue, deleted. */
    @Test
    public void history() throws Exception {
        MainActivity a = FavoritesTest.start();
        // Each link must head the history before the next is played, which fixes the order.
        for (String link : asList(ONE, TWO, THREE)) {
            a.startMedia(link, null);
            FavoritesTest.waitFor(() -> System.getHistory() != null && link.equals(urls(System.getHistory()).get(0)));
        }
        a.onBackPressed();
        // a search typed while the history is still loading applies once it has loaded
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected here instead of run, so the history load stays pending while
        // the query is typed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.action_history, 0);
        Host.run(300);
        HistoryFragment page = (HistoryFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        DataView list = page.getView().findViewById(R.id.listView);
        Toolbar bar = page.getView().findViewById(R.id.toolbar);
        MenuItem search = bar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView sv = (SearchView) MenuItemCompat.getActionView(search);
        sv.setQuery("TWO", false);
        // Restores the executor, then runs the held load. The uppercase query "TWO" must still
        // find the lowercase two.ts link once the data arrives.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        FavoritesTest.waitFor(() -> list.dataSize() == 1);
        assertEquals(asList(TWO), urls(list.getData()));
        sv.setQuery("", false);
        search.collapseActionView();
        TextView date = FavoritesTest.item(list, THREE).findViewById(R.id.info);
        // Two-digit day and month fields, a four-digit year, then hours and minutes.
        assertTrue(date.getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        assertEquals(asList(THREE, TWO, ONE), urls(list.getData()));

        search.expandActionView();
        // The data is already loaded now, so the filter must apply at once, without any wait.
        sv.setQuery("TWO", false);
        assertEquals(asList(TWO), urls(list.getData()));
        sv.setQuery("", false);
        search.collapseActionView();

        // a tap plays the whole list from that entry
        FavoritesTest.item(list, TWO).performClick();
        Host.run(500);
        MediaPlayerService player = MediaPlayerService.instance(a);
        assertEquals(TWO, player.getCurrentMedia().getUrl());
        // TWO sits in the middle of the three, so the queue has entries on both sides.
        assertTrue(player.hasPrevious() && player.hasNext());
        a.onBackPressed();
        bar.getMenu().performIdentifierAction(R.id.action_reload, 0);
        // Playing TWO again adds a new head, since the newest was THREE. The earlier TWO stays,
        // giving 4 entries: TWO, THREE, TWO, ONE.
        FavoritesTest.waitFor(() -> list.dataSize() == 4);
        assertEquals(asList(TWO, THREE, TWO, ONE), urls(list.getData()));

        // long press selects; select all, then delete after one confirmation
        FavoritesTest.item(list, ONE).performLongClick();
        Host.run(300);
        bar.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        Host.run(300);
        // After select all, the selection covers every one of the 4 rows.
        assertEquals(list.dataSize(), list.selectedSize());
        // Counts the shown dialogs so the check proves exactly one confirmation appears.
        int dialogs = ShadowDialog.getShownDialogs().size();
        bar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        FavoritesTest.waitFor(() -> list.dataSize() == 0);
        // The deletion must reach the saved preferences as well, leaving an empty array.
        assertEquals(0, stored(a).length());
    }

    /** Newest first, a repeat of the newest refreshes it, files are not kept, at most 50 are. */
    @Test
    public void limitAndOrder() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        System.addHistory(ctx, "file:///sdcard/a.mp3", "file", true);
        System.addHistory(ctx, "/sdcard/a.mp3", "path", true);
        for (int i = 0; i < 52; i++)
            System.addHistory(ctx, "http://localhost/" + i, "n" + i, false);
        // Link 51 is already the newest, so it is refreshed in place with the new name and active
        // flag instead of being added again.
        System.addHistory(ctx, "http://localhost/51", "again", true);
        List<JSONObject> h = System.getHistory();
        assertEquals(System.HISTORY_LIMIT, h.size());
        assertEquals("again", h.get(0).getString("name"));
        assertTrue(h.get(0).getBoolean("active"));
        // Links 0 to 51 give 52 entries, newest first; the cap of 50 keeps 51 down to 2, so index
        // 1 is 50 and index 49 is 2.
        assertEquals("http://localhost/50", h.get(1).getString("data"));
        assertEquals("http://localhost/2", h.get(49).getString("data"));
        JSONArray saved = stored(ctx);
        assertEquals(System.HISTORY_LIMIT, saved.length());
        // The saved array keeps the same newest-first order.
        assertEquals("http://localhost/51", saved.getJSONObject(0).getString("data"));
    }

    @After
    public void release() {
        Host.release();
    }

    private static JSONArray stored(Context ctx) throws Exception {
        // History is kept in the "history" preferences under key "data", as an object whose
        // "histories" array holds the entries.
        String json = ctx.getSharedPreferences("history", Context.MODE_PRIVATE).getString("data", null);
        return new JSONObject(json).getJSONArray("histories");
    }

    private static List<String> urls(List<?> entries) {
        List<String> out = new ArrayList<>();
        // Each entry's "data" field is turned into a URL through Datasource; optString gives ""
        // when the field is missing.
        for (Object o : entries)
            out.add(new Datasource(((JSONObject) o).optString("data")).getUrl());
        return out;
    }
}
