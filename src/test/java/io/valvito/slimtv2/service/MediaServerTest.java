/*
 * Exercises the local media server over real HTTP. prefs() stores the switch and a free port; the
 * server comes up either by launching MainActivity or by creating DownloadService directly, and
 * awaitServer() polls the port. get() makes each request on its own thread while the test thread
 * keeps calling Host.run, then folds status, Location and body into one string that the assertions
 * match by prefix. One test covers the pages served with the switch on, including a byte range and
 * an HLS proxy. The other checks the 500 answers with it off, the stop intents of two streamers
 * and how MediaServer.getNetworkUrl maps link schemes.
 */
package io.valvito.slimtv2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.lib12.helper.Util;
import android.support.v4.lib12.service.WorkerService;
import android.support.v4.lib12.source.Datasource;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import io.valvito.slimtv2.App;
import io.valvito.slimtv2.Host;
import io.valvito.slimtv2.MainActivity;

/** Job 8: the media server started by DownloadService answers on the port of the Server screen. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by prefs(); kept as the string stored in the preferences and placed in URLs.
     */
    private String port;

    @After
    public void release() {
        Host.release();
    }

    private void prefs(boolean on) throws Exception {
        // commit stores the values synchronously, so they are in place before the server is
        // started.
        port = "" + Host.freePort();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("server_on", on).putString("server_port", port).commit();
    }

    /**
     * Up to 200 connection attempts with Host.run between them; after the last one it returns
     * quietly, so a server that never starts shows in the next request.
     */
    private void awaitServer() {
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", Integer.parseInt(port))) {
                return;
            } catch (Exception e) {
                Host.run(100);
            }
        }
    }

    /** Status code, Location header, then the body (bytes as ISO-8859-1), asked off the main thread. */
    private String get(String url, String range) throws Exception {
        // The test thread calls Host.run up to 300 times while the request is pending, then t.get
        // bounds the rest to one second.
        FutureTask<String> t = new FutureTask<>(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url
                    : "http://127.0.0.1:" + port + url).openConnection();
            // Redirects are not followed, so the 302 to /fav and its Location can be checked.
            c.setInstanceFollowRedirects(false);
            c.setReadTimeout(30000);
            if (range != null)
                c.setRequestProperty("Range", range);
            // getInputStream throws for codes from 400 up, so the error stream is read there; a
            // null stream gives an empty body, and a missing Location prints as null, as in "206
            // null".
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return c.getResponseCode() + " " + c.getHeaderField("Location") + "\n"
                    + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        });
        new Thread(t).start();
        for (int i = 0; i < 300 && !t.isDone(); i++)
            Host.run(100);
        return t.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void servesFavouritesFilesAndProxiedStream() throws Exception {
        Host.prepare();
        prefs(true);
        Host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        io.valvito.slimtv2.data.System.createFavorite("Evening News", "http://127.0.0.1/news.m3u8", null);
        File clip = RecordTest.media(tmp.getRoot());
        awaitServer();

        // The root redirects to /fav.
        assertTrue(get("/", null).startsWith("302 /fav"));
        String fav = get("/fav", null);
        assertTrue(fav, fav.startsWith("200") && fav.contains("Evening News") && fav.contains("bootstrap.css"));
        // /f followed by a folder path lists the folder.
        String dir = get("/f" + tmp.getRoot().getPath(), null);
        assertTrue(dir, dir.startsWith("200") && dir.contains("clip.mp4") && dir.contains("ic_video.png"));
        byte[] bytes = Files.readAllBytes(clip.toPath());
        // The range 100-149 is inclusive, so 50 bytes from offset 100 come back with status 206.
        assertEquals("206 null\n" + new String(bytes, 100, 50, StandardCharsets.ISO_8859_1),
                get("/f" + clip.getPath(), "bytes=100-149"));

        // /p?url= gives a playlist whose last line is the URL of the proxied HLS list in a _temp
        // folder.
        String p = get("/p?url=" + Util.URLEncode(clip.getPath()), null);
        assertTrue(p, p.startsWith("200") && p.contains("#EXTM3U"));
        String hls = p.substring(p.lastIndexOf('\n') + 1).trim();
        assertTrue(hls, hls.endsWith("_temp/play.m3u8"));
        String list = "";
        // Polls up to 30 times, 500 ms of Host.run each, until the list names segments.
        for (int i = 0; i < 30 && !list.contains("#EXTINF"); i++) {
            Host.run(500);
            list = get(hls, null);
        }
        assertTrue(list, list.startsWith("200") && list.contains("#EXTINF") && list.contains(".ts"));
        // The proxy is stopped by the md5 of the clip's path.
        App.stopProxyService(RuntimeEnvironment.getApplication(), Util.md5(clip.getPath()));
        Host.run(500);
    }

    @Test
    public void serverOffAndNetworkUrls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        prefs(false);
        // Audio focus is refused, which brings up the toast checked below.
        shadowOf(app.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // a proxy or record intent right after onCreate adds its worker at once
        service.add("w", new WorkerService.IWorker() {
            public void start() {
            }

            public void stop() {
            }
        });
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        awaitServer();
        Host.run(100);
        assertEquals("Close any other apps that may be playing audio.", ShadowToast.getTextOfLatestToast());
        // With the switch off, favourites, /pl, a folder listing and a plain file all answer 500.
        assertTrue(get("/fav", null).startsWith("500"));
        assertTrue(get("/pl", null).startsWith("500"));
        assertTrue(get("/f" + tmp.getRoot().getPath(), null).startsWith("500"));
        File other = tmp.newFile("notes.txt");
        Files.write(other.toPath(), "notes".getBytes());
        assertTrue(get("/f" + other.getPath(), null).startsWith("500"));
        // A file in a _temp folder under the cache folder is still served, with 200 and no
        // Location.
        File own = new File(app.getCacheDir(), "own_temp/play.m3u8");
        own.getParentFile().mkdirs();
        Files.write(own.toPath(), "#EXTM3U".getBytes());
        assertEquals("200 null\n#EXTM3U", get("/f" + own.getPath(), null));

        // two streams at once: the first one's Stop stops the first one
        PendingIntent stopFirst = new Streamer(service, 1, new Datasource("http://h/a"), tmp.getRoot() + "/a", "a", null, "A").stopIntent();
        new Streamer(service, 2, new Datasource("http://h/b"), tmp.getRoot() + "/b", "b", null, "B").stopIntent();
        assertEquals("a", shadowOf(stopFirst).getSavedIntent().getStringExtra("xid"));

        // sop links go under /sop, acestream ids become /ace/PID=, .torrent URLs become
        // /ace/TORRENT=, file: URLs become /f plus the path, and other schemes go through /p with
        // the URL encoded, each with xid added; an http .m3u8 URL comes back unchanged. Without a
        // host argument the base is localhost with the stored port.
        String h = "http://h";
        assertEquals(h + "/sop/sop://b.net:3912/1?xid=x", MediaServer.getNetworkUrl(app, "x", "sop://b.net:3912/1", h));
        assertEquals(h + "/ace/PID=abc?xid=x", MediaServer.getNetworkUrl(app, "x", "acestream://abc", h));
        assertEquals(h + "/ace/TORRENT=http://t/a.torrent?xid=x", MediaServer.getNetworkUrl(app, "x", "http://t/a.torrent", h));
        assertEquals("http://t/live.m3u8", MediaServer.getNetworkUrl(app, "x", "http://t/live.m3u8", h));
        assertEquals(h + "/f/sdcard/a.mp4?xid=x", MediaServer.getNetworkUrl(app, "x", "file:///sdcard/a.mp4", h));
        assertEquals(h + "/p?url=rtmp%3A%2F%2Ft%2Flive&xid=x", MediaServer.getNetworkUrl(app, "x", "rtmp://t/live", h));
        assertEquals("http://localhost:" + port + "/f/sdcard/a.mp4?xid=x", MediaServer.getNetworkUrl(app, "x", "/sdcard/a.mp4"));
    }
}
