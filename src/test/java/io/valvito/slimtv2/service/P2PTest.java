/*
 * Runs p2p links end to end under Robolectric. play() stores a free server port, lets the package
 * manager pick the activity declared for the link, launches it and waits until the player has
 * media and the server listens. It then returns the local URL the player got. open() reads that
 * URL on a pool thread, readsStream() checks packet sync bytes, stopFromNotification() sends the
 * matching Stop action, and ends() waits for the stream to close. The other tests cover the engine
 * download screen, the client's end message, rebinding the engine and the parsing of engine status
 * lines.
 */
package io.valvito.slimtv2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.lib12.activity.AcestreamDownloadActivity;
import android.support.v4.lib12.libs.Init;
import android.support.v4.lib12.service.AceClient;
import android.support.v4.lib12.service.Acestream;
import android.support.v4.lib12.service.SopClient;
import android.support.v4.lib12.service.WorkerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import io.valvito.slimtv2.Host;
import stubs.FileServer;

/** Jobs 14 and 15: sop:// and acestream:// links play through the local media server. */
@RunWith(RobolectricTestRunner.class)
public class P2PTest {
    /**
     * Every connection open() makes, disconnected in tearDown so that no stream stays open into
     * the next test.
     */
    private final ArrayList<HttpURLConnection> connections = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        for (HttpURLConnection c : connections)
            c.disconnect();
        if (Host.service() != null)
            for (WorkerService.IWorker w : new ArrayList<>(Host.service().workers.values()))
                w.stop();
        Host.run(300);
        Host.release();
    }

    @Test
    public void sopLinkPlaysThroughLocalServerAndStopEndsIt() throws Exception {
        Host.prepare();
        String url = play("sop://broker.sopcast.com:3912/123456", "/sop/sop://broker.sopcast.com:3912/123456?xid=");
        InputStream in = open(url);
        assertTrue(readsStream(in));
        // stopFromNotification also checks the intent's action extra, 10 here and 8 in the
        // acestream test.
        stopFromNotification(10, url);
        assertTrue(ends(in));
    }

    @Test
    public void acestreamLinkPlaysThroughLocalServerAndStopEndsIt() throws Exception {
        Host.prepare();
        String url = play("acestream://0123456789abcdef", "/ace/PID=0123456789abcdef?xid=");
        InputStream in = open(url);
        assertTrue(readsStream(in));
        // The worker the service keeps under this URL's xid.
        WorkerService.IWorker session = Host.service().workers.get(xid(url));
        // the same xid and pid join the running session; another pid under that xid replaces it
        InputStream again = open(url);
        assertTrue(readsStream(again));
        assertSame(session, Host.service().workers.get(xid(url)));
        InputStream other = open(url.replace("PID=0123456789abcdef", "PID=fedcba9876543210"));
        assertTrue(readsStream(other));
        assertNotSame(session, Host.service().workers.get(xid(url)));
        // Both streams of the replaced session end; the new one runs on until Stop.
        assertTrue(ends(in));
        assertTrue(ends(again));
        stopFromNotification(8, url);
        assertTrue(ends(other));
    }

    @Test
    public void withoutEngineTheDownloadScreenInstallsIt() throws Exception {
        Host.prepare();
        Application app = RuntimeEnvironment.getApplication();
        // Binding to the engine service fails, as when no engine is installed.
        shadowOf(app).declareComponentUnbindable(
                new ComponentName("org.acestream.engine", "org.acestream.engine.service.AceStreamEngineService"));
        File dir = Files.createTempDirectory("engine").toFile();
        // A four-byte apk served by FileServer from a temporary folder; its size is checked after
        // the download.
        Files.write(new File(dir, "AceStream.apk").toPath(), new byte[]{'P', 'K', 3, 4});
        FileServer files = FileServer.start(dir, 0);
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("acestream-download-url", files.url() + "AceStream.apk").commit();
            String url = play("http://example.org/live.torrent", "/ace/TORRENT=http://example.org/live.torrent?xid=");
            // Runs off the test thread because the answer comes only while Host.run keeps going
            // below; -1 marks a failed connection.
            CompletableFuture<Integer> code = CompletableFuture.supplyAsync(() -> {
                try {
                    return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
                } catch (Exception e) {
                    return -1;
                }
            });
            Intent screen = null;
            // Polls up to 100 times, skipping started activities until AcestreamDownloadActivity
            // appears.
            for (int i = 0; i < 100 && screen == null; i++) {
                Host.run(100);
                screen = shadowOf(app).getNextStartedActivity();
                while (screen != null && !AcestreamDownloadActivity.class.getName().equals(screen.getComponent().getClassName()))
                    screen = shadowOf(app).getNextStartedActivity();
            }
            assertNotNull(screen);
            assertEquals(500, (int) code.get(30, java.util.concurrent.TimeUnit.SECONDS));

            AcestreamDownloadActivity a = Robolectric.buildActivity(AcestreamDownloadActivity.class, screen).setup().get();
            // The button downloads the apk into the public Downloads folder and starts an install
            // intent of the package-archive type; a length of 4 shows that the whole file arrived.
            a.findViewById(android.support.v4.lib12.R.id.button).performClick();
            Intent install = null;
            for (int i = 0; i < 100 && install == null; i++) {
                Host.run(100);
                install = shadowOf(a).getNextStartedActivity();
            }
            assertNotNull(install);
            assertEquals("application/vnd.android.package-archive", install.getType());
            File apk = new File(install.getData().getPath());
            assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apk.getParentFile());
            assertEquals(4, apk.length());
        } finally {
            // The file server is stopped even when an assertion fails.
            files.stop();
        }
    }

    /** The client's end reaches the listener as "Destroyed: <exit code>". */
    @Test
    public void sopClientTellsItsEnd() throws Exception {
        Host.prepare();
        Init.init(Robolectric.buildActivity(Activity.class).setup().get());
        List<String> got = new CopyOnWriteArrayList<>();
        SopClient c = new SopClient();
        c.setContext(RuntimeEnvironment.getApplication());
        c.setUrl("sop://broker.sopcast.com:3912/1");
        c.setServerPort(Host.freePort());
        c.setClientPort(Host.freePort());
        c.setListener(got::add);
        c.start();
        // Plain sleeps of up to 10 s, waiting for the start message from the client's own thread.
        for (int i = 0; i < 100 && !got.contains("start"); i++)
            Thread.sleep(100);
        c.finish();
        c.join(10000);
        // finish, then join for up to 10 s; the last message received must be the Destroyed one.
        assertTrue(got.toString(), got.get(got.size() - 1).startsWith("Destroyed: "));
    }

    /** A disconnected engine can be bound again. */
    @Test
    public void engineBindsAgainAfterDisconnect() {
        Host.prepare();
        Application app = RuntimeEnvironment.getApplication();
        Acestream ace = new Acestream(app);
        List<Exception> results = new ArrayList<>();
        ace.bind(results::add);
        Host.run(300);
        // The recorded connection is told the service went away; binding again must reach the
        // callback once more with null, i.e. no error.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        ace.bind(results::add);
        Host.run(300);
        assertEquals(Arrays.asList(null, null), results);
        ace.unbind();
    }

    @Test
    public void engineStatusLinesBecomeStates() {
        // Fields are split by ";", with the progress first after the state name; the peer count is
        // the eighth field for prebuf and buf (7 and 9) and the sixth for dl (3), and anything
        // after "|" is ignored.
        AceClient.Status s = AceClient.parse("STATUS main:prebuf;40;2;0;0;120;0;10;7;0;0;0;0");
        assertEquals(AceClient.TYPE_PREBUFFERING, s.getType());
        assertEquals(40, s.getProgress());
        assertEquals(7, s.getPeers());
        s = AceClient.parse("STATUS main:buf;75;2;0;0;120;0;10;9;0;0|main:ad;1");
        assertEquals(AceClient.TYPE_BUFFERING, s.getType());
        assertEquals(75, s.getProgress());
        assertEquals(9, s.getPeers());
        s = AceClient.parse("STATUS main:dl;0;0;120;0;10;3;0;1024;0;512");
        assertEquals(AceClient.TYPE_PEERS, s.getType());
        assertEquals(3, s.getPeers());
        // An error's message is its third field, a START line's URL is its second word, an idle
        // status becomes an engine message, and an EVENT line gives null.
        s = AceClient.parse("STATUS main:err;1;Stream not found");
        assertEquals(AceClient.TYPE_ERROR, s.getType());
        assertEquals("Stream not found", s.getException().getMessage());
        s = AceClient.parse("START http://127.0.0.1:6878/content/1 stream=1");
        assertEquals(AceClient.TYPE_READY, s.getType());
        assertEquals("http://127.0.0.1:6878/content/1", s.getUrl());
        assertEquals(AceClient.TYPE_ENGINE_MESSAGE, AceClient.parse("STATUS main:idle").getType());
        assertNull(AceClient.parse("EVENT cansave infohash=1"));
    }

    /** Opens the link as the app is started with it; gives the local server URL the player was given. */
    private static String play(String link, String path) throws Exception {
        int port = Host.freePort();
        Context app = RuntimeEnvironment.getApplication();
        // The port is stored before launch so that both the server and the player's URL use it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_port", "" + port).commit();
        // the activity Android picks for the link from the manifest (SopActivity, AceActivity)
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        String activity = app.getPackageManager().resolveActivity(view, 0).activityInfo.name;
        Host.launch(Class.forName(activity).asSubclass(Activity.class), view);
        MediaPlayerService player = null;
        // Polls until the service exists and its player has media.
        for (int i = 0; i < 100 && (player == null || player.getCurrentMedia() == null); i++) {
            Host.run(100);
            player = Host.service() == null ? null : Host.service().player();
        }
        for (int i = 0; i < 100 && !listening(port); i++)
            Host.run(100);
        // The player's playable URL must start with the local server, the given path and then the
        // xid value.
        String url = player.getCurrentMedia().getPlayableUrl();
        assertTrue(url, url.startsWith("http://localhost:" + port + path));
        return url;
    }

    /** DownloadService starts the media server on its own thread. */
    private static boolean listening(int port) {
        // A single attempt; any failure to connect gives false.
        try (java.net.Socket s = new java.net.Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private InputStream open(String url) throws Exception {
        // Runs on the common pool while the test thread calls Host.run up to 300 times; a failure
        // is wrapped, so in.get throws.
        CompletableFuture<InputStream> in = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setReadTimeout(30000);
                connections.add(c);
                return c.getInputStream();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        for (int i = 0; i < 300 && !in.isDone(); i++)
            Host.run(100);
        return in.get();
    }

    /** MPEG-TS packets start with 0x47. */
    private static boolean readsStream(InputStream in) throws Exception {
        // Needs ten 188-byte packets in full, and a stream that ends sooner gives false; bytes 0
        // and 188 start the first two packets.
        byte[] b = new byte[188 * 10];
        int n = 0;
        while (n < b.length) {
            int r = in.read(b, n, b.length - n);
            if (r < 0)
                return false;
            n += r;
        }
        return b[0] == 0x47 && b[188] == 0x47;
    }

    /** Sends the notification's Stop as its PendingIntent would. */
    private static void stopFromNotification(int action, String url) {
        String xid = xid(url);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent stop = null;
        // Keeps the last notification whose first action is titled Stop and whose intent carries
        // this xid.
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (n.actions != null && "Stop".equals(n.actions[0].title.toString())
                    && xid.equals(shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra("xid")))
                stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(action, stop.getIntExtra("action", 0));
        // startService delivers the saved intent as the notification button would.
        RuntimeEnvironment.getApplication().startService(stop);
        Host.run(300);
        assertFalse(Host.service().workers.containsKey(xid));
    }

    /** The proxied stream ends within a bounded time. */
    private static boolean ends(InputStream in) {
        byte[] b = new byte[8192];
        // Reads until end of stream for at most 20 s. A read timeout counts as not ended; its
        // catch comes before IOException, its superclass, and any other IOException counts as
        // ended.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end)
                if (in.read(b) < 0)
                    return true;
        } catch (java.net.SocketTimeoutException e) {
            return false;
        } catch (java.io.IOException e) {
            return true;
        }
        return false;
    }

    /**
     * The xid query parameter, which names the session among the service's workers.
     */
    private static String xid(String url) {
        return Uri.parse(url).getQueryParameter("xid");
    }
}
