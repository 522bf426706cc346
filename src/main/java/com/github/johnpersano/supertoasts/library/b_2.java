package com.github.johnpersano.supertoasts.library;

import android.view.View;

/**
 * A toast: its view and its animation type (1 fade, 2 fly in, 3 scale, 4 pop).
 */
public class b_2 {
	private final View view;
	private final int animation;

	public b_2(View view, int animation) {
		this.view = view;
		this.animation = animation;
	}

	public int g() {
		return animation;
	}

	public View k() {
		return view;
	}
}
