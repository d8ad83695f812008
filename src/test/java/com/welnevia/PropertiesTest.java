/*
 * Checks that property, login, timing and clock-calibration calls on Advert reach both analytics,
 * ThinkingData (ta1) and BamBoo (ba1), and that the preset properties combine them. Each test
 * accepts the agreement via start() and compares records read back from /sync. last() and
 * userRecords() narrow those records to one event, or to the records after a saved count.
 */
package com.welnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.bamboo.analytics.BamBooAnalyticsSDK;
import com.tencent.bugly.crashreport.CrashReport;
import com.welnevia.model.BBPresetProperties;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

public class PropertiesTest extends TestBase {
    private void start() throws Exception {
        accept(advert);
        await(() -> sent("ba1", "track", "bamboo_device_add"));
    }

    private JSONObject last(String appId, String event) {
        List<JSONObject> list = records(appId).stream().filter(r -> r.optString("#event_name").equals(event)).collect(Collectors.toList());
        // Throws IndexOutOfBoundsException when the event was never sent, since get(-1) is
        // reached.
        return list.get(list.size() - 1);
    }

    private List<String> userRecords(String appId, int from) {
        // Each record becomes "type properties", so a whole sequence compares as one list of
        // strings.
        return records(appId).subList(from, records(appId).size()).stream()
                .map(r -> r.optString("#type") + " " + r.optJSONObject("properties")).collect(Collectors.toList());
    }

    @Test
    public void userAndDevicePropertiesReachBothAnalytics() throws Exception {
        start();
        // Counts are taken before the calls, so only the records those calls add are compared.
        int ta = records("ta1").size();
        int ba = records("ba1").size();
        advert.taUserSet(json("vip", 1));
        advert.taUserAdd(json("coins", 5));
        advert.taUserSetOnce(json("born", "x"));
        advert.taDeviceSet(json("gpu", "g"));
        advert.taUserUnSet("vip");
        advert.taUserDelete();
        await(() -> sent("ta1", "user_del", ""));
        assertEquals(List.of("user_set {\"vip\":1}", "user_add {\"coins\":5}", "user_setOnce {\"born\":\"x\"}",
                "user_set {\"gpu\":\"g\"}", "user_unset {\"vip\":0}", "user_del {}"), userRecords("ta1", ta));
        // ba1 gets the device property as device_set and no unset or delete record. ta1 gets it as
        // user_set, and its unset writes 0.
        assertEquals(List.of("user_set {\"vip\":1}", "user_add {\"coins\":5}", "user_setOnce {\"born\":\"x\"}",
                "device_set {\"gpu\":\"g\"}"), userRecords("ba1", ba));
    }

    @Test
    public void superPropertiesLoginLogoutTimingAndCalibrationPastTheThreshold() throws Exception {
        start();
        advert.setSuperProperties(json("server_name", "s1"));
        advert.taLogin("open-10");
        advert.timeEvent("bamboo_battle");
        // Advances the looper clock by 3 s, so the battle's #duration comes to 3.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        advert.taEvent("bamboo_battle", json());
        advert.taLogout();
        long now = System.currentTimeMillis();
        // A 45 s shift must leave #time within 30 s of now, while the one-hour shift below must
        // move it more than 3,000 s ahead.
        advert.taCalibrateTime(now + 45_000);
        advert.taEvent("bamboo_near", json());
        advert.taCalibrateTime(now + 3_600_000);
        advert.taEvent("bamboo_far", json());
        await(() -> sent("ba1", "track", "bamboo_far"));

        for (String appId : new String[]{"ta1", "ba1"}) {
            JSONObject battle = last(appId, "bamboo_battle");
            assertEquals("s1", battle.getJSONObject("properties").getString("server_name"));
            assertEquals(3.0, battle.getJSONObject("properties").getDouble("#duration"), 0.001);
            assertEquals("open-10", battle.getString("#account_id"));
        }
        // Logout clears the account id for later events, yet Bugly keeps open-10 as its user id.
        assertEquals("", last("ta1", "bamboo_near").getString("#account_id"));
        assertEquals("open-10", CrashReport.getUserId());
        assertTrue(Math.abs(last("ta1", "bamboo_near").getLong("#time") - now) < 30_000);
        assertTrue(last("ta1", "bamboo_far").getLong("#time") - now > 3_000_000);
        // ba1 writes #time as a local date-time string, while ta1 writes it as epoch milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        assertTrue(Math.abs(format.parse(last("ba1", "bamboo_near").getString("#time")).getTime() - now) < 30_000);
        assertTrue(format.parse(last("ba1", "bamboo_far").getString("#time")).getTime() - now > 3_000_000);
    }

    @Test
    public void presetPropertiesAreNullBeforeAnalyticsAndPreferThinkingData() throws Exception {
        assertNull(advert.getBBPresetProperties());
        start();
        BBPresetProperties preset = advert.getBBPresetProperties();
        // The first ta1 record's distinct id is what both preset ids must equal, taking
        // ThinkingData's id over BamBoo's.
        String taDistinctId = records("ta1").get(0).getString("#distinct_id");
        assertEquals(BamBooAnalyticsSDK.shareInstance().getDistinctId(), preset.ba_distinct_id);
        assertEquals(taDistinctId, preset.distinct_id);
        assertEquals(taDistinctId, preset.device_id);
        assertEquals("com.welnevia", preset.bundle_id);
        assertEquals(Build.MODEL, preset.device_model);
        assertEquals("Android", preset.os);
    }
}
