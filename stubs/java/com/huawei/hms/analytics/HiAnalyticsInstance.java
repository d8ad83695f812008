/*
 * Stand-in for Huawei's analytics instance (see HiAnalytics): each call is logged under
 * "HiAnalytics"; events are dropped while collection is off.
 */
package com.huawei.hms.analytics;

import android.os.Bundle;
import android.util.Log;

public class HiAnalyticsInstance {
    private static final String TAG = "HiAnalytics";
    private boolean enabled;

    public void setAnalyticsEnabled(boolean enabled) {
        this.enabled = enabled;
        Log.i(TAG, "setAnalyticsEnabled " + enabled);
    }

    public void addDefaultEventParams(Bundle params) {
        Log.i(TAG, "addDefaultEventParams " + params);
    }

    public void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    public void setUserProfile(String name, String value) {
        Log.i(TAG, "setUserProfile " + name + " " + value);
    }

    public void onEvent(String event, Bundle params) {
        // Events are only logged, never sent to an analytics service as the HMS SDK sends them,
        // and enabled starts false, so events are dropped until setAnalyticsEnabled(true).
        if (enabled) Log.i(TAG, "onEvent " + event + " " + params);
    }
}
