package com.dalneren.juzamma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowLooper;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

@RunWith(RobolectricTestRunner.class)
public class FrontActivityTest {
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
        assertEquals((int) (display.widthPixels * 0.8638888597488403), logo.getLayoutParams().width);
        assertEquals((int) (display.heightPixels * (double) 0.08844276f), play.getLayoutParams().width);
        assertEquals(play.getLayoutParams().width, play.getLayoutParams().height);
        assertEquals(FrontActivity.requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);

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

    @Test
    public void introLoopsWhileVisibleAndPausesWhenNoScreenIs() throws Exception {
        Host.waitFor(() -> SingletoneIntroPlayerTask.getInstance().isPlaying());
        assertTrue(SingletoneIntroPlayerTask.getInstance().isPlaying());

        controller.pause();
        Host.waitFor(() -> !SingletoneIntroPlayerTask.getInstance().isPlaying());
        assertFalse(SingletoneIntroPlayerTask.getInstance().isPlaying());

        controller.resume();
        Host.waitFor(() -> SingletoneIntroPlayerTask.getInstance().isPlaying());
        assertTrue(SingletoneIntroPlayerTask.getInstance().isPlaying());
    }

    @Test
    public void playButtonOpensSurahListAfterItsAnimation() {
        ShadowLooper.idleMainLooper(900, MILLISECONDS);
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.button_play).performClick();
        ShadowLooper.idleMainLooper(700, MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper(10, MILLISECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SurahListActivity.class.getName(), next.getComponent().getClassName());
    }
}
