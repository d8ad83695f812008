/*
 * Stand-in for ByteDance's app log SDK (com.bytedance.applog), an ad service no registry serves: a
 * plain stand-in with the members BytedanceAttribution calls; each call is logged under "AppLog".
 */
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AppLog {
    private static final String TAG = "AppLog";

    public static void init(Context context, String appId, String channel) {
        Log.i(TAG, "init " + appId + " " + channel);
    }

    /** The channel the APK was packaged with: this stand-in reads the system property apk.channel. */
    public static String getChannel(Context context) {
        return System.getProperty("apk.channel");
    }

    /**
     * Only logs here, where ByteDance's SDK reports the event.
     */
    public static void onEventV3(String event, JSONObject params) {
        Log.i(TAG, "onEventV3 " + event + " " + params);
    }
}
