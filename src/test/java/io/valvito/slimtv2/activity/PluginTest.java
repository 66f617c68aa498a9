/*
 * Tests plugins from install to removal. zip builds plugin archives in the cache. open launches
 * PluginInstallActivity on one and waits until it shows the package or finishes, and install also
 * taps OK and waits for the finish. Installed plugins are unpacked under files/plugins in a folder
 * named by their package. The tests list them on the plugins page and remove them there or through
 * UninstallPluginActivity. The recommended tab reads a JSON list from the URL in the plugin-list
 * preference, served by a local FileServer.
 */
package io.valvito.slimtv2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.valvito.slimtv2.Host;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.MainActivityTest;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.data.Query;
import io.valvito.slimtv2.fragment.PluginInstalledFragment;
import io.valvito.slimtv2.ui.DataView;
import stubs.FileServer;

/** Job 17: plugins installed from a zip, listed, uninstalled; the recommended list. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * Root under which each plugin is expected in a folder named by its package.
     */
    private final File plugins = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plugins");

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
    public void installShowsPackageAndUnzipsIntoPlugins() throws Exception {
        // The package.json fields are expected in the title, version and description views of the
        // install screen.
        Activity a = open(zip("hello", "{\"package\":\"com.test.hello\",\"title\":\"Hello\",\"version\":\"1.2\","
                + "\"description\":\"Says hello\"}"));
        assertEquals("Hello", text(a, R.id.title));
        assertEquals("1.2", text(a, R.id.version));
        assertEquals("Says hello", text(a, R.id.description));
        a.findViewById(R.id.ok).performClick();
        // Waits up to 100 passes of 100 ms for the screen to finish after OK.
        for (int i = 0; i < 100 && !a.isFinishing(); i++) Host.run(100);
        // The zip's app.js must land in the folder named by the package, com.test.hello.
        assertTrue(new File(plugins, "com.test.hello/app.js").isFile());
        assertEquals("Success installing plugin Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zipsWithoutPackageFileOrWithPackageOutsidePluginsAreRefused() throws Exception {
        // One zip lacks package.json. The other names '../escape', which would resolve beside the
        // plugins folder, in files/escape.
        File[] zips = {zip("none", null), zip("escape", "{\"package\":\"../escape\",\"title\":\"Escape\"}")};
        for (File z : zips) {
            Activity a = open(z);
            assertTrue(a.isFinishing());
            assertEquals("Invalid plugin file", ShadowToast.getTextOfLatestToast());
        }
        // files/escape must not exist, so the refused package wrote nothing outside plugins.
        assertFalse(new File(plugins.getParentFile(), "escape").exists());
        // Also checks that the install screen passes an uncaught exception on to the default
        // handler.
        MainActivityTest.assertCrashHandedOn(PluginInstallActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(zips[0])));
    }

    @Test
    public void installedListDeletesSelectedAndUninstallRunsAppJs() throws Exception {
        install("one", "{\"package\":\"com.test.one\",\"title\":\"One\",\"version\":\"1.0\"}");
        install("two", "{\"package\":\"com.test.two\",\"title\":\"Two\",\"version\":\"2.0\"}");

        MainActivity m = (MainActivity) Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        ((NavigationView) m.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.action_plugins, 0);
        // The plugins page sits in the child fragment manager of the content frame's fragment, so
        // it is looked up there until it has a view.
        PluginInstalledFragment page = null;
        for (int i = 0; i < 100 && (page == null || page.getView() == null); i++) {
            Host.run(100);
            for (Object f : m.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager().getFragments())
                if (f instanceof PluginInstalledFragment) page = (PluginInstalledFragment) f;
        }
        DataView list = (DataView) page.getView().findViewById(R.id.listView);
        // Rows load after the page appears, so this waits for both.
        for (int i = 0; i < 100 && list.dataSize() < 2; i++) Host.run(100);
        assertTrue(Host.texts(list).containsAll(java.util.Arrays.asList("One", "1.0", "Two", "2.0")));

        // Row order is not assumed. With texts ["Two","2.0","One","1.0"], "One" is at 2 and "Two"
        // at 0, so one is 1.
        int one = Host.texts(list).indexOf("One") < Host.texts(list).indexOf("Two") ? 0 : 1;
        // A long press on One's item selects it; the view argument is passed as null.
        list.getOnItemLongClickListener().onItemLongClick(null, list.getItem(one), one);
        // A RoboMenuItem carrying action_delete is passed straight to the page, without a menu.
        page.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_delete));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Waits for the confirmed delete to leave one row.
        for (int i = 0; i < 100 && list.dataSize() != 1; i++) Host.run(100);
        assertEquals(java.util.Arrays.asList("Two", "2.0"), Host.texts(list));
        assertFalse(new File(plugins, "com.test.one").exists());

        // The data URI is just the package name.
        Activity u = Host.launch(UninstallPluginActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.test.two"))).get();
        // The title comes from the plugin's app.js getTitle, which zip builds as "Two from
        // app.js".
        assertEquals("Two from app.js", text(u, R.id.title));
        u.findViewById(R.id.ok).performClick();
        // Waits up to 100 passes of 100 ms for the uninstall screen to finish after OK.
        for (int i = 0; i < 100 && !u.isFinishing(); i++) Host.run(100);
        assertFalse(new File(plugins, "com.test.two").exists());
        // With both plugins removed, no stored plugin record remains.
        assertEquals(0, new Query("plugin").find().size());
    }

    @Test
    public void recommendedListComesFromPluginListSetting() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "site");
        dir.mkdirs();
        // One entry whose title and subtitle are both expected on the recommended tab.
        write(new File(dir, "plugins.json"), "[{\"title\":\"Remote\",\"subtitle\":\"From the list\"}]");
        FileServer server = FileServer.start(dir, 0);
        try {
            // Set before launch so the plugins page reads this URL.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("plugin-list", server.url() + "plugins.json").commit();
            MainActivity m = (MainActivity) Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
            ((NavigationView) m.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.action_plugins, 0);
            // The run lets the plugins page and its tabs appear before tab 1 is selected.
            Host.run(300);
            ((TabLayout) m.findViewById(R.id.tab_layout)).getTabAt(1).select();
            boolean shown = false;
            // Polls until "Remote" is on screen; the subtitle is asserted afterwards.
            for (int i = 0; i < 100 && !shown; i++) {
                Host.run(100);
                shown = Host.texts(m.getWindow().getDecorView()).contains("Remote");
            }
            assertTrue(Host.texts(m.getWindow().getDecorView()).contains("From the list"));
        } finally {
            // The server stops even when an assertion fails.
            server.stop();
        }
    }

    /** Opens the install screen on a plugin zip and waits until it shows the package or finishes. */
    private static Activity open(File zip) {
        Activity a = Host.launch(PluginInstallActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip))).get();
        // Stops at the first of: the screen finishing, as for a refused zip; the title being
        // filled, as for a valid one; or 100 passes.
        for (int i = 0; i < 100 && !a.isFinishing() && text(a, R.id.title).isEmpty(); i++) Host.run(100);
        return a;
    }

    private void install(String name, String json) throws Exception {
        Activity a = open(zip(name, json));
        a.findViewById(R.id.ok).performClick();
        // Waits up to 100 passes of 100 ms for the screen to finish after OK.
        for (int i = 0; i < 100 && !a.isFinishing(); i++) Host.run(100);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A plugin zip with package.json (when not null) and an app.js naming its title. */
    private static File zip(String name, String packageJson) throws Exception {
        // Named after name, so calling again with the same name overwrites that zip.
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (packageJson != null) {
                out.putNextEntry(new ZipEntry("package.json"));
                out.write(packageJson.getBytes("UTF-8"));
            }
            out.putNextEntry(new ZipEntry("app.js"));
            // getTitle capitalises the name's first letter: "two" gives "Two from app.js". The
            // name must be non-empty.
            out.write(("function getTitle() { return '" + Character.toUpperCase(name.charAt(0)) + name.substring(1)
                    + " from app.js'; }\nfunction getIcon() { return ''; }\n").getBytes("UTF-8"));
        }
        return zip;
    }

    private static void write(File f, String s) throws Exception {
        // Overwrites f with the UTF-8 bytes of s.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(s.getBytes("UTF-8"));
        }
    }
}
