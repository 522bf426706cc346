/*
 * Tests the toast background and the button selector chosen from a Style's frame field e. Under
 * the xhdpi qualifier the density is 2, so the corner-radius checks expect c.b(4) to give 8 and
 * c.b(24) to give 48.
 */
package com.github.johnpersano.supertoasts.library.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ToastBackgroundTest {

	private Drawable background(int frame) {
		Style style = new Style();
		style.e = frame;
		return c.a(style, Color.RED);
	}

	@Test
	public void backgroundFollowsTheFrameType() {
		assertEquals(8, c.b(4));
		assertEquals(48, c.b(24));
		// Frame 1 expects rounded corners of c.b(4). Frame 2 expects c.b(24) corners filled with
		// the colour. Frame 3 expects a flat ColorDrawable.
		assertEquals(c.b(4), ((GradientDrawable) background(1)).getCornerRadius(), 0f);
		assertEquals(c.b(24), ((GradientDrawable) background(2)).getCornerRadius(), 0f);
		assertEquals(Color.RED, ((GradientDrawable) background(2)).getColor().getDefaultColor());
		assertEquals(Color.RED, ((ColorDrawable) background(3)).getColor());
	}

	@Test
	public void noFrameTypeChoosesByApiLevelAndKeepsIt() {
		Style style = new Style();
		Drawable drawable = c.a(style, Color.BLUE);
		// With e unset, c.a is expected to write 3 back into style.e, so later calls with the same
		// Style see the same choice.
		assertEquals(3, style.e);
		assertEquals(Color.BLUE, ((ColorDrawable) drawable).getColor());
	}

	@Test
	public void buttonSelectorPerFrameType() {
		assertEquals(a_2.a_3.selector_button_standard, c.a(1));
		assertEquals(a_2.a_3.selector_button_kitkat, c.a(2));
		assertEquals(a_2.a_3.selector_button_lollipop, c.a(3));
		assertEquals(a_2.a_3.selector_button_standard, c.a(0));
		Context context = RuntimeEnvironment.getApplication();
		for (int frame = 1; frame <= 3; frame++) {
			// Each of the three selector ids must resolve to a state list drawable.
			assertTrue(context.getDrawable(c.a(frame)) instanceof StateListDrawable);
		}
		// Confirms that the xhdpi qualifier applies to system resources too, giving the density 2
		// the pixel checks rely on.
		assertEquals(2f, Resources.getSystem().getDisplayMetrics().density, 0f);
	}
}
