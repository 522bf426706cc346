/*
 * Tests the animators built to show and hide a toast view for each toast type, and the system
 * animation style chosen for each type. describe reads each property of an animator at fraction 0
 * and fraction 1, and checks that the animator targets the view and lasts 250 ms.
 */
package com.github.johnpersano.supertoasts.library.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToastAnimationTest {

	private final View view = new View(RuntimeEnvironment.getApplication());

	/** Property names of the animator, each with its start and end value as "name:from>to". */
	private List<String> describe(ObjectAnimator animator) {
		assertSame(view, animator.getTarget());
		assertEquals(250, animator.getDuration());
		List<String> result = new ArrayList<>();
		for (PropertyValuesHolder holder : animator.getValues()) {
			String name = holder.getPropertyName();
			// Setting the current fraction updates the animated values, so each property's start
			// is read at 0 and its end at 1.
			animator.setCurrentFraction(0f);
			float from = (Float) animator.getAnimatedValue(name);
			animator.setCurrentFraction(1f);
			result.add(name + ":" + from + ">" + animator.getAnimatedValue(name));
		}
		return result;
	}

	private String[] show(int type) {
		// The library b_2 and this package's b_2 share a simple name, so the one built from the
		// view and type needs its full name.
		return describe((ObjectAnimator) b_2.a(new com.github.johnpersano.supertoasts.library.b_2(view, type))).toArray(new String[0]);
	}

	private String[] hide(int type) {
		return describe((ObjectAnimator) b_2.b(new com.github.johnpersano.supertoasts.library.b_2(view, type))).toArray(new String[0]);
	}

	@Test
	public void showAndHideAnimatorsFollowTheToastType() {
		assertArrayEquals(new String[] { "alpha:0.0>1.0" }, show(1));
		// Types 2 to 4 each add a movement before the fade: a slide in from 500 px left, a growth
		// from zero scale, or a rise from 250 px below.
		assertArrayEquals(new String[] { "translationX:-500.0>0.0", "alpha:0.0>1.0" }, show(2));
		assertArrayEquals(new String[] { "scaleX:0.0>1.0", "scaleY:0.0>1.0", "alpha:0.0>1.0" }, show(3));
		assertArrayEquals(new String[] { "translationY:250.0>0.0", "alpha:0.0>1.0" }, show(4));
		// Type 9 is outside 1 to 4 and gets only the fade, as type 0 does when hiding.
		assertArrayEquals(new String[] { "alpha:0.0>1.0" }, show(9));

		assertArrayEquals(new String[] { "alpha:1.0>0.0" }, hide(1));
		assertArrayEquals(new String[] { "translationX:0.0>500.0", "alpha:1.0>0.0" }, hide(2));
		assertArrayEquals(new String[] { "scaleX:1.0>0.0", "scaleY:1.0>0.0", "alpha:1.0>0.0" }, hide(3));
		assertArrayEquals(new String[] { "translationY:0.0>250.0", "alpha:1.0>0.0" }, hide(4));
		assertArrayEquals(new String[] { "alpha:1.0>0.0" }, hide(0));
	}

	@Test
	public void systemAnimationStylePerType() {
		assertEquals(android.R.style.Animation_Toast, b_2.a(1));
		assertEquals(android.R.style.Animation_Translucent, b_2.a(2));
		assertEquals(android.R.style.Animation_Dialog, b_2.a(3));
		assertEquals(android.R.style.Animation_InputMethod, b_2.a(4));
		// Type 7 falls back to the toast style, the same as type 1.
		assertEquals(android.R.style.Animation_Toast, b_2.a(7));
	}
}
