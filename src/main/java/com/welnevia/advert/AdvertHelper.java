/*
 * Static helpers that start the analytics and crash-reporting libraries from values in AppConfig
 * and expose two configuration flags. Each init method does nothing when its app id or key is
 * empty, and it catches setup exceptions and prints the stack trace instead of failing the caller.
 * The two analytics initializers take the same attribution JSON and return their SDK instance or
 * null. initBugly keeps a static flag, so crash reporting is set up at most once per process.
 */
package com.welnevia.advert;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.bamboo.analytics.BamBooAnalyticsSDK;
import com.tencent.bugly.crashreport.CrashReport;
import com.zhuziplay.common.AppConfig;
import com.zhuziplay.common.Common;
import com.zhuziplay.common.helper.DeviceHelper;
import com.zhuziplay.common.helper.SPHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdvertHelper {
    private static final String TAG = "AdvertHelper";
    /**
     * Set at the start of initBugly, before the app id is checked, so only the first call does any
     * work, even if that call finds no id or its setup throws.
     */
    private static boolean isInitBugly = false;

    /**
     * Returns null when the TA app id is empty or any setup step throws, so callers must handle
     * null. The attribution data is set as super properties before auto-tracking is enabled,
     * so the install and start events carry it.
     */
    public static ThinkingAnalyticsSDK initThinkingAnalytics(Context context, JSONObject attributionData){
        ThinkingAnalyticsSDK taInstance = null;
        final String taAppId = AppConfig.getInstance().getTaAppId();
        if (!TextUtils.isEmpty(taAppId)){
            try {
                TDConfig config = TDConfig.getInstance(context, taAppId, AppConfig.getInstance().getTaServerUrl());
                if (AppConfig.getInstance().isLogDebug()){
                    // With log debugging on, the SDK runs in its debug mode; otherwise TDConfig
                    // keeps whatever mode it had.
                    config.setMode(TDConfig.ModeEnum.DEBUG);
                }
                taInstance = ThinkingAnalyticsSDK.sharedInstance(config);

                // 设置属性
                taInstance.setSuperProperties(attributionData);

                // Install, start and end are tracked automatically, and each of these events
                // carries the super properties set just above.
                List<ThinkingAnalyticsSDK.AutoTrackEventType> eventList = new ArrayList<>();
                eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
                eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
                eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
                taInstance.enableAutoTrack(eventList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return taInstance;
    }

    /**
     * Returns null when the app key is empty or init throws, so callers must check the result; the
     * attribution JSON goes straight into init along with the log-debug flag.
     */
    public static BamBooAnalyticsSDK initBamBooAnalyticsSDK(Context context, JSONObject attributionData){
        AppConfig appConfig = AppConfig.getInstance();
        String appKey = appConfig.getBaAppKey();
        String serverUrl = appConfig.getBaServerUrl();
        boolean isDebug = appConfig.isLogDebug();
        if (!TextUtils.isEmpty(appKey)){
            try {
                BamBooAnalyticsSDK sdk = BamBooAnalyticsSDK.shareInstance();
                sdk.init(context, appKey, serverUrl, isDebug, attributionData);
                return sdk;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void initBugly(Context context){
        if (isInitBugly){
            return;
        }
        isInitBugly = true;
        final String buglyAppId = AppConfig.getInstance().getBuglyAppId();
        if (!TextUtils.isEmpty(buglyAppId)) {
            try {
                //参数1上下文；参数2 App ID；参数3 是否是开发设备
                CrashReport.initCrashReport(context, buglyAppId, AppConfig.getInstance().getIsDev());
                //设置渠道号
                CrashReport.setAppChannel(context, AppConfig.getInstance().getSdkChannel());
                //设置Device
                CrashReport.setDeviceModel(context, DeviceHelper.getDeviceModel());
                // The device model and id are attached only after initCrashReport, and the whole
                // block is skipped when no Bugly app id is configured.
                CrashReport.setDeviceId(context, Common.get().getDeviceId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isApiAttribution(){
        return AppConfig.getInstance().isApiAttribution();
    }

    public static boolean isLoadConfig(){
        // Reads the stored flag under the key is_load_config, which is false when it has never
        // been written.
        return SPHelper.get("is_load_config", false);
    }
}
