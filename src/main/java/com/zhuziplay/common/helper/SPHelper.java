/*
 * Static reads and writes on the SDK's one private preferences file, reached through Common's
 * context, so Common.init must run before any call.
 */
package com.zhuziplay.common.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.zhuziplay.common.Common;

/**
 * The SDK's one preferences file, on Common's context.
 */
public class SPHelper {
    public static final String NAME = "zhuzi_common";

    private static SharedPreferences sp() {
        return Common.get().getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String get(String key, String def) {
        return sp().getString(key, def);
    }

    public static boolean get(String key, boolean def) {
        return sp().getBoolean(key, def);
    }

    public static void save(String key, int value) {
        // apply writes to disk in the background, but a get made right afterwards already sees the
        // new value.
        sp().edit().putInt(key, value).apply();
    }

    public static void save(String key, String value) {
        sp().edit().putString(key, value).apply();
    }
}
