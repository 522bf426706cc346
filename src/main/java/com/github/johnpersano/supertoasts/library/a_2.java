package com.github.johnpersano.supertoasts.library;

import com.drarodex.lastestrecorder.free.R;

/**
 * The library's resource ids.
 */
public final class a_2 {
	public static final class a_3 {
		public static final int selector_button_standard = R.drawable.selector_button_standard;
		public static final int selector_button_kitkat = R.drawable.selector_button_kitkat;
		public static final int selector_button_lollipop = R.drawable.selector_button_lollipop;
	}
}
