/*
 * Stand-in for the XG push service's settings (see XGIOperateCallback): kept in the app's
 * preferences file "xg_push".
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

public class XGPushConfig {
    static boolean autoInit = true;

    static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("xg_push", Context.MODE_PRIVATE);
    }

    public static void setAutoInit(boolean enable) {
        autoInit = enable;
    }

    public static void enableShowInMsg(Context context, boolean enable) {
        sp(context).edit().putBoolean("show_in_msg", enable).apply();
    }

    public static void enableDebug(Context context, boolean enable) {
        // Only stores the flag, which nothing here reads, so unlike the XG SDK it turns on no
        // debug logging.
        sp(context).edit().putBoolean("debug", enable).apply();
    }

    /** The token that registerPush gave this install, "" before. */
    public static String getToken(Context context) {
        return sp(context).getString("token", "");
    }
}
