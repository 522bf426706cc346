/*
 * Loads a drawable image bundled as a class-loader resource under res_bdappx/drawable<suffix>/,
 * picking the density folder nearest the display dpi, trying nearby folders when the file is
 * missing there, and decoding with density scaling.
 */
package com.baidu.appx.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import junit.framework.Assert;

public class BitmapLoader {

	public static Bitmap loadBitmap(String basename, Object classLoaderCtx,
			Resources basis) {
		// An empty name or null context gives null.
		if (basename.isEmpty() || classLoaderCtx == null) {
			return null;
		}

		// density folders: xhdpi, hdpi, mdpi, ldpi, default (treated as mdpi)
		final String[] dirSuffixes = { "-xhdpi", "-hdpi", "-mdpi", "-ldpi", "" };
		final int[] dpiValues = { 320, 240, 160, 120, 160 };
		Assert.assertEquals(dirSuffixes.length, dpiValues.length);

		// get target densityDpi
		if (basis == null) {
			basis = Resources.getSystem();
		}
		int targetDpi = basis.getDisplayMetrics().densityDpi;

		// find the most suitable dpi
		int minVal = Integer.MAX_VALUE;
		int mostSuitable = -1;
		// Strict < keeps the first of equal distances, so the default folder never wins over
		// -mdpi; for 200 dpi the distances are 120, 40, 40, 80, 40 and -hdpi is picked.
		for (int i = 0; i < dpiValues.length; i++) {
			int distance = Math.abs(targetDpi - dpiValues[i]);
			if (distance < minVal) {
				minVal = distance;
				mostSuitable = i;
			}
		}

		final String[] postfixes = { ".png", ".jpg" };
		InputStream is = null;
		StringBuilder resourcePath = getDrawableBasePath();
		int baseLen = resourcePath.length();
		int sourceDpiIndex = -1;
		int cur = mostSuitable;
		// search from the most suitable folder towards the end, then backwards
		aSearch: while (cur >= 0 && cur < dirSuffixes.length) {
			resourcePath.append(dirSuffixes[cur])
					.append('/').append(basename);
			int pathLen = resourcePath.length();
			for (String postfix : postfixes) {
				resourcePath.append(postfix);
				if ((is = openResourceStream(resourcePath.toString(),
						classLoaderCtx)) != null) {
					// found one
					sourceDpiIndex = cur;
					break aSearch;
				}
				resourcePath.delete(pathLen, resourcePath.length());
			}
			resourcePath.delete(baseLen, resourcePath.length());
			// With -hdpi picked the order is -hdpi, -mdpi, -ldpi, default, then -xhdpi: on passing
			// the end cur jumps to just below the start and then counts down until it drops below
			// zero.
			cur = (cur < mostSuitable) ? cur - 1 : cur + 1;
			if (cur == dpiValues.length) {
				cur = mostSuitable - 1;
			}
		}

		if (is == null) {
			// bitmap retrieval failed
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Scales from the folder's dpi to the display's, so a -mdpi (160) image decoded for a 320
		// dpi display comes out twice as wide and high.
		options.inDensity = dpiValues[sourceDpiIndex];
		options.inTargetDensity = targetDpi;

		Bitmap retval = BitmapFactory.decodeStream(new SkipInputStream(is), null, options);

		FileUtils.closeQuietly(is);

		return retval;

	}

	public static InputStream openResourceStream(String filename,
			Object classLoaderCtx) {
		ClassLoader loader = (classLoaderCtx == null) ? null
				: classLoaderCtx.getClass().getClassLoader();
		InputStream retval = (loader != null) ? loader
				.getResourceAsStream(filename) : ClassLoader
				.getSystemResourceAsStream(filename);
		return retval;
	}

	public static StringBuilder getDrawableBasePath() {
		return new StringBuilder("res_bdappx/").append("drawable");
	}

}
