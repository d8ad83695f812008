/*
 * Process-wide holder for the application context and for a list of permission-result listeners.
 * init must come first, because SPHelper, PackageHelper and DeviceInfo read the context through
 * getContext. The game's activity forwards its permission results to onRequestPermissionsResult,
 * which passes them to every listener registered at that moment.
 */
package com.zhuziplay.common;

import android.app.Activity;
import android.content.Context;

import com.zhuziplay.common.helper.SPHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the application context for the helpers and HTTP, and hands the game activity's
 * permission results on to the registered callbacks.
 */
public class Common {
    private static final Common instance = new Common();
    private final List<ActivityLifecycleCallback> callbacks = new ArrayList<>();
    private Context context;

    public static Common get() {
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the activity passed in, so a finished activity
        // is not held.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /**
     * A random id made on the first call after init and kept for this install; "" before init.
     */
    public String getDeviceId() {
        // Returns before touching SPHelper, because SPHelper's context lookup needs init.
        if (context == null) return "";
        String deviceId = SPHelper.get("device_id", "");
        if (deviceId.equals("")) {
            deviceId = UUID.randomUUID().toString();
            SPHelper.save("device_id", deviceId);
        }
        return deviceId;
    }

    public synchronized void registerLifecycleCallback(ActivityLifecycleCallback callback) {
        // A listener added twice is called twice, and each remove drops only one occurrence.
        callbacks.add(callback);
    }

    public synchronized void unregisterLifecycleCallback(ActivityLifecycleCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * The game's activity forwards its permission results here. A callback may unregister itself.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        List<ActivityLifecycleCallback> copy;
        synchronized (this) {
            // Takes a snapshot under the lock and calls the listeners outside it, so a listener
            // that changes the list does not disturb this loop.
            copy = new ArrayList<>(callbacks);
        }
        for (ActivityLifecycleCallback callback : copy) {
            callback.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }
}
