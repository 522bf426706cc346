/*
 * Hosts a pluggable Controller inside one activity class and hands the controller from the
 * launching code to the new activity instance. launch stores the controller in a static
 * SparseArray under a positive integer tag and puts the tag in the intent. restoreController
 * fetches the controller and removes it from the map. Lifecycle callbacks forward to the
 * controller, mostly before the superclass call, and onCreate forwards after it.
 * onSaveInstanceState puts the controller back under its tag and writes the tag to the bundle so a
 * recreated instance can find it, and onDestroy removes it again unless the activity is changing
 * configuration.
 */
package com.baidu.appx.uikit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

public class BDActivity extends Activity
{
    /**
     * Shared by all instances; an entry lives only from launch until pickup, or from a save until
     * the recreated instance restores it.
     */
    protected static SparseArray<Controller> controllers = new SparseArray<>(4);
    /**
     * Source of tags; 0 and negative values mean "no controller", so tags handed out are always
     * positive.
     */
    protected static int tagCounter = 0;

    private Controller controller = null;
    private int controllerTag = 0;

    public static boolean launch(Context ctx, Controller ctrl)
    {
        if ((ctx == null) || (ctrl == null)) {
            return false;
        }
        tagCounter += 1;
        // After Integer.MAX_VALUE the increment wraps to Integer.MIN_VALUE; resetting to 1 keeps
        // the tag positive so restoreController will accept it.
        if (tagCounter <= 0) {
            tagCounter = 1;
        }
        controllers.put(tagCounter, ctrl);

        Intent i = new Intent(ctx, BDActivity.class);
        i.putExtra("CtrllerTagKey", tagCounter);
        ctx.startActivity(i);
        return true;
    }

    /**
     * Runs from both onCreate and onRestoreInstanceState; once a tag and controller are set, the
     * guards make the second call a no-op. A saved bundle takes precedence over the launch intent.
     */
    protected void restoreController(Bundle savedInstanceState)
    {
        if (this.controllerTag <= 0) {
            if (savedInstanceState != null) {
                this.controllerTag = savedInstanceState.getInt("CtrllerTagKey", 0);
            }
            else if (getIntent() != null) {
                this.controllerTag = getIntent().getIntExtra("CtrllerTagKey", 0);
            }
        }
        if ((this.controller == null) && (this.controllerTag > 0)) {
            this.controller = controllers.get(this.controllerTag);
            // The entry is removed on pickup, so the map does not keep the controller and a second
            // lookup with the same tag yields null.
            controllers.remove(this.controllerTag);
        }
    }

    @Override
    public void finish()
    {
        if (this.controller != null) {
            this.controller.onFinish();
        }
        super.finish();
    }

    @Override
    public void onAttachedToWindow()
    {
        if (this.controller != null) {
            this.controller.onAttachedToWindow();
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed()
    {
        // The default back handling runs when there is no controller or it does not consume the
        // press.
        if ((this.controller == null) || (!this.controller.onBackPressed())) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // super.onCreate runs first, then the controller is looked up before it gets this activity
        // to build its UI.
        restoreController(savedInstanceState);
        if (this.controller != null) {
            this.controller.onCreate(savedInstanceState, this);
        }
    }

    @Override
    protected void onDestroy()
    {
        if (this.controller != null) {
            this.controller.onDestroy();
            this.controller = null;
        }
        // This removes any entry re-added by onSaveInstanceState, so a destroyed activity leaves
        // nothing behind in the map, unless it is being recreated for a configuration change.
        if ((this.controllerTag > 0) && (!isChangingConfigurations())) {
            // The controller is dropped only when the activity is really going away; a
            // configuration change keeps the entry that onSaveInstanceState just stored.
            controllers.remove(this.controllerTag);
            this.controllerTag = 0;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        if (this.controller != null) {
            this.controller.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        restoreController(savedInstanceState);
        if (this.controller != null) {
            this.controller.onRestoreInstanceState(savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        if (this.controller != null) {
            this.controller.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The controller was removed from the map on pickup, so it is put back here; the recreated
        // instance reads the tag from outState and retrieves it.
        if ((this.controller != null) && (this.controllerTag > 0)) {
            this.controller.onSaveInstanceState(outState);
            outState.putInt("CtrllerTagKey", this.controllerTag);
            controllers.put(this.controllerTag, this.controller);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        if (this.controller != null) {
            this.controller.onStart();
        }
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        if (this.controller != null) {
            this.controller.onStop();
        }
        super.onStop();
    }
}
