/*
 * Tells whether an activity can still be used: it is non-null, not finishing and not destroyed.
 */
package com.zhuziplay.common;

import android.app.Activity;

public class ActivityManager {
    public static boolean isValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
