package com.github.johnpersano.supertoasts.library;

/**
 * A toast's look; e is its background frame type (1 small rounded, 2 large rounded, 3 plain
 * colour), 0 until chosen.
 */
public class Style {
	public int e;
}
