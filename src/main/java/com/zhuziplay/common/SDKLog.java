/*
 * Passes tag and message straight to android.util.Log at info, warn and error level, with no
 * filtering.
 */
package com.zhuziplay.common;

import android.util.Log;

public class SDKLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
