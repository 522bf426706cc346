/*
 * Tests image and view helpers. ViewUtils.loadView returns an ImageView, a GifView or a bundled
 * image from a path or a name. BitmapLoader searches the density folders in a fixed order. Small
 * parsers read nine-patch padding, the GIF signature and colours. Images are made in the test, PNG
 * through Bitmap and GIF through ImageIO, and written to the cache directory; the tests run with
 * Robolectric's native graphics.
 */
package com.baidu.appx.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.baidu.appx.widget.GifView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewUtilsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	private static byte[] png(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private String file(String name, byte[] bytes) throws Exception {
		File f = new File(ctx.getCacheDir(), name);
		Files.write(f.toPath(), bytes);
		return f.getPath();
	}

	private static int width(Object imageView) {
		return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap().getWidth();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void loadViewGivesImageGifAndBundledViews() throws Exception {
		assertEquals(12, width(ViewUtils.loadView(file("a.png", png(12, 8)), ctx, null)));

		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(9, 7, BufferedImage.TYPE_INT_RGB), "gif", gif);
		for (String name : new String[] { "b.gif", "b.bin" }) {
			// b.bin has no .gif ending, so the GifView for it has to be chosen from the file's
			// content.
			GifView v = (GifView) ViewUtils.loadView(file(name, gif.toByteArray()), ctx, null);
			assertEquals(name, 9, v.getDrawable().getIntrinsicWidth());
			assertEquals(name, 7, v.getDrawable().getIntrinsicHeight());
		}

		// 32 px placeholder in the default (160 dpi) folder, scaled to 320 dpi
		assertEquals(64, width(ViewUtils.loadView("appx_close", ctx, null)));
		// A path to a file that does not exist gives null instead of a view.
		assertNull(ViewUtils.loadView("/no/such.png", ctx, null));
	}

	@Test
	public void filePathFromUriReadsFileUrisAndGivesNullForUnknownContent() {
		assertEquals("/sdcard/a.png", FileUtils.getFilePathFromUri(ctx, Uri.parse("file:///sdcard/a.png")));
		assertNull(FileUtils.getFilePathFromUri(ctx, Uri.parse("content://no.such.provider/1")));
	}

	private static Resources at(int dpi) {
		Resources r = RuntimeEnvironment.getApplication().getResources();
		Configuration c = new Configuration(r.getConfiguration());
		c.densityDpi = dpi;
		return new Resources(r.getAssets(), r.getDisplayMetrics(), c);
	}

	@Test
	public void bitmapLoaderTriesNearestDensityFirstThenBelowThenAbove() throws Exception {
		List<String> asked = new java.util.ArrayList<>();
		byte[] png = png(10, 10);
		ClassLoader cl = new ClassLoader(getClass().getClassLoader()) {
			@Override
			public InputStream getResourceAsStream(String name) {
				// Records each lookup with the res_bdappx/drawable prefix removed. Only the ldpi
				// JPG exists.
				asked.add(name.substring("res_bdappx/drawable".length()));
				return name.endsWith("-ldpi/x.jpg") ? new ByteArrayInputStream(png) : null;
			}
		};
		// The proxy's class is defined by cl, which is how resource lookups made through the owner
		// reach the recording loader.
		Object owner = Proxy.newProxyInstance(cl, new Class<?>[] { Runnable.class }, (p, m, a) -> null);

		// 200 dpi ties hdpi and mdpi: hdpi (earlier) first; ldpi's file scales 120 -> 200 dpi
		assertEquals(17, BitmapLoader.loadBitmap("x", owner, at(200)).getWidth());
		assertEquals(asList("-hdpi/x.png", "-hdpi/x.jpg", "-mdpi/x.png", "-mdpi/x.jpg", "-ldpi/x.png", "-ldpi/x.jpg"), asked);

		asked.clear();
		// At 140 dpi, mdpi (160) and ldpi (120) are both 20 away. mdpi comes first, then ldpi, the
		// default folder, hdpi and xhdpi. No y file exists, so the result is null after all ten
		// lookups.
		assertNull(BitmapLoader.loadBitmap("y", owner, at(140)));
		assertEquals("[-mdpi/y.png, -mdpi/y.jpg, -ldpi/y.png, -ldpi/y.jpg, /y.png, /y.jpg, "
				+ "-hdpi/y.png, -hdpi/y.jpg, -xhdpi/y.png, -xhdpi/y.jpg]", asked.toString());
	}

	@Test
	public void ninePatchPaddingIsGifAndColours() {
		byte[] chunk = new byte[28];
		chunk[12] = chunk[20] = 1;
		chunk[16] = chunk[21] = 2;
		Arrays.fill(chunk, 24, 28, (byte) 0xff);
		// Read as little-endian ints, offset 12 gives 1 (left), 16 gives 2 (right), 20 gives the
		// bytes 1,2 = 1 + 2·256 = 513 (top), and 24 gives four 0xff bytes = -1 (bottom).
		assertEquals(new Rect(1, 513, 2, -1), ViewUtils.getNinePatchPadding(chunk));
		// When the chunk is cut at 20 bytes, top and bottom are out of range and read as 0, just
		// as readIntLE does at index -1.
		assertEquals(new Rect(1, 0, 2, 0), ViewUtils.getNinePatchPadding(Arrays.copyOf(chunk, 20)));
		assertEquals(0, ViewUtils.readIntLE(chunk, -1));

		for (String s : new String[] { "GIF87a", "GIF89a;", "GIF8", "\u0089PNG\r\n" }) {
			// A string counts as GIF only if it starts with GIF8 and has at least six bytes.
			// "GIF8" alone is too short, and the PNG signature fails.
			assertEquals(s, s.startsWith("GIF8") && s.length() > 5,
					ViewUtils.isGif(new ByteArrayInputStream(s.getBytes())));
		}
		assertEquals(Color.RED, ViewUtils.parseColor("#ff0000", 7));
		// An unparsable colour gives back the fallback value.
		assertEquals(7, ViewUtils.parseColor("red!", 7));
	}
}
