/*
 * Checks the surah screen: the colour of its label, its rows, the order of recitation and its
 * highlighting, and the prompt shown for presses while reciting. It also covers skipping
 * unreadable audio, muting, and how the screen is left. Each test opens the screen with the extras
 * the list would give, with the surah's files already in the app's suras folder. Their audio is
 * registered as 200 ms clips, and each start is logged to played with the player's volume. Rows
 * are looked up through the RecyclerView after a short looper run, and backgrounds are compared by
 * drawable constant state.
 */
package com.dalneren.juzamma;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalneren.juzamma.miscellaneous.SingletonMp3SurahReciterTask;
import com.dalneren.juzamma.miscellaneous.SingletoneIntroPlayerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SurahActivityTest {
    /**
     * Each entry records one audio start, as a path below suras/ and a volume such as "112/1.mp3
     * 0.0"; the list is cleared on every open.
     */
    final List<String> played = new ArrayList<>();
    ActivityController<SurahActivity> controller;
    SurahActivity surah;

    @Before
    public void start() throws Exception {
        Host.setUp(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() throws Exception {
        Host.reset();
    }

    /** Opens the surah screen with the extras that SurahListAdapter gives it, its files downloaded. */
    void open(String name, int chapter, int verses) throws Exception {
        played.clear();
        Host.writeSurahFiles(new File(Host.DATA, "suras"), chapter, verses);
        Context app = RuntimeEnvironment.getApplication();
        Host.registerSurahAudio(app, chapter, verses, played);
        Intent intent = new Intent(app, SurahActivity.class)
                .putExtra(app.getString(R.string.KEY_SURAH_NAME), name)
                .putExtra(app.getString(R.string.KEY_SURAH_NO), chapter)
                .putExtra(app.getString(R.string.KEY_AYAH_COUNT), verses);
        controller = Robolectric.buildActivity(SurahActivity.class, intent).setup();
        surah = controller.get();
        // 100 ms of looper time let the list lay out its rows before a test reads them.
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
    }

    View row(int position) {
        RecyclerView rv = surah.findViewById(R.id.rvSurah);
        // The looper runs briefly so that rows changed by recitation are rebound before their
        // holder is looked up.
        ShadowLooper.idleMainLooper(20, MILLISECONDS);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    boolean looks(View view, int drawable) {
        // Two drawables from the same resource share one constant state, so equal states tell
        // which resource a view's background came from.
        return ContextCompat.getDrawable(surah, drawable).getConstantState() == view.getBackground().getConstantState();
    }

    boolean reciting() {
        return SingletonMp3SurahReciterTask.getInstance().isReciting();
    }

    void press(int id) {
        surah.findViewById(id).performClick();
        // Idling the looper runs any dialog or state change the click posted.
        ShadowLooper.idleMainLooper();
    }

    /** Answers the adab prompt that a press while reciting shows. */
    void answer(int button) {
        Dialog ask = ShadowDialog.getLatestDialog();
        // Both the prompt text and the yes button label are checked, so that a wrong dialog fails
        // here instead of being answered.
        assertEquals(surah.getString(R.string.text_prompt_recite_adab),
                ((TextView) ask.findViewById(R.id.text_dialog_yes_no_prompt)).getText().toString());
        assertEquals("SAYA PAHAM", ((TextView) ask.findViewById(R.id.btn_dialog_yes)).getText().toString());
        ask.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        // Drops the volume and keeps only the path of each start.
        for (String p : played) names.add(p.split(" ")[0]);
        return names;
    }

    @Test
    public void showsNameOnItsColourBackgroundAndABismillahRowThenOneRowPerAyah() throws Exception {
        open("Al-Ikhlas", 112, 4);
        TextView label = surah.findViewById(R.id.text_surah_name);
        assertEquals("Al-Ikhlas", label.getText().toString());
        assertTrue(looks(label, R.drawable.surah_list_pink_button_no_shadow));
        assertNotNull(surah.findViewById(R.id.layout_surah).getBackground());

        RecyclerView rv = surah.findViewById(R.id.rvSurah);
        // Four ayahs plus a bismillah row give 5 rows: row 0, the bismillah, hides its number,
        // while row 3 shows ayah 3 and its image.
        assertEquals(5, rv.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.text_ayah_no).getVisibility());
        assertEquals("3", ((TextView) row(3).findViewById(R.id.text_ayah_no)).getText().toString());
        assertNotNull(((ImageView) row(3).findViewById(R.id.ayah_content)).getDrawable());
    }

    @Test
    public void labelIsBlueForOddMultiplesOfThreeAndGreenForOtherOddChapters() throws Exception {
        // 81 is odd and a multiple of three (3 × 27), so its label is blue; 79 is odd but not a
        // multiple of three, so its label is green.
        open("At-Takwir", 81, 2);
        assertTrue(looks(surah.findViewById(R.id.text_surah_name), R.drawable.surah_list_blue_button_no_shadow));
        // The first screen is destroyed before the second one opens for the other chapter.
        controller.pause().stop().destroy();
        open("An-Nazi'at", 79, 2);
        assertTrue(looks(surah.findViewById(R.id.text_surah_name), R.drawable.surah_list_green_button_no_shadow));
    }

    @Test
    public void playRecitesFromTheFirstVisibleRowHighlightingEachThenPressingAsksFirst() throws Exception {
        open("Al-Ikhlas", 112, 4);
        press(R.id.button_play_pause);
        assertTrue(looks(surah.findViewById(R.id.button_play_pause), R.drawable.surah_button_pause));
        // Two starts, 0.mp3 and then ayah 1, mean that row 1 is being recited and highlighted,
        // while the bismillah row is not.
        Host.waitFor(() -> played.size() == 2);
        assertTrue(looks(row(1).findViewById(R.id.layout_ayah_right), R.drawable.item_surah_ayah_reciting_bg));
        assertTrue(looks(row(0).findViewById(R.id.layout_ayah_right), R.drawable.item_surah_ayah_no_recite_bg));

        press(R.id.button_play_pause);
        // Answering no leaves the recitation running to its end.
        answer(R.id.btn_dialog_no);
        assertTrue(reciting());
        Host.waitFor(() -> !reciting());
        ShadowLooper.idleMainLooper();
        // A full run plays 0.mp3 for the bismillah row and then every ayah in order; afterwards
        // the highlight is cleared and the button shows play again.
        assertEquals(Arrays.asList("0.mp3", "112/1.mp3", "112/2.mp3", "112/3.mp3", "112/4.mp3"), names());
        assertTrue(looks(row(4).findViewById(R.id.layout_ayah_right), R.drawable.item_surah_ayah_no_recite_bg));
        assertTrue(looks(surah.findViewById(R.id.button_play_pause), R.drawable.surah_button_play));

        press(R.id.button_play_pause);
        // A sixth start means the second recitation has begun; answering yes stops it before any
        // further start, so the count stays at 6.
        Host.waitFor(() -> played.size() == 6);
        SingletonMp3SurahReciterTask running = SingletonMp3SurahReciterTask.getInstance();
        press(R.id.button_play_pause);
        answer(R.id.btn_dialog_yes);
        Host.waitFor(() -> !running.isReciting());
        assertFalse(running.isReciting());
        assertEquals(6, played.size());
        assertTrue(looks(surah.findViewById(R.id.button_play_pause), R.drawable.surah_button_play));
    }

    @Test
    public void chapterOneHasNoBismillahRowAndRecitesTaawudzThenAyahsTwoToSeven() throws Exception {
        open("Al-Fatihah", 1, 7);
        // Chapter 1 has seven rows, one per ayah, and row 0 is ayah 1 with its number shown.
        assertEquals(7, ((RecyclerView) surah.findViewById(R.id.rvSurah)).getAdapter().getItemCount());
        assertEquals("1", ((TextView) row(0).findViewById(R.id.text_ayah_no)).getText().toString());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.text_ayah_no).getVisibility());
        assertTrue(looks(surah.findViewById(R.id.text_surah_name), R.drawable.surah_list_green_button_no_shadow));

        press(R.id.button_play_pause);
        Host.waitFor(() -> !reciting() && played.size() > 0);
        // The recitation opens with taawudz_basmallah.mp3 in place of ayah 1's audio, then plays
        // ayahs 2 to 7.
        assertEquals(Arrays.asList("taawudz_basmallah.mp3", "1/2.mp3", "1/3.mp3", "1/4.mp3", "1/5.mp3",
                "1/6.mp3", "1/7.mp3"), names());
    }

    @Test
    public void tappingAnAyahRecitesFromItAndAsksFirstWhileReciting() throws Exception {
        open("Al-Ikhlas", 112, 4);
        // Tapping row 3 starts at ayah 3, and tapping row 2 while it plays asks first; yes then
        // recites from ayah 2 to the end, giving 3, 2, 3, 4.
        row(3).findViewById(R.id.ayah_content).performClick();
        Host.waitFor(() -> played.size() == 1);
        row(2).findViewById(R.id.ayah_content).performClick();
        answer(R.id.btn_dialog_yes);
        Host.waitFor(() -> !reciting() && played.size() > 1);
        assertEquals(Arrays.asList("112/3.mp3", "112/2.mp3", "112/3.mp3", "112/4.mp3"), names());
    }

    @Test
    public void anAyahWhoseAudioCannotBeOpenedIsSkipped() throws Exception {
        open("Al-Ikhlas", 112, 4);
        // An exception registered for 112/2.mp3 makes that player fail to open; the recitation
        // goes on with ayah 3 and ends normally, with the play icon back.
        ShadowMediaPlayer.addException(DataSource.toDataSource(surah, Uri.fromFile(new File(Host.DATA + "suras/112/2.mp3"))),
                new IOException("unreadable"));
        press(R.id.button_play_pause);
        Host.waitFor(() -> !reciting() && played.size() > 0);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("0.mp3", "112/1.mp3", "112/3.mp3", "112/4.mp3"), names());
        assertTrue(looks(surah.findViewById(R.id.button_play_pause), R.drawable.surah_button_play));
    }

    @Test
    public void soundButtonMutesAndUnmutesForTheNextAyahs() throws Exception {
        open("Al-Ikhlas", 112, 4);
        press(R.id.button_play_pause);
        Host.waitFor(() -> played.size() == 1);
        // Muting after the first start makes ayahs 1 and 2 start at volume 0.0, and unmuting after
        // the third start gives 1.0 to ayahs 3 and 4.
        press(R.id.button_sound);
        Host.waitFor(() -> played.size() == 3);
        press(R.id.button_sound);
        Host.waitFor(() -> !reciting() && played.size() > 3);
        assertEquals(Arrays.asList("0.mp3 1.0", "112/1.mp3 0.0", "112/2.mp3 0.0", "112/3.mp3 1.0", "112/4.mp3 1.0"),
                played);
    }

    /** Back closes at once, or asks first while reciting; closing starts the intro again; pausing stops and closes. */
    @Test
    public void leavingTheSurahScreen() throws Exception {
        open("Al-Ikhlas", 112, 4);
        // Without a recitation running, Back finishes at once, and once the screen is destroyed
        // the intro task's status is RUNNING.
        surah.onBackPressed();
        assertTrue(surah.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(AsyncTask.Status.RUNNING, SingletoneIntroPlayerTask.checkInstance().getStatus());
        // Each of the three cases starts from a reset host, so no reciter or intro task carries
        // over between them.
        Host.reset();

        open("Al-Ikhlas", 112, 4);
        press(R.id.button_play_pause);
        Host.waitFor(() -> played.size() == 1);
        surah.onBackPressed();
        // While reciting, Back only shows the adab prompt; yes finishes the screen, and the
        // reciter then stops.
        assertFalse(surah.isFinishing());
        answer(R.id.btn_dialog_yes);
        assertTrue(surah.isFinishing());
        Host.waitFor(() -> !reciting());
        assertFalse(reciting());
        Host.reset();

        open("Al-Ikhlas", 112, 4);
        press(R.id.button_play_pause);
        Host.waitFor(() -> played.size() == 1);
        controller.pause();
        Host.waitFor(() -> !reciting());
        assertFalse(reciting());
        assertTrue(surah.isFinishing());
        // Restarting the stopped screen is what leads to the front screen, checked through the
        // next activity it started.
        controller.stop().restart();
        assertEquals(FrontActivity.class.getName(),
                shadowOf(surah).getNextStartedActivity().getComponent().getClassName());
    }
}
