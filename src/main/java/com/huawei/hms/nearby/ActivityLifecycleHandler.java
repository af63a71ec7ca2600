/*
 * Ties a NearbyWifiShareClient's standalone delegate to the lifecycle of one activity. The
 * callbacks are registered app-wide, so every activity's events arrive here, and standalone()
 * filters them down to the tracked activity, and only while the client's delegate is a
 * StandaloneDelegate. Resume and pause are forwarded to that delegate. Destruction releases it and
 * unregisters this handler.
 */
package com.huawei.hms.nearby;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.huawei.hms.nearby.common.delegate.NearbyDelegate;

/**
 * Follows the activity the standalone client was made for: its pause and resume pause and resume
 * the client in the engine, and its destruction releases the client and ends the following.
 */
class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private final Activity activity;

    private final NearbyWifiShareClient client;

    ActivityLifecycleHandler(Activity activity, NearbyWifiShareClient client) {
        this.activity = activity;
        this.client = client;
    }

    /**
     * Compares activities by identity, so events from any other activity, even another instance of
     * the same class, return null. The delegate is read anew on each event, so if it is not a
     * StandaloneDelegate at that moment, all three hooks do nothing.
     */
    private StandaloneDelegate standalone(Activity changed) {
        NearbyDelegate delegate = client.getDelegate();
        if (changed != activity || !(delegate instanceof StandaloneDelegate)) {
            return null;
        }
        return (StandaloneDelegate) delegate;
    }

    @Override
    public void onActivityResumed(Activity changed) {
        StandaloneDelegate delegate = standalone(changed);
        if (delegate != null) {
            delegate.resume();
        }
    }

    @Override
    public void onActivityPaused(Activity changed) {
        StandaloneDelegate delegate = standalone(changed);
        if (delegate != null) {
            delegate.pause();
        }
    }

    @Override
    public void onActivityDestroyed(Activity changed) {
        StandaloneDelegate delegate = standalone(changed);
        if (delegate != null) {
            delegate.release();
            // Runs only after a matching destroy, so the destruction of other activities leaves
            // the handler registered; once this runs, no further events reach it.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity changed, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity changed) {
    }

    @Override
    public void onActivityStopped(Activity changed) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity changed, Bundle outState) {
    }
}
