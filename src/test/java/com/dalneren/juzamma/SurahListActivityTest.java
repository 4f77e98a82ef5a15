/*
 * Robolectric tests drive the surah list screen from start to finish: each test opens it through
 * the front screen's play button, then checks the database file on disk, the grid's buttons and
 * colours, the paging buttons and the back press. Host.setUp before each test and Host.reset after
 * it bracket the shared state, and the first-run test relies on the database file being absent
 * when it starts. Time passes only when the paused main looper is idled, so the delays chosen in
 * each test decide which scheduled steps have run when the assertions execute.
 */
package com.dalneren.juzamma;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalneren.juzamma.miscellaneous.AmmaDb;
import com.dalneren.juzamma.miscellaneous.datatypes.Surah;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SurahListActivityTest {
    /**
     * Path of the copied database below Host.DATA; whether it exists is how the tests tell a first
     * run from a later one.
     */
    static final File DB = new File(Host.DATA, "databases/surah.db");

    @Before
    public void start() throws Exception {
        Host.setUp(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() throws Exception {
        Host.reset();
    }

    /** Opens the list as the front screen's play button does. */
    static SurahListActivity openList() {
        Activity front = Robolectric.buildActivity(FrontActivity.class).setup().get();
        ShadowLooper.idleMainLooper(900, MILLISECONDS);
        // Intents recorded while the front screen started are cleared, so getNextStartedActivity
        // below returns the one fired by the click.
        shadowOf(front).clearNextStartedActivities();
        front.findViewById(R.id.button_play).performClick();
        // The 710 ms idle lets whatever the click schedules run before the started intent is read;
        // the further 1000 ms lets the list finish loading and laying out.
        ShadowLooper.idleMainLooper(710, MILLISECONDS);
        SurahListActivity list = Robolectric.buildActivity(SurahListActivity.class,
                shadowOf(front).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        return list;
    }

    static Button surahButton(RecyclerView rv, int position) {
        // RecyclerView binds holders only for rows that are laid out, so without the scroll
        // findViewHolderForAdapterPosition returns null for an off-screen row and the chained call
        // throws NullPointerException.
        rv.scrollToPosition(position);
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.button_surah);
    }

    @Test
    public void firstRunCopiesTheDatabaseAndListsChapterOneThenDescendingWithHiddenPlaceholders() {
        assertFalse(DB.exists());
        SurahListActivity list = openList();
        assertTrue(DB.exists());
        assertEquals("Memuat surah...", shadowOf((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());

        RecyclerView rv = list.findViewById(R.id.rvSurahList);
        // 40 items: chapter 1, then 37 chapters from An-Nas (114) down to An-Naba' (78) at
        // positions 1 to 37, which makes 38 real rows, then two invisible placeholders at 38 and
        // 39.
        assertEquals(40, rv.getAdapter().getItemCount());
        String[] names = {"Al-Fatihah", "An-Nas", "Al-Falaq", "Al-Ikhlas", "Al-Lahab"};
        boolean[] green = {true, false, false, true, true};
        for (int i = 0; i < names.length; i++) {
            Button b = surahButton(rv, i);
            assertEquals(names[i], b.getText().toString());
            int look = green[i] ? R.drawable.surah_list_green_button : R.drawable.surah_list_pink_button;
            assertSame(ContextCompat.getDrawable(list, look).getConstantState(), b.getBackground().getConstantState());
        }
        assertEquals("An-Naba'", surahButton(rv, 37).getText().toString());
        assertEquals(View.VISIBLE, surahButton(rv, 37).getVisibility());
        assertEquals(View.INVISIBLE, surahButton(rv, 38).getVisibility());
        assertEquals(View.INVISIBLE, surahButton(rv, 39).getVisibility());
    }

    @Test
    public void laterRunOpensTheCopyWithoutCopyingAgain() {
        SurahListActivity list = openList();
        // The copied file is edited directly; a fresh copy would restore the name of chapter 114,
        // so reading "diubah" at index 1 (the row after chapter 1) proves the existing copy was
        // opened, and the unchanged dialog count shows the fetch opened no progress dialog.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(DB.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        copy.execSQL("UPDATE surah SET name = ? WHERE chapter = ?", new Object[]{"diubah", 114});
        copy.close();
        int dialogs = ShadowDialog.getShownDialogs().size();

        List<Surah> suras = new AmmaDb(list).fetchAllSuras();
        assertEquals("diubah", suras.get(1).getSurahName());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pageButtonsScrollTenAtATimeAndBounceAtTheEnds() {
        SurahListActivity list = openList();
        RecyclerView rv = list.findViewById(R.id.rvSurahList);
        Button top = list.findViewById(R.id.button_top);
        Button bottom = list.findViewById(R.id.button_bottom);
        GridLayoutManager grid = (GridLayoutManager) rv.getLayoutManager();

        // Bottom presses move the first visible row from 0 to 10 to 20; the third cannot reach 30,
        // so it stops where row 39 is last visible, and the fourth changes nothing. Top presses
        // then read 20, 10, 0 and stay at 0.
        int[] first = new int[4];
        for (int press = 0; press < 4; press++) {
            bottom.performClick();
            ShadowLooper.idleMainLooper(1000, MILLISECONDS);
            first[press] = grid.findFirstVisibleItemPosition();
        }
        assertEquals(10, first[0]);
        assertEquals(20, first[1]);
        assertTrue(first[2] > 20 && grid.findLastVisibleItemPosition() == 39);
        assertEquals(first[2], first[3]);
        // Away from the top, the top button shows no text on the up-arrow drawable; back at row 0
        // it shows the list title on the blue background.
        assertEquals("", top.getText().toString());
        assertSame(ContextCompat.getDrawable(list, R.drawable.surah_list_up_button).getConstantState(),
                top.getBackground().getConstantState());

        for (int expected : new int[]{20, 10, 0, 0}) {
            top.performClick();
            ShadowLooper.idleMainLooper(1000, MILLISECONDS);
            assertEquals(expected, grid.findFirstVisibleItemPosition());
        }
        assertEquals(list.getString(R.string.daftar_surat), top.getText().toString());
        assertSame(ContextCompat.getDrawable(list, R.drawable.surah_list_blue_button).getConstantState(),
                top.getBackground().getConstantState());
    }

    @Test
    public void backTakesOffThenCloses() {
        SurahListActivity list = openList();
        list.onBackPressed();
        ShadowLooper.idleMainLooper(700, MILLISECONDS);
        // Not finishing after 700 ms but finishing after 720 ms places the close between those two
        // delays after the back press.
        assertFalse(list.isFinishing());
        ShadowLooper.idleMainLooper(20, MILLISECONDS);
        assertTrue(list.isFinishing());
    }
}
