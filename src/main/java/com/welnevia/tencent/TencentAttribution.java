/*
 * Maps SDK-wide event names onto GDTAction actions once initChannel has started GDTAction; unknown
 * names are dropped.
 */
package com.welnevia.tencent;

import android.content.Context;

import com.qq.gdt.action.GDTAction;
import com.welnevia.advert.BambooAttribution;
import com.zhuziplay.common.AppConfig;
import com.zhuziplay.common.helper.JSONHelper;

/**
 * Attribution through Tencent's ad actions (advert channel gdt). Advert loads it by name.
 */
public class TencentAttribution implements BambooAttribution {
    /**
     * Starts the action SDK and returns the ad position of the APK's channel, or "".
     */
    @Override
    public String initChannel(Context context) {
        // init comes before getChannel here, unlike BytedanceAttribution, which reads its channel
        // first.
        GDTAction.init(context, AppConfig.getInstance().getGdtActionSetId(), AppConfig.getInstance().getGdtSecretKey());
        String channel = GDTAction.getChannel(context);
        return channel == null ? "" : channel;
    }

    @Override
    public void sendEvent(String eventName, JSONHelper json) {
        switch (eventName) {
            case "REGISTER_ACCOUNT":
                // These actions carry no parameters.
                GDTAction.logAction("REGISTER", null);
                break;
            case "REGISTER_ROLE":
                GDTAction.logAction("CREATE_ROLE", null);
                break;
            case "PURCHASE":
                // For example, money 6 sends PURCHASE with value 6; a missing money sends 0.
                GDTAction.logAction("PURCHASE", new JSONHelper().put("value", json.getInt("money", 0)).jsonObject());
                break;
            case "RETENTION2":
                GDTAction.logAction("RETENTION2", null);
                break;
            case "ACCOUNT_LOGIN":
                GDTAction.logAction("LOGIN", null);
                break;
            case "BAMBOO_ADDICTION":
                // Forwards the caller's fields unchanged.
                GDTAction.logAction("BAMBOO_ADDICTION", json.jsonObject());
                break;
        }
    }

    @Override
    public void sendActive(Context context, boolean isForce) {
        // Both context and isForce are ignored, so every call logs START_APP.
        GDTAction.logAction("START_APP", null);
    }
}
