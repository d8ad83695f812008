/*
 * Static, process-wide store for the device and user ids that other SDK parts set, plus
 * pass-through getters for app settings and the package name. Values last until they are replaced.
 * Until then userId is 0 and the strings are empty.
 */
package com.zhuziplay.common.model;

import com.zhuziplay.common.AppConfig;
import com.zhuziplay.common.Common;

/**
 * This device and the logged-in user, as the SDK's requests send them.
 */
public class DeviceInfo {
    private static String deviceId = "";
    private static String oaid = "";
    private static String imei = "";
    private static String openId = "";
    private static long userId;

    /**
     * The analytics' device id replaces Common's from then on; nothing here reads the distinct id.
     */
    public static void setDeviceIds(String deviceId, String distinctId) {
        DeviceInfo.deviceId = deviceId;
    }

    public static String getDeviceId() {
        // An empty stored id falls back to Common's kept id, so calling setDeviceIds with ""
        // brings that fallback back.
        return deviceId.equals("") ? Common.get().getDeviceId() : deviceId;
    }

    public static void setOaid(String oaid) {
        DeviceInfo.oaid = oaid;
    }

    public static String getOaid() {
        return oaid;
    }

    public static void setImei(String imei) {
        DeviceInfo.imei = imei;
    }

    public static String getImei() {
        return imei;
    }

    /** Set by the SDK's login. */
    public static void setOpenId(String openId) {
        DeviceInfo.openId = openId;
    }

    public static String getOpenId() {
        return openId;
    }

    /** Set by the SDK's login. */
    public static void setUserId(long userId) {
        DeviceInfo.userId = userId;
    }

    public static long getUserId() {
        return userId;
    }

    public static String getAppId() {
        // These read AppConfig on every call, so they always reflect the latest init.
        return AppConfig.getInstance().getAppId();
    }

    public static String getSdkChannel() {
        return AppConfig.getInstance().getSdkChannel();
    }

    public static String getAgent() {
        return AppConfig.getInstance().getAgent();
    }

    public static String getDeviceType() {
        return "android";
    }

    public static String getPackageName() {
        // Needs Common.init, because it reads the stored application context.
        return Common.get().getContext().getPackageName();
    }
}
