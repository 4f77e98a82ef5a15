/*
 * Shows the surah list as a two-column grid that the user moves through in pages of ten with two
 * buttons, instead of scrolling. onCreate reloads the shared SingletonSurahList from AmmaDb, sizes
 * the views from the screen, attaches the adapter and grid, then splits the adapter positions into
 * pages. constuctPages must run after the list is filled, because it reads the list's size.
 * onResume hides the views, installs the page buttons' listeners and brings the views back with an
 * animation 200 ms later. Both buttons move currentPage through pages, and the top button turns
 * from a titled button into an up arrow while the user is off page 0.
 */
package com.dalneren.juzamma;

import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.dalneren.juzamma.miscellaneous.AmmaDb;
import com.dalneren.juzamma.miscellaneous.JuzAmmaApp;
import com.dalneren.juzamma.miscellaneous.SurahRvGridSpacingItemDecoration;
import com.dalneren.juzamma.miscellaneous.adapter.SurahListAdapter;
import com.dalneren.juzamma.miscellaneous.datatypes.SingletonSurahList;

import java.util.ArrayList;

public class SurahListActivity extends AppCompatActivity {

    AmmaDb db = null;
    SingletonSurahList suras;
    SurahListAdapter adapter;
    RecyclerView recyclerViewSurah;
    Button buttonTop;
    Button buttonBottom;
    /**
     * Index into pages. It is not reset on resume, so the page position lasts as long as the
     * activity.
     */
    private int currentPage = 0;
    /**
     * Positions per page; with 2 columns, 10 positions fill five grid rows.
     */
    private int itemCountSinglePage = 10;
    /**
     * Each inner list holds the adapter positions of one page, as built by constuctPages.
     */
    ArrayList<ArrayList<Integer>> pages;
    /**
     * Top button size saved before its first change to the arrow; 0 means not saved yet. The saved
     * values are the screen-scaled ones set in surahListActivityInitDecoration.
     */
    private int topButtonNormalW;
    private int topButtonNormalH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_surah_list);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        db = new AmmaDb(this);
        // Cleared first, so that coming back to this screen does not append the suras a second
        // time.
        SingletonSurahList.getInstance().getArray().clear();
        SingletonSurahList.getInstance().appendAll(db.fetchAllSuras());
        // Must run before the adapter and decoration code, which use the view fields it sets.
        initControls();

        adapter = new SurahListAdapter(this, SingletonSurahList.getInstance().getArray());
        recyclerViewSurah.setAdapter(adapter);
        surahListActivityInitDecoration();

        constuctPages();

        // Turns off StrictMode's thread checks, so disk or network work on the main thread is not
        // flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        JuzAmmaApp.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        JuzAmmaApp.activityResumed();

        // Views start hidden, so the delayed bounce-in at the end of this method is their first
        // appearance after each resume.
        buttonBottom.setVisibility(View.INVISIBLE);
        buttonTop.setVisibility(View.INVISIBLE);
        recyclerViewSurah.setVisibility(View.INVISIBLE);

        buttonBottom.setOnClickListener((view) -> {
            GridLayoutManager glm = (GridLayoutManager) recyclerViewSurah.getLayoutManager();
            // Checked before the increment, so this morph happens only when leaving page 0. The
            // top button's original size is saved here, once, so the return to page 0 can restore
            // it; a later tap may come before that restore and find the arrow's size.
            if (currentPage == 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonTop.getLayoutParams();
                if (topButtonNormalW == 0) {
                    topButtonNormalW = params.width;
                    topButtonNormalH = params.height;
                }

                YoYo.with(Techniques.RotateOutUpLeft)
                        .duration(300)
                        .playOn(buttonTop);

                // Runs 350 ms later, just after the 300 ms rotate-out. The text and background
                // therefore swap while the button is out of view, and the arrow takes the bottom
                // button's size.
                new Handler().postDelayed(
                        () -> {
                            buttonTop.setText("");
                            buttonTop.setBackground(ContextCompat.getDrawable(this, R.drawable.surah_list_up_button));
                            params.width = buttonBottom.getWidth();
                            params.height = buttonBottom.getHeight();
                            YoYo.with(Techniques.RotateInDownRight)
                                    .duration(400)
                                    .playOn(buttonTop);
                        },
                        350);
            }

            // Moves to the next page and scrolls its first position to the top; page 3 gets a 4
            // pixel offset and the others none. On the last page, or when pages is empty, the grid
            // just shakes.
            if (currentPage < pages.size() - 1) {
                ArrayList<Integer> refPage = pages.get(++currentPage);
                if (currentPage == 3) glm.scrollToPositionWithOffset(refPage.get(0), 4);
                else                  glm.scrollToPositionWithOffset(refPage.get(0), 0);
                YoYo.with(Techniques.BounceInUp)
                        .duration(1_000)
                        .repeat(0)
                        .playOn(recyclerViewSurah);
            } else {
                // animation sign that the end of the list is reached
                YoYo.with(Techniques.RubberBand)
                        .duration(800)
                        .repeat(0)
                        .playOn(recyclerViewSurah);
            }
        });

        buttonTop.setOnClickListener((view) -> {
            GridLayoutManager glm = (GridLayoutManager) recyclerViewSurah.getLayoutManager();
            // Mirrors the bottom button: it goes back one page, and on reaching page 0 it restores
            // the saved size, the title text and the blue background.
            if (currentPage > 0) {
                ArrayList<Integer> refPage = pages.get(--currentPage);

                glm.scrollToPositionWithOffset(refPage.get(0), 0);
                YoYo.with(Techniques.BounceInDown)
                        .duration(1_000)
                        .repeat(0)
                        .playOn(recyclerViewSurah);

                if (currentPage == 0) {
                    YoYo.with(Techniques.RollOut)
                            .duration(500)
                            .playOn(buttonTop);

                    // The 550 ms delay lets the 500 ms roll-out finish before the button is
                    // rebuilt.
                    new Handler().postDelayed(
                            () -> {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonTop.getLayoutParams();
                                params.width = topButtonNormalW;
                                params.height = topButtonNormalH;
                                buttonTop.setText(getString(R.string.daftar_surat));
                                buttonTop.setBackground(ContextCompat.getDrawable(this, R.drawable.surah_list_blue_button));
                                YoYo.with(Techniques.StandUp)
                                        .duration(200)
                                        .playOn(buttonTop);
                            },
                            550);
                }
            } else {
                // animation sign that the start of the list is reached
                YoYo.with(Techniques.RubberBand)
                        .duration(800)
                        .repeat(0)
                        .playOn(recyclerViewSurah);
            }
        });

        // After 200 ms, the three views are shown and slide in together.
        new Handler().postDelayed(
                () -> {
                    buttonBottom.setVisibility(View.VISIBLE);
                    buttonTop.setVisibility(View.VISIBLE);
                    recyclerViewSurah.setVisibility(View.VISIBLE);

                    YoYo.with(Techniques.BounceInLeft)
                            .duration(700)
                            .repeat(0)
                            .playOn(buttonTop);

                    YoYo.with(Techniques.BounceInLeft)
                            .duration(700)
                            .repeat(0)
                            .playOn(recyclerViewSurah);

                    YoYo.with(Techniques.BounceInLeft)
                            .duration(700)
                            .repeat(0)
                            .playOn(buttonBottom);
                },
                200);
    }

    @Override
    public void onBackPressed() {
        // Plays the 700 ms take-off animation on all three views, and leaves 720 ms later, once
        // the animation has finished.
        YoYo.with(Techniques.TakingOff)
                .duration(700)
                .repeat(0)
                .playOn(buttonTop);

        YoYo.with(Techniques.TakingOff)
                .duration(700)
                .repeat(0)
                .playOn(recyclerViewSurah);

        YoYo.with(Techniques.TakingOff)
                .duration(700)
                .repeat(0)
                .playOn(buttonBottom);

        new Handler().postDelayed(
                () -> {
                    super.onBackPressed();
                    finish();
                },
                720);
    }

    /**
     * Splits positions 0..size-1 into lists of itemCountSinglePage. With 37 suras, pageCount is
     * ceil(3.7) = 4, giving 0-9, 10-19, 20-29 and 30-36. The early return adds the current page as
     * soon as the final position is placed, so a partial page is kept and no empty page is added.
     * With 30 suras it returns after 20-29, giving three pages, and an empty list gives no pages.
     */
    void constuctPages() {
        int index = 0;
        int pageCount = (int) Math.ceil( SingletonSurahList.getInstance().getArray().size() / (double )itemCountSinglePage);

        pages = new ArrayList<ArrayList<Integer>>();
        for(int page = 0; page < pageCount; ++page) {
            ArrayList<Integer> pageItems = new ArrayList<Integer>();
            for(int i = 0; i < itemCountSinglePage; ++i) {
                pageItems.add(index++);
                if (index >= SingletonSurahList.getInstance().getArray().size())
                {
                    pages.add(pageItems);
                    return;
                }
            }
            pages.add(pageItems);
        }
    }

    private void initControls() {
        buttonBottom = findViewById(R.id.button_bottom);
        buttonTop = findViewById(R.id.button_top);
        recyclerViewSurah = findViewById(R.id.rvSurahList);
    }

    /**
     * Sizes the top button, the grid and the bottom button as fractions of the screen's pixel
     * size, then sets up a two-column grid with spacing. Each constant is cast to float before
     * widening, and (int) truncates. On a 2000 px-tall screen the top button is 0.0879 × 2000 =
     * 175.8, so 175 px tall; on a 1000 px-wide screen it is 396 px wide.
     */
    private void surahListActivityInitDecoration() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonTop.getLayoutParams();
        params.width = (int)(width * (double)(float)0.39629629629629629632);             // 214 / 540
        params.height = (int)(height * (double)(float)0.08790016);
        params.topMargin = (int)(height * (double)(float)0.34508952322627017278);
        params.bottomMargin = (int)(height * (double)(float)0.01193705935569428450);
        buttonTop.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) recyclerViewSurah.getLayoutParams();
        params.width = (int)(width * (double)(float)0.87962962962962962960);             // 475 / 540
        params.height = (int)(height * (double)(float)0.41345632074843779014);
        params.leftMargin = (int)(width * (double)(float)0.18518518518518518516);        // 100 / 540
        recyclerViewSurah.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) buttonBottom.getLayoutParams();
        params.height = (int)(height * (double)(float)0.08681498281191031246);
        // Same value as the height, so the bottom button is square.
        params.width = params.height;
        params.topMargin = (int)(height * (double)(float)0.02061855670103092776);
        params.bottomMargin = (int)(height * (double)(float)0.02712968479512277345);
        buttonBottom.setLayoutParams(params);

        int spanCount = 2; // 2 columns
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
        recyclerViewSurah.setLayoutManager(gridLayoutManager);

        // Vertical and horizontal gaps between grid cells, also scaled from the screen size.
        int spacingV = (int)(height * (double)(float)0.00542593584505132187);
        int spacingH = (int)(width * (double)(float)0.0277777777777777777778);             // 15/540
        recyclerViewSurah.addItemDecoration(new SurahRvGridSpacingItemDecoration(spanCount, spacingV, spacingH));
    }
}
