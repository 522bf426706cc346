package com.baidu.appx.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Shows an (animated) GIF. The stream is decoded by ImageDecoder, which animates it, or by
 * BitmapFactory as a still image when that fails.
 */
public class GifView extends View
{
    public static enum ScaleMode
    {
        /** Fills the view keeping the aspect ratio; the overflow is cropped, centred. */
        COVER,
        /** Fits inside the view keeping the aspect ratio, centred. */
        CONTAIN,
        /** Stretches to the view's size. */
        FILL
    }

    private Drawable drawable = null;
    private ScaleMode scaleMode = ScaleMode.COVER;

    public GifView(Context context)
    {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setScaleMode(ScaleMode mode)
    {
        this.scaleMode = (mode == null) ? ScaleMode.COVER : mode;
        invalidate();
    }

    /**
     * CENTER_CROP maps to COVER, FIT_XY to FILL and every other type to CONTAIN.
     */
    public void setScaleType(ImageView.ScaleType scaleType)
    {
        if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            setScaleMode(ScaleMode.COVER);
        }
        else if (scaleType == ImageView.ScaleType.FIT_XY) {
            setScaleMode(ScaleMode.FILL);
        }
        else {
            setScaleMode(ScaleMode.CONTAIN);
        }
    }

    /**
     * Reads the whole stream, closes it and decodes it. A stream that cannot be decoded leaves
     * the view empty.
     */
    public void setGifStream(InputStream stream)
    {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = stream.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            bytes = out.toByteArray();
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            FileUtils.closeQuietly(stream);
        }
        setDrawable(decode(bytes));
    }

    public Drawable getDrawable()
    {
        return this.drawable;
    }

    private Drawable decode(byte[] bytes)
    {
        if ((bytes == null) || (bytes.length <= 0)) {
            return null;
        }
        try {
            Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
            if ((d != null) && (d.getIntrinsicWidth() > 0) && (d.getIntrinsicHeight() > 0)) {
                return d;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return (b == null) ? null : new BitmapDrawable(getResources(), b);
    }

    private void setDrawable(Drawable d)
    {
        if (this.drawable != null) {
            this.drawable.setCallback(null);
            if (this.drawable instanceof Animatable) {
                ((Animatable) this.drawable).stop();
            }
        }
        this.drawable = d;
        if (d != null) {
            // The callback lets each animation frame invalidate this view.
            d.setCallback(this);
            if (d instanceof Animatable) {
                ((Animatable) d).start();
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        return (who == this.drawable) || super.verifyDrawable(who);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (this.drawable instanceof Animatable) {
            ((Animatable) this.drawable).start();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (this.drawable instanceof Animatable) {
            ((Animatable) this.drawable).stop();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = getPaddingLeft() + getPaddingRight();
        int h = getPaddingTop() + getPaddingBottom();
        if (this.drawable != null) {
            w += Math.max(this.drawable.getIntrinsicWidth(), 0);
            h += Math.max(this.drawable.getIntrinsicHeight(), 0);
        }
        w = Math.max(w, getSuggestedMinimumWidth());
        h = Math.max(h, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        Drawable d = this.drawable;
        if (d == null) {
            return;
        }
        int iw = d.getIntrinsicWidth();
        int ih = d.getIntrinsicHeight();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if ((iw <= 0) || (ih <= 0) || (vw <= 0) || (vh <= 0)) {
            return;
        }
        float sx = (float) vw / iw;
        float sy = (float) vh / ih;
        if (this.scaleMode == ScaleMode.COVER) {
            sx = sy = Math.max(sx, sy);
        }
        else if (this.scaleMode == ScaleMode.CONTAIN) {
            sx = sy = Math.min(sx, sy);
        }
        int save = canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + vw, getPaddingTop() + vh);
        canvas.translate(getPaddingLeft() + (vw - iw * sx) / 2f, getPaddingTop() + (vh - ih * sy) / 2f);
        canvas.scale(sx, sy);
        d.setBounds(0, 0, iw, ih);
        d.draw(canvas);
        canvas.restoreToCount(save);
    }
}
