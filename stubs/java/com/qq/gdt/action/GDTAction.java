/*
 * Stand-in for Tencent's ad action SDK (com.qq.gdt.action), an ad service no registry serves: a
 * plain stand-in with the members TencentAttribution calls; each call is logged under "GDTAction".
 */
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class GDTAction {
    private static final String TAG = "GDTAction";

    public static void init(Context context, String actionSetId, String secretKey) {
        Log.i(TAG, "init " + actionSetId);
    }

    /** The channel the APK was packaged with: this stand-in reads the system property apk.channel. */
    public static String getChannel(Context context) {
        // Gives null when apk.channel is unset, whereas Tencent's SDK reads the channel from the
        // installed package.
        return System.getProperty("apk.channel");
    }

    public static void logAction(String actionType, JSONObject params) {
        // Only logs the action, where the SDK reports it to Tencent's ad service.
        Log.i(TAG, "logAction " + actionType + " " + params);
    }
}
