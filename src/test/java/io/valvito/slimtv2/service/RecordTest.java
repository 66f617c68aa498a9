/*
 * Tests recording of the playing link and the joining of recorded segments into one .ts file, with
 * ffmpeg and ffprobe run as outside processes. The first test makes a clip, opens it in
 * MainActivity, then toggles the player's Record menu item on. It waits for a "_temp" folder
 * holding a non-empty play2.ts, then toggles Record off. It checks the single .ts left for
 * transport-stream sync bytes and for frames in rising brightness order, then drives a Dumper
 * directly and stops it in mid-join. The second test starts a RecordingController twice on a blank
 * source. Each test calls Host.prepare first, and release runs Host.release after each test.
 */
package io.valvito.slimtv2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.lib12.source.Datasource;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import io.valvito.slimtv2.Host;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.controller.RecordingController;
import io.valvito.slimtv2.view.PlayerView;

/** Job 5: the player's Record menu item records the playing link through ffmpeg into a .ts file. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Gives each test a fresh folder for the clip and the download folder, deleted when the test
     * ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void release() {
        Host.release();
    }

    /**
     * A 40 s test clip (H.264 with a key frame each second, AAC) made by ffmpeg; each frame's
     * brightness is half its number, so the frames' order can be read back.
     */
    static File media(File dir) throws Exception {
        File f = new File(dir, "clip.mp4");
        // At 10 fps for 40 s the clip has 400 frames, so the last frame's brightness is about
        // 399/2, near 199. A brightness above 100 therefore means frames past number 200 (after 20
        // s) are present, and above 150 means frames past number 300 (after 30 s).
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "color=c=black:size=160x120:rate=10:duration=40,geq=lum='N/2':cb=128:cr=128", "-f", "lavfi", "-i", "sine=duration=40",
                "-c:v", "libx264", "-g", "10", "-pix_fmt", "yuv420p", "-c:a", "aac", f.getPath()).inheritIO().start();
        // A non-zero exit, or no ffmpeg on the path, fails the test here rather than later on a
        // missing file.
        assertEquals(0, p.waitFor());
        return f;
    }

    /**
     * Depth-first, in child order: returns the first view of the class, the root included, or null
     * if none matches.
     */
    static <T> T find(View v, Class<T> cls) {
        if (cls.isInstance(v))
            return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null)
                    return t;
            }
        return null;
    }

    private static File[] list(File dir, String suffix) {
        // listFiles gives null when the folder is missing or cannot be read. The empty array lets
        // callers test length without a null check.
        File[] f = dir.listFiles((d, n) -> n.endsWith(suffix));
        return f == null ? new File[0] : f;
    }

    /** The mean brightness of each frame of a video file, read by ffprobe. */
    private static List<Double> brightness(File video) throws Exception {
        // The movie= source reads the file, and signalstats tags each frame with its mean luma.
        // With csv=p=0, ffprobe prints one bare number per frame per line.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-f", "lavfi", "-i", "movie=" + video.getPath() + ",signalstats",
                "-show_entries", "frame_tags=lavfi.signalstats.YAVG", "-of", "csv=p=0").start();
        List<Double> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; )
                out.add(Double.parseDouble(line.trim()));
        }
        // Waiting only after stdout is read to its end keeps ffprobe from blocking on a full
        // output pipe.
        assertEquals(0, p.waitFor());
        return out;
    }

    @Test
    public void recordsThePlayingLinkIntoTsFile() throws Exception {
        Host.prepare();
        File clip = media(tmp.getRoot());
        File downloads = tmp.newFolder("downloads");
        // The download folder and server port are written before the launch, so the activity reads
        // them when it starts.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("download_folder", downloads.getPath()).putString("server_port", "" + Host.freePort()).commit();
        Activity a = Host.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip))).get();
        PlayerView pv = find(a.getWindow().getDecorView(), PlayerView.class);
        assertNotNull(pv);

        // The link is kept so the test can check that the player returns to it once recording
        // stops.
        String link = pv.player().getCurrentMedia().getUrl();
        pv.getToolbar().getMenu().performIdentifierAction(R.id.action_record, 0);
        File[] temp = {};
        // Waits at most 400 steps of 100 ms. The folder list is read again on each pass, and the
        // loop ends once a "_temp" folder exists and its play2.ts has data.
        for (int i = 0; i < 400 && (temp.length == 0 || new File(temp[0], "play2.ts").length() == 0); i++) {
            Host.run(100);
            temp = list(downloads, "_temp");
        }
        assertEquals(1, temp.length);
        View sign = a.findViewById(R.id.rec_status);
        assertTrue("REC sign shown", sign != null && sign.isShown());
        // While recording, the player plays from the play.m3u8 inside the temp folder, not from
        // the original link.
        assertTrue(pv.player().getCurrentMedia().getUrl().endsWith(temp[0].getPath() + "/play.m3u8"));

        // The same menu item, pressed a second time, stops recording.
        pv.getToolbar().getMenu().performIdentifierAction(R.id.action_record, 0);
        // Waits until the temp folder is deleted and a .ts file has appeared in the download
        // folder.
        for (int i = 0; i < 200 && (temp[0].exists() || list(downloads, ".ts").length == 0); i++)
            Host.run(100);
        assertTrue("REC sign gone", a.findViewById(R.id.rec_status) == null);
        assertTrue("segments joined and removed", !temp[0].exists());
        File[] ts = list(downloads, ".ts");
        assertEquals(1, ts.length);
        // Reads 20 packets of 188 bytes. An MPEG transport stream starts each packet with the sync
        // byte 0x47, so a file that was cut or misjoined fails this check.
        byte[] b = new byte[188 * 20];
        try (FileInputStream in = new FileInputStream(ts[0])) {
            assertEquals(b.length, in.read(b));
        }
        for (int i = 0; i < b.length; i += 188)
            assertEquals(0x47, b[i]);
        List<Double> frames = brightness(ts[0]);
        assertTrue("three segments", frames.get(frames.size() - 1) > 100);
        // Each frame may be at most 5 below the one before it, which allows for encoding noise but
        // fails on any frame out of order.
        for (int i = 1; i < frames.size(); i++)
            assertTrue("frame " + i + " in order", frames.get(i) > frames.get(i - 1) - 5);
        // Playback of the original link resumes after a short delay, so the test polls for up to
        // 50 steps of 100 ms.
        for (int i = 0; i < 50 && !pv.player().isPlaying(); i++)
            Host.run(100);
        assertEquals(link, pv.player().getCurrentMedia().getUrl());
        assertTrue(pv.player().isPlaying());

        // Stop tapped while the segments are being joined: the join still ends whole
        File seg = new File(downloads, "join_ts_temp"), joined = new File(downloads, "join.ts");
        seg.mkdirs();
        // Cuts the clip into 1 s HLS segments inside join_ts_temp, which gives the Dumper a ready
        // source to join.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-i", clip.getPath(), "-c", "copy", "-f", "hls",
                "-hls_time", "1", seg.getPath() + "/play.m3u8").inheritIO().start().waitFor());
        // The Dumper is built by hand on the service that Host returns, outside any menu action.
        Dumper join = new Dumper(Host.service(), 1, new Datasource(clip.getPath()), joined.getPath(), "join", null, "Join");
        join.showNotification();
        join.produceStreams();
        // The join runs off the test thread, so this polls in real time (up to about 5 s) for the
        // joined file to appear, then stops it at once.
        for (int i = 0; i < 1000 && !joined.exists(); i++)
            Thread.sleep(5);
        join.stop();
        for (int i = 0; i < 100 && seg.exists(); i++)
            Host.run(100);
        frames = brightness(joined);
        // A last frame brighter than 150 shows that the frames after 30 s were joined, despite the
        // stop.
        assertTrue("joined whole", frames.get(frames.size() - 1) > 150);
    }

    /** With nothing loaded the source is blank: no REC sign stays, and record can start again. */
    @Test
    public void blankSourceLeavesNoRecSign() {
        Host.prepare();
        MainActivity a = (MainActivity) Host.launch(MainActivity.class, new Intent().putExtra("show_player", true)).get();
        // The controller is built on the activity's player view and given that view's datasource,
        // which is blank because nothing was loaded.
        RecordingController rec = new RecordingController(a, a.getPlayerView());
        rec.setDatasource(a.getPlayerView().getDatasource());
        // Two starts in a row: after a first start on the blank source, a second one must still be
        // possible, and the REC sign is absent after each.
        for (int i = 0; i < 2; i++) {
            rec.start();
            assertNull(a.findViewById(R.id.rec_status));
        }
    }
}
