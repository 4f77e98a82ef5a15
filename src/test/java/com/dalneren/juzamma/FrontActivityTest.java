/*
 * Checks the front screen in several ways. It covers the sizes taken from the display, the
 * permission request made on start and the timed entrance of the views. It also covers the intro
 * sound that plays while a screen is visible and the play button's move to the surah list. Each
 * test sets up the host and builds the activity through resume, and Host.reset afterwards ends the
 * intro task and clears the singletons. Timing is checked by advancing the paused main looper by
 * fixed amounts of clock time.
 */
package com.dalneren.juzamma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.dalneren.juzamma.miscellaneous.SingletoneIntroPlayerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.Arrays;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

@RunWith(RobolectricTestRunner.class)
public class FrontActivityTest {
    /**
     * Kept so that tests can drive the screen's lifecycle: pause, resume, save state and destroy.
     */
    ActivityController<FrontActivity> controller;
    FrontActivity activity;

    @Before
    public void start() throws Exception {
        Host.setUp(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(FrontActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() throws Exception {
        Host.reset();
    }

    @Test
    public void laysOutFromDisplayAsksPermissionsAndAnimatesEntrances() {
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        View logo = activity.findViewById(R.id.image_front_logo);
        View play = activity.findViewById(R.id.button_play);
        View qori = activity.findViewById(R.id.text_qori);
        View salutation = activity.findViewById(R.id.text_qori_salutation);
        // Logo width and play button size are fixed fractions of the display's width and height,
        // truncated to int; the button is square.
        assertEquals((int) (display.widthPixels * 0.8638888597488403), logo.getLayoutParams().width);
        assertEquals((int) (display.heightPixels * (double) 0.08844276f), play.getLayoutParams().width);
        assertEquals(play.getLayoutParams().width, play.getLayoutParams().height);
        // The matching request code shows the last permission request came from this screen.
        assertEquals(FrontActivity.requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The views start invisible and appear in turn: the logo by 200 ms, the salutation by 800
        // ms, and the play button after 800 ms but by 900 ms.
        assertEquals(View.INVISIBLE, logo.getVisibility());
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(View.INVISIBLE, qori.getVisibility());
        ShadowLooper.idleMainLooper(600, MILLISECONDS);
        assertEquals(View.VISIBLE, salutation.getVisibility());
        assertEquals(View.INVISIBLE, play.getVisibility());
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    /** The system's answer, as a user gives it, to the screen's permission request: all denied. */
    void denyAll() {
        // The permission dialog is an activity started for result; its result carries the asked
        // names and one result per name as extras, here each set to denied.
        String[] names = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[names.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied));
    }

    @Test
    public void aDeniedStoragePermissionIsAskedAgainUnlessNeverToBeAskedAgain() {
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // With a rationale to show for the first permission, a denial makes the screen ask again,
        // so the last request becomes a new one.
        packages.setShouldShowRequestPermissionRationale(first.requestedPermissions[0], true);
        denyAll();
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());

        // made anew while that request is open, the screen's own request is answered empty at once
        Bundle state = new Bundle();
        // Saving state and building a new screen from it leaves the first request still unanswered
        // while the new screen starts.
        controller.saveInstanceState(state).pause().stop().destroy();
        activity = Robolectric.buildActivity(FrontActivity.class).setup(state).get();
        ShadowActivity.PermissionsRequest whileOpen = shadowOf(activity).getLastRequestedPermission();
        // Without a rationale, the denial counts as never to be asked again, so no further request
        // follows and the last request stays the same.
        packages.setShouldShowRequestPermissionRationale(first.requestedPermissions[0], false);
        denyAll();
        assertSame(whileOpen, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void introLoopsWhileVisibleAndPausesWhenNoScreenIs() throws Exception {
        // The intro task starts playing once the screen is visible; waitFor allows it up to ten
        // seconds.
        Host.waitFor(() -> SingletoneIntroPlayerTask.getInstance().isPlaying());
        assertTrue(SingletoneIntroPlayerTask.getInstance().isPlaying());
        // The private player is read by reflection so that its state can be checked after the
        // pause.
        Field player = SingletoneIntroPlayerTask.class.getDeclaredField("mp");
        player.setAccessible(true);
        MediaPlayer first = (MediaPlayer) player.get(SingletoneIntroPlayerTask.getInstance());
        shadowOf(first).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device's player

        // With the only screen paused, no screen is visible, so the intro must stop and its player
        // must reach END, the state of a released player.
        controller.pause();
        Host.waitFor(() -> !SingletoneIntroPlayerTask.getInstance().isPlaying());
        assertFalse(SingletoneIntroPlayerTask.getInstance().isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // Resuming makes a screen visible again, and the intro has to play again with a new start.
        controller.resume();
        Host.waitFor(() -> SingletoneIntroPlayerTask.getInstance().isPlaying());
        assertTrue(SingletoneIntroPlayerTask.getInstance().isPlaying());
    }

    @Test
    public void playButtonOpensSurahListAfterItsAnimation() {
        // After 900 ms every entrance animation has finished, so the play button is shown; the
        // starts recorded so far are cleared so that only the click's start is seen.
        ShadowLooper.idleMainLooper(900, MILLISECONDS);
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.button_play).performClick();
        // Nothing starts within 700 ms of the click, and by 710 ms the surah list has started,
        // after the button's animation.
        ShadowLooper.idleMainLooper(700, MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper(10, MILLISECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SurahListActivity.class.getName(), next.getComponent().getClassName());
    }
}
