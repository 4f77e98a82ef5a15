/*
 * Keeps the looping intro.mp3 asset playing while the app's activity is visible and stops it while
 * it is not, using an AsyncTask loop that polls every 100 ms. The loop reads
 * JuzAmmaApp.isActivityVisible and calls playIntro or pause as needed. pause records the position
 * before stopIntro releases the player, and the next playIntro seeks back there. stopTask ends the
 * loop for good, after which getCleanInstance is needed for a new loop.
 */
package com.dalneren.juzamma.miscellaneous;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;

public class SingletoneIntroPlayerTask extends AsyncTask<Object, Object, Object> {

    private static SingletoneIntroPlayerTask mInstance = null;

    public static SingletoneIntroPlayerTask getInstance() {
        if (mInstance == null) {
            mInstance = new SingletoneIntroPlayerTask();
        }
        return mInstance;
    }

    /**
     * Returns the current instance without creating one, so it can be null.
     */
    public static SingletoneIntroPlayerTask checkInstance() {
        return mInstance;
    }

    public static SingletoneIntroPlayerTask getCleanInstance() {
        mInstance = null;
        mInstance = new SingletoneIntroPlayerTask();
        return mInstance;
    }

    Context context;

    MediaPlayer mp;

    /**
     * Synchronized like stopIntro, so it never reads a player that is being released on another
     * thread.
     */
    public synchronized boolean isPlaying() {

        if (mp != null) {
            return mp.isPlaying();
        }

        return false;
    }

    public synchronized void pause() {
        isPaused = true;
        if (mp != null) {
            pauseSeek = mp.getCurrentPosition();
        }
        stopIntro();
    }

    private void resume(int pausePosition) {
        if (mp != null) {
            if (!mp.isPlaying()) {
                mp.seekTo(pauseSeek);
                mp.start();
            }
        }
    }

    boolean isPaused = false;
    /**
     * volatile because stopTask writes it from another thread while the loop reads it.
     */
    volatile boolean allowRun = true;
    int pauseSeek = 0;

    @Override
    protected Object doInBackground(Object... params) {
        this.context = (Context) params[0];

        // play the intro while the activity is visible, pause it otherwise
        while (allowRun) {
            try {
                if (JuzAmmaApp.isActivityVisible() && !isPlaying()) {
                    playIntro();
                } else if (!JuzAmmaApp.isActivityVisible()) {
                    try {
                        Thread.sleep(700);

                        if (isPlaying() && !JuzAmmaApp.isActivityVisible()) {
                            pause();
                        }
                    } catch (InterruptedException e) {
                    }
                }
            } catch (IllegalStateException ex) {
            } finally {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }

        return null;
    }

    synchronized void playIntro() {
        // stopTask may have ended the task since the loop last looked.
        if (!allowRun) return;
        isPaused = false;
        // The player left by an earlier run is released before it is replaced.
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
            // Starts at 0.3 volume, or silent while muted. mute(false) later sets it to 1.0.
            mp.setVolume(0.3f, 0.3f);
            if (isMute) mp.setVolume(0f, 0f);
            mp.setLooping(true);
            // pauseSeek is set only by pause and not cleared here, so each restart continues from
            // the last pause point.
            if (pauseSeek > 0) {
                mp.seekTo(pauseSeek);
            }
            mp.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    boolean isMute = false;

    public boolean isMute() {
        return isMute;
    }

    public synchronized void mute(boolean doMute) {
        if (mp != null) {
            mp.setVolume(doMute ? 0f : 1f, doMute ? 0f : 1f);
        }
        isMute = doMute;
    }

    public synchronized void stopTask() {
        // Clearing allowRun ends the loop and makes any later playIntro return at once.
        allowRun = false;
        cancel(true);

        stopIntro();
    }

    public synchronized void stopIntro() {

        if (mp != null) {
            try {
                mp.reset();
                mp.prepare();
                mp.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // released whatever state the calls above left the player in
                mp.release();
                mp = null;
            }

        }
    }
}
