/*
 * Runs the app under Robolectric against a local DriveServer stub to check Drive storage in the
 * Library tab: adding an account, browsing it, playing a file through the app's own media server
 * and removing the account, and also opening a stored account that has no token yet. Each test
 * calls start first, which fills a temp folder, starts the stub over it, writes the preferences,
 * registers the account and opens the Library tab. The helpers row, library and list find rows in
 * that tab, playing waits for the player's URL, and get fetches that URL. The drive and port
 * fields are set by start, read by the checks and released in tearDown.
 */
package io.valvito.slimtv2.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.lib12.source.Library;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import io.valvito.slimtv2.Host;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;
import io.valvito.slimtv2.data.Data;
import io.valvito.slimtv2.service.MediaPlayerService;
import io.valvito.slimtv2.ui.DataView;
import stubs.DriveServer;

/** Job 13: Google Drive as network storage in the Library tab. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
    private static final String ACCOUNT = "viewer@example.com";
    /**
     * The account the AccountManager shadow holds. Its name is the row title of the storage, and
     * the token string is "token-" plus that name.
     */
    private static final Account GOOGLE = new Account(ACCOUNT, "com.google");
    /**
     * The auth token type under which both tests store the account's token.
     */
    private static final String SCOPE = "oauth2: https://www.googleapis.com/auth/drive";
    /**
     * Set by start and stopped in tearDown. It is null if start failed before the stub was up,
     * which is why tearDown checks it.
     */
    private DriveServer drive;
    /**
     * The media server port that start writes to preferences; playable Drive URLs must use it.
     */
    private int port;

    @After
    public void tearDown() throws Exception {
        // The null check keeps a failed start from raising a second error here and skipping
        // Host.release.
        if (drive != null)
            drive.stop();
        Host.release();
    }

    @Test
    public void addedDriveListsFoldersAndPlaysFileThroughMediaServer() throws Exception {
        // start(true) stores the token before launch, so this path expects no consent screen.
        MainActivity a = start(true);
        library(a).getActionButton().performClick();
        Host.run(300);
        // The action button is expected to open the add dialog, whose title is checked before its
        // first entry is tapped.
        MaterialDialog add = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add Network Storage", add.getTitleView().getText().toString());
        add.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // Returns the chosen account the way an account chooser does, as the KEY_ACCOUNT_NAME
        // extra.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        // row waits until each title is listed, so each tap comes only after the previous level
        // has loaded.
        row(a, ACCOUNT).performClick();
        row(a, "Movies").performClick();
        row(a, "clip.mp4").performClick();
        String url = playing();
        // The player must get a URL on the app's own server under /gdrive/, not the stub's URL.
        assertTrue(url, url.startsWith("http://localhost:" + port + "/gdrive/"));
        assertArrayEquals("moving pictures".getBytes(), get(url, null));
        // "moving " is 7 bytes, so the range bytes=7- must return just "pictures".
        assertArrayEquals("pictures".getBytes(), get(url, "bytes=7-"));

        // Two backs leave Movies and then the account folder, returning to the level where the
        // account row is listed.
        library(a).onBackPressed();
        library(a).onBackPressed();
        row(a, ACCOUNT).performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Polls up to 100 passes. listed is recomputed on each pass and the loop stops on the
        // first pass where no row has the account's title.
        boolean listed = true;
        for (int i = 0; i < 100 && listed; i++) {
            Host.run(100);
            listed = false;
            for (Object o : list(a).getData())
                listed |= ACCOUNT.equals(((Library.Media) o).title);
        }
        assertFalse(listed);
    }

    @Test
    public void refusedTokenAsksConsentThenPlaysWithTheNewToken() throws Exception {
        // start(false) registers the account without a token, so the first listing needs consent.
        MainActivity a = start(false);
        // Saves the storage record directly instead of going through the add dialog; reload then
        // lists it.
        Data storage = new Data("library_network");
        storage.put("type", "google-drive");
        storage.put("id", ACCOUNT);
        storage.save();
        library(a).reload();
        row(a, ACCOUNT).performClick();
        ShadowActivity.IntentForResult consent = null;
        // Polls up to 100 passes for an activity started for result, which stands for the consent
        // screen.
        for (int i = 0; i < 100 && consent == null; i++) {
            Host.run(100);
            consent = shadowOf(a).getNextStartedActivityForResult();
        }
        // Nothing is listed while consent is pending.
        assertEquals(0, list(a).dataSize());
        // The token is stored before the result is delivered, so it is already in place when the
        // app handles the result.
        AccountManager.get(a.getApplicationContext()).setAuthToken(GOOGLE, SCOPE, "token-" + ACCOUNT);
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        row(a, "song.mp3").performClick();
        assertArrayEquals("la la la".getBytes(), get(playing(), null));
    }

    /** The app on the Library tab, with a Drive of Movies/clip.mp4, readme.txt and song.mp3 for the account. */
    private MainActivity start(boolean granted) throws Exception {
        Host.prepare();
        // Temp tree: Movies/clip.mp4 holding "moving pictures" (15 bytes), readme.txt and song.mp3
        // at the top level.
        File dir = Files.createTempDirectory("drive").toFile();
        new File(dir, "Movies").mkdir();
        Files.write(new File(dir, "Movies/clip.mp4").toPath(), "moving pictures".getBytes());
        Files.write(new File(dir, "readme.txt").toPath(), "read me".getBytes());
        Files.write(new File(dir, "song.mp3").toPath(), "la la la".getBytes());
        // The stub serves dir and is given the token string the account will hold.
        drive = DriveServer.start(dir, "token-" + ACCOUNT);
        Context app = RuntimeEnvironment.getApplication();
        port = Host.freePort();
        // server_port is stored as a string. commit writes synchronously, so the app sees the
        // port, server_on and the stub's URL when it launches.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_port", "" + port)
                .putBoolean("server_on", true).putString("drive-server", drive.url()).commit();
        shadowOf(AccountManager.get(app)).addAccount(GOOGLE);
        if (granted)
            AccountManager.get(app).setAuthToken(GOOGLE, SCOPE, "token-" + ACCOUNT);
        MainActivity a = (MainActivity) Host.launch(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        // Tab index 2 is the Library tab.
        a.findViewById(R.id.dashboard_button).performClick();
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(2).select();
        Host.run(500);
        return a;
    }

    /** The URL the player was given. */
    private static String playing() {
        MediaPlayerService player = null;
        // Polls up to 100 passes until the service exists and has a current media. If neither
        // appears, the return line throws and the test fails.
        for (int i = 0; i < 100 && (player == null || player.getCurrentMedia() == null); i++) {
            Host.run(100);
            player = Host.service() == null ? null : Host.service().player();
        }
        return player.getCurrentMedia().getPlayableUrl();
    }

    private static LibraryFragment library(MainActivity a) {
        // Breadth-first over fragment managers: the list grows while it is walked by index, so
        // each child manager is searched after its parent's level.
        List<FragmentManager> fms = new ArrayList<>();
        fms.add(a.getSupportFragmentManager());
        for (int i = 0; i < fms.size(); i++)
            for (Fragment f : fms.get(i).getFragments()) {
                if (f instanceof LibraryFragment)
                    return (LibraryFragment) f;
                // getFragments may hold null entries, and those are skipped.
                if (f != null)
                    fms.add(f.getChildFragmentManager());
            }
        throw new AssertionError("no Library tab");
    }

    private static DataView list(MainActivity a) {
        return (DataView) library(a).getView().findViewById(R.id.listView);
    }

    /** The row titled title once it is listed, scrolled into view. */
    private static View row(MainActivity a, String title) {
        DataView list = list(a);
        // Up to 100 passes over the loaded data. Each pass that finds nothing calls Host.run(100)
        // before the next scan.
        for (int n = 0; n < 100; n++, Host.run(100))
            for (int i = 0; i < list.dataSize(); i++)
                if (title.equals(((Library.Media) list.getItem(i)).title)) {
                    // A RecyclerView-style list binds a view holder only for rows on screen, so
                    // the row is scrolled into view and laid out before it is looked up.
                    list.scrollToPosition(i);
                    Host.run(100);
                    return list.findViewHolderForAdapterPosition(i).itemView;
                }
        throw new AssertionError(title + " not listed");
    }

    /** GETs url off the main thread while the app's looper runs. */
    private static byte[] get(String url, String range) throws Exception {
        // The request runs on the common pool. A blocking call on this thread would stall the
        // server if it needs the looper.
        CompletableFuture<byte[]> body = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                if (range != null)
                    c.setRequestProperty("Range", range);
                // A 20 second read timeout keeps a hung server from blocking the pool thread
                // forever.
                c.setReadTimeout(20000);
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toByteArray();
                }
            } catch (Exception e) {
                // Checked exceptions are wrapped, so a failed request makes body.get below throw.
                throw new RuntimeException(e);
            }
        });
        // Runs the looper in steps of 100 for up to 200 passes while the request is in flight. get
        // then waits for, or rethrows, the result.
        for (int i = 0; i < 200 && !body.isDone(); i++)
            Host.run(100);
        return body.get();
    }
}
