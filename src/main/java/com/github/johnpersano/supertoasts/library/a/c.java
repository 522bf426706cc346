package com.github.johnpersano.supertoasts.library.a;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;

import com.github.johnpersano.supertoasts.library.Style;

/**
 * Builds background drawables and button selector ids for toasts, and converts dp to pixels.
 * a(Style, int) uses the type in style.e when it is 1 to 3. Otherwise it chooses a type by API
 * level and writes that choice back into style.e, so later calls on the same Style skip the
 * version check. a(int) maps the same 1 to 3 numbering to selector resources, and d and e call b
 * to turn 24 dp and 4 dp corner radii into pixels.
 */
public class c {

	// Background types: 1 small rounded, 2 large rounded, 3 plain color
	public static Drawable a(Style style, int color) {
		// A value of 0 or less, or above 3, falls through to the API-level choice below.
		if (style.e > 0) {
			switch (style.e) {
				case 1:
					return e(color);
				case 2:
					return d(color);
				case 3:
					return c(color);
				// Default to the recommended background drawable for the API level
				default:
					break;
			}
		}

		// Get the Android API level
		final int version = Build.VERSION.SDK_INT;

		// Lollipop
		if (version >= Build.VERSION_CODES.LOLLIPOP) {
			// Changes the caller's Style, so the choice made here sticks for that Style.
			style.e = 3;
			return c(color);

			// KitKat
		} else if (version >= Build.VERSION_CODES.KITKAT) {
			style.e = 2;
			return d(color);

			// Otherwise
		} else {
			style.e = 1;
			return e(color);
		}
	}

	public static int a(int style) {
		switch (style) {
			case 1:
				return com.github.johnpersano.supertoasts.library.a_2.a_3.selector_button_standard;
			case 2:
				return com.github.johnpersano.supertoasts.library.a_2.a_3.selector_button_kitkat;
			case 3:
				return com.github.johnpersano.supertoasts.library.a_2.a_3.selector_button_lollipop;
			default:
				return com.github.johnpersano.supertoasts.library.a_2.a_3.selector_button_standard;
		}
	}

	public static int b(int dp) {
		// Uses the system display metrics rather than a context's; at density 2.0, 24 dp gives 48
		// px, and Math.round rounds a fractional result to the nearest pixel.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
	}

	private static ColorDrawable c(int color) {
		return new ColorDrawable(color);
	}

	private static GradientDrawable d(int color) {
		final GradientDrawable background = new GradientDrawable();

		background.setCornerRadius(b(24));
		background.setColor(color);

		return background;
	}

	private static GradientDrawable e(int color) {
		final GradientDrawable background = new GradientDrawable();

		background.setCornerRadius(b(4));
		background.setColor(color);

		return background;
	}
}
