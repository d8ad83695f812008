/*
 * Wraps HiAnalytics. init gets the instance with collection off, acceptAgreement turns it on, and
 * every other method relays to that instance, so init must run before any of them. Values are sent
 * as strings through optString, so numbers and booleans arrive as their text. timeEvents pairs
 * each timeEvent with the next taEvent of the same name.
 */
package com.welnevia.huawei;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.welnevia.AdvertInterface;
import com.welnevia.listener.AdvertListener;
import com.welnevia.listener.FCMNotificationListener;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.model.BBPresetProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Huawei's analytics beside the advert analytics (sdk channel huawei); Advert loads it by name and
 * forwards its calls. Collection starts once the agreement is accepted. Advert completes the
 * listeners itself, so this class never does; calls with no counterpart there stay empty.
 */
public class HuaweiAnalytics implements AdvertInterface {
    private HiAnalyticsInstance analytics;
    /**
     * Maps an event name to its elapsedRealtime start, in milliseconds.
     */
    private final Map<String, Long> timeEvents = new HashMap<>();

    @Override
    public void attachBaseContext(Context base) {
    }

    @Override
    public void applicationCreate(Context app, AdvertListener listener) {
    }

    @Override
    public void init(Context context, WelneViaListener<Void> listener) {
        analytics = HiAnalytics.getInstance(context);
        // Off until acceptAgreement, so nothing is collected before consent.
        analytics.setAnalyticsEnabled(false);
    }

    @Override
    public void setFCMNotificationListener(FCMNotificationListener listener) {
    }

    @Override
    public void acceptAgreement(Activity activity, WelneViaListener<Void> listener) {
        analytics.setAnalyticsEnabled(true);
    }

    @Override
    public BBPresetProperties getBBPresetProperties() {
        return null;
    }

    @Override
    public void setSuperProperties(JSONObject object) {
        // Added as default parameters of every later event, with string values.
        analytics.addDefaultEventParams(toBundle(object));
    }

    @Override
    public void taCalibrateTime(long timestamp) {
    }

    @Override
    public void taLogin(String openId) {
        analytics.setUserId(openId);
    }

    @Override
    public void taLogout() {
        // null clears the user id.
        analytics.setUserId(null);
    }

    @Override
    public void taUserAdd(JSONObject properties) {
    }

    @Override
    public void taUserSet(JSONObject properties) {
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // For example, vip_level 1 is set as the text "1".
            analytics.setUserProfile(key, properties.optString(key));
        }
    }

    @Override
    public void taDeviceSet(JSONObject properties) {
        // Device properties go to the same user profile.
        taUserSet(properties);
    }

    @Override
    public void taUserUnSet(String... property) {
        for (String key : property) {
            // A null value clears the profile property.
            analytics.setUserProfile(key, null);
        }
    }

    @Override
    public void taUserDelete() {
    }

    @Override
    public void taUserSetOnce(JSONObject properties) {
        // There is no set-once here: an existing value is overwritten.
        taUserSet(properties);
    }

    /** An event timed by timeEvent carries its duration in seconds. */
    @Override
    public void taEvent(String event, JSONObject properties) {
        Bundle params = toBundle(properties);
        // remove limits the duration to one event: timeEvent at 10,000 ms and taEvent at 12,500 ms
        // add duration 2.5, and a second taEvent has none.
        Long start = timeEvents.remove(event);
        if (start != null) {
            params.putDouble("duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
        }
        analytics.onEvent(event, params);
    }

    @Override
    public void timeEvent(String event) {
        timeEvents.put(event, SystemClock.elapsedRealtime());
    }

    private static Bundle toBundle(JSONObject object) {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every value becomes a string, and nested objects become their JSON text.
            bundle.putString(key, object.optString(key));
        }
        return bundle;
    }
}
