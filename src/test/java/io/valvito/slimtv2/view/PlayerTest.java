/*
 * Robolectric tests of the player as a user drives it: links entered or sent by intent, on-screen
 * controls and queue, the toolbar menu, the notification and media keys in the background, and the
 * decoder's surfaces. Each test calls Host.prepare (directly or through launch) before it starts
 * MainActivity, and release calls Host.release after it. Work on the main looper advances only
 * when Host.run or idle is called. until polls a condition in 100 ms steps, so assertions follow a
 * wait rather than a fixed delay. The player state is read from MediaPlayerService.instance, and
 * private fields are read by ReflectionHelpers where no getter exists.
 */
package io.valvito.slimtv2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.lib12.extended.SurfaceViewEx;
import android.support.v4.lib12.extended.TextureViewEx;
import android.support.v4.lib12.source.Datasource;
import android.support.v4.lib12.view.MediaView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGestureDetector;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import io.valvito.slimtv2.Host;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.data.System;
import io.valvito.slimtv2.service.MediaPlayerService;

/** Jobs 2, 3, 4 and 16: play a link, the player's controls and menu, background playback. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Opens the app as the home screen would, with no link attached.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @After
    public void release() {
        Host.release();
    }

    @Test
    public void playLink() throws Exception {
        MainActivity a = launch(LAUNCHER);
        a.findViewById(R.id.title_text).performClick();
        assertTrue(a.getInputPanel().isShown());
        Menu input = ((Toolbar) a.findViewById(R.id.input_panel_toolbar)).getMenu();
        input.performIdentifierAction(R.id.action_input_panel_play, 0);
        // Play with an empty link shows a dialog whose texts include the error_source_empty
        // message.
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(a.getString(R.string.error_source_empty)));
        // options with an empty link: the same error, and nothing plays
        Dialog first = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.title_text).performClick();
        a.getOptionsText().setText("http-user-agent=Tester");
        input.performIdentifierAction(R.id.action_input_panel_play, 0);
        Host.run(200);
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(a.getString(R.string.error_source_empty)));
        // With only options and no link, no player view is created.
        assertNull(a.getPlayerView());

        a.findViewById(R.id.title_text).performClick();
        a.getInputText().setText("http://media.test/a.mp4");
        a.getOptionsText().setText("http-user-agent=Tester");
        input.performIdentifierAction(R.id.action_input_panel_play, 0);
        MediaPlayerService p = MediaPlayerService.instance(a);
        PlayerView v = a.getPlayerView();
        // Waits until playback runs and the player view's texts include "00:01:00".
        until(a, () -> p.isPlaying() && Host.texts(v).contains("00:01:00"));
        assertTrue(v.isMaximized());
        // The typed option http-user-agent=Tester reaches the media's options under the key
        // "user-agent".
        assertEquals("Tester", p.getCurrentMedia().getOptions().get("user-agent"));
        assertTrue(Host.texts(v).contains("http://media.test/a.mp4"));
        assertEquals(R.drawable.pause, shadowOf(((ImageButton) v.findViewById(R.id.toggle_play_button)).getDrawable()).getCreatedFromResId());
        // The link just played becomes the newest history entry.
        assertEquals(p.getCurrentMedia().getSource(), lastHistory());

        // a VIEW intent of a link and the url extra play the same way
        for (Intent i : new Intent[]{new Intent(Intent.ACTION_VIEW, Uri.parse("http://media.test/b.mp3")),
                new Intent().putExtra("url", "http://media.test/c.ts")}) {
            // For the VIEW intent the link is its data; for the other intent it is the "url"
            // extra.
            String url = i.getData() != null ? i.getDataString() : i.getStringExtra("url");
            MainActivity b = (MainActivity) Host.launch(MainActivity.class, i).get();
            // p was taken from the first activity, so this wait expects the new launch to be
            // played by that same service instance.
            until(b, () -> p.isPlaying() && url.equals(p.getCurrentMedia().getUrl()));
            assertTrue(b.getPlayerView().isMaximized());
            assertEquals(url, lastHistory());
        }
    }

    @Test
    public void playerControls() {
        MainActivity a = launch(LAUNCHER);
        List<Datasource> queue = Arrays.asList(new Datasource("http://media.test/1.mp4"),
                new Datasource("http://media.test/2.mp4"), new Datasource("http://media.test/3.mp4"));
        // Starts at index 1, the second link, so the queue can be walked both ways.
        a.startMedia(queue, 1);
        MediaPlayerService p = MediaPlayerService.instance(a);
        PlayerView v = a.getPlayerView();
        until(a, p::isPlaying);

        v.findViewById(R.id.play_pause_button).performClick();
        assertTrue(p.isPaused());
        // Resumes through the toggle button in the content_frame fragment, a different button from
        // the one that paused.
        a.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.toggle_play_button).performClick();
        assertTrue(p.isPlaying());

        SeekBar bar = v.findViewById(R.id.seekBar);
        // The seek bar gets its listener only after playback starts, so the test waits for it.
        until(a, () -> shadowOf(bar).getOnSeekBarChangeListener() != null);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        // The first seek timer is kept, to check later that the next start cancelled it.
        Timer firstTimer = ReflectionHelpers.getField(v, "seekTimer");
        seek.onStartTrackingTouch(bar);
        // The test expects a progress of 500 to seek to 30000 ms.
        seek.onProgressChanged(bar, 500, true);
        seek.onStopTrackingTouch(bar);
        // Runs the pending main-looper tasks, so the seek has been applied before the position is
        // read.
        idle();
        assertEquals(30000, p.getCurrentPosition(), 100);
        // Each row holds a button, 0 for a click or 1 for a long click, and the expected position.
        // From 30000: a click forward gives 35000, a long rewind gives 5000, a second long rewind
        // stops at 0, a long forward gives 30000, and a click back gives 25000.
        int[][] steps = {{R.id.fast_forward_button, 0, 35000}, {R.id.fast_rewind_button, 1, 5000},
                {R.id.fast_rewind_button, 1, 0}, {R.id.fast_forward_button, 1, 30000}, {R.id.fast_rewind_button, 0, 25000}};
        for (int[] s : steps) {
            if (s[1] == 0) v.findViewById(s[0]).performClick();
            else v.findViewById(s[0]).performLongClick();
            idle();
            // A tolerance of 100 ms allows for playback time passing during the step.
            assertEquals(s[2], p.getCurrentPosition(), 100);
        }

        // the queue: next and previous stop at its ends
        String[] expect = {"3", "3", "2", "1", "1"};
        int[] buttons = {R.id.next_button, R.id.next_button, R.id.previous_button, R.id.previous_button, R.id.previous_button};
        for (int i = 0; i < buttons.length; i++) {
            v.findViewById(buttons[i]).performClick();
            String url = "http://media.test/" + expect[i] + ".mp4";
            until(a, () -> p.isPlaying() && url.equals(p.getCurrentMedia().getUrl()));
            assertEquals(url, p.getCurrentMedia().getUrl());
        }

        // each start replaced the seek timer and the wall ad chain of the one before
        Host.run(600);
        assertTrue(cancelled(firstTimer));
        Timer lastTimer = ReflectionHelpers.getField(v, "seekTimer");
        assertFalse(cancelled(lastTimer));

        // The dashboard button leaves the maximized view, and a single tap on the video maximizes
        // it again. A double tap while not maximized closes the player and ends the service.
        v.findViewById(R.id.dashboard_button).performClick();
        assertFalse(v.isMaximized());
        tap(v.getMediaSurface(), false);
        assertTrue(v.isMaximized());
        v.findViewById(R.id.dashboard_button).performClick();
        tap(v.getMediaSurface(), true);
        assertNull(a.getPlayerView());
        assertEquals(MediaPlayerService.STATE_END, p.getCurrentState());
        // closed: its timer stops and no wall ad is due any more
        assertTrue(cancelled(lastTimer));
        // The bound fails the test if any main-looper task is still scheduled 250 s or more ahead.
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 250000);
    }

    @Test
    public void playerMenu() throws Exception {
        // the device's part: the media has a 160x120 picture
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 160);
            ReflectionHelpers.setField(shadow, "videoHeight", 120);
        });
        String url = "http://media.test/a.mp4";
        MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        MediaPlayerService p = MediaPlayerService.instance(a);
        PlayerView v = a.getPlayerView();
        until(a, p::isPlaying);
        Menu m = v.getToolbar().getMenu();

        assertEquals(MediaPlayerService.DECODER_HARDWARE, p.getActiveDecoder());
        // One second of playback gives a non-zero position, so the check after the decoder switch
        // means something.
        Host.run(1000);
        long pos = p.getCurrentPosition();
        m.performIdentifierAction(R.id.action_decoder, 0);
        until(a, p::isPlaying);
        assertEquals(MediaPlayerService.DECODER_SOFTWARE, p.getActiveDecoder());
        assertEquals("SW", m.findItem(R.id.action_decoder).getTitle().toString());
        // A position no earlier than before the switch shows the switch resumed the media instead
        // of restarting it.
        assertTrue(p.getCurrentPosition() >= pos);

        m.performIdentifierAction(R.id.action_toggle_playback_speed, 0);
        assertTrue(v.findViewById(R.id.playback_speed_panel).isShown());
        v.findViewById(R.id.playback_speed_up_button).performClick();
        v.findViewById(R.id.playback_speed_up_button).performClick();
        assertTrue(Host.texts(v).contains("1.2"));

        // The software decoder's screenshot has the video's own size. The file is deleted so the
        // next listing holds only the next shot.
        m.performIdentifierAction(R.id.action_screenshot, 0);
        File[] shots = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, shots.length);
        Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
        assertEquals(160, shot.getWidth());
        assertEquals(120, shot.getHeight());
        assertTrue(shots[0].delete());

        m.performIdentifierAction(R.id.action_decoder, 0);
        until(a, p::isPlaying);
        assertEquals("HW", m.findItem(R.id.action_decoder).getTitle().toString());

        // With the hardware decoder back, the shot is only checked to be a decodable .jpg, not for
        // its size.
        m.performIdentifierAction(R.id.action_screenshot, 0);
        shots = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".jpg"));
        assertTrue(BitmapFactory.decodeFile(shots[0].getPath()).getWidth() > 0);

        m.performIdentifierAction(R.id.action_copy_link, 0);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, cm.getPrimaryClip().getItemAt(0).getText().toString());

        // Sharing opens a chooser whose inner ACTION_SEND intent carries the link in EXTRA_TEXT.
        m.performIdentifierAction(R.id.action_share_link, 0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(url));

        m.performIdentifierAction(R.id.action_open_other_player, 0);
        // Lets the player close after it hands the link to another app.
        Host.run(300);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        assertNull(a.getPlayerView());
    }

    @Test
    public void backgroundPlayback() {
        Host.prepare();
        // The controller is kept so the activity can be paused and stopped as if the user left it.
        ActivityController<? extends Activity> c = Host.launch(MainActivity.class, LAUNCHER);
        MainActivity a = (MainActivity) c.get();
        a.startMedia(Arrays.asList(new Datasource("http://media.test/1.mp3"), new Datasource("http://media.test/2.mp3"),
                new Datasource("http://media.test/3.mp3")), 1);
        MediaPlayerService p = MediaPlayerService.instance(a);
        until(a, p::isPlaying);

        until(a, () -> Host.service().getEqualizerHelper() != null); // the service's setup thread is done
        // Moves the activity to the background. Playback is expected to go on in the service.
        c.pause().stop();
        Host.run(300);
        assertTrue(p.isPlaying());
        Notification n = shadowOf(Host.service()).getLastForegroundNotification();
        // The foreground notification's RemoteViews are inflated into real views, so its buttons
        // can be clicked.
        View shown = n.contentView.apply(RuntimeEnvironment.getApplication(), null);
        // Each row holds a view id or a key code, the expected link number, and whether it should
        // be playing. From 2 playing: the notification's play button pauses, PLAY_PAUSE resumes,
        // next gives 3, previous gives 2, next gives 3, and the notification's previous gives 2.
        Object[][] presses = {{R.id.notification_base_play, "2", false}, {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "2", true},
                {R.id.notification_base_next, "3", true}, {KeyEvent.KEYCODE_MEDIA_PREVIOUS, "2", true},
                {KeyEvent.KEYCODE_MEDIA_NEXT, "3", true}, {R.id.notification_base_previous, "2", true}};
        for (Object[] press : presses) {
            int id = (Integer) press[0];
            // Resource ids are far above 1000 and media key codes are below it, so the id's size
            // decides between a click and a MEDIA_BUTTON broadcast.
            if (id > 1000) shown.findViewById(id).performClick();
            else a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(a.getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, id)));
            String url = "http://media.test/" + press[1] + ".mp3";
            boolean playing = (Boolean) press[2];
            until(a, () -> playing == p.isPlaying() && url.equals(p.getCurrentMedia().getUrl()));
            assertEquals(url, p.getCurrentMedia().getUrl());
            assertEquals(playing, p.isPlaying());
        }
        // Collapse ends playback and takes the service out of the foreground.
        shown.findViewById(R.id.notification_base_collapse).performClick();
        Host.run(300);
        assertEquals(MediaPlayerService.STATE_END, p.getCurrentState());
        assertTrue(shadowOf(Host.service()).isForegroundStopped());
    }

    /** lib12's MediaView after a switch from the software decoder's SurfaceView: the TextureView gets the video's size; views take a new ratio at once. */
    @Test
    public void mediaViewSwitchToHardwareSizesTextureView() {
        Host.prepare();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 160);
            ReflectionHelpers.setField(shadow, "videoHeight", 120);
        });
        // A bare Activity holds a MediaView by itself, apart from MainActivity.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        MediaView m = new MediaView(a);
        a.setContentView(m);
        m.start("http://media.test/a.mp4", null, MediaView.DECODER_SOFTWARE);
        m.switchDecoder();
        // After the switch, the hardware start places a TextureViewEx first in the surface
        // container.
        m.start("http://media.test/a.mp4", null, MediaView.DECODER_HARDWARE);
        ViewGroup box = m.findViewById(android.support.v4.lib12.R.id.surface_container);
        TextureViewEx t = (TextureViewEx) box.getChildAt(0);
        Host.run(300);
        // Before a surface texture is ready, the texture view still fills its container, which is
        // wider than the video.
        assertTrue(t.getWidth() > 160);
        // The test calls the listener itself with a new SurfaceTexture, which lets playback start
        // on it.
        t.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), t.getWidth(), t.getHeight());
        for (int i = 0; i < 50 && t.getWidth() != 160; i++)
            Host.run(100);
        assertTrue(m.isPlaying());
        assertEquals(160, t.getWidth());
        // The height may differ by 1 pixel, to allow for rounding when it is scaled to the ratio.
        assertEquals(120, t.getHeight(), 1);

        // a ratio set after layout
        SurfaceViewEx s = new SurfaceViewEx(a);
        FrameLayout f = new FrameLayout(a);
        f.addView(s, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        a.setContentView(f);
        Host.run(300);
        // Before any ratio is set, the wrap-content view is more than half as tall as it is wide.
        assertTrue(s.getHeight() > s.getWidth() / 2);
        s.setAspectRatio(2);
        Host.run(300);
        // A ratio of 2 set after layout takes effect at the next layout pass, which makes the
        // height exactly half the width.
        assertEquals(s.getWidth() / 2, s.getHeight());
    }

    /** The rules under these jobs: decoder fallback on error -1010, a setting changed while playing, the history limit. */
    @Test
    public void decoderFallbackSettingsAndHistory() throws Exception {
        Host.prepare();
        // The counter sits in an array so the lambda can change it. It is tested before the
        // decrement, so a value of n makes the next n media fail with error -1010 at 500 ms, and
        // later media play normally.
        int[] failures = {1};
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo m = new ShadowMediaPlayer.MediaInfo(60000, 100);
            if (failures[0]-- > 0) m.scheduleErrorAtOffset(500, -1010, 0);
            return m;
        });
        MainActivity a = (MainActivity) Host.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://media.test/a.mp4"))).get();
        MediaPlayerService p = MediaPlayerService.instance(a);
        // The first load fails, and the test expects playback to go on with the software decoder.
        until(a, () -> p.isPlaying() && p.getActiveDecoder() == MediaPlayerService.DECODER_SOFTWARE);
        assertEquals(MediaPlayerService.DECODER_SOFTWARE, p.getActiveDecoder());
        assertTrue(p.isPlaying());

        // Changing the preference while the media plays must change the service's buffer size
        // straight away.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("player_buffer_size", "2048").commit();
        assertEquals(2048, p.getBufferSize());

        // the ad service failed its last load: the retry dialog comes without the ad
        InterstitialAd ad = ReflectionHelpers.getField(a.getPlayerView(), "interstitial");
        // Marks the ad as unloaded and reports a failed load, so no ad comes before the retry
        // dialog.
        ReflectionHelpers.setField(ad, "loaded", false);
        ((AdListener) ReflectionHelpers.getField(ad, "listener")).onAdFailedToLoad(3);
        // The next two loads fail and the third succeeds, so the decoder switch ends in the retry
        // dialog, and its positive button plays again.
        failures[0] = 2;
        a.getPlayerView().getToolbar().getMenu().performIdentifierAction(R.id.action_decoder, 0);
        until(a, () -> !p.isPlaying() && ShadowDialog.getLatestDialog() != null);
        MaterialDialog retry = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(retry).contains(a.getString(R.string.error_streaming)));
        retry.getActionButton(DialogAction.POSITIVE).performClick();
        until(a, p::isPlaying);
        assertTrue(p.isPlaying());

        // Sixty links go in oldest first, then a file link, then h59 again with a name. The
        // asserts expect the list cut to HISTORY_LIMIT, with the named h59 first and h10 as the
        // oldest entry kept.
        for (int i = 0; i < 60; i++)
            System.addHistory(a, "http://media.test/h" + i, null, false);
        System.addHistory(a, "file:///sdcard/a.mp4", null, false);
        System.addHistory(a, "http://media.test/h59", "named", true);
        List<JSONObject> h = System.getHistory();
        assertEquals(System.HISTORY_LIMIT, h.size());
        assertEquals("named", h.get(0).getString(System.FIELD_HISTORY_NAME));
        assertEquals("http://media.test/h10", h.get(h.size() - 1).getString(System.FIELD_HISTORY_DATA));
    }

    /** The software decoder's SurfaceView loses its surface (the app left) before the video is prepared, and while it plays. */
    @Test
    public void surfaceGoneAndBack() {
        Host.prepare();
        // The decoder preference is set before launch, so the player starts with it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("player_decoder", "1").commit();
        // A 1500 ms preparation delay leaves time to take the surface away while the media is
        // still preparing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 1500));
        MainActivity a = (MainActivity) Host.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://media.test/a.mp4"))).get();
        MediaPlayerService p = MediaPlayerService.instance(a);
        until(a, () -> p.getCurrentState() == MediaPlayerService.STATE_PREPARING);
        SurfaceView sv = (SurfaceView) ((ViewGroup) a.getPlayerView().getMediaSurface().findViewById(R.id.surface_container)).getChildAt(0);
        Collection<SurfaceHolder.Callback> callbacks = shadowOf(sv).getFakeSurfaceHolder().getCallbacks();
        // Every holder callback is told the surface is gone, as when the app leaves the screen.
        callbacks.forEach(cb -> cb.surfaceDestroyed(sv.getHolder()));
        until(a, () -> p.getCurrentState() == MediaPlayerService.STATE_PREPARED);
        // After a further 200 ms the media must still be only prepared, not started, while it has
        // no surface.
        Host.run(200);
        assertEquals(MediaPlayerService.STATE_PREPARED, p.getCurrentState());

        // back while it plays on: the video goes to the same view's new surface
        callbacks.forEach(cb -> cb.surfaceCreated(sv.getHolder()));
        until(a, p::isPlaying);
        callbacks.forEach(cb -> cb.surfaceDestroyed(sv.getHolder()));
        callbacks.forEach(cb -> cb.surfaceCreated(sv.getHolder()));
        // Follows three nested private fields named "player" down to the object that holds the
        // surface holder, to check where the video is drawn.
        Object shown = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(p, "player"), "player"), "player");
        assertTrue(p.isPlaying());
        assertEquals(sv.getHolder(), ReflectionHelpers.getField(shown, "mSurfaceHolder"));
    }

    /**
     * Polls up to 100 times, running the looper 100 ms each time. On timeout it returns quietly,
     * and the assertion after it reports the failure.
     */
    private static void until(MainActivity a, BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Host.run(100);
    }

    private static MainActivity launch(Intent i) {
        Host.prepare();
        return (MainActivity) Host.launch(MainActivity.class, i).get();
    }

    private static void idle() {
        // Runs every task now due on the main looper, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the video; Robolectric's GestureDetector only records it, so its listener is told as Android would. */
    private static void tap(View v, boolean twice) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The detector that last handled a touch is taken to be the video's, since the two touch
        // events were sent just before.
        GestureDetector.SimpleOnGestureListener l = (GestureDetector.SimpleOnGestureListener)
                shadowOf(ShadowGestureDetector.getLastActiveDetector()).getListener();
        if (twice) l.onDoubleTap(down);
        else l.onSingleTapConfirmed(down);
    }

    /** A cancelled Timer refuses a task. */
    private static boolean cancelled(Timer t) {
        try {
            // A no-op task an hour ahead never runs during the test, while Timer.schedule throws
            // IllegalStateException once the timer is cancelled.
            t.schedule(new TimerTask() {
                public void run() {
                }
            }, 3600000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    private static List<String> texts(Dialog d) {
        return Host.texts(d.getWindow().getDecorView());
    }

    private static String lastHistory() throws Exception {
        // Index 0 is read as the newest entry.
        return System.getHistory().get(0).getString(System.FIELD_HISTORY_DATA);
    }
}
