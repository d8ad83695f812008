/*
 * Builds and sends the SDK's HTTP requests: ad attribution matching and event reporting, device
 * activation, push token binding and app config fetching. Most parameters are read from DeviceInfo
 * and AppConfig at call time, so those must be populated before any call. getCommonParams and
 * getAppConfig build the same query string and differ only in which app id they use. The AppConfig
 * dev flag switches the push and API requests to test hosts. Callers get results through
 * HttpCallback, except for the push token request, whose outcome is not passed back.
 */
package com.welnevia.advert;

import android.net.Uri;
import android.text.TextUtils;

import com.zhuziplay.common.AppConfig;
import com.zhuziplay.common.helper.DeviceHelper;
import com.zhuziplay.common.helper.PackageHelper;
import com.zhuziplay.common.model.DeviceInfo;
import com.zhuziplay.common.net.HttpBuilder;
import com.zhuziplay.common.net.HttpCallback;

public class Network {
    private static final String TAG = "AdvertNetwork";
    /**
     * Base host for the attribution match and event report requests; unlike the push and API
     * hosts, it does not change with the dev flag.
     */
    private static final String matchUri = "https://accredit.sdk.example";
    /**
     * Returns an ampersand-joined query string; open_id is added only when it is nonempty and
     * user_id only when it is nonzero, so with neither set the string ends at plat=zhuzi.
     */
    public static String getCommonParams(){
        String args = "app_id=" + DeviceInfo.getAppId()
                + "&sdk_channel=" + DeviceInfo.getSdkChannel()
                + "&device_id=" + DeviceInfo.getDeviceId()
                + "&agent=" + DeviceInfo.getAgent()
                + "&sdk_version=2.2.108"
                + "&device_type=" + DeviceInfo.getDeviceType()
                + "&source_channel=" + AppConfig.getInstance().getSourceChannel()
                + "&media_source=" + AppConfig.getInstance().getMediaSource()
                + "&ad_position=" + AppConfig.getInstance().getAdPosition()
                + "&channel=" + AppConfig.getInstance().getSdkChannel()
                + "&plat=zhuzi";
        if (!TextUtils.isEmpty(DeviceInfo.getOpenId())){
            args += "&open_id=" + DeviceInfo.getOpenId();
        }
        if (DeviceInfo.getUserId() != 0){
            args += "&user_id=" + DeviceInfo.getUserId();
        }

        return args;
    }

    /**
     * Posts device identifiers with the package's ad position to the match endpoint; the user
     * agent is URI-encoded because it usually contains spaces, slashes and parentheses.
     */
    public static void advertMatch(String packageAdPosition, HttpCallback callback){
        final String url = matchUri + "/analytics/match";
        HttpBuilder.newBuilder()
                .setUrl(url)
                .putArgs("app_id", AppConfig.getInstance().getAppId())
                .putArgs("source_channel", AppConfig.getInstance().getSourceChannel())
                .putArgs("advert_api_channel", AppConfig.getInstance().getAdvertApiChannel())
                .putArgs("device_id", DeviceInfo.getDeviceId())
                .putArgs("device_model", DeviceHelper.getDeviceModel())
                .putArgs("ua", Uri.encode(System.getProperty("http.agent")))
                .putArgs("oaid", DeviceInfo.getOaid())
                .putArgs("imei", DeviceInfo.getImei())
                .putArgs("package_ad_position", packageAdPosition)
                .putArgs("package_name", DeviceInfo.getPackageName())
                .doPost(callback)
                .callHttp();
    }

    /**
     * Events are tied to a device only through device_id, the same value that the match request
     * sends.
     */
    public static void advertEvent(String eventName, int amount, HttpCallback callback){
        final String url = matchUri + "/analytics/event/report";
        HttpBuilder.newBuilder()
                .setUrl(url)
                .putArgs("app_id", AppConfig.getInstance().getAppId())
                .putArgs("advert_api_channel", AppConfig.getInstance().getAdvertApiChannel())
                .putArgs("device_id", DeviceInfo.getDeviceId())
                .putArgs("event_name", eventName)
                .putArgs("amount", amount)
                .doPost(callback)
                .callHttp();
    }

    /**
     * Posts device_id to apiUrl plus /device/active and forwards both outcomes unchanged; callback
     * must not be null, because it is called without a check.
     */
    public static void syncServerTime(String apiUrl, String deviceId, final HttpCallback callback) {
        String args = "device_id=" + deviceId;
        HttpBuilder.newBuilder()
                .setUrl(apiUrl + "/device/active")
                .setArgs(args)
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFail(int errorCode, String errorMessage) {
                        callback.onFail(errorCode, errorMessage);
                    }
                })
                .callHttp();
    }

    public static void pushNotificationToken(String token){
        // The push host defaults to production and switches to the test host for dev builds, in
        // the same way as getZhuziUrl.
        String zhuziUrl = "https://push.sdk.example";
        if (AppConfig.getInstance().getIsDev()){
            zhuziUrl = "https://push-t1.sdk.example";
        }
        HttpBuilder.newBuilder()
                .setUrl(zhuziUrl + "/pushToken/set")
                .setArgs(getCommonParams())
                .putArgs("token", token)
                .putArgs("open_id", DeviceInfo.getOpenId())
                .doPost(new HttpCallback() {
                    // Both callbacks are empty, so the caller is never told whether the token was
                    // stored.
                    @Override
                    public void onSuccess(String response) {
                    }

                    @Override
                    public void onFail(int errorCode, String errorMessage) {
                    }
                })
                .callHttp();
    }

    public static void getAppConfig(final HttpCallback callback) {
        // Same fields as getCommonParams except app_id, which here is the channel app id instead
        // of DeviceInfo's.
        String args = "app_id=" + AppConfig.getInstance().getChannelAppId()
                + "&sdk_channel=" + DeviceInfo.getSdkChannel()
                + "&device_id=" + DeviceInfo.getDeviceId()
                + "&agent=" + DeviceInfo.getAgent()
                + "&sdk_version=2.2.108"
                + "&device_type=" + DeviceInfo.getDeviceType()
                + "&source_channel=" + AppConfig.getInstance().getSourceChannel()
                + "&media_source=" + AppConfig.getInstance().getMediaSource()
                + "&ad_position=" + AppConfig.getInstance().getAdPosition()
                + "&channel=" + AppConfig.getInstance().getSdkChannel()
                + "&plat=zhuzi";
        if (!TextUtils.isEmpty(DeviceInfo.getOpenId())){
            args += "&open_id=" + DeviceInfo.getOpenId();
        }
        if (DeviceInfo.getUserId() != 0){
            args += "&user_id=" + DeviceInfo.getUserId();
        }

        HttpBuilder.newBuilder()
                .setUrl(getZhuziUrl() + "/appConfig/get")
                .setArgs(args)
                .putArgs("version", PackageHelper.getAppVersionCode())
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFail(int errorCode, String errorMessage) {
                        callback.onFail(errorCode, errorMessage);
                    }
                })
                .callHttp();
    }

    /**
     * Chooses the API host used by getAppConfig: the test host when AppConfig reports a dev build,
     * otherwise production.
     */
    public static String getZhuziUrl(){
        if (AppConfig.getInstance().getIsDev()){
            return "https://api-t1.sdk.example";
        }
        return "https://api.sdk.example";
    }
}
