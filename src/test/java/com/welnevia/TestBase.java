/*
 * Sets up every test with reset SDK state, a new activity, the game's settings and an empty server
 * log, and gives helpers to read what the analytics posted. setUpBase flushes leftover background
 * tasks before clearing the server, then resets the static fields that tests change by reflection.
 * accept() runs applicationCreate, init and acceptAgreement in that order. records() is the base
 * of sent(), count(), properties() and the tests' own filters.
 */
package com.welnevia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.os.Looper;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.welnevia.advert.Advert;
import com.welnevia.advert.AdvertHelper;
import com.zhuziplay.common.AppConfig;
import com.zhuziplay.common.BambooTask;
import com.zhuziplay.common.Common;
import com.zhuziplay.common.helper.JSONHelper;
import com.zhuziplay.common.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

/** Fresh SDK state, an activity, the game's settings and the stand-in server for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    protected BackendServer server;
    protected Activity activity;
    /**
     * JUnit builds a new test object for each test, so each test gets its own Advert.
     */
    protected final Advert advert = new Advert();

    @Before
    public void setUpBase() throws Exception {
        server = BackendServer.start();
        // Each round waits up to 10 s for a marker task on BambooTask, giving work left by an
        // earlier test five chances to end before the log is cleared. A timeout is ignored.
        for (int i = 0; i < 5; i++) {
            CountDownLatch drained = new CountDownLatch(1);
            BambooTask.addATask(drained::countDown);
            drained.await(10, TimeUnit.SECONDS);
        }
        server.clear();
        // Lets Bugly start again, and undoes the SDK_INT change that StartTest makes.
        ReflectionHelpers.setStaticField(AdvertHelper.class, "isInitBugly", false);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        ((List<?>) ReflectionHelpers.getField(Common.get(), "callbacks")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ThinkingAnalyticsSDK.class, "instances")).clear();
        DeviceInfo.setDeviceIds("", "");
        DeviceInfo.setOaid("");
        DeviceInfo.setImei("");
        DeviceInfo.setOpenId("");
        DeviceInfo.setUserId(0);
        // With these properties cleared, DeviceID reports no OAID and AppLog.getChannel gives
        // null.
        System.clearProperty("device.oaid");
        System.clearProperty("apk.channel");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Common.get().init(activity);
        settings();
    }

    /** The game's settings, with key-value pairs put over the defaults. */
    protected void settings(Object... pairs) throws Exception {
        JSONObject json = new JSONObject()
                .put("app_id", "10001").put("channel_app_id", "10001").put("sdk_channel", "official")
                .put("advert_channel", "api").put("source_channel", "cn_ads").put("media_source", "ads")
                .put("ad_position", "p1").put("ta_app_id", "ta1").put("ta_server_url", "https://ta.sdk.example")
                .put("ba_app_key", "ba1").put("ba_server_url", "https://ba.sdk.example")
                .put("bugly_app_id", "bugly1").put("api_attribution", true).put("time_sync", true)
                .put("time_sync_second", 60).put("zhuzi_time_zone", "Asia/Shanghai");
        // Pairs alternate a String key and its value, and later pairs replace the defaults. An odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        AppConfig.getInstance().init(activity, json);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms come to about ten seconds. Each round first runs what is posted to
        // the main looper, so work sent to the main thread can finish.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The final idle and check fail the test on timeout instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** The title and address of the web page shown last. */
    protected String lastPage() {
        // Runs pending fragment transactions first, so the newest page is in the list.
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = activity.getFragmentManager().getFragments();
        // Expects the page's first child to hold the title TextView, then the WebView.
        ViewGroup page = (ViewGroup) ((ViewGroup) fragments.get(fragments.size() - 1).getView()).getChildAt(0);
        return ((TextView) page.getChildAt(0)).getText() + " " + shadowOf((WebView) page.getChildAt(1)).getLastLoadedUrl();
    }

    /** The records the analytics sent to /sync from that app id or key, each as JSON. */
    protected List<JSONObject> records(String appId) {
        List<JSONObject> list = new ArrayList<>();
        for (Map<String, String> request : server.received("/sync")) {
            // Each /sync request carries the appid and one record as data.
            if (appId.equals(request.get("appid"))) list.add(new JSONHelper(request.get("data")).jsonObject());
        }
        return list;
    }

    /** Whether the analytics with that app id or key sent a record of that type and event. */
    protected boolean sent(String appId, String type, String event) {
        // An event of "" matches the user records, which are sent without an event name.
        return records(appId).stream().anyMatch(r -> r.optString("#type").equals(type) && r.optString("#event_name").equals(event));
    }

    protected static JSONObject json(Object... pairs) {
        JSONHelper json = new JSONHelper();
        for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        return json.jsonObject();
    }

    /** The properties of the first record of that event the analytics with that app id or key sent. */
    protected JSONObject properties(String appId, String event) throws Exception {
        return records(appId).stream().filter(r -> r.optString("#event_name").equals(event))
                .findFirst().get().getJSONObject("properties");
    }

    /** How many records of that event the analytics with that app id or key sent. */
    protected long count(String appId, String event) {
        return records(appId).stream().filter(r -> r.optString("#event_name").equals(event)).count();
    }

    /** Accepts the agreement as the screen's accept does, and waits for the start to finish. */
    protected void accept(Advert advert) throws Exception {
        boolean[] done = {false};
        advert.applicationCreate(activity.getApplication(), (key, value) -> { });
        advert.init(activity, result -> { });
        // Only acceptAgreement's callback ends the wait; the results of the earlier calls are
        // ignored.
        advert.acceptAgreement(activity, result -> done[0] = true);
        await(() -> done[0]);
    }
}
