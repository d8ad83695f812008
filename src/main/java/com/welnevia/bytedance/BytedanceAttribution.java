/*
 * Maps SDK-wide event names onto AppLog events once initChannel has started AppLog; names without
 * a case are dropped silently.
 */
package com.welnevia.bytedance;

import android.content.Context;

import com.bytedance.applog.AppLog;
import com.welnevia.advert.BambooAttribution;
import com.zhuziplay.common.AppConfig;
import com.zhuziplay.common.helper.JSONHelper;

/**
 * Attribution through ByteDance's app log (advert channel tt). Advert loads it by name.
 */
public class BytedanceAttribution implements BambooAttribution {
    /**
     * Starts the app log on the APK's channel and returns that channel's ad position, or "".
     */
    @Override
    public String initChannel(Context context) {
        // The channel is read before init, so the same string is both passed to init and returned;
        // a null channel becomes empty.
        String channel = AppLog.getChannel(context);
        channel = channel == null ? "" : channel;
        AppLog.init(context, AppConfig.getInstance().getTtAppId(), channel);
        return channel;
    }

    @Override
    public void sendEvent(String eventName, JSONHelper json) {
        // For example, PURCHASE with money 6 sends purchase with currency_amount 6 and is_success
        // yes; a missing money sends 0.
        switch (eventName) {
            case "REGISTER_ACCOUNT":
                AppLog.onEventV3("register", new JSONHelper().put("is_success", "yes").jsonObject());
                break;
            case "REGISTER_ROLE":
                // These events carry no parameters.
                AppLog.onEventV3("create_gamerole", null);
                break;
            case "PURCHASE":
                AppLog.onEventV3("purchase", new JSONHelper().put("currency_amount", json.getInt("money", 0))
                        .put("is_success", "yes").jsonObject());
                break;
            case "RETENTION2":
                AppLog.onEventV3("next_day_open", null);
                break;
            case "ACCOUNT_LOGIN":
                AppLog.onEventV3("login", null);
                break;
            case "BAMBOO_ADDICTION":
                // Forwards the caller's fields unchanged.
                AppLog.onEventV3("game_addiction", json.jsonObject());
                break;
        }
    }

    /**
     * isForce (the debug setting) sends the activation even when it was sent before.
     */
    @Override
    public void sendActive(Context context, boolean isForce) {
        // is_force goes as a boolean parameter of the active event.
        AppLog.onEventV3("active", new JSONHelper().put("is_force", isForce).jsonObject());
    }
}
