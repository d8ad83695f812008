/*
 * Contract for attribution channels: resolve the channel, report named events, and send
 * activation.
 */
package com.welnevia.advert;

import android.content.Context;

import com.zhuziplay.common.helper.JSONHelper;

public interface BambooAttribution {
    String initChannel(Context context);
    void sendEvent(String eventName, JSONHelper json);
    void sendActive(Context context, boolean isForce);
}
