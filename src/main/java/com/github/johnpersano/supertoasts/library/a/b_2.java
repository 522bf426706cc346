package com.github.johnpersano.supertoasts.library.a;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;

/**
 * Maps an integer animation type to a platform window animation style and builds the matching show
 * and hide property animators. a(int) returns the style resource; a(toast) builds the entrance and
 * b(toast) the exit, each switching on toast.g() with the 1 fade, 2 fly in, 3 scale, 4 pop
 * numbering. Both animate the object from toast.k() for 250 ms. Each exit mirrors its entrance,
 * and any other value falls back to a plain fade. The returned Animator is not started here.
 */
public class b_2 {

	// Animation types: 1 fade, 2 fly in, 3 scale, 4 pop
	public static int a(int type) {
		// Any unlisted value, including 0 or a negative number, gets the same style as type 1.
		switch (type) {
			case 1:
				return android.R.style.Animation_Toast;
			case 2:
				return android.R.style.Animation_Translucent;
			case 3:
				return android.R.style.Animation_Dialog;
			case 4:
				return android.R.style.Animation_InputMethod;
			default:
				return android.R.style.Animation_Toast;
		}
	}

	public static Animator a(com.github.johnpersano.supertoasts.library.b_2 toast) {
		ObjectAnimator animator;

		// One alpha holder is shared by every case, so each entrance also fades from transparent
		// to opaque while it moves or scales.
		final PropertyValuesHolder alphaHolderIn = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f);

		switch (toast.g()) {
			// Fade
			case 1: {
				animator = ObjectAnimator.ofPropertyValuesHolder(toast.k(), alphaHolderIn);
				break;
			}
			// Fly in
			case 2: {
				// Starts 500 units left of its resting position (-500) and slides to 0.
				final PropertyValuesHolder transXHolder = PropertyValuesHolder.ofFloat("translationX", -500f, 0f);
				animator = ObjectAnimator.ofPropertyValuesHolder(toast.k(), transXHolder, alphaHolderIn);
				break;
			}
			// Pop
			case 4: {
				// Starts with a translationY offset of +250 and settles back to 0.
				final PropertyValuesHolder transYHolder = PropertyValuesHolder.ofFloat("translationY", 250f, 0f);
				animator = ObjectAnimator.ofPropertyValuesHolder(toast.k(), transYHolder, alphaHolderIn);
				break;
			}
			// Scale
			case 3: {
				// Both axes grow from 0, so the view appears from nothing about its pivot, which
				// is not set here.
				final PropertyValuesHolder scaleXInHolder = PropertyValuesHolder.ofFloat("scaleX", 0, 1.0f);
				final PropertyValuesHolder scaleYInHolder = PropertyValuesHolder.ofFloat("scaleY", 0, 1.0f);

				animator = ObjectAnimator.ofPropertyValuesHolder(toast.k(), scaleXInHolder, scaleYInHolder, alphaHolderIn);
				break;
			}
			default:
				animator = ObjectAnimator.ofPropertyValuesHolder(toast.k(), alphaHolderIn);
		}

		// The same 250 ms applies to every type.
		animator.setDuration(250);

		return animator;
	}

	public static Animator b(com.github.johnpersano.supertoasts.library.b_2 toast) {
		ObjectAnimator animator;

		final PropertyValuesHolder alphaHolderOut = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0f);

		switch (toast.g()) {
			// Fade
			case 1: {
				animator = ObjectAnimator.ofPropertyValuesHolder(toast.k(), alphaHolderOut);
				break;
			}
			// Fly in
			case 2: {
				// Continues in the entrance's direction, from 0 to +500, so the toast leaves on
				// the side opposite to where it came in.
				final PropertyValuesHolder transXHolder = PropertyValuesHolder.ofFloat("translationX", 0f, 500f);
				animator = ObjectAnimator.ofPropertyValuesHolder(toast.k(), transXHolder, alphaHolderOut);
				break;
			}
			// Pop
			case 4: {
				// Moves back out by the same +250 that the entrance started from.
				final PropertyValuesHolder transYHolder = PropertyValuesHolder.ofFloat("translationY", 0f, 250f);
				animator = ObjectAnimator.ofPropertyValuesHolder(toast.k(), transYHolder, alphaHolderOut);
				break;
			}
			// Scale
			case 3: {
				final PropertyValuesHolder scaleXOutHolder = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0);
				final PropertyValuesHolder scaleYOutHolder = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0);

				animator = ObjectAnimator.ofPropertyValuesHolder(toast.k(), scaleXOutHolder, scaleYOutHolder, alphaHolderOut);
				break;
			}
			default:
				animator = ObjectAnimator.ofPropertyValuesHolder(toast.k(), alphaHolderOut);
		}

		animator.setDuration(250);

		return animator;
	}
}
