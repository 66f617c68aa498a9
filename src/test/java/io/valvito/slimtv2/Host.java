/*
 * Runs app tests under Robolectric by acting as the device around them. prepare resets the service
 * state, registers the media info provider and answers the engine's bind. launch builds an
 * activity and lets it settle. run repeats a cycle: deliver started-service intents, advance the
 * main looper, then give a surface to any video view now on screen. release clears process-wide
 * singletons so the next test starts fresh. Each test calls prepare before launch and release
 * after it, since the static fields below are shared by every method and outlive a single test in
 * the JVM.
 */
package io.valvito.slimtv2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.Parse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import io.valvito.slimtv2.service.DownloadService;
import org.acestream.engine.service.AceStreamEngineService;

/**
 * The host's part of running the app in Robolectric, as a phone would do it: started services
 * reach one live DownloadService, the media player plays what it is given, the Acestream engine's
 * bind is answered by the engine stand-in, and the main looper runs with the clock.
 */
public final class Host {
    /**
     * The one DownloadService controller. It is built on the first matching started intent and
     * reused for later ones, so every start command reaches the same instance. It is null until
     * then, and again after prepare.
     */
    private static ServiceController<DownloadService> service;
    /**
     * The start id passed to each startCommand. It is pre-incremented, so the first request after
     * prepare gets 1 and the second gets 2.
     */
    private static int startId;
    /**
     * The activity last launched. run walks its decor view for surfaces, and release clears it so
     * later runs do not walk an old window.
     */
    private static Activity shown;
    /**
     * Views already given a surface. Keys are weak, so views of finished activities can be
     * collected, and add returning false makes each view be announced only once.
     */
    private static final Set<View> SURFACES = Collections.newSetFromMap(new WeakHashMap<>());

    private Host() {
    }

    /** The device's part: every data source is playable media of a minute. */
    public static void prepare() {
        // Without this reset a test would reuse the previous test's DownloadService and keep
        // counting start ids from where it stopped.
        service = null;
        startId = 0;
        // Every data source reports a duration of 60000 ms and a preparation delay of 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        Application app = RuntimeEnvironment.getApplication();
        Intent engine = new Intent();
        // An explicit component, so a bind with this intent is matched by component name.
        engine.setClassName("org.acestream.engine", "org.acestream.engine.service.AceStreamEngineService");
        ComponentName cn = engine.getComponent();
        // The binder comes from creating the engine service directly and calling its onBind, so a
        // bind to that component connects with that binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(engine, cn,
                Robolectric.buildService(AceStreamEngineService.class).create().get().onBind(engine));
    }

    public static ActivityController<? extends Activity> launch(Class<? extends Activity> cls, Intent intent) {
        // setup takes the activity through create, start, resume and visible in one call.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        shown = c.get();
        // Half a second of run lets the first screen finish its posted work before the caller
        // inspects it.
        run(500);
        return c;
    }

    /** Hands each started service request to the live DownloadService, as Android would. */
    public static void dispatchServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        // Drains the shadow application's queue of started intents; each intent is taken once.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // Implicit starts and starts aimed at any other service are dropped without delivery.
            if (i.getComponent() == null || !DownloadService.class.getName().equals(i.getComponent().getClassName()))
                continue;
            if (service == null)
                service = Robolectric.buildService(DownloadService.class, i).create();
            // withIntent sets the intent on the controller, so startCommand hands this request to
            // onStartCommand with flags 0.
            service.withIntent(i).startCommand(0, ++startId);
        }
    }

    /**
     * Returns null until some started intent has reached DownloadService since the last prepare.
     */
    public static DownloadService service() {
        return service == null ? null : service.get();
    }

    /** Runs the main looper and the started services for about ms milliseconds of real and looper time. */
    public static void run(long ms) {
        // The loop body runs at least once, even for 0 ms. Each pass moves the looper clock 50 ms
        // but takes at least 20 ms of real time, so run(500) can make about 25 passes and move the
        // looper up to about 1250 ms.
        long end = System.currentTimeMillis() + ms;
        do {
            // Services are dispatched before the looper step, so work they post runs in the same
            // pass.
            dispatchServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Surfaces are offered after the looper step, once layout may have made new video
            // views shown.
            if (shown != null)
                showSurfaces(shown.getWindow().getDecorView());
            try {
                // The real sleep lets other threads progress, since idleFor advances only the main
                // looper's clock.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // When interrupted, the rest of the time and the final dispatch are skipped.
                return;
            }
        } while (System.currentTimeMillis() < end);
        // A last dispatch and idle run whatever the final pass queued, without moving the clock
        // further.
        dispatchServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's part: a video view, once on screen, gets its surface. */
    private static void showSurfaces(View v) {
        // A hidden view and its whole subtree are skipped; they can get a surface on a later run
        // once shown.
        if (!v.isShown())
            return;
        // Every registered callback hears surfaceCreated, and only the first time this view is
        // seen.
        if (v instanceof SurfaceView && SURFACES.add(v)) {
            for (SurfaceHolder.Callback cb : shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())
                cb.surfaceCreated(((SurfaceView) v).getHolder());
        } else if (v instanceof TextureView && ((TextureView) v).getSurfaceTextureListener() != null && SURFACES.add(v)) {
            // A TextureView is handled only once it has a listener. The listener hears the view's
            // current size, which is 0 by 0 before layout.
            SurfaceTexture texture = new SurfaceTexture(false);
            ((TextureView) v).setSurfaceTexture(texture);
            ((TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, v.getWidth(), v.getHeight());
        } else if (v instanceof ViewGroup) {
            // Any other container is searched depth-first through its children.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                showSurfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    /**
     * What a process keeps beyond one App, which the next test's App sets up again: Parse's setup,
     * the support library's one event manager and the loaded history.
     */
    public static void release() {
        shown = null;
        try {
            // Parse's destroy is not public, so reflection reaches it; as a static method it is
            // invoked with a null receiver.
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
            // Nulling the singleton makes the next getInstance build a fresh manager, dropping
            // receivers registered during this test.
            Field events = LocalBroadcastManager.class.getDeclaredField("mInstance");
            events.setAccessible(true);
            events.set(null, null);
            // This is the app's own System class, not java.lang.System, hence the full name.
            Field history = io.valvito.slimtv2.data.System.class.getDeclaredField("history");
            history.setAccessible(true);
            history.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing member fails the test instead of leaving state behind silently.
            throw new IllegalStateException(e);
        }
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a port; the socket closes on return, so the port can be bound by
        // the caller.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The texts of the shown views, in their order on screen. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Only the view's own visibility is checked, so GONE or INVISIBLE views and all their
        // children are left out.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field reports its hint instead, so an empty input hinted "Search" yields
            // "Search"; a view with neither adds nothing.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0)
                out.add(s.toString());
        }
        // Depth-first in child index order, so the list follows the view tree.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    public static File screenshot(Activity a, File file) throws IOException {
        View root = a.getWindow().getDecorView();
        // A window not yet laid out is drawn at 480 by 800.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        // Only a window not yet laid out is measured and laid out at the fallback size; a laid-out
        // one is drawn at its own size.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
