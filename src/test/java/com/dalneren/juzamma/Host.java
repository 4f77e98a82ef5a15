package com.dalneren.juzamma;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.dalneren.juzamma.miscellaneous.JuzAmmaApp;
import com.dalneren.juzamma.miscellaneous.SingletonMp3SurahReciterTask;
import com.dalneren.juzamma.miscellaneous.SingletoneIntroPlayerTask;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part that a device does for the app: the media it can play, the app's data folder,
 * and the end of the app's background tasks between runs.
 */
final class Host {
    static final String DATA = "/data/data/com.dalneren.juzamma/";

    private Host() {
    }

    /**
     * The device's part before a start: the app's data folder, intro.mp3's asset descriptor made
     * playable (an asset is known by its offset in the package), and frames drawn as the clock runs.
     */
    static void setUp(Context context) throws IOException {
        new File(DATA, "databases").mkdirs();
        ShadowChoreographer.setPaused(true);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = context.getAssets().openFd("intro.mp3")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
    }

    /** Makes a downloaded file playable for the given length. */
    static void registerAudio(Context context, String path, int millis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(new File(path))),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** Runs the main looper, in clock steps, until the condition holds or ten seconds have passed. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Ends the app's background tasks and forgets its singletons, as a new process would. */
    static void reset() throws Exception {
        SingletoneIntroPlayerTask intro = SingletoneIntroPlayerTask.checkInstance();
        if (intro != null) intro.stopTask();
        SingletonMp3SurahReciterTask reciter = SingletonMp3SurahReciterTask.getInstance();
        if (reciter.isReciting()) reciter.stopRecite();
        for (Class<?> c : new Class<?>[]{SingletoneIntroPlayerTask.class, SingletonMp3SurahReciterTask.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        JuzAmmaApp.activityPaused();
        deleteTree(new File(DATA));
        ShadowLooper.idleMainLooper();
    }

    /** Writes the files that the server holds for a surah: shared ones, bg.png, and per ayah i.png and i.mp3. */
    static void writeSurahFiles(File root, int chapter, int verses) throws IOException {
        new File(root, chapter + "").mkdirs();
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(root, "0.png"));
        ImageIO.write(image, "png", new File(root, chapter + "/bg.png"));
        Files.write(new File(root, "0.mp3").toPath(), new byte[]{0});
        Files.write(new File(root, "taawudz_basmallah.mp3").toPath(), new byte[]{0});
        for (int i = 1; i <= verses; i++) {
            ImageIO.write(image, "png", new File(root, chapter + "/" + i + ".png"));
            Files.write(new File(root, chapter + "/" + i + ".mp3").toPath(), new byte[]{(byte) i});
        }
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
