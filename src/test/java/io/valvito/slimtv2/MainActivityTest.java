/*
 * Checks MainActivity's home screen, navigation drawer and crash handling through Host. Each test
 * calls Host.prepare before launching, and the @After method calls Host.release.
 * assertCrashHandedOn is public and static so PluginTest can reuse it for another activity.
 */
package io.valvito.slimtv2;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.valvito.slimtv2.fragment.HistoryFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs after every test, even a failing one, so process-wide singletons never leak into the
     * next test.
     */
    @After
    public void release() {
        Host.release();
    }

    /** Job 1: the launcher intent shows the home screen; a drawer entry opens its screen. */
    @Test
    public void startShowsHomeScreen() {
        Host.prepare();
        MainActivity a = (MainActivity) Host.launch(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();

        // The fragment in the content frame owns the toolbar being checked.
        View home = a.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        // The title is asserted on the fragment's own toolbar, so setTitle on the activity must
        // reach it.
        a.setTitle("Slim");
        assertEquals("Slim", toolbar.getTitle().toString());

        Menu nav = ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu();
        // ids and titles are parallel arrays: the drawer item with ids[i] must carry titles[i].
        int[] ids = {R.id.action_home, R.id.action_history, R.id.action_server, R.id.action_settings, R.id.action_plugins};
        String[] titles = {"Home", "History", "Server", "Settings", "Plugins"};
        for (int i = 0; i < ids.length; i++)
            assertEquals(titles[i], nav.findItem(ids[i]).getTitle().toString());

        a.findViewById(R.id.dashboard_button).performClick();
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tab_layout);
        assertTrue(tabs.isShown());
        assertEquals(3, tabs.getTabCount());
        String[] tabTitles = {"FAVORITE", "PLAYLIST", "LIBRARY"};
        for (int i = 0; i < 3; i++)
            assertEquals(tabTitles[i], tabs.getTabAt(i).getText().toString());

        // performIdentifierAction acts as a tap on the drawer entry; the run lets the fragment
        // transaction commit before the check.
        nav.performIdentifierAction(R.id.action_history, 0);
        Host.run(300);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HistoryFragment);
    }

    /** An uncaught exception on the main thread is handed on to the default handler, which ends the app. */
    @Test
    public void crashReachesDefaultHandler() {
        Host.prepare();
        assertCrashHandedOn(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /** Opens the screen, then lets its thread's handler take an exception as the runtime would. */
    public static void assertCrashHandedOn(Class<? extends android.app.Activity> cls, Intent intent) {
        List<Throwable> seen = new ArrayList<>();
        // The handler already installed is kept so it can be restored in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
        try {
            Host.launch(cls, intent).get();
            RuntimeException crash = new RuntimeException("crash");
            // The current thread's handler is called directly. With no handler of its own, a
            // thread defers to its group, which passes the exception to the default handler. seen
            // must hold exactly this one exception.
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(asList(crash), seen);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            // Null reverts the thread to its group's handling, so a handler the screen set does
            // not reach the next test.
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
    }
}
