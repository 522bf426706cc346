package com.baidu.appx.uikit;

import android.app.Activity;
import android.os.Bundle;

/**
 * Content shown inside BDActivity. The activity forwards its lifecycle to the controller.
 */
public interface Controller
{
    public void onCreate(Bundle savedInstanceState, Activity activity);

    public void onStart();

    public void onResume();

    public void onPause();

    public void onStop();

    public void onDestroy();

    public void onSaveInstanceState(Bundle outState);

    public void onRestoreInstanceState(Bundle savedInstanceState);

    public void onAttachedToWindow();

    public void onFinish();

    /**
     * Returns true when the press is consumed, so the activity skips its default handling.
     */
    public boolean onBackPressed();

    /**
     * Does nothing; subclasses override what they need.
     */
    public static class ControllerBase implements Controller
    {
        @Override
        public void onCreate(Bundle savedInstanceState, Activity activity)
        {
        }

        @Override
        public void onStart()
        {
        }

        @Override
        public void onResume()
        {
        }

        @Override
        public void onPause()
        {
        }

        @Override
        public void onStop()
        {
        }

        @Override
        public void onDestroy()
        {
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
        }

        @Override
        public void onRestoreInstanceState(Bundle savedInstanceState)
        {
        }

        @Override
        public void onAttachedToWindow()
        {
        }

        @Override
        public void onFinish()
        {
        }

        @Override
        public boolean onBackPressed()
        {
            return false;
        }
    }
}
