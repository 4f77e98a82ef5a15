/*
 * Checks what a tap on a surah in the list does in several cases: its files are missing, already
 * present, partly served, or cut off, or the download is cancelled. Each test fills a temporary
 * folder with surah 112's files and hands it to a local server on port 8086. It then opens the
 * list and taps the fourth button once the intro is playing or stopped. Results are read from the
 * latest dialog's progress text, from the files under the app's suras folder and from the activity
 * the list starts next.
 */
package com.dalneren.juzamma;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalneren.juzamma.miscellaneous.SingletoneIntroPlayerTask;
import com.dalneren.juzamma.stubs.SurahFileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Job 7: a tap on Al-Ikhlas (112, 4 ayahs, the list's 4th button) fetches its files from the server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Downloaded files land here, below the app's data folder, which Host.reset deletes after each
     * test.
     */
    static final File SURAS = new File(Host.DATA, "suras");
    /**
     * The surah's file count matches what Host.writeSurahFiles writes: 4 ayahs times an image and
     * an audio file gives 8, plus bg.png, plus the shared 0.png, 0.mp3 and taawudz_basmallah.mp3,
     * so 12 in all.
     */
    static final int TOTAL = 4 * 2 + 1 + 3;

    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    SurahFileServer server;
    SurahListActivity list;

    @Before
    public void start() throws Exception {
        Host.setUp(RuntimeEnvironment.getApplication());
        // The served folder is filled before the server is made, so every file the app asks for
        // exists unless a test deletes one.
        Host.writeSurahFiles(served.getRoot(), 112, 4);
        server = new SurahFileServer(8086, served.getRoot());
        list = SurahListActivityTest.openList();
    }

    @After
    public void stop() throws Exception {
        // The server is stopped before reset so that port 8086 is free again for the next test.
        server.stop();
        Host.reset();
    }

    /** Taps while the intro plays, as it does while the list is shown, unless a tap stopped it. */
    void tapIkhlas() throws Exception {
        RecyclerView rv = list.findViewById(R.id.rvSurahList);
        View button = SurahListActivityTest.surahButton(rv, 3);
        SingletoneIntroPlayerTask intro = SingletoneIntroPlayerTask.getInstance();
        // The tap waits until the intro plays or has been cancelled, which is the state a user
        // would meet; the first test can then check that the tap stopped the intro.
        Host.waitFor(() -> intro.isCancelled() || intro.isPlaying());
        button.performClick();
        // 400 ms of main-looper time let the work posted by the click run, so the dialog is up
        // when the test reads it.
        ShadowLooper.idleMainLooper(400, MILLISECONDS);
    }

    String progress() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_progress_download)).getText().toString();
    }

    @Test
    public void missingFilesAreDownloadedWithProgressThenTheSurahOpens() throws Exception {
        tapIkhlas();
        assertFalse(SingletoneIntroPlayerTask.getInstance().isPlaying());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DownloadDialog);
        // Progress reads done/total, so before any file arrives it is 0/12.
        assertEquals("0/" + TOTAL, progress());

        // The dialog closing marks the download's end; by then all 12 files have arrived, and the
        // surah screen is started with name, number and ayah count as extras.
        Host.waitFor(() -> !dialog.isShowing());
        assertEquals(TOTAL + "/" + TOTAL, progress());
        assertTrue(new File(SURAS, "112/4.mp3").exists());
        Intent surah = shadowOf(list).getNextStartedActivity();
        assertEquals(SurahActivity.class.getName(), surah.getComponent().getClassName());
        assertEquals("Al-Ikhlas", surah.getStringExtra(list.getString(R.string.KEY_SURAH_NAME)));
        assertEquals(112, surah.getIntExtra(list.getString(R.string.KEY_SURAH_NO), 0));
        assertEquals(4, surah.getIntExtra(list.getString(R.string.KEY_AYAH_COUNT), 0));
    }

    @Test
    public void withEveryFilePresentTheSurahOpensAtOnce() throws Exception {
        Host.writeSurahFiles(SURAS, 112, 4);
        Dialog before = ShadowDialog.getLatestDialog();
        tapIkhlas();
        // The latest dialog is unchanged, which shows no download dialog was made because every
        // file already existed.
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(SurahActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFileTheServerLacksClosesTheDialogAndOpensNothing() throws Exception {
        // With 1 of the 12 files gone from the server, progress stops at 11/12, the file is never
        // created locally and no surah screen starts.
        assertTrue(new File(served.getRoot(), "112/2.png").delete());
        tapIkhlas();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Host.waitFor(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
        assertEquals((TOTAL - 1) + "/" + TOTAL, progress());
        assertFalse(new File(SURAS, "112/2.png").exists());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void aFileCutOffMidwayIsNotKept() throws Exception {
        server.stop();
        // a server that, once a request is read, sends the first piece of a file and hangs up
        try (ServerSocket cutting = new ServerSocket(8086)) {
            new Thread(() -> {
                try {
                    while (true) try (Socket s = cutting.accept()) {
                        InputStream request = s.getInputStream();
                        // Reads request bytes until a CR LF CR LF sequence ends the headers: end
                        // counts the matched characters and falls back to 0 on any mismatch.
                        for (int end = 0, c; end < 4 && (c = request.read()) >= 0; )
                            end = c == "\r\n\r\n".charAt(end) ? end + 1 : 0;
                        // The chunked reply carries one 4-byte chunk and no closing zero-size
                        // chunk, so the body ends early when the socket closes.
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nhalf\r\n"
                                .getBytes(StandardCharsets.US_ASCII));
                    }
                } catch (IOException closed) {
                }
            }).start();
            tapIkhlas();
            Dialog dialog = ShadowDialog.getLatestDialog();
            Host.waitFor(() -> !dialog.isShowing());
            assertFalse(dialog.isShowing());
            // A body cut off this way must not remain on disk, checked here with the shared 0.png.
            assertFalse(new File(SURAS, "0.png").exists());
        }
    }

    @Test
    public void cancellingAsksFirstThenYaStopsAndTidakResumes() throws Exception {
        // Each pass runs the whole flow again with one answer to the prompt: first the yes button,
        // then the no button.
        for (int button : new int[]{R.id.btn_dialog_yes, R.id.btn_dialog_no}) {
            tapIkhlas();
            Dialog download = ShadowDialog.getLatestDialog();
            // Cancelling the download dialog shows a yes/no prompt instead of ending the download
            // at once.
            download.cancel();
            ShadowLooper.idleMainLooper();
            Dialog ask = ShadowDialog.getLatestDialog();
            assertEquals("Hentikan proses mengunduh?",
                    ((TextView) ask.findViewById(R.id.text_dialog_yes_no_prompt)).getText().toString());
            // A condition that never holds makes the wait simply pass twenty 50 ms steps, about
            // one second, while the prompt stays open.
            Host.waitFor(() -> false, 20); // the stopped download ends meanwhile
            ask.findViewById(button).performClick();
            Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            ShadowLooper.idleMainLooper();
            Intent opened = shadowOf(list).getNextStartedActivity();
            // Yes leaves no surah screen and no 112/4.png, while no lets the download finish and
            // the surah opens.
            if (button == R.id.btn_dialog_yes) {
                assertNull(opened);
                assertFalse(new File(SURAS, "112/4.png").exists());
            } else {
                assertEquals(SurahActivity.class.getName(), opened.getComponent().getClassName());
            }
        }
    }
}
