/*
 * Checks when Bugly starts and when init registers a permission callback, which is counted through
 * Common's private callbacks list by reflection.
 */
package com.welnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.tencent.bugly.crashreport.CrashReport;
import com.zhuziplay.common.Common;

import java.util.List;

import org.junit.Test;

import org.robolectric.util.ReflectionHelpers;

public class StartTest extends TestBase {
    private int callbacks() {
        return ((List<?>) ReflectionHelpers.getField(Common.get(), "callbacks")).size();
    }

    @Test
    public void buglyStartsOnlyAfterAnEarlierAcceptance() {
        advert.attachBaseContext(activity);
        // Without a saved acceptance, attachBaseContext must not start Bugly.
        assertNotEquals("bugly1", CrashReport.getAppID());

        activity.getSharedPreferences("zhuzi_game_sdk", Context.MODE_PRIVATE).edit().putBoolean("AcceptAgreement", true).apply();
        advert.attachBaseContext(activity);
        assertEquals("bugly1", CrashReport.getAppID());
        assertEquals("official", CrashReport.getAppChannel());
    }

    @Test
    public void permissionCallbackOnlyOnApi23To29WithoutPhoneState() {
        boolean[] done = {false};
        int before = callbacks();
        advert.init(activity, result -> done[0] = true);
        assertTrue(done[0]);
        // At the default API level, init calls back at once and adds no callback.
        assertEquals(before, callbacks());

        // API 28 without READ_PHONE_STATE adds one callback; TestBase restores SDK_INT for the
        // next test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        advert.init(activity, result -> { });
        assertEquals(before + 1, callbacks());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        advert.init(activity, result -> { });
        // Once the permission is granted, init adds no further callback.
        assertEquals(before + 1, callbacks());
    }
}
