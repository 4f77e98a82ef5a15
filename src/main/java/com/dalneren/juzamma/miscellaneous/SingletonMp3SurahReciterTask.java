/*
 * Plays a surah's ayah recordings one after another on a background thread while highlighting, and
 * scrolling to, the matching row of the rvSurah list. The task lives in a static field:
 * getInstance reuses it, and getCleanInstance replaces it. A new recitation needs the replacement,
 * because an AsyncTask runs only once and allowRecite is never set back to true. doInBackground
 * walks the playlist, and uReciteMp3 creates, plays and waits out one clip per position.
 * stopRecite clears allowRecite, which ends both loops, then resets the button and highlights
 * through onPostExecute.
 */
package com.dalneren.juzamma.miscellaneous;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalneren.juzamma.R;
import com.dalneren.juzamma.miscellaneous.adapter.SurahAyahAdapter;
import com.dalneren.juzamma.miscellaneous.datatypes.Surah;

import java.io.File;
import java.util.ArrayList;

public class SingletonMp3SurahReciterTask extends AsyncTask<Object, Integer, Integer> {

    private static SingletonMp3SurahReciterTask mInstance = null;

    public static SingletonMp3SurahReciterTask getInstance() {
        if (mInstance == null) {
            mInstance = new SingletonMp3SurahReciterTask();
        }
        return mInstance;
    }

    public static SingletonMp3SurahReciterTask getCleanInstance() {
        mInstance = null;
        mInstance = new SingletonMp3SurahReciterTask();
        return mInstance;
    }

    Context context;
    /**
     * True only while doInBackground is walking the playlist.
     */
    boolean isReciting = false;

    public boolean isReciting() {
        return this.isReciting;
    }

    MediaPlayer mp;
    Surah surah;
    ArrayList<Integer> surahPlaylist;
    boolean allowRecite = true;
    /**
     * Adapter position highlighted last, or -1 when none, so its highlight can be cleared before
     * the next one is set.
     */
    int prevReciteIndex = -1;

    @Override
    protected Integer doInBackground(Object... params) {
        // Expected params: an Activity holding rvSurah and button_play_pause, the Surah, and a
        // list of adapter positions to recite in order.
        context = (Context) params[0];
        surah = (Surah) params[1];
        surahPlaylist = (ArrayList<Integer>) params[2];

        RecyclerView rvSurah = ((Activity) context).findViewById(R.id.rvSurah);
        LinearLayoutManager lmSurah = (LinearLayoutManager) rvSurah.getLayoutManager();
        isReciting = true;
        prevReciteIndex = -1;

        for (Integer index : surahPlaylist) {
            if (!allowRecite) {
                break;
            }

            lmSurah.findViewByPosition(index);
            // scroll the ayah into view when it is not fully visible
            if (index < lmSurah.findFirstCompletelyVisibleItemPosition() || index > lmSurah.findLastCompletelyVisibleItemPosition()) {
                ((Activity) context).runOnUiThread(() -> {
                    lmSurah.scrollToPositionWithOffset(index, 0);
                });

                if (prevReciteIndex != -1) {
                    ayahBackgroundColorReciting(prevReciteIndex, false);
                }

                ayahBackgroundColorReciting(index, true);
            } else {
                if (prevReciteIndex != -1) {
                    ayahBackgroundColorReciting(prevReciteIndex, false);
                }

                ayahBackgroundColorReciting(index, true);
            }

            boolean isSucceed = uReciteMp3(surah, index);
            // Only clips that played to the end count; a missing file or a stop does not.
            recitedAyahCount = isSucceed ? recitedAyahCount + 1 : recitedAyahCount;
            prevReciteIndex = index;


            if (!allowRecite) {
                break;
            } else {
                publishProgress(recitedAyahCount);
            }
        }

        isReciting = false;
        return recitedAyahCount;
    }

    /**
     * Sets the adapter's reciting flag for one position and redraws the whole list, posted to the
     * UI thread.
     */
    private void ayahBackgroundColorReciting(int index, boolean isReciting) {
        ((Activity) context).runOnUiThread(() -> {

            RecyclerView rvSurah = ((Activity) context).findViewById(R.id.rvSurah);
            SurahAyahAdapter surahAyahAdapter = ((SurahAyahAdapter) rvSurah.getAdapter());
            surahAyahAdapter.setRecitingStatus(index, isReciting);
            surahAyahAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Plays the intro.mp3 asset on a loop at full volume, replacing any current player; it reads
     * context, which only doInBackground sets.
     */
    public void playIntro() {

        // The player of an earlier call is released before it is replaced.
        if (mp != null) {
            mp.release();
        }
        mp = new MediaPlayer();
        try {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
                mp = new MediaPlayer();
            }

            AssetFileDescriptor afd = context.getAssets().openFd("intro.mp3");
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.setLooping(true);
            mp.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    boolean isMute = false;
    int recitedAyahCount;

    public boolean isMute() {
        return isMute;
    }

    /**
     * Synchronized with the release in uReciteMp3, so the volume is not set on a player being
     * released. The flag is kept because each new clip calls mute with it and so gets the same
     * setting.
     */
    public synchronized void mute(boolean doMute) {
        if (mp != null) {
            mp.setVolume(doMute ? 0f : 1f, doMute ? 0f : 1f);
        }
        isMute = doMute;
    }

    /**
     * Should run on the UI thread: it calls onPostExecute directly, and onPostExecute touches
     * views without posting. A cancelled task does not get onPostExecute, so cancel(true) alone
     * would leave the button and highlights unchanged.
     */
    public void stopRecite() {
        allowRecite = false;
        try {
            mp.stop();
        } catch (Exception ex) {
        }

        cancel(true);
        onPostExecute(recitedAyahCount);
    }

    @Override
    protected void onPostExecute(Integer result) {

        Button btn = ((Activity) context).findViewById(R.id.button_play_pause);
        btn.setTag("false");
        btn.setBackground(ContextCompat.getDrawable(this.context, R.drawable.surah_button_play));

        // Chapter 1 has one row per verse, and other chapters have an extra row at position 0, so
        // a 4-verse surah other than chapter 1 clears positions 0 to 4.
        int totalAyah = surah.getChapterNumber() == 1 ? surah.getVerseCount() : surah.getVerseCount() + 1;

        ((Activity) context).runOnUiThread(() -> {
            RecyclerView rvSurah = ((Activity) context).findViewById(R.id.rvSurah);
            SurahAyahAdapter surahAyahAdapter = ((SurahAyahAdapter) rvSurah.getAdapter());

            for (int i = 0; i < totalAyah; i++) {
                surahAyahAdapter.setRecitingStatus(i, false);
            }
            surahAyahAdapter.notifyDataSetChanged();
        });

        prevReciteIndex = -1;
    }

    private boolean uReciteMp3(Surah surah, int ayahIndex) {

        // For chapter 1, position 0 plays taawudz_basmallah.mp3 and position i plays i+1.mp3; for
        // other chapters, position 0 plays the shared 0.mp3 and position i plays i.mp3. Example:
        // chapter 112 position 2 plays suras/112/2.mp3, chapter 1 position 2 plays suras/1/3.mp3.
        if (surah.getChapterNumber() == 1) {
            if (ayahIndex == 0) {
                mp = MediaPlayer.create(context, Uri.fromFile(new File("/data/data/com.dalneren.juzamma/suras/taawudz_basmallah.mp3")));
            } else {
                mp = MediaPlayer.create(context, Uri.fromFile(new File("/data/data/com.dalneren.juzamma/suras/" + surah.getChapterNumber() + "/" + (ayahIndex + 1) + ".mp3")));
            }
        } else {
            if (ayahIndex == 0) {
                mp = MediaPlayer.create(context, Uri.fromFile(new File("/data/data/com.dalneren.juzamma/suras/0.mp3")));
            } else {
                mp = MediaPlayer.create(context, Uri.fromFile(new File("/data/data/com.dalneren.juzamma/suras/" + surah.getChapterNumber() + "/" + ayahIndex + ".mp3")));
            }
        }

        // create gives null for a file that cannot be opened; that ayah is skipped.
        if (mp == null) {
            return false;
        }

        try {
            mp.prepare();
        } catch (Exception ex) {

        }

        mp.setVolume(1f, 1f);
        mute(this.isMute);
        mp.start();
        // wait until the ayah finishes or reciting is stopped
        while (mp.isPlaying() && allowRecite == true) {
        }
        // mute may be called from the UI thread meanwhile.
        synchronized (this) {
            mp.release();
            mp = null;
        }

        // A stop during the clip returns false, so the clip is not counted.
        if (allowRecite == true) {
            return true;
        }

        return false;
    }

}
