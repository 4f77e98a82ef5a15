package com.dalneren.juzamma;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.List;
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

    /**
     * Makes a surah's downloaded audio playable, 200 ms a file; each start is noted in played as
     * the file's path below suras/ and the player's volume, such as "112/1.mp3 0.0".
     */
    static void registerSurahAudio(Context context, int chapter, int verses, List<String> played) {
        List<String> names = new ArrayList<>(Arrays.asList("0.mp3", "taawudz_basmallah.mp3"));
        for (int i = 1; i <= verses; i++) names.add(chapter + "/" + i + ".mp3");
        Set<MediaPlayer> started = Collections.newSetFromMap(new IdentityHashMap<>());
        for (String name : names) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(200, 0);
            info.scheduleEventAtOffset(1, (mp, shadow) -> {
                if (started.add(mp)) played.add(name + " " + shadow.getLeftVolume());
            });
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                    Uri.fromFile(new File(DATA + "suras/" + name))), info);
        }
    }

    /** Runs the main looper, in clock steps, until the condition holds or ten seconds have passed. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 200);
    }

    /** Runs the main looper for the given number of 50 ms steps, or until the condition holds. */
    static void waitFor(BooleanSupplier condition, int steps) throws InterruptedException {
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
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
        BufferedImage image = new BufferedImage(80, 8, BufferedImage.TYPE_INT_RGB);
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
