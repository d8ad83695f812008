/*
 * Base for listeners that Common calls back; each hook is empty by default.
 */
package com.zhuziplay.common;

import android.app.Activity;

/**
 * Activity events that Common hands on; subclasses override the ones they need.
 */
public abstract class ActivityLifecycleCallback {
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }
}
