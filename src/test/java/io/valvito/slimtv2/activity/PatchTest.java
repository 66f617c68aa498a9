/*
 * Tests script patches and script pages. A local FileServer serves files written to the cache's
 * site directory, and the patch-server preference points the app at it. The first test waits for
 * the patches to land in files/patch. A second launch then shows a scripted drawer entry whose
 * click opens a list page, and the test expects that page to load again after the server stops.
 * The other test loads a script page from a file, follows a row click to a relative web page, and
 * checks when a named script call may run.
 */
package io.valvito.slimtv2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import io.valvito.slimtv2.Host;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.fragment.DynamicFragment;
import io.valvito.slimtv2.ui.DataView;
import stubs.FileServer;

/** Job 18: script patches from the patch server run with the activity's hooks; script pages. */
@RunWith(RobolectricTestRunner.class)
public class PatchTest {
    /**
     * A page script whose row title is the row object itself, giving titles "Row one" and "Row
     * two". A tap opens './web.js', relative to where this script was loaded from.
     */
    private static final String LIST_PAGE = "function onCreateView() {\n"
            + "  var list = Fragment.asListPanel();\n"
            + "  list.asLinear();\n"
            + "  list.setOnDataTitleListener(function (o, v) { return o; });\n"
            + "  list.setOnItemClickListener(function (v, o, p) { Fragment.openFragment('./web.js'); });\n"
            + "  list.setData(new java.util.ArrayList(java.util.Arrays.asList(['Row one', 'Row two'])));\n"
            + "  return list;\n"
            + "}\n";

    /**
     * Files for both tests are written here; it is served over HTTP in the first test and read by
     * path in the second.
     */
    private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "site");

    @Before
    public void prepare() {
        // Runs before each test so every launch meets fresh device state.
        Host.prepare();
    }

    @After
    public void release() {
        // Clears process-wide state after each test.
        Host.release();
    }

    @Test
    public void patchAddsDrawerEntryWhoseClickOpensScriptPage() throws Exception {
        dir.mkdirs();
        // server.url() is the base joined to file names below.
        FileServer server = FileServer.start(dir, 0);
        // The activity patch adds drawer item 7001 titled 'Scripted' and opens the served list.js
        // when that item is clicked.
        write("activity.patch.js", "function initMainNavigation() { Activity.addNavigationItem(7001, 'Scripted', null); }\n"
                + "function mainNavigationOnClick(id) { if (id == 7001) Activity.openFragment('" + server.url() + "list.js'); }\n");
        // The player and ffmpeg patches are empty but must exist for the download checks below.
        write("player.patch.js", "");
        write("ffmpeg.patch.js", "");
        write("list.js", LIST_PAGE);
        // commit writes synchronously, so the setting is in place before the launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("patch-server", server.url() + "patch?").commit();

        ActivityController<?> first = Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        File patches = new File(RuntimeEnvironment.getApplication().getFilesDir(), "patch");
        // Polls up to 100 passes of 100 ms for ffmpeg.patch.js, then requires the other two
        // patches as well.
        for (int i = 0; i < 100 && !new File(patches, "ffmpeg.patch.js").exists(); i++) Host.run(100);
        assertTrue(new File(patches, "activity.patch.js").isFile() && new File(patches, "player.patch.js").isFile());
        // The first activity is torn down, so the next launch is a new activity that reads the
        // saved patches.
        first.pause().stop().destroy();

        MainActivity m = (MainActivity) Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        Menu nav = ((NavigationView) m.findViewById(R.id.navigation_view)).getMenu();
        assertEquals("Scripted", nav.findItem(7001).getTitle().toString());
        nav.performIdentifierAction(7001, 0);
        DataView list = listShown(m);
        assertEquals(2, list.dataSize());

        // With the server stopped, reopening the same URL must still give a new DataView holding
        // both rows.
        server.stop();
        m.openFragment(server.url() + "list.js");
        DataView cached = listShown(m);
        assertNotSame(list, cached);
        assertEquals(2, cached.dataSize());
    }

    @Test
    public void scriptPageFromFileShowsListAndOpensRelativePage() throws Exception {
        dir.mkdirs();
        write("list.js", LIST_PAGE);
        write("web.js", "function onCreateView() { return Fragment.asWebPanel(); }\n"
                + "function hit() { Fragment.setTitle('Hit'); }\n");
        MainActivity m = (MainActivity) Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        // An absolute path, so the page's './web.js' resolves to the web.js written beside it.
        m.openFragment(new File(dir, "list.js").getAbsolutePath());
        DataView list = listShown(m);
        assertEquals(java.util.Arrays.asList("Row one", "Row two"), Host.texts(list));

        // Taps the first row, whose click handler opens web.js.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Fragment f = null;
        // Polls until the content frame's fragment has a view containing the web panel.
        for (int i = 0; i < 100 && (f == null || f.getView() == null || f.getView().findViewById(R.id.web_panel) == null); i++) {
            Host.run(100);
            f = m.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        }
        assertTrue(f.getView().findViewById(R.id.web_panel).isShown());

        // the page's script runs a function by name for its own pages only, not for another site
        WebView web = f.getView().findViewById(R.id.web_panel);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // With the page at another location, jsCall('hit') must not run, so the title is not
        // 'Hit'.
        client.onPageStarted(web, "http://localhost:1/elsewhere.html", null);
        ((DynamicFragment) f).jsCall("hit");
        assertNotEquals("Hit", String.valueOf(m.getSupportActionBar().getTitle()));
        // A file URL inside the same directory as the script counts as the page's own, so the same
        // call now sets the title.
        client.onPageStarted(web, Uri.fromFile(new File(dir, "page.html")).toString(), null);
        ((DynamicFragment) f).jsCall("hit");
        assertEquals("Hit", String.valueOf(m.getSupportActionBar().getTitle()));
    }

    /** Waits for a script page showing its list in the content frame. */
    private static DataView listShown(MainActivity m) {
        // Returns what it found after at most 100 passes, which can be null or empty; a list
        // holding data ends the wait early.
        DataView list = null;
        for (int i = 0; i < 100 && (list == null || list.dataSize() == 0); i++) {
            Host.run(100);
            Fragment f = m.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            list = f instanceof DynamicFragment ? ((DynamicFragment) f).getListPanel() : null;
        }
        return list;
    }

    /**
     * Overwrites any earlier file of that name with the UTF-8 bytes of s.
     */
    private void write(String name, String s) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(s.getBytes("UTF-8"));
        }
    }
}
