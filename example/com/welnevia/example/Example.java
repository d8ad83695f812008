/*
 * Runs the whole SDK flow once on Robolectric and prints what happens. An ad click is posted
 * first. Then AppConfig is filled, Advert is started in app order, and the agreement screen is
 * shown and accepted by a simulated tap. Account, role and payment events are tracked, and the
 * cancellation screen erases the account. Each asynchronous step flips one slot of done, and
 * waitFor drives the main looper until that slot turns true.
 */
package com.welnevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.welnevia.R;
import com.welnevia.Sdk;
import com.welnevia.advert.Advert;
import com.welnevia.model.BBPresetProperties;
import com.zhuziplay.common.AppConfig;
import com.zhuziplay.common.helper.JSONHelper;
import com.zhuziplay.common.model.DeviceInfo;
import com.zhuziplay.common.net.HttpBuilder;
import com.zhuziplay.common.net.HttpCallback;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import stubserver.BackendServer;

/**
 * The example, not a test: plays the game and the SDK's start on Robolectric (the host, hence the
 * JUnit runner) against the stand-in server, and prints each step. The system properties
 * example.advert_channel and example.sdk_channel pick the channel (api and official by default);
 * apk.channel is the channel the stand-in APK was packaged with.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Slot 0 marks the click reply, slot 1 the accepted agreement and slot 2 the erased account.
     * It is an array because the lambdas below can only capture effectively final locals.
     */
    private final boolean[] done = new boolean[3];

    /**
     * Gives up silently after 200 rounds of 50 ms, about 10 seconds, so a step that never finishes
     * shows only as a later false flag or a missing view, not as an exception.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // Runs the tasks queued on the paused main looper; without it, callbacks and fragment
            // transactions posted to the main thread would never run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more pass, so tasks queued by the step that set the condition have run before the
        // caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() throws Exception {
        BackendServer.start();
        // Same OAID as the click posted next.
        System.setProperty("device.oaid", "OAID-EXAMPLE-1");
        // Posted before AppConfig and Advert are set up; its callback sets done[0] whether the
        // post succeeds or fails.
        HttpBuilder.newBuilder().setUrl("https://accredit.sdk.example/analytics/click")
                .setArgs("oaid=OAID-EXAMPLE-1&source_channel=cn_ads_click&ad_position=banner7&package_name=com.welnevia")
                .doPost(new HttpCallback() {
                    public void onSuccess(String response) { System.out.println("click put in: " + response); done[0] = true; }

                    public void onFail(int code, String error) { System.out.println("click failed: " + error); done[0] = true; }
                }).callHttp();
        waitFor(() -> done[0]);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppConfig.getInstance().init(activity, new JSONObject()
                .put("app_id", "10001").put("channel_app_id", "10001")
                .put("sdk_channel", System.getProperty("example.sdk_channel", "official"))
                .put("advert_channel", System.getProperty("example.advert_channel", "api"))
                .put("advert_api_channel", "example_ads").put("source_channel", "cn_ads").put("media_source", "ads")
                .put("ad_position", "p1").put("ta_app_id", "ta1").put("ta_server_url", "https://ta.sdk.example")
                .put("ba_app_key", "ba1").put("ba_server_url", "https://ba.sdk.example").put("bugly_app_id", "bugly1")
                .put("gdt_action_set_id", "set-1").put("tt_app_id", "tt-1")
                .put("api_attribution", true).put("time_sync", true).put("time_sync_second", 60)
                .put("zhuzi_time_zone", "Asia/Shanghai"));

        // Called in the order the platform drives an app: attachBaseContext, then
        // applicationCreate with the application, then init with the activity.
        Advert advert = new Advert();
        advert.attachBaseContext(activity.getApplication());
        advert.applicationCreate(activity.getApplication(), (key, value) -> System.out.println("advert listener: " + key + " " + value));
        advert.init(activity, result -> System.out.println("init complete"));
        advert.setFCMNotificationListener(token -> System.out.println("push token: " + token));

        // The screen's listener calls Advert.acceptAgreement, and only that call's own listener
        // sets done[1], so the flag waits for both.
        Sdk.getInstance().getGameWindowManager().showAgreementFragment(activity,
                result -> advert.acceptAgreement(activity, accepted -> done[1] = true));
        // The fragment commit runs on the main looper, so the accept button exists only after
        // waitFor has idled it.
        waitFor(() -> activity.findViewById(R.id.bamboo_core_sdk_agreement_accept) != null);
        System.out.println("agreement screen shown; pressing accept");
        activity.findViewById(R.id.bamboo_core_sdk_agreement_accept).performClick();
        waitFor(() -> done[1]);
        System.out.println("agreement accepted");
        // A plain sleep that does not idle the looper, giving background threads real time before
        // the events follow.
        Thread.sleep(2000);

        DeviceInfo.setOpenId("open-1001");
        DeviceInfo.setUserId(1001);
        advert.taLogin("open-1001");
        // The same role properties go with both the create and the enter event.
        JSONObject role = new JSONHelper().put("role_id", "r1").put("server_id", "s1").put("role_level", "3").jsonObject();
        advert.taEvent("bamboo_account_login", new JSONHelper().put("open_id", "open-1001").put("plat_user_id", "1001").jsonObject());
        advert.taEvent("bamboo_role_create", role);
        advert.taEvent("bamboo_role_enter", role);
        advert.taEvent("bamboo_pay_success", new JSONHelper().put("cp_order_id", "order-1").put("money", 6).jsonObject());
        advert.taUserSet(new JSONHelper().put("vip_level", 1).jsonObject());
        System.out.println("events tracked");
        BBPresetProperties preset = advert.getBBPresetProperties();
        System.out.println("preset: distinct_id=" + preset.distinct_id + " device_id=" + preset.device_id + " os="
                + preset.os + " model=" + preset.device_model + " screen=" + preset.screen_width + "x" + preset.screen_height);

        // The listener sets done[2]; the first tap below opens the confirm layout and the second
        // confirms.
        Sdk.getInstance().getGameWindowManager().showAgreementCancellationFragment(activity, result -> done[2] = true);
        waitFor(() -> activity.findViewById(R.id.bamboo_core_sdk_tv_agreement_cancellation) != null);
        activity.findViewById(R.id.bamboo_core_sdk_tv_agreement_cancellation).performClick();
        System.out.println("cancellation screen: confirm layout shown; confirming");
        activity.findViewById(R.id.bamboo_core_sdk_agreement_cancellation_confirm).performClick();
        waitFor(() -> done[2]);
        // ShadowProcess.wasKilled reports whether the code asked to kill this process.
        System.out.println("account erased: " + done[2] + "; process killed: "
                + ShadowProcess.wasKilled(android.os.Process.myPid()));
        Thread.sleep(1000);
        // Prints what the attribution and analytics libraries logged under these tags, as captured
        // by ShadowLog.
        for (String tag : new String[]{"GDTAction", "AppLog", "HiAnalytics"}) {
            ShadowLog.getLogsForTag(tag).forEach(item -> System.out.println(tag + ": " + item.msg));
        }
    }
}
