/*
 * Defers starting another activity until the host is in the foreground, tracking that state
 * through lifecycle callbacks. startActivity runs at once between onStart and onStop; otherwise it
 * stores the intent and finish flag, and the next onStart replays and clears them.
 */
package com.syteza.clone.ui.guide;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class StartActivityHelper implements DefaultLifecycleObserver {

    /**
     * Starts false, so calls before the first onStart are queued; it changes only once this object
     * is added as a lifecycle observer.
     */
    private boolean isForeground = false;
    private Activity mActivity;
    private StartActivityData startActivityData = null;

    public static class StartActivityData {
        Intent intent;
        boolean finish;
    }

    public StartActivityHelper(Activity activity) {
        mActivity = activity;
    }

    public void startActivity(Intent intent, boolean finish) {
        if (isForeground) {
            mActivity.startActivity(intent);
            if (finish) {
                mActivity.finish();
            }
        } else {
            // Only one request is held: a second call while stopped replaces the first.
            startActivityData = new StartActivityData();
            startActivityData.intent = intent;
            startActivityData.finish = finish;
        }
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        isForeground = true;
        if (startActivityData != null) {
            mActivity.startActivity(startActivityData.intent);
            if (startActivityData.finish) {
                mActivity.finish();
            }
            startActivityData = null;
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        isForeground = false;
    }
}
