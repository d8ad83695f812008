/*
 * Stand-in for Huawei's analytics SDK (com.huawei.hms.analytics), which no registry serves: a
 * plain stand-in with the members HuaweiAnalytics calls.
 */
package com.huawei.hms.analytics;

import android.content.Context;

public class HiAnalytics {
    private static HiAnalyticsInstance instance;

    public static synchronized HiAnalyticsInstance getInstance(Context context) {
        if (instance == null) instance = new HiAnalyticsInstance();
        return instance;
    }
}
