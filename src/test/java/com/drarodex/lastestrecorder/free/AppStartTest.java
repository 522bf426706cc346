/*
 * Checks that starting the app creates ScreencastApp, registers it as ActivityTracker's context,
 * and sets Logger's level and tag, and that the tracker then holds the most recently started
 * activity.
 */
package com.drarodex.lastestrecorder.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.appx.uikit.BDActivity;
import com.drarodex.lastestrecorder.free.app.ActivityTracker;
import com.drarodex.lastestrecorder.free.app.ScreencastApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import screenrecorder.log.Logger;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startCreatesTheAppAndTracksTheLastStartedActivity() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ScreencastApp);
        assertSame(app, ActivityTracker.getInstance().getContext());
        assertEquals(6, Logger.getLevel());
        assertEquals("ScreencastApp", Logger.getTag());

        BDActivity first = Robolectric.buildActivity(BDActivity.class).create().start().get();
        assertSame(first, ActivityTracker.getInstance().getCurrentActivity());

        // The first activity is still started here, so the tracker has to follow the latest start.
        ActivityController<BDActivity> second = Robolectric.buildActivity(BDActivity.class).create().start();
        // Stopping the second activity leaves it as current, so a stop does not clear or change
        // the tracked activity.
        second.stop();
        assertSame(second.get(), ActivityTracker.getInstance().getCurrentActivity());
    }
}
