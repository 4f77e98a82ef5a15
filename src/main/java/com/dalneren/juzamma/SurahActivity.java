/*
 * Shows one surah's verses in a full-screen list that keeps the screen on, and drives its
 * recitation through the shared SingletonMp3SurahReciterTask. onCreate reads the surah number,
 * name and verse count from the launching intent, builds a Surah and a SurahAyahAdapter from them,
 * and wires the back, sound and play/pause buttons. The two toggle buttons keep their state as the
 * view tags "true" and "false", with a null tag read as "false". Play calls startSequentialRecite,
 * which recites from the row at the top of the list; stop, back and onPause each stop the task
 * first. The intro player is stopped on create and on resume, and restarted from a fresh instance
 * when this screen is destroyed.
 */
package com.dalneren.juzamma;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalneren.juzamma.miscellaneous.SingletonMp3SurahReciterTask;
import com.dalneren.juzamma.miscellaneous.SingletoneIntroPlayerTask;
import com.dalneren.juzamma.miscellaneous.adapter.SurahAyahAdapter;
import com.dalneren.juzamma.miscellaneous.datatypes.SingletonSurahList;
import com.dalneren.juzamma.miscellaneous.datatypes.Surah;

import java.util.ArrayList;

public class SurahActivity extends AppCompatActivity {

    /**
     * Filled from the intent extras in onCreate; surahNo and ayahCount are -1 when their extra is
     * absent.
     */
    String surahName;
    int surahNo;
    int ayahCount;
    SurahAyahAdapter adapter;
    ArrayList<String> ayahPaths;
    Surah surah;
    SingletonSurahList suras;
    /**
     * Mute choice kept apart from the task, because startSequentialRecite creates a fresh task
     * that has to be told it again.
     */
    boolean isMute = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_surah);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        surahName = intent.getStringExtra(getString(R.string.KEY_SURAH_NAME));
        surahNo = intent.getIntExtra(getString(R.string.KEY_SURAH_NO), -1);
        ayahCount = intent.getIntExtra(getString(R.string.KEY_AYAH_COUNT), -1);

        TextView surahNameLabel = findViewById(R.id.text_surah_name);

        // The colour is picked by divisibility: even numbers get pink, other multiples of 3 get
        // blue, and the rest get green. For example 78 is pink, 81 is blue and 79 is green. The -1
        // default is green, since -1 % 2 and -1 % 3 are both -1 in Java.
        if ((surahNo % 2 == 0) && (surahNo != 1))
            surahNameLabel.setBackground(ContextCompat.getDrawable(this, R.drawable.surah_list_pink_button_no_shadow));
        else
        if ((surahNo % 3 == 0) && (surahNo != 1))
            surahNameLabel.setBackground(ContextCompat.getDrawable(this, R.drawable.surah_list_blue_button_no_shadow));
        else
            surahNameLabel.setBackground(ContextCompat.getDrawable(this, R.drawable.surah_list_green_button_no_shadow));

        surahNameLabel.setText(surahName);

        LinearLayout layoutSurah = findViewById(R.id.layout_surah);
        // Per-surah background image read from the app's data directory; when the file is missing,
        // createFromPath returns null and the layout is left with no background.
        String path = "/data/data/com.dalneren.juzamma/suras/"+surahNo+"/bg.png";
        Drawable drawable = Drawable.createFromPath (path);
        layoutSurah.setBackground(drawable);
        
        // The same Surah object is later passed to the reciter in startSequentialRecite.
        surah = new Surah(surahNo, ayahCount, surahName);
        adapter = new SurahAyahAdapter(this, surah);

        // Attach the adapter to the RecyclerView to populate items
        RecyclerView rv = findViewById(R.id.rvSurah);
        rv.setAdapter(adapter);

        // Set layout manager to position the items
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setKeepScreenOn(true);

        Button backButton = findViewById(R.id.button_back);
        backButton.setOnClickListener((v) -> {
            onBackPressed();
        });

        Button soundButton = findViewById(R.id.button_sound);
        soundButton.setOnClickListener((v) -> {
            // A tag of "false" or null means sound is on; a tap flips the task's mute, the tag,
            // isMute and the icon together.
            String value = (String) soundButton.getTag();
            if (value == null) value = "false";

            // If mute throws IllegalStateException, it does so before the tag and isMute are
            // changed, so the button keeps its previous state.
            try {
                if (value.equals("false")) {
                    SingletonMp3SurahReciterTask.getInstance().mute(true);
                    soundButton.setTag("true");
                    isMute = true;
                    soundButton.setBackground(ContextCompat.getDrawable(this, R.drawable.surah_button_sound));
                } else {
                    SingletonMp3SurahReciterTask.getInstance().mute(false);
                    soundButton.setTag("false");
                    isMute = false;
                    soundButton.setBackground(ContextCompat.getDrawable(this, R.drawable.surah_button_sound_mute));
                }
            } catch (IllegalStateException ex) {
                // ignored
            }
        });

        Button playPauseButton = findViewById(R.id.button_play_pause);
        playPauseButton.setOnClickListener((v) -> {
            // A tag of "true" means a recitation was started from this button; null or "false"
            // means idle.
            String value = (String) playPauseButton.getTag();

            if (value == null) value = "false";
            if (value.equals("false")) {
                SingletonMp3SurahReciterTask task = SingletonMp3SurahReciterTask.getInstance();
                // Audio is already running while this button shows idle, so the user confirms
                // before it is replaced by a recitation from the visible row.
                if (task.isReciting()) {
                    YesNoDialog stopAlertDialog = new YesNoDialog(this, getString(R.string.text_prompt_recite_adab), "SAYA PAHAM", "BATALKAN");
                    // Transparent window background, so only the dialog layout's own drawable
                    // shows.
                    stopAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    stopAlertDialog.show();

                    // Looked up after show(), because YesNoDialog inflates its layout in onCreate,
                    // which show() triggers; before that, the lookup finds nothing.
                    TextView dialogText = stopAlertDialog.findViewById(R.id.text_dialog_yes_no_prompt);
                    dialogText.setTextSize(15);

                    Button dialogYesButton = stopAlertDialog.findViewById(R.id.btn_dialog_yes);
                    dialogYesButton.setOnClickListener((view)->{
                        if (task.isReciting())
                        {
                            task.stopRecite();
                        }
                        // Replaces the stopped task with a fresh instance before the new
                        // recitation begins.
                        SingletonMp3SurahReciterTask.getCleanInstance();
                        startSequentialRecite();
                        playPauseButton.setTag("true");
                        playPauseButton.setBackground(ContextCompat.getDrawable(this, R.drawable.surah_button_pause));
                        stopAlertDialog.dismiss();
                    });

                    Button dialogNoButton = stopAlertDialog.findViewById(R.id.btn_dialog_no);
                    dialogNoButton.setOnClickListener((view)->{
                        stopAlertDialog.dismiss();
                    });
                }
                else {
                    SingletonMp3SurahReciterTask.getInstance().mute(isMute);
                    startSequentialRecite();
                    playPauseButton.setTag("true");
                    playPauseButton.setBackground(ContextCompat.getDrawable(this, R.drawable.surah_button_pause));
                }
            }
            else {
                SingletonMp3SurahReciterTask task = SingletonMp3SurahReciterTask.getInstance();
                // While audio is still running, stopping needs confirmation. If the recitation has
                // already ended, the else branch resets the button to play at once, with no
                // dialog.
                if (task.isReciting()) {
                    YesNoDialog stopAlertDialog = new YesNoDialog(this, getString(R.string.text_prompt_recite_adab), "SAYA PAHAM", "BATALKAN");
                    stopAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    stopAlertDialog.show();

                    TextView dialogText = stopAlertDialog.findViewById(R.id.text_dialog_yes_no_prompt);
                    dialogText.setTextSize(15);

                    Button dialogYesButton = stopAlertDialog.findViewById(R.id.btn_dialog_yes);
                    dialogYesButton.setOnClickListener((view)->{
                        if (task.isReciting())
                        {
                            task.stopRecite();
                        }
                        SingletonMp3SurahReciterTask.getCleanInstance();
                        playPauseButton.setTag("false");
                        playPauseButton.setBackground(ContextCompat.getDrawable(this, R.drawable.surah_button_play));
                        stopAlertDialog.dismiss();
                    });

                    Button dialogNoButton = stopAlertDialog.findViewById(R.id.btn_dialog_no);
                    dialogNoButton.setOnClickListener((view)->{
                        stopAlertDialog.dismiss();
                    });
                }
                else {
                    SingletonMp3SurahReciterTask.getCleanInstance();
                    playPauseButton.setTag("false");
                    playPauseButton.setBackground(ContextCompat.getDrawable(this, R.drawable.surah_button_play));
                }
            }
        });

        // Stops the intro player if it is still playing when this screen opens.
        if (SingletoneIntroPlayerTask.getInstance().isPlaying())
            SingletoneIntroPlayerTask.getInstance().stopTask();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restarts the intro from a fresh instance, using the application context because this
        // activity is going away.
        SingletoneIntroPlayerTask.getCleanInstance().execute(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (SingletoneIntroPlayerTask.getInstance().isPlaying())
            SingletoneIntroPlayerTask.getInstance().stopTask();
    }

    /**
     * Recites from the row at the top of the list to the end. It finds the first fully visible
     * row, scrolls that row flush to the top, and builds the list of adapter positions from it. It
     * then starts a fresh reciter task with the current mute setting.
     */
    private void startSequentialRecite() {
        RecyclerView recyclerView = findViewById(R.id.rvSurah);
        LinearLayoutManager linearLayoutManager;
        linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        // When no row fits the list whole, the topmost partly visible row is taken.
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
            firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
        // Aligns the starting row to the top with no offset, so the first recited row is the one
        // at the top of the screen.
        linearLayoutManager.scrollToPositionWithOffset(firstVisibleItemPosition, 0);

        ArrayList<Integer> ayahOrder = new ArrayList<Integer>();
        // Surah 1 takes positions first..verseCount-1; other surahs take first..verseCount
        // inclusive, which is one more. With verseCount 5 and first row 2, surah 1 gives [2, 3, 4]
        // and the others give [2, 3, 4, 5].
        if (surah.getChapterNumber() == 1)
            for(int i = firstVisibleItemPosition; i < surah.getVerseCount(); ++i)
                ayahOrder.add(i);
        else for(int i = firstVisibleItemPosition; i <= surah.getVerseCount(); ++i)
                ayahOrder.add(i);

        SingletonMp3SurahReciterTask task = SingletonMp3SurahReciterTask.getCleanInstance();
        task.mute(isMute);
        task.execute(this, surah, ayahOrder);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends any recitation and finishes the activity, so this screen is not
        // kept on the back stack.
        if (SingletonMp3SurahReciterTask.getInstance().isReciting())
            SingletonMp3SurahReciterTask.getInstance().stopRecite();
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Opens FrontActivity instead of showing this surah again, closes this screen and stops
        // recitation.
        startActivity(new Intent(this, FrontActivity.class));
        finish();
        SingletonMp3SurahReciterTask.getInstance().stopRecite();
    }

    @Override
    public void onBackPressed() {
        // While reciting, back needs confirmation: Yes stops the task and closes the screen, and
        // No keeps both the screen and the audio.
        SingletonMp3SurahReciterTask instance = SingletonMp3SurahReciterTask.getInstance();
        if (instance.isReciting())
        {
            YesNoDialog stopAlertDialog = new YesNoDialog(this, getString(R.string.text_prompt_recite_adab), "SAYA PAHAM", "BATALKAN");
            stopAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            stopAlertDialog.show();

            TextView dialogText = stopAlertDialog.findViewById(R.id.text_dialog_yes_no_prompt);
            dialogText.setTextSize(15);

            Button dialogYesButton = stopAlertDialog.findViewById(R.id.btn_dialog_yes);
            dialogYesButton.setOnClickListener((view)->{
                stopAlertDialog.dismiss();
                instance.stopRecite();
                SingletonMp3SurahReciterTask.getInstance();
                finish();
            });

            Button dialogNoButton = stopAlertDialog.findViewById(R.id.btn_dialog_no);
            dialogNoButton.setOnClickListener((view)->{
                stopAlertDialog.dismiss();
            });
        }
        else
            finish();
    }
}
