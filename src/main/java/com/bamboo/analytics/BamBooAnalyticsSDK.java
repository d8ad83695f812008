/*
 * Sends analytics records as URL-encoded JSON to serverUrl + "/sync" through one shared instance.
 * init must come first, since it sets the context, app key, server URL and the distinct id every
 * record carries. init reads the distinct id from SharedPreferences or creates and stores a random
 * UUID, so the id survives restarts. Super properties build up in one object and are copied into
 * every tracked event before the event's own properties, which win on a shared key.
 * calibrateTime's offset shifts the time of every record sent after it.
 */
package com.bamboo.analytics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.zhuziplay.common.helper.PackageHelper;
import com.zhuziplay.common.helper.TimeHelper;
import com.zhuziplay.common.helper.JSONHelper;
import com.zhuziplay.common.net.HttpBuilder;
import com.zhuziplay.common.net.HttpCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The own analytics client: each event, user or device record goes as JSON to serverUrl + "/sync",
 * with the super properties merged into each event and times shifted by the calibration.
 */
public class BamBooAnalyticsSDK {
    private static final String TAG = "BamBooAnalytics";
    private static final BamBooAnalyticsSDK instance = new BamBooAnalyticsSDK();
    /**
     * Only grows: merge overwrites equal keys, but nothing ever removes one.
     */
    private final JSONObject superProperties = new JSONObject();
    /**
     * Maps an event name to the elapsedRealtime at timeEvent, in milliseconds; a later timeEvent
     * for the same name restarts the clock.
     */
    private final Map<String, Long> timeEvents = new HashMap<>();
    private Context context;
    private String appKey;
    private String serverUrl;
    private boolean debug;
    private String distinctId;
    /**
     * Empty until login; sent as #account_id with every record.
     */
    private String accountId = "";
    /**
     * Server time minus device time in milliseconds, 0 until calibrateTime.
     */
    private long timeOffset;

    public static BamBooAnalyticsSDK shareInstance() {
        return instance;
    }

    public void init(Context context, String appKey, String serverUrl, boolean debug, JSONObject superProperties) {
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.serverUrl = serverUrl;
        this.debug = debug;
        SharedPreferences sp = context.getSharedPreferences("bamboo_analytics", Context.MODE_PRIVATE);
        distinctId = sp.getString("distinct_id", "");
        // A missing id comes back as the default, so the first start creates one; apply writes it
        // in the background.
        if (distinctId.equals("")) {
            distinctId = UUID.randomUUID().toString();
            sp.edit().putString("distinct_id", distinctId).apply();
        }
        setSuperProperties(superProperties);
    }

    /** Kept across starts; it is the device id too. */
    public String getDistinctId() {
        return distinctId;
    }

    public void login(String accountId) {
        this.accountId = accountId;
    }

    public void setSuperProperties(JSONObject properties) {
        merge(superProperties, properties);
    }

    /**
     * For example, serverMs 1,000,500 against a device clock of 1,000,000 gives 500, so later
     * records are stamped 500 ms ahead of the device clock.
     */
    public void calibrateTime(long serverMs) {
        timeOffset = serverMs - System.currentTimeMillis();
    }

    /** The next track of this event carries its duration in seconds. */
    public void timeEvent(String event) {
        // elapsedRealtime ignores wall-clock changes and the calibration offset, so durations stay
        // right if either moves.
        timeEvents.put(event, SystemClock.elapsedRealtime());
    }

    public void track(String event, JSONObject properties) {
        // Copies into a new object, so the shared super properties are never changed; event
        // properties merge last and override.
        JSONObject props = merge(merge(new JSONObject(), superProperties), properties);
        // remove makes the duration apply once: timeEvent at 10,000 ms and track at 12,500 ms give
        // #duration 2.5, and a second track has none.
        Long start = timeEvents.remove(event);
        if (start != null) {
            new JSONHelper(props).put("#duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
        }
        send("track", event, props);
    }

    /**
     * User and device records carry neither super properties nor an event name.
     */
    public void userSet(JSONObject properties) {
        send("user_set", null, properties);
    }

    public void userAdd(JSONObject properties) {
        send("user_add", null, properties);
    }

    public void userSetOnce(JSONObject properties) {
        send("user_setOnce", null, properties);
    }

    public void deviceSet(JSONObject properties) {
        send("device_set", null, properties);
    }

    /**
     * Needs init for the context; each call queries the system afresh.
     */
    public JSONObject getPresetProperties() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        // Bytes to MiB; for example, 4,294,967,296 bytes gives 4096, which falls in device level 2
        // below.
        long totalMb = memory.totalMem / (1024 * 1024);
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Marks a build as a simulator by its fingerprint or hardware name.
        boolean simulator = Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
        // The zone offset is in whole hours truncated by integer division, so UTC+8 gives 8 and
        // UTC+5:30 gives 5. Device level is 1 below 3072 MiB, 2 below 6144 MiB and 3 otherwise.
        // Total space is truncated to whole GiB.
        return new JSONHelper().put("#device_id", distinctId)
                .put("#bundle_id", context.getPackageName())
                .put("#app_version", appVersion == null ? "" : appVersion)
                .put("#os", "Android")
                .put("#os_version", Build.VERSION.RELEASE)
                .put("#system_language", Locale.getDefault().getLanguage())
                .put("#manufacturer", Build.MANUFACTURER)
                .put("#device_brand", Build.BRAND)
                .put("#device_model", Build.MODEL)
                .put("#network_type", networkType())
                .put("#zone_offset", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000)
                .put("#screen_width", metrics.widthPixels)
                .put("#screen_height", metrics.heightPixels)
                .put("#carrier", telephony.getNetworkOperatorName())
                .put("zz_is_simulator", simulator ? 1 : 0)
                .put("zz_device_level", totalMb < 3072 ? 1 : totalMb < 6144 ? 2 : 3)
                .put("zz_total_space", (int) (stat.getTotalBytes() / (1024 * 1024 * 1024)))
                .put("zz_total_mem", (int) totalMb)
                .put("zz_refresh_rate", (int) windowManager.getDefaultDisplay().getRefreshRate())
                .put("zz_app_version_code", PackageHelper.getAppVersionCode())
                .put("zz_cpu_name", Build.HARDWARE)
                .jsonObject();
    }

    private String networkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Returns "NULL" when there is no active network or it is not connected; any network other
        // than Wi-Fi reports its type name, or MOBILE when that name is null.
        if (info == null || !info.isConnected()) return "NULL";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
        return info.getTypeName() == null ? "MOBILE" : info.getTypeName();
    }

    private void send(String type, String event, JSONObject properties) {
        // A null event name leaves the key out.
        final String data = new JSONHelper().put("#type", type).put("#event_name", event)
                .put("#time", TimeHelper.getTimeByUnixMs(System.currentTimeMillis() + timeOffset))
                .put("#distinct_id", distinctId)
                .put("#account_id", accountId)
                .put("properties", properties)
                .toString();
        // debug logs the record before it is encoded.
        if (debug) Log.d(TAG, data);
        // The JSON is percent-encoded as the data argument beside appid. A success is ignored and
        // a failure is only logged, never retried, so a record lost in transit is gone.
        HttpBuilder.newBuilder()
                .setUrl(serverUrl + "/sync")
                .putArgs("appid", appKey)
                .putArgs("data", Uri.encode(data))
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                    }

                    @Override
                    public void onFail(int code, String error) {
                        Log.w(TAG, "sync failed " + code + " " + error);
                    }
                })
                .callHttp();
    }

    /**
     * Shallow copy of the top-level keys into target, later keys overwriting earlier ones. A null
     * source leaves target as it is, and target is returned for chaining.
     */
    private static JSONObject merge(JSONObject target, JSONObject source) {
        if (source == null) return target;
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            new JSONHelper(target).put(key, source.opt(key));
        }
        return target;
    }
}
