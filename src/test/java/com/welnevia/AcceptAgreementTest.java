/*
 * Checks that accepting the agreement runs the whole first-start chain. That chain is the referrer
 * report with the media-source values, the acceptance flag, one match request and the config
 * fetch. It also covers analytics records to both the ta1 and ba1 targets, device activation and a
 * stored push token.
 */
package com.welnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zhuziplay.common.AppConfig;
import com.zhuziplay.common.helper.SPHelper;

import org.json.JSONObject;
import org.junit.Test;

public class AcceptAgreementTest extends TestBase {
    @Test
    public void acceptStartsAnalyticsConfigTimeSyncActivationAndPush() throws Exception {
        String[] referrer = new String[2];
        boolean[] done = {false};
        advert.applicationCreate(activity.getApplication(), (key, value) -> { referrer[0] = key; referrer[1] = value; });
        advert.init(activity, result -> { });
        advert.acceptAgreement(activity, result -> done[0] = true);
        // The work runs on background threads, so the assertions start only after the accept
        // callback, exactly one match request and the ba1 device-add record have all been seen.
        await(() -> done[0] && server.received("/analytics/match").size() == 1 && sent("ba1", "track", "bamboo_device_add"));

        assertEquals("Referrer", referrer[0]);
        JSONObject init = new JSONObject(referrer[1]);
        assertEquals("cn_ads", init.getString("source_channel"));
        assertEquals("ads", init.getString("media_source"));
        assertEquals("p1", init.getString("ad_position"));
        assertTrue(activity.getSharedPreferences("zhuzi_game_sdk", Context.MODE_PRIVATE).getBoolean("AcceptAgreement", false));

        // No first channel is kept on this run, unlike the click-matched case in AttributionTest.
        assertEquals("", AppConfig.getInstance().getFirstChannel());
        assertEquals("10001", server.received("/appConfig/get").get(0).get("app_id"));
        // The fetched config's addiction name is stored in the SPHelper preferences file.
        assertEquals("bamboo_level_up", SPHelper.get("addiction_name", ""));

        JSONObject userOnce = records("ta1").stream().filter(r -> r.optString("#type").equals("user_setOnce"))
                .findFirst().get().getJSONObject("properties");
        assertEquals("Android", userOnce.getString("user_os"));
        assertEquals("cn_ads", userOnce.getString("ba_source_channel"));
        assertEquals("ads", userOnce.getString("ba_media_source"));

        JSONObject taFirst = properties("ta1", "bamboo_device_first");
        assertEquals("cn_ads", taFirst.getString("source_channel"));
        JSONObject taInstall = properties("ta1", "ta_app_install");
        assertEquals("cn_ads", taInstall.getString("source_channel"));
        JSONObject baFirst = properties("ba1", "bamboo_device_first");
        // Both analytics targets carry the same distinct id as the referrer report.
        assertEquals(init.getString("ta_distinct_id"), baFirst.getString("ta_distinct_id"));
        assertEquals(server.received("/device/active").get(0).get("device_id"), records("ba1").get(0).getString("#distinct_id"));
        // The active time uses the yyyy-MM-dd HH:mm:ss pattern that TimeHelper.getTimeByUnixMs
        // produces.
        assertTrue(baFirst.getString("device_active_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(!activity.getSharedPreferences("xg_push", Context.MODE_PRIVATE).getString("token", "").isEmpty());
    }
}
