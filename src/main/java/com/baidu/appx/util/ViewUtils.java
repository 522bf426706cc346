/*
 * Builds and sizes views from image sources: unit conversion, color parsing, nine-patch drawables,
 * and loading an image into an ImageView or GifView. loadView treats a source starting with "/" as
 * a file, sniffs its header for GIF data, and returns a GifView fed from the stream or an
 * ImageView of the decoded bitmap. Any other source goes through BitmapLoader. createImageView and
 * applyScaleType then work on the view types loadView produces.
 */
package com.baidu.appx.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.baidu.appx.widget.GifView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ViewUtils
{
    /**
     * Example: at 480 dpi (density 3.0), 10 dp gives 30 px.
     */
    public static float dpToPx(float dp, Context ctx)
    {
        Resources r = ctx != null ? ctx.getResources() : Resources.getSystem();
        // With no context, the system display metrics are used.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Null or empty input, or any string Color.parseColor rejects, yields defaultColor; a rejected
     * string is logged. For example, "#FF0000" gives 0xFFFF0000.
     */
    public static int parseColor(String colorString, int defaultColor)
    {
        if ((colorString == null) || (colorString.length() <= 0)) {
            return defaultColor;
        }
        try {
            return Color.parseColor(colorString);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return defaultColor;
    }

    /**
     * Little-endian 32-bit read: bytes {0x01, 0x02, 0x00, 0x00} at offset 0 give 0x0201 = 513. A
     * null buffer, a negative offset or fewer than four bytes from the offset give 0.
     */
    public static int readIntLE(byte[] buf, int offset)
    {
        if ((buf == null) || (buf.length < offset + 4) || (offset < 0)) {
            return 0;
        }
        int value = 0;
        for (int i = offset + 3; i >= offset; i--) {
            value <<= 8;
            // Masking with 0xFF stops a negative byte from sign-extending into the higher bits.
            value |= buf[i] & 0xFF;
        }
        return value;
    }

    // Reads the padding fields stored in a serialized nine-patch chunk
    public static Rect getNinePatchPadding(byte[] chunk)
    {
        Rect r = new Rect();
        // A chunk shorter than 28 bytes leaves the fields it does not reach at 0, because
        // readIntLE returns 0 out of range.
        r.left = readIntLE(chunk, 12);
        r.right = readIntLE(chunk, 16);
        r.top = readIntLE(chunk, 20);
        r.bottom = readIntLE(chunk, 24);
        return r;
    }

    public static Drawable createNinePatchDrawable(Bitmap bitmap, Resources resources)
    {
        // Returns null for null inputs and a plain BitmapDrawable when the bitmap carries no
        // nine-patch chunk.
        if ((bitmap == null) || (resources == null)) {
            return null;
        }
        byte[] chunk = bitmap.getNinePatchChunk();
        if (chunk == null) {
            return new BitmapDrawable(resources, bitmap);
        }

        Rect padding = getNinePatchPadding(chunk);

        return new NinePatchDrawable(resources, bitmap, chunk, padding, null);
    }

    /**
     * Returns null for an empty source, a null context, a missing file or directory, a stream that
     * fails to open, or a bitmap that fails to decode.
     */
    public static View loadView(String source, Context ctx, Object userData)
    {
        if ((source == null) || (source.length() <= 0) || (ctx == null)) {
            return null;
        }
        View img;
        if (source.startsWith("/")) {
            File f = new File(source);
            if ((!f.exists()) || (f.isDirectory())) {
                return null;
            }
            InputStream stream = null;
            try {
                stream = new BufferedInputStream(new FileInputStream(f));
                // The mark lets the stream return to its start after the 6-byte header check.
                stream.mark(6);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            if (stream == null) {
                return null;
            }
            // isGif() reads the first six bytes; the stream is reset to its start before it is
            // handed to the GifView.
            if ((source.endsWith(".gif")) || (isGif(stream))) {
                try {
                    // When the name ends in ".gif", isGif is skipped, and the reset still returns
                    // to the start.
                    stream.reset();
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                GifView gv = new GifView(ctx);
                gv.setScaleMode(GifView.ScaleMode.COVER);
                // The open stream is handed to the GifView and is not closed here.
                gv.setGifStream(stream);
                img = gv;
            }
            else {
                int density = ctx.getResources().getDisplayMetrics().densityDpi;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Equal source and target densities stop BitmapFactory from scaling, so the bitmap
                // keeps its pixel size.
                options.inDensity = density;
                options.inTargetDensity = density;
                // The file is decoded again by path; the stream was only used for the header check
                // and is closed afterwards.
                Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                img = createImageView(b, ctx);
                FileUtils.closeQuietly(stream);
            }
        }
        else {
            if (userData == null) {
                // A null userData is replaced by a fresh object before it is passed to
                // BitmapLoader.
                userData = new ViewUtils();
            }
            Bitmap b = BitmapLoader.loadBitmap(source, userData, ctx.getResources());
            img = createImageView(b, ctx);
        }

        return img;
    }

    /**
     * Returns null, after logging, for a null bitmap or context. The view centers the bitmap
     * without scaling.
     */
    public static ImageView createImageView(Bitmap b, Context ctx)
    {
        if ((b == null) || (ctx == null)) {
            AppLog.logWithTag("ViewUtil", "not found bmp or context");
            return null;
        }
        ImageView iv = new ImageView(ctx);
        iv.setImageBitmap(b);
        iv.setScaleType(ImageView.ScaleType.CENTER);
        // A new view has zero size until it is laid out, so it takes the bitmap's bounds here; a
        // 200×100 bitmap gives (0, 0, 200, 100).
        if ((iv.getWidth() <= 0) || (iv.getHeight() <= 0)) {
            int left = 0;
            int top = 0;
            int bottom = b.getHeight();
            int right = b.getWidth();
            iv.layout(left, top, right, bottom);
        }
        return iv;
    }

    public static void applyScaleType(View v, ImageView.ScaleType scaleType)
    {
        if (v == null) {
            return;
        }
        // Only ImageView and GifView receive the scale type; any other view is left unchanged.
        if (ImageView.class.isInstance(v)) {
            ImageView iv = (ImageView)v;
            iv.setScaleType(scaleType);
        }
        else if (GifView.class.isInstance(v)) {
            GifView gv = (GifView)v;
            gv.setScaleType(scaleType);
        }
    }

    public static boolean isGif(InputStream stream)
    {
        if (stream == null) {
            return false;
        }

        // Reads the six header bytes, so the stream must be reset before further use. Only
        // "GIF89a" or "GIF87a" counts as a GIF, and a short read or I/O error gives false.
        byte[] chunk = new byte[6];
        try {
            int n = stream.read(chunk, 0, chunk.length);
            if (n < chunk.length) {
                return false;
            }
            String type = new String(chunk);
            if ((type.compareTo("GIF89a") == 0) || (type.compareTo("GIF87a") == 0)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * The value scales with the user's font size.
     */
    public static float spToPx(float sp, Context ctx)
    {
        // Example: at density 3.0 with a font scale of 1.0, 14 sp gives 42 px.
        Resources r = ctx != null ? ctx.getResources() : Resources.getSystem();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
    }
}
