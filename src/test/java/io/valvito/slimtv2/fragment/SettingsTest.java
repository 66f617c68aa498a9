/*
 * Checks under Robolectric that the Settings, Server and Equalizer screens reach the running app.
 * Each test starts MainActivity through Host and opens a screen with open() from the drawer, or
 * from the player menu. It then changes the screen's views and checks the default shared
 * preferences and the player view, the server socket or the service's equalizer. playing()
 * launches on a URL and polls until playback and the equalizer helper are ready, since the tests
 * read them at once. DeviceEqualizer replaces the equalizer shadow for the whole class so that
 * band lookups get answers.
 */
package io.valvito.slimtv2.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;


import io.valvito.slimtv2.Host;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.service.MediaPlayerService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.DeviceEqualizer.class)
public class SettingsTest {

    /** The device's part: its equalizer has five bands and tells which one holds a frequency (mHz). */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // Only an 8-byte request whose first int is PARAM_GET_BAND is answered here, the
            // second int being the frequency; anything else goes to the parent shadow. duplicate
            // leaves the caller's position and byte order untouched.
            ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
            if (p.remaining() != 8 || p.getInt(0) != Equalizer.PARAM_GET_BAND)
                return super.getDefaultParameter(param);
            // Upper edges of bands 0 to 4; Integer.MAX_VALUE as the last edge ends the loop for
            // any frequency. For 50000 mHz the loop stops at once with band 0.
            int[] tops = {120000, 460000, 1800000, 7000000, Integer.MAX_VALUE};
            short band = 0;
            // A frequency equal to an edge falls into the next band, e.g. 120000 gives band 1.
            while (p.getInt(4) >= tops[band])
                band++;
            // The band is sent back as a 2-byte short in native order.
            return Optional.of(ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(0, band));
        }
    }

    @After
    public void release() {
        Host.release();
    }

    /** Job 7: the background mode set on the Settings screen decides what leaving the app does. */
    @Test
    public void playerSettingsReachThePlayer() {
        ActivityController<MainActivity> c = playing();
        MainActivity a = c.get();
        View screen = open(a, R.id.action_settings, PlayerSettingsFragment.class);

        ((Spinner) screen.findViewById(R.id.pref_player_background_mode)).setSelection(3);
        ((CompoundButton) screen.findViewById(R.id.pref_player_history)).setChecked(false);
        Host.run(300);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(a);
        // The spinner position is stored as the string "3" and the switch as a boolean, both in
        // the default shared preferences.
        assertEquals("3", pref.getString("player_background_mode", "0"));
        assertFalse(pref.getBoolean("player_history", true));

        // Pausing the activity, as leaving the app does, with mode 3 stored leaves no player view.
        c.pause();
        Host.run(300);
        assertNull(a.getPlayerView());
    }

    /** Job 8's settings: the server switch and the port, stored when the screen is left, move the server. */
    @Test
    public void serverSettingsMoveTheServer() throws Exception {
        Host.prepare();
        MainActivity a = (MainActivity) Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        // Polls up to 100 times until the service and its equalizer helper exist, before the
        // Server screen is opened.
        for (int i = 0; i < 100 && (Host.service() == null || Host.service().getEqualizerHelper() == null); i++)
            Host.run(100);
        View screen = open(a, R.id.action_server, ServerFragment.class);

        int port = Host.freePort();
        ((CompoundButton) screen.findViewById(R.id.pref_server_on)).performClick();
        ((EditText) screen.findViewById(R.id.pref_server_port)).setText(String.valueOf(port));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(a);
        assertTrue(pref.getBoolean("server_on", false));
        // The switch is stored at once, but the port only when the screen is left, so home is
        // opened before the port is read.
        open(a, R.id.action_home, HomeFragment.class);
        assertEquals(String.valueOf(port), pref.getString("server_port", "7777"));
        assertTrue(listening(port));

        // an emptied port field brings back the default port, also at the app's next start
        screen = open(a, R.id.action_server, ServerFragment.class);
        ((EditText) screen.findViewById(R.id.pref_server_port)).setText("");
        open(a, R.id.action_home, HomeFragment.class);
        assertFalse(pref.contains("server_port"));
        assertTrue(listening(7777));
        // A second activity shows 7777 in the field although no key is stored.
        MainActivity b = (MainActivity) Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        screen = open(b, R.id.action_server, ServerFragment.class);
        assertEquals("7777", ((EditText) screen.findViewById(R.id.pref_server_port)).getText().toString());
    }

    /**
     * Tries to connect up to 100 times, with Host.run after each failure; an opened connection
     * means the server listens, and false comes after the last try.
     */
    private static boolean listening(int port) {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                Host.run(100);
            }
        }
        return false;
    }

    /** Job 6: the Equalizer screen, opened from the player menu, sets the playing session's effects. */
    @Test
    public void equalizerReachesThePlayingSession() {
        MainActivity a = playing().get();
        a.getPlayerView().getToolbar().getMenu().performIdentifierAction(R.id.action_equalizer, 0);
        Host.run(300);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof EqualizerFragment);
        View screen = a.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();

        ((CompoundButton) screen.findViewById(R.id.pref_eq_on)).setChecked(true);
        ((SeekBar) screen.findViewById(R.id.pref_eq_fiftyHertz)).setProgress(20);
        Equalizer eq = Host.service().getEqualizerHelper().getEqualizer();
        assertTrue(eq.getEnabled());
        assertEquals(400, eq.getBandLevel(eq.getBand(50000)));

        ((SeekBar) screen.findViewById(R.id.pref_eq_fiftyHertz)).setProgress(0);
        eq = Host.service().getEqualizerHelper().getEqualizer();
        assertEquals(-1500, eq.getBandLevel(eq.getBand(50000)));

        ((CompoundButton) screen.findViewById(R.id.pref_eq_on)).setChecked(false);
        assertFalse(Host.service().getEqualizerHelper().getEqualizer().getEnabled());
    }

    /** MainActivity started on a link as the app is, with the media playing. */
    private static ActivityController<MainActivity> playing() {
        Host.prepare();
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> c = (ActivityController<MainActivity>) Host.launch(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("url", "http://127.0.0.1/x.mp4"));
        MediaPlayerService player = MediaPlayerService.instance(c.get());
        // Waits up to 100 rounds for playback to start and the equalizer helper to exist; the
        // assertion below then fails if playback never started.
        for (int i = 0; i < 100 && !(player.isPlaying() && Host.service() != null
                && Host.service().getEqualizerHelper() != null); i++)
            Host.run(100);
        assertTrue(player.isPlaying());
        return c;
    }

    /**
     * Picks a drawer item, waits, asserts that content_frame holds the expected fragment class and
     * returns its root view.
     */
    private static View open(MainActivity a, int drawerItem, Class<?> screen) {
        ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(drawerItem, 0);
        Host.run(300);
        assertTrue(screen.isInstance(a.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }
}
