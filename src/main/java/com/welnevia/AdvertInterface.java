/*
 * Lifecycle calls come first, in the order Example makes them: attachBaseContext,
 * applicationCreate, init. The ta-prefixed calls and timeEvent then feed user, device and event
 * analytics.
 */
package com.welnevia;

import android.app.Activity;
import android.content.Context;

import com.welnevia.listener.AdvertListener;
import com.welnevia.listener.FCMNotificationListener;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.model.BBPresetProperties;

import org.json.JSONObject;

/**
 * The advert and analytics side as the SDK's core calls it.
 */
public interface AdvertInterface {
    void attachBaseContext(Context base);

    void applicationCreate(Context app, AdvertListener listener);

    void init(Context context, WelneViaListener<Void> listener);

    void setFCMNotificationListener(FCMNotificationListener listener);

    /**
     * Called once the user accepts the agreement; HuaweiAnalytics starts collecting only from
     * here.
     */
    void acceptAgreement(Activity activity, WelneViaListener<Void> listener);

    /**
     * HuaweiAnalytics returns null.
     */
    BBPresetProperties getBBPresetProperties();

    void setSuperProperties(JSONObject object);

    void taCalibrateTime(long timestamp);

    void taLogin(String openId);

    void taLogout();

    void taUserAdd(JSONObject properties);

    void taUserSet(JSONObject properties);

    void taDeviceSet(JSONObject properties);

    /**
     * Varargs: each named property is cleared.
     */
    void taUserUnSet(String... property);

    void taUserDelete();

    void taUserSetOnce(JSONObject properties);

    void taEvent(String event, JSONObject properties);

    /**
     * Starts a clock that the next taEvent of the same name reports as a duration, as
     * HuaweiAnalytics does.
     */
    void timeEvent(String event);
}
