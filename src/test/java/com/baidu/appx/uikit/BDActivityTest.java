/*
 * Tests how BDActivity receives a Controller. launch must refuse a null host or a null controller,
 * and a started BDActivity must hand lifecycle calls and back presses to the controller. A
 * Recorder appends the activity it was created with, and the name of each callback, to the shared
 * seen list, so each test checks the exact order of calls.
 */
package com.baidu.appx.uikit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** BDActivity's rules: the controller handed over by tag, across a saved state, and back handling. */
@RunWith(RobolectricTestRunner.class)
public class BDActivityTest {

	private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<Object> seen = new ArrayList<>();

	private class Recorder extends Controller.ControllerBase {
		final boolean consumeBack;

		Recorder(boolean consumeBack) {
			this.consumeBack = consumeBack;
		}

		public void onCreate(Bundle state, Activity activity) { seen.add(activity); }
		public void onDestroy() { seen.add("destroy"); }
		public void onFinish() { seen.add("finish"); }
		public boolean onBackPressed() { seen.add("back"); return consumeBack; }
	}

	private Intent launch(Controller c) {
		assertTrue(BDActivity.launch(host, c));
		// Takes the Intent that launch started from the host, so that a test can build BDActivity
		// from it.
		return shadowOf(host).getNextStartedActivity();
	}

	@Test
	public void controllerIsHandedOverOnceAndAcrossRecreation() {
		assertFalse(BDActivity.launch(null, new Recorder(false)));
		assertFalse(BDActivity.launch(host, null));
		assertNull(shadowOf(host).getNextStartedActivity());

		Intent i = launch(new Recorder(false));
		ActivityController<BDActivity> ac = Robolectric.buildActivity(BDActivity.class, i).setup();
		Activity first = ac.get();
		ac.recreate();
		assertNotSame(first, ac.get());
		// Recreation destroys the first instance and creates a second one with the same
		// controller, in that order.
		assertEquals(Arrays.asList(first, "destroy", ac.get()), seen);

		Bundle saved = new Bundle();
		ac.saveInstanceState(saved).pause().stop().destroy();
		Robolectric.buildActivity(BDActivity.class, i).setup();
		Robolectric.buildActivity(BDActivity.class).setup(saved);
		// Destroying ac adds the fourth entry. The later start from the same intent and the
		// restore from saved add nothing, so the controller is handed over only once.
		assertEquals(4, seen.size());
	}

	@Test
	public void backGoesToTheControllerFirst() {
		BDActivity kept = Robolectric.buildActivity(BDActivity.class, launch(new Recorder(true))).setup().get();
		kept.onBackPressed();
		// A controller that returns true from onBackPressed keeps the activity open. Without a
		// controller, back finishes the activity.
		assertFalse(kept.isFinishing());
		BDActivity left = Robolectric.buildActivity(BDActivity.class, launch(new Recorder(false))).setup().get();
		left.onBackPressed();
		assertTrue(left.isFinishing());
		BDActivity empty = Robolectric.buildActivity(BDActivity.class).setup().get();
		empty.onBackPressed();
		assertTrue(empty.isFinishing());
		// Robolectric's default back calls its shadow's finish(), not the activity's, so onFinish is not seen here.
		assertEquals(Arrays.asList(kept, "back", left, "back"), seen);
	}
}
