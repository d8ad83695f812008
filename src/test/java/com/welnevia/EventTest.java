/*
 * Checks that game events sent through Advert reach the attribution server, the ThinkingData
 * analytics (ta1), the BamBoo analytics (ba1) and Bugly's extra data. Each test accepts the
 * agreement through start(), sends events, and awaits the last one before it reads back what the
 * server received.
 */
package com.welnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.bugly.crashreport.CrashReport;
import com.zhuziplay.common.model.DeviceInfo;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class EventTest extends TestBase {
    private void start() throws Exception {
        accept(advert);
        await(() -> sent("ba1", "track", "bamboo_device_add"));
    }

    @Test
    public void pushTokenReachesTheServerOnceAnOpenIdIsKnownAndAccountsAreBound() throws Exception {
        // Slot 0 holds the token from the first listener and slot 1 the token from a listener set
        // after the start, so the two can be compared.
        String[] token = new String[2];
        advert.setFCMNotificationListener(t -> token[0] = t);
        start();
        assertTrue(token[0].length() > 0);
        // The token exists but no open id does yet, so nothing may have been uploaded.
        assertTrue(server.received("/pushToken/set").isEmpty());

        DeviceInfo.setOpenId("open-6");
        advert.taEvent("bamboo_account_login", json("open_id", "open-6", "plat_user_id", "u6"));
        advert.taEvent("bamboo_role_enter", json("role_id", "r6", "server_id", "s6", "role_level", "2"));
        await(() -> sent("ba1", "track", "bamboo_role_enter"));
        assertEquals(1, server.received("/pushToken/set").size());
        assertEquals(token[0], server.received("/pushToken/set").get(0).get("token"));
        assertEquals("open-6", server.received("/pushToken/set").get(0).get("open_id"));
        SharedPreferences xg = activity.getSharedPreferences("xg_push", Context.MODE_PRIVATE);
        // The xg_push file must hold the plat user id, role id and open id as account_1 to
        // account_3. A missing one would leave a blank between the spaces.
        assertEquals("u6 r6 open-6", xg.getString("account_1", "") + " " + xg.getString("account_2", "") + " " + xg.getString("account_3", ""));

        advert.setFCMNotificationListener(t -> token[1] = t);
        // There is no await here, so a listener set once the token is known must be called at
        // once, with the same token.
        assertEquals(token[0], token[1]);
    }

    @Test
    public void gameEventsReachAttributionTheServerAndBothAnalytics() throws Exception {
        start();
        long day = System.currentTimeMillis() / 1000;
        // This gives the start of today in UTC+8, the default Asia/Shanghai zone. For day =
        // 100000, (100000 + 28800) % 86400 = 42400, so day becomes 57600, and 57600 plus 28800 is
        // exactly 86400.
        day -= (day + 28800) % 86400;
        // Records one earlier login day at yesterday's midnight, so this login is expected to
        // count as a second-day return (RETENTION2, retention2).
        activity.getSharedPreferences("login_day:open-7", Context.MODE_PRIVATE).edit().putInt("day", 1).putLong("time", day - 86400).apply();
        advert.taEvent("bamboo_account_login", json("open_id", "open-7", "plat_user_id", "u7"));
        advert.taEvent("bamboo_account_register", json());
        advert.taEvent("bamboo_pay_success", json("cp_order_id", "o-1", "money", 6));
        // The same order is sent twice. The server gets one PURCHASE, while ta1 gets both
        // bamboo_pay_success records.
        advert.taEvent("bamboo_pay_success", json("cp_order_id", "o-1", "money", 6));
        advert.taEvent("bamboo_role_create", json("role_id", "r7", "server_id", "s7", "role_level", "1"));
        advert.taEvent("bamboo_role_enter", json("role_id", "r7", "server_id", "s7", "role_level", "4"));
        advert.taEvent("bamboo_addiction", json());
        advert.taEvent("bamboo_level_up", json("level", "9"));
        advert.taEvent("bamboo_level_up", json("level", "10"));
        advert.taEvent("af_tutorial_completion", json());
        advert.taEvent("ba_app_start", json());
        await(() -> sent("ba1", "track", "ba_app_start"));

        List<String> reported = server.received("/analytics/event/report").stream().map(r -> r.get("event_name")).collect(Collectors.toList());
        // Role enter, tutorial completion and app start are not reported. BAMBOO_ADDICTION is
        // expected twice after one addiction event and two level-ups.
        assertEquals(List.of("ACCOUNT_LOGIN", "RETENTION2", "REGISTER_ACCOUNT", "PURCHASE", "REGISTER_ROLE",
                "BAMBOO_ADDICTION", "BAMBOO_ADDICTION"), reported);
        assertEquals("6", server.received("/analytics/event/report").get(3).get("amount"));
        assertEquals(2, count("ta1", "bamboo_pay_success"));
        assertTrue(sent("ta1", "track", "retention2"));
        assertTrue(sent("ta1", "track", "tutorial_completion"));
        // af_tutorial_completion reaches ta1 with the af_ prefix dropped, and never reaches ba1
        // under its own name.
        assertFalse(sent("ba1", "track", "af_tutorial_completion"));
        assertEquals(0, count("ta1", "ba_app_start"));
        // Role create's server_id reaches ta1 as a user_setOnce, and role enter's level 4 reaches
        // ba1 as a user_set.
        assertTrue(records("ta1").stream().anyMatch(r -> r.optJSONObject("properties").optString("server_id").equals("s7")
                && r.optString("#type").equals("user_setOnce")));
        assertTrue(records("ba1").stream().anyMatch(r -> r.optJSONObject("properties").optString("role_level").equals("4")
                && r.optString("#type").equals("user_set")));
        assertEquals("open-7", CrashReport.getSdkExtraData().get("open_id"));
        assertEquals("r7", CrashReport.getSdkExtraData().get("role_id"));
    }

    @Test
    public void keptEventsAreSentAgainOnceInHourZeroOfANewDay() throws Exception {
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks a GMT offset that makes the local hour 0 now. At 15 UTC this gives GMT+09:00 and
        // at 5 UTC it gives GMT-05:00; %+03d writes the sign and two digits.
        settings("zhuzi_time_zone", String.format("GMT%+03d:00", hour <= 12 ? -hour : 24 - hour));
        start();
        advert.taEvent("bamboo_account_login", json("open_id", "open-8"));
        advert.taEvent("bamboo_role_enter", json("role_id", "r8", "server_id", "s8", "role_level", "5"));
        // Both the in-memory day and the saved cross_day day are set to an old date, so the next
        // event sees a new day.
        ReflectionHelpers.setField(advert, "curEventDay", "2000-01-01");
        activity.getSharedPreferences("cross_day", Context.MODE_PRIVATE).edit().putString("event_day", "2000-01-01").apply();
        advert.taEvent("bamboo_battle", json());
        // A second event on the same day shows that the resend happens once. Login and role enter
        // are counted twice, not three times, and ta_app_start twice while ba_app_start only once.
        advert.taEvent("bamboo_battle", json());
        await(() -> count("ba1", "bamboo_battle") == 2);
        assertEquals(2, count("ta1", "bamboo_account_login"));
        assertEquals(2, count("ba1", "bamboo_role_enter"));
        assertEquals(2, count("ta1", "ta_app_start"));
        assertEquals(1, count("ba1", "ba_app_start"));
    }
}
