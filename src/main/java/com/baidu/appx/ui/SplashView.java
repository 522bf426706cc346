package com.baidu.appx.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.appx.ads.MultiAdController;
import com.baidu.appx.ads.ResourceManager;
import com.baidu.appx.data.AdData;
import com.baidu.appx.uikit.Controller;
import com.baidu.appx.util.ViewUtils;

/**
 * Shows the first loaded splash ad full screen with the corner logo and a close control.
 */
public class SplashView extends Controller.ControllerBase
{
    private MultiAdController manager;
    private AdData ad = null;
    private Activity activity = null;
    private boolean shown = false;
    private boolean hidden = false;

    public SplashView(MultiAdController manager)
    {
        this.manager = manager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState, Activity activity)
    {
        this.activity = activity;
        if ((this.manager == null) || (!this.manager.hasAds())) {
            activity.finish();
            return;
        }
        this.ad = this.manager.adList.get(0);
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        View image = ViewUtils.loadView(this.ad.getLocalImagePath(), activity, null);
        if (image == null) {
            // An unreadable image still leaves the screen tappable.
            image = new View(activity);
        }
        ViewUtils.applyScaleType(image, ImageView.ScaleType.CENTER_CROP);
        image.setOnClickListener(v -> {
            if (isLive()) {
                this.manager.onAdClick(this.ad, true);
            }
        });
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        View logo = ViewUtils.loadView(ResourceManager.getInstance().getCornerIconPath(), activity, null);
        if (logo != null) {
            root.addView(logo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        }
        View close = createCloseView(activity);
        close.setOnClickListener(v -> close());
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        activity.setContentView(root);
    }

    @Override
    public void onResume()
    {
        // The impression is reported once, the first time the ad becomes visible.
        if ((!this.shown) && (this.ad != null) && (isLive())) {
            this.shown = true;
            this.manager.reportAdEvent(this.ad, 2);
        }
    }

    @Override
    public boolean onBackPressed()
    {
        close();
        return true;
    }

    @Override
    public void onFinish()
    {
        // Every way of finishing (close control, back, host code) reports the hide once.
        if ((!this.hidden) && (this.ad != null) && (isLive())) {
            this.hidden = true;
            this.manager.reportAdEvent(this.ad, 4);
        }
    }

    @Override
    public void onDestroy()
    {
        this.activity = null;
    }

    private void close()
    {
        if (this.activity != null) {
            this.activity.finish();
        }
    }

    /**
     * A released manager has no listener; it then takes no more reports or clicks.
     */
    private boolean isLive()
    {
        return (this.manager != null) && (this.manager.listener != null);
    }

    /**
     * The server-provided close icon, or a plain "×" text when no icon can be loaded.
     */
    static View createCloseView(Context ctx)
    {
        View close = ViewUtils.loadView(ResourceManager.getInstance().getCloseIconPath(), ctx, null);
        if (close == null) {
            TextView tv = new TextView(ctx);
            int pad = (int) ViewUtils.dpToPx(8, ctx);
            tv.setPadding(pad, 0, pad, 0);
            tv.setText("\u00d7");
            tv.setTextSize(28);
            tv.setTextColor(Color.WHITE);
            tv.setBackgroundColor(0x80000000);
            close = tv;
        }
        close.setClickable(true);
        return close;
    }
}
