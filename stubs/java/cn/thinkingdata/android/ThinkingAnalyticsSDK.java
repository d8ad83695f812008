/*
 * Stand-in for ThinkingData's analytics SDK (see TDConfig): events, user records and first events
 * go as JSON to serverUrl + "/sync"; the device and distinct ids are kept across starts.
 */
package cn.thinkingdata.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zhuziplay.common.helper.JSONHelper;
import com.zhuziplay.common.net.HttpBuilder;
import com.zhuziplay.common.net.HttpCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public class ThinkingAnalyticsSDK {
    public enum AutoTrackEventType { APP_INSTALL, APP_START, APP_END }

    private static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<>();
    private static long timeOffset;
    private final TDConfig config;
    private final SharedPreferences sp;
    private final JSONObject superProperties = new JSONObject();
    private final Map<String, Long> timeEvents = new HashMap<>();
    private final String deviceId;
    private String accountId = "";

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
        sp = config.context.getSharedPreferences("td_" + config.appId, Context.MODE_PRIVATE);
        String id = sp.getString("device_id", "");
        if (id.equals("")) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("device_id", id).apply();
        }
        deviceId = id;
    }

    public static synchronized ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        ThinkingAnalyticsSDK sdk = instances.get(config.appId);
        if (sdk == null) {
            sdk = new ThinkingAnalyticsSDK(config);
            instances.put(config.appId, sdk);
        }
        return sdk;
    }

    public static void calibrateTime(long timestamp) {
        timeOffset = timestamp - System.currentTimeMillis();
    }

    public void enableAutoTrack(List<AutoTrackEventType> types) {
        if (types.contains(AutoTrackEventType.APP_INSTALL) && !sp.getBoolean("installed", false)) {
            sp.edit().putBoolean("installed", true).apply();
            track("ta_app_install", null);
        }
        // Tracks ta_app_start once per call here, where the ThinkingData SDK tracks it each time
        // the app comes to the foreground.
        if (types.contains(AutoTrackEventType.APP_START)) {
            track("ta_app_start", null);
        }
        if (types.contains(AutoTrackEventType.APP_END) && config.context instanceof Application) {
            ((Application) config.context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                private int started;

                public void onActivityStarted(Activity activity) { started++; }

                public void onActivityStopped(Activity activity) {
                    if (--started == 0) track("ta_app_end", null);
                }

                public void onActivityCreated(Activity activity, Bundle state) { }

                public void onActivityResumed(Activity activity) { }

                public void onActivityPaused(Activity activity) { }

                public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

                public void onActivityDestroyed(Activity activity) { }
            });
        }
    }

    public void setSuperProperties(JSONObject properties) {
        merge(superProperties, properties);
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** The device id until an identify, which this module never calls. */
    public String getDistinctId() {
        return deviceId;
    }

    public TDPresetProperties getPresetProperties() {
        TDPresetProperties preset = new TDPresetProperties();
        preset.os = "Android";
        preset.osVersion = Build.VERSION.RELEASE;
        preset.deviceId = deviceId;
        TelephonyManager telephony = (TelephonyManager) config.context.getSystemService(Context.TELEPHONY_SERVICE);
        preset.carrier = telephony.getNetworkOperatorName();
        ConnectivityManager manager = (ConnectivityManager) config.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        preset.networkType = info == null ? "NULL" : info.getTypeName();
        preset.zoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
        return preset;
    }

    public void login(String accountId) {
        this.accountId = accountId;
    }

    public void logout() {
        accountId = "";
    }

    public void user_add(JSONObject properties) {
        send("user_add", null, properties);
    }

    public void user_set(JSONObject properties) {
        send("user_set", null, properties);
    }

    public void user_setOnce(JSONObject properties) {
        send("user_setOnce", null, properties);
    }

    public void user_unset(String... properties) {
        JSONObject unset = new JSONObject();
        for (String property : properties) new JSONHelper(unset).put(property, 0);
        send("user_unset", null, unset);
    }

    public void user_delete() {
        send("user_del", null, new JSONObject());
    }

    public void timeEvent(String event) {
        timeEvents.put(event, SystemClock.elapsedRealtime());
    }

    public void track(String event, JSONObject properties) {
        JSONObject props = merge(merge(new JSONObject(), superProperties), properties);
        Long start = timeEvents.remove(event);
        if (start != null) new JSONHelper(props).put("#duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
        send("track", event, props);
    }

    /** Sent only the first time for this device. */
    public void track(TDFirstEvent event) {
        String key = "first_" + event.eventName;
        // The check is made locally here, while the ThinkingData SDK sends every first event with
        // #first_check_id and leaves the once-only check to its server.
        if (sp.getBoolean(key, false)) return;
        sp.edit().putBoolean(key, true).apply();
        track(event.eventName, new JSONHelper(merge(new JSONObject(), event.properties)).put("#first_check_id", deviceId).jsonObject());
    }

    private void send(String type, String event, JSONObject properties) {
        JSONHelper record = new JSONHelper().put("#type", type)
                .put("#event_name", event)
                .put("#time", System.currentTimeMillis() + timeOffset)
                .put("#distinct_id", deviceId)
                .put("#account_id", accountId)
                .put("properties", properties);
        if (config.mode == TDConfig.ModeEnum.DEBUG) Log.d("ThinkingAnalytics", record.toString());
        // Posts each record at once and drops it on failure, unlike the ThinkingData SDK, which
        // stores records and uploads them in batches with retries.
        HttpBuilder.newBuilder().setUrl(config.serverUrl + "/sync")
                .putArgs("appid", config.appId)
                .putArgs("data", Uri.encode(record.toString()))
                .doPost(new HttpCallback() {
                    public void onSuccess(String response) { }

                    public void onFail(int code, String error) { }
                })
                .callHttp();
    }

    private static JSONObject merge(JSONObject target, JSONObject source) {
        if (source == null) return target;
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            new JSONHelper(target).put(key, source.opt(key));
        }
        return target;
    }
}
