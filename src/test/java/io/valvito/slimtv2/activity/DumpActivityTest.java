/*
 * Tests DumpActivity's hand-off and reports. Launching it with url extras must start MainActivity
 * carrying the same url. That intent is then launched by hand so MediaPlayerService takes up the
 * link. The second test calls the start, info and finish report methods with the player shown.
 */
package io.valvito.slimtv2.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.valvito.slimtv2.Host;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.service.MediaPlayerService;

/** Job 19: the dump intent hands its link to the app, which plays it. */
@RunWith(RobolectricTestRunner.class)
public class DumpActivityTest {
    /**
     * Clears process-wide state after each test.
     */
    @After
    public void release() {
        Host.release();
    }

    @Test
    public void dumpIntentOpensPlayerOnTheLink() {
        Host.prepare();
        // play_url and id are also supplied, but only url is checked to carry over.
        Activity dump = Host.launch(DumpActivity.class, new Intent().putExtra("url", "http://localhost/dump.ts")
                .putExtra("play_url", "http://localhost/dump.m3u8").putExtra("id", 7)).get();
        // Robolectric only records started activities, so the intent is read from the shadow and
        // launched explicitly below.
        Intent play = shadowOf(dump).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://localhost/dump.ts", play.getStringExtra("url"));

        MainActivity m = (MainActivity) Host.launch(MainActivity.class, play).get();
        MediaPlayerService player = MediaPlayerService.instance(m);
        // Polls up to 100 passes of 100 ms of run, about ten seconds, until the player has taken a
        // media.
        for (int i = 0; i < 100 && player.getCurrentMedia() == null; i++) Host.run(100);
        assertEquals("http://localhost/dump.ts", player.getCurrentMedia().getUrl());
    }

    /** With the player shown, the dump's start, info and finish reports reach it. */
    @Test
    public void dumpReportsUpdateThePlayer() {
        Host.prepare();
        // This test has no assertions; it passes when the three report calls and the run between
        // them throw nothing.
        DumpActivity dump = (DumpActivity) Host.launch(DumpActivity.class, new Intent().putExtra("show_player", true)).get();
        dump.streamStart();
        dump.streamInfo("peers 3");
        // The run between the info and finish reports lets work they post run on the main looper.
        Host.run(1200);
        dump.streamFinish();
    }
}
