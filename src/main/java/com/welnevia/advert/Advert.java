/*
 * Connects a game SDK core to advert attribution, analytics clients, crash reporting and push on
 * an Android device. attachBaseContext, applicationCreate and init run before the user agrees to
 * the terms; acceptAgreement then sets up the analytics clients on a BambooTask thread and starts
 * device activation. Activation goes from activeByDeviceId to sendActivateApp (a one-time match
 * request), then to sendDeviceEvent and sendFirstEvent, which read and write flags in the SPF_NAME
 * preferences. Tracked events pass through taEvent, which applies attribution, retention and
 * cross-day side effects and then fans the event out to each client that exists.
 */
package com.welnevia.advert;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import cn.thinkingdata.android.TDFirstEvent;
import cn.thinkingdata.android.TDPresetProperties;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.bamboo.analytics.BamBooAnalyticsSDK;
import com.welnevia.AdvertInterface;
import com.welnevia.listener.AdvertListener;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.listener.FCMNotificationListener;
import com.welnevia.model.BBPresetProperties;
import com.welnevia.oaid.OAID1025Adapter;
import com.welnevia.ui.BambooDialog;
import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.bugly.crashreport.CrashReport;
import com.zhuziplay.common.ActivityLifecycleCallback;
import com.zhuziplay.common.AppConfig;
import com.zhuziplay.common.BambooTask;
import com.zhuziplay.common.Common;
import com.zhuziplay.common.SDKLog;
import com.zhuziplay.common.helper.JSONHelper;
import com.zhuziplay.common.helper.SPHelper;
import com.zhuziplay.common.helper.TimeHelper;
import com.zhuziplay.common.model.DeviceInfo;
import com.zhuziplay.common.net.HttpCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Advert implements AdvertInterface {
    private static final String TAG = "AdvertCN";
    /**
     * Created by reflection in initThirdAttribution. It stays null when the advert channel has no
     * mapped class or loading fails, and every use checks it for null.
     */
    private BambooAttribution bambooAttribution;
    /**
     * Preferences file that holds the AcceptAgreement and RequestPermissions flags.
     */
    public static final String SP_NAME = "zhuzi_game_sdk";
    /**
     * Preferences file for once-per-install state: the stored oaid, the api_attribute match flag,
     * and the first and retention2 launch flags.
     */
    private static final String SPF_NAME = "first_install";
    /**
     * Request code passed to requestPermissions in requestPhoneState. AdvertActivityLifecycle
     * finishes activation only for results that carry this code.
     */
    private static final int PERMISSION_CODE = 1001;
    /**
     * Second AdvertInterface, loaded by reflection in init only for the "huawei" SDK channel. Most
     * tracking methods forward to it when it is set.
     */
    private AdvertInterface huaweiAnalytics;

    /**
     * Both analytics clients are created in acceptAgreement on the task thread and stay null until
     * then, so every fan-out method checks them before use.
     */
    private ThinkingAnalyticsSDK mThinkingAnalytics;
    private BamBooAnalyticsSDK mBamBooAnalytics;
    /**
     * Set in init. Crash-report tagging, retention and the cross-day code read it, and
     * tickRetention, crossDayEvent and setCrossDay return early while it is null.
     */
    private Context appContext;
    /**
     * 特殊渠道，提前传入AdPosition，避免首启发送获取延迟
     */
    private String packageAdPosition = "";
    /**
     * Set true at the start of acceptAgreement. The permission callback ignores results while it
     * is still false.
     */
    private boolean mIsAcceptAgreement;
    /**
     * Built once in acceptAgreement from the source channel, media source and ad position, then
     * extended with ta_distinct_id. Its string form is passed to advertListener as the Referrer
     * data.
     */
    private JSONHelper initProperties;
    /**
     * Addiction rule filled by loadAppConfig: an event name, and optionally a field name plus the
     * value that field must equal. An empty event name turns the rule off in taEvent.
     */
    private String addictionEventName = "";
    private String addictionFieldName = "";
    private String addictionFieldValue = "";
    /** 自定义跨天上报 **/
    private HashMap<String, JSONObject> eventMap = new HashMap<>();
    /**
     * Date string, in timeZone, of the last setCrossDay or cross-day replay. crossDayEvent
     * compares it with the current date.
     */
    private String curEventDay;
    /**
     * Resolved lazily from the configured zone name by whichever of setCrossDay or crossDayEvent
     * runs first.
     */
    private TimeZone timeZone;
    private AdvertListener advertListener;
    /**
     * setFCMNotificationListener can run before or after acceptAgreement creates notification. The
     * listener is kept here and applied when notification is created, or applied directly if
     * notification already exists.
     */
    private FCMNotificationListener notificationListener;
    private BambooNotification notification;
    /**
     * Shared between requestPhoneState and the permission callback, which dismisses the dialog
     * when the result arrives.
     */
    private BambooDialog bambooDialog;

    /**
     * Runs before any agreement prompt. Push auto-init is switched off, and crash reporting starts
     * only if an earlier acceptAgreement saved AcceptAgreement as true in SP_NAME.
     */
    @Override
    public void attachBaseContext(Context base) {
        // 关闭信鸽自动初始化
        XGPushConfig.setAutoInit(false);

        // 读取本地协议状态
        SharedPreferences localSP = base.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        boolean isAcceptAgreement = localSP.getBoolean("AcceptAgreement", false);
        if (isAcceptAgreement) {
            // 初始化bugly
            AdvertHelper.initBugly(base);
        }
    }

    /**
     * Stores the listener that acceptAgreement later calls with the Referrer data. On
     * API-attribution builds running Android 10 or newer, it loads the msaoaidsec native library,
     * except for the source channels matched on the next lines. Those channels read OAID through
     * OAID1025Adapter in activeByDeviceId instead.
     */
    @Override
    public void applicationCreate(Context app, AdvertListener listener) {
        this.advertListener = listener;

        // 初始化oaid用
        if (AdvertHelper.isApiAttribution() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d(TAG, "loadLibrary msaoaidsec ");
            try {
                String sourceChannel = AppConfig.getInstance().getSourceChannel();
                boolean isMatchOaid = sourceChannel.contains("cn_bl") || sourceChannel.contains("bilibili");
                if (!isMatchOaid) {
                    System.loadLibrary("msaoaidsec");
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        }
    }

    /**
     * Records the application context, arranges for permission results to be received, and starts
     * crash reporting when agreement was given on an earlier launch. It then reports completion at
     * once; the heavier setup waits for acceptAgreement.
     */
    @Override
    public void init(Context context, WelneViaListener<Void> listener) {
        SDKLog.i(TAG, "INIT Version:2.2.124");
        appContext = context;

        // 注册生命周期
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // The callback is registered only on Android 6 to 10, and only while READ_PHONE_STATE
            // is not granted. activeByDeviceId shows the permission dialog only on 6 to 9, and
            // AdvertActivityLifecycle is what receives that dialog's result.
            int readState = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (readState != PackageManager.PERMISSION_GRANTED) {
                Common.get().registerLifecycleCallback(new AdvertActivityLifecycle());
            }
        }

        // 读取本地协议状态
        SharedPreferences localSP = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        boolean isAcceptAgreement = localSP.getBoolean("AcceptAgreement", false);
        if (isAcceptAgreement) {
            // 初始化bugly
            AdvertHelper.initBugly(context);
        }

        // 返回成功，开始SDK的初始化流程。
        listener.onComplete(null);

        // 华为渠道除了发送广告事件外，还发送华为自己的
        boolean isHuawei = "huawei".equals(AppConfig.getInstance().getSdkChannel());
        // The huawei module is loaded by name. A missing class only prints a stack trace and
        // leaves huaweiAnalytics null. The module receives the same listener.
        if (isHuawei) {
            try {
                Class<?> clazz = Class.forName("com.welnevia.huawei.HuaweiAnalytics");
                huaweiAnalytics = (AdvertInterface)clazz.newInstance();
                huaweiAnalytics.init(context, listener);
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works in either order relative to acceptAgreement: the listener is always stored, and is
     * applied now only if notification already exists.
     */
    @Override
    public void setFCMNotificationListener(FCMNotificationListener listener) {
        this.notificationListener = listener;
        if (notification != null) {
            notification.setNotificationListener(listener);
        }
    }

    /**
     * Creates bambooAttribution once by reflection from the advert channel, and lets it read its
     * own channel parameters. The early return makes repeat calls do nothing. The string returned
     * by initChannel replaces packageAdPosition, which sendActivateApp later sends to
     * Network.advertMatch. If initChannel throws, packageAdPosition keeps its earlier value.
     */
    private void initThirdAttribution(Context base) {
        if (bambooAttribution != null) return;

        String advertChannel = AppConfig.getInstance().getAdvertChannel();
        String className = null;
        switch (advertChannel) {
            case "gdt":
                className = "com.welnevia.tencent.TencentAttribution";
                break;
            case "tt":
                className = "com.welnevia.bytedance.BytedanceAttribution";
                break;
            case "ks":
                className = "com.welnevia.kuaishou.KuaiShouAttribution";
                break;
        }

        // An advert channel not listed in the switch leaves className null, so no attribution
        // object is created.
        if (className != null) {
            try
            {
                Class<?> clazz = Class.forName(className);
                bambooAttribution = (BambooAttribution)clazz.newInstance();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 初始化第三方参数
        if (bambooAttribution != null) {
            try {
                packageAdPosition = bambooAttribution.initChannel(base);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called once the user agrees. It sets the agreement flag and loads the channel from local
     * storage on the caller's thread. All further setup runs in a BambooTask runnable, which also
     * reports completion.
     */
    @Override
    public void acceptAgreement(Activity activity, WelneViaListener<Void> listener) {
        SDKLog.i(TAG, "acceptAgreement: ");
        // 打开Task开关
        mIsAcceptAgreement = true;
        Context context = activity.getApplicationContext();
        // 加载渠道
        AppConfig.getInstance().getChannelFromLocal(context);

        // 启用异步线程
        BambooTask.addATask(new Runnable() {
            // Order matters. Common.get().init prepares HTTP before loadAppConfig, syncServerTime
            // and activeByDeviceId make requests. The analytics clients are created before
            // taUserSetOnce and setCrossDay, which need them or appContext.
            @Override
            public void run() {
                // 确认协议成功，初始化Bugly
                AdvertHelper.initBugly(context);

                // 初始化HTTP
                Common.get().init(context);

                // 加载配置数据
                loadAppConfig();

                // 引入数数渠道
                String sourceChannel = AppConfig.getInstance().getSourceChannel();
                String mediaSource = AppConfig.getInstance().getMediaSource();
                String adPosition = AppConfig.getInstance().getAdPosition();

                try {
                    // Built only on the first call, so a repeated acceptAgreement keeps the first
                    // channel values and the distinct id added below.
                    if (initProperties == null) {
                        initProperties = new JSONHelper();
                        initProperties.put("source_channel", sourceChannel);
                        initProperties.put("media_source", mediaSource);
                        initProperties.put("ad_position", adPosition);
                    }

                    // 初始化数数
                    mThinkingAnalytics = AdvertHelper.initThinkingAnalytics(context, initProperties.jsonObject());
                    // ta_distinct_id is added after the Thinking client was initialised from
                    // initProperties, and before the BamBoo client and the Referrer callback read
                    // initProperties.
                    if (mThinkingAnalytics != null) {
                        String taDistinctId = mThinkingAnalytics.getDistinctId();
                        initProperties.put("ta_distinct_id", taDistinctId);

                        // 更新设备ID给配置库使用
                        String deviceId = mThinkingAnalytics.getDeviceId();
                        DeviceInfo.setDeviceIds(deviceId, taDistinctId);
                    }

                    // 初始化自建分析
                    mBamBooAnalytics = AdvertHelper.initBamBooAnalyticsSDK(context, initProperties.jsonObject());

                    // 处理上传用户属性
                    JSONHelper userJson = new JSONHelper();
                    userJson.put("user_os", "Android");
                    userJson.put("ba_source_channel", sourceChannel);
                    userJson.put("ba_media_source", mediaSource);

                    String channelName = AppConfig.getInstance().getAdvertChannel();
                    // For the "package" channel the configured ad position is fixed. It is stored
                    // as a user property and copied into packageAdPosition before activeByDeviceId
                    // runs, so the match request sends it.
                    if (channelName.equals("package")) {
                        userJson.put("ba_ad_position", adPosition);

                        // 分包固定值
                        packageAdPosition = adPosition;
                    }

                    // 上传用户信息
                    taUserSetOnce(userJson.jsonObject());

                    // 和中台同步时间
                    syncServerTime();

                    // 跨天处理
                    setCrossDay();

                    // 广告归因
                    activeByDeviceId(activity, context);

                } catch (Exception e) {
                    // 分析初始化失败也算初始化成功
                    e.printStackTrace();
                }

                // 初始化Bamboo推送。
                notification = new BambooNotification();
                // Push setup sits outside the try block, so it and the callbacks below still run
                // when analytics setup threw.
                notification.init(context);
                if (notificationListener != null) {
                    notification.setNotificationListener(notificationListener);
                }

                // advertListener comes from applicationCreate, which has to run before this point.
                advertListener.onComplete("Referrer", initProperties.toString());

                // 保存协议状态
                SharedPreferences localSP = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                // Saved only after setup has run. On later launches this flag lets
                // attachBaseContext and init start crash reporting early.
                localSP.edit().putBoolean("AcceptAgreement", true).apply();

                // 初始化完成，回调告诉SDK内核。
                listener.onComplete(null);

                // 华为逻辑
                if (huaweiAnalytics != null) {
                    // The huawei module runs its own acceptAgreement after completion has already
                    // been reported with the same listener.
                    huaweiAnalytics.acceptAgreement(activity, listener);
                }
            }
        });
    }

    /**
     * Fills the three addiction fields. If AdvertHelper reports the config as already loaded,
     * cached SPHelper values are used. Otherwise Network.getAppConfig is called and the fields are
     * set in its callback, so events tracked before the reply see empty values and skip the
     * addiction check.
     */
    private void loadAppConfig() {
        // 保存的直接读取
        if (AdvertHelper.isLoadConfig()) {
            addictionEventName = SPHelper.get("addiction_name", "");
            addictionFieldName = SPHelper.get("addiction_field", "");
            addictionFieldValue = SPHelper.get("addiction_value", "");
            return;
        }

        // 异步执行这个保证不影响主流程
        Network.getAppConfig(new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                JSONHelper root = new JSONHelper(data);
                JSONHelper json = root.getJSONObject("data");

                // 读取并保存一些数据
                if (json.has("checkAgreement")) {
                    // checkAgreement is saved with 0 as the getInt default; nothing in this class
                    // reads it back.
                    int checkAgreement = json.getInt("checkAgreement", 0);
                    SPHelper.save("checkAgreement", checkAgreement);
                }

                if (json.has("addiction_name")) {
                    // An empty reply value still overwrites the field but is not saved, so the
                    // cached copy keeps the last non-empty value.
                    addictionEventName = json.getString("addiction_name");
                    if (!addictionEventName.equals("")) SPHelper.save("addiction_name", addictionEventName);
                }

                if (json.has("addiction_field")) {
                    addictionFieldName = json.getString("addiction_field");
                    if (!addictionFieldName.equals("")) SPHelper.save("addiction_field", addictionFieldName);
                }

                if (json.has("addiction_value")) {
                    addictionFieldValue = json.getString("addiction_value");
                    if (!addictionFieldValue.equals("")) SPHelper.save("addiction_value", addictionFieldValue);
                }
            }

            // On failure the fields keep whatever values they already had.
            @Override
            public void onFail(int code, String error) {
            }
        });
    }

    /**
     * Chooses how to read a device id before activation. Non-API builds and devices with a stored
     * oaid go straight to sendDeviceEvent. Android 10 and newer read OAID, older versions read
     * IMEI, and a permission dialog may be shown first. Every other branch ends in
     * sendActivateApp, directly or through a callback.
     */
    private void activeByDeviceId(Activity activity, Context context) {
        // 第三方归因初始化
        boolean isApiAttribution = AppConfig.getInstance().isApiAttribution();
        String channel = AppConfig.getInstance().getAdvertChannel();
        // Only the "tt" and "gdt" advert channels create bambooAttribution here. This happens
        // before activation so that sendDeviceEvent can send its activation.
        if (channel.equals("tt") || channel.equals("gdt")) {
            initThirdAttribution(context);
        }

        // Without API attribution no match request is sent. The device-event path runs directly
        // with whatever ids are already known.
        if (!isApiAttribution) {
            sendDeviceEvent(context);
            return;
        }

        SharedPreferences localSP = context.getSharedPreferences(SPF_NAME, Context.MODE_PRIVATE);
        String oaId = localSP.getString("oaid", "");
        // A stored oaid means an earlier launch already read it and then went through
        // sendActivateApp, so this launch goes straight to sendDeviceEvent.
        if (!oaId.equals("")) {
            sendDeviceEvent(context);
            return;
        }

        // Android 10及以上读取OAID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String sdkSourceChannel = AppConfig.getInstance().getSourceChannel();
            boolean isMatchOaid = sdkSourceChannel.contains("cn_bl") || sdkSourceChannel.contains("bilibili");

            // The matched source channels never call sendDeviceOaid, so the stored-oaid shortcut
            // above never applies to them. Activation still proceeds without an OAID if reading
            // fails.
            if (isMatchOaid) {
                OAID1025Adapter.getOAID(context, new OAID1025Adapter.Listener() {
                    @Override
                    public void onSuccess(String oaid) {
                        DeviceInfo.setOaid(oaid);
                        sendActivateApp(context);
                    }

                    @Override
                    public void onError() {
                        Log.e(TAG, "OAID获取失败");
                        sendActivateApp(context);
                    }
                });

            } else {
                // A non-empty oaid is stored and tracked through sendDeviceOaid before activation.
                // An empty one is still handed to DeviceInfo.
                new OAIDHelper(context, oaid -> {
                    DeviceInfo.setOaid(oaid);
                    if (!oaid.equals("")) {
                        sendDeviceOaid(context, oaid);
                    }

                    sendActivateApp(context);
                });
            }
            // Android 10 and newer always return here, so the IMEI and dialog steps below run only
            // on older versions.
            return;
        }

        // 6.0以下无需动态申请权限，直接读取IMEI
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String imei = DeviceIdentifier.getIMEI(context);
            DeviceInfo.setImei(imei);
            sendActivateApp(context);
            return;
        }

        // 6.0 检查是否有权限，如果有直接获得，可以不需要申请权限弹窗。而且也不需要保存状态了
        int readState = activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        if (readState == PackageManager.PERMISSION_GRANTED) {
            String imei = DeviceIdentifier.getIMEI(context);
            DeviceInfo.setImei(imei);
            sendActivateApp(context);
            return;
        }

        // 如果没有保存状态，再弹窗
        SharedPreferences sdkSP = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        boolean isRequest =  sdkSP.getBoolean("RequestPermissions", false);
        // RequestPermissions is set in requestPhoneState and never cleared here, so the dialog is
        // offered at most once per install. After that, activation proceeds without an IMEI.
        if (!isRequest) {
            // The dialog is built on the UI thread because this method runs on the BambooTask
            // thread. Activation waits for the dialog's cancel button or for the permission
            // result.
            activity.runOnUiThread(() -> {
                // check权限，保证权限的存在
                requestPhoneState(activity);
            });
            return;
        }

        sendActivateApp(context);
    }

    /**
     * Shows the explanation dialog. Cancel activates right away. Request asks for READ_PHONE_STATE
     * with PERMISSION_CODE, and AdvertActivityLifecycle activates once the result arrives.
     */
    private void requestPhoneState(Activity activity) {
        bambooDialog = new BambooDialog(activity);
        bambooDialog.setTitle("设备权限请求说明");
        bambooDialog.setContent("用于识别设备，进行信息推送和安全保障等功能。");
        bambooDialog.setCancelBtn("取消", new BambooDialog.ClickListener() {
            @Override
            public void onClick() {
                sendActivateApp(activity);
                bambooDialog.dismiss();
            }
        });

        bambooDialog.setConfirmBtn("请求", new BambooDialog.ClickListener() {
            @Override
            public void onClick() {
                String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
                activity.requestPermissions(permissions, PERMISSION_CODE);
                bambooDialog.dismiss();
            }
        });

        bambooDialog.show();

        // 保存状态，完成就忽略
        SharedPreferences localSP = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // The flag is written as soon as the dialog is shown, whatever button the user picks
        // later.
        localSP.edit().putBoolean("RequestPermissions", true).apply();
    }

    /**
     * Receives permission results through the Common lifecycle hook registered in init, and ends
     * the activation that requestPhoneState deferred.
     */
    private class AdvertActivityLifecycle extends ActivityLifecycleCallback {
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            // 当没有协议时，不处理。
            Log.e(TAG, "PermissionsResult: mIsAcceptAgreement " + mIsAcceptAgreement);
            if (!mIsAcceptAgreement) return;

            // Android 6开始做IMEI的判断
            final Context context = activity.getApplicationContext();
            // Scans the parallel permission and result arrays for READ_PHONE_STATE. The IMEI is
            // read only if that entry was granted; otherwise activation runs without it.
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    String imei = DeviceIdentifier.getIMEI(context);
                    DeviceInfo.setImei(imei);
                    break;
                }
            }

            // 拉激活
            if (requestCode == PERMISSION_CODE) {
                // Unregistering after the first result with PERMISSION_CODE means later permission
                // results are ignored.
                bambooDialog.dismiss();
                sendActivateApp(context);
                Common.get().unregisterLifecycleCallback(this);
            }
        }
    }

    /**
     * Sends one attribution event to bambooAttribution and, for API builds on the "api" channel,
     * to the own server through Network.advertEvent. Purchases are deduplicated by cp_order_id
     * against a comma-joined list in SPHelper. A purchase with no order id is never deduplicated.
     */
    private void advertAttribute(String eventName, JSONHelper properties) {
        if ("PURCHASE".equals(eventName)) {
            // 同一订单只上报一次
            String cpOrderId = properties.getString("cp_order_id");
            if (cpOrderId != null && cpOrderId.length() > 0) {
                String localIds = SPHelper.get("AdvertCPOrderId", "");
                if (localIds.length() > 0) {
                    String[] items = localIds.split(",");
                    if (items.length > 0) {
                        for (String item : items) {
                            if (item.equals(cpOrderId)) {
                                return;
                            }
                        }
                    }
                }

                // The stored list starts with ",", so split yields a leading empty item. That item
                // never matches, because cpOrderId is non-empty here. The id is saved before the
                // event is sent below.
                localIds = localIds + "," + cpOrderId;
                SPHelper.save("AdvertCPOrderId", localIds);
            }
        }

        // 第三方服务商
        if (bambooAttribution != null) {
            // The exception text, if any, is recorded so the sdk_attribution events show whether
            // the send threw. Those events are tracked either way, for three event names only.
            JSONHelper attributionProperties = new JSONHelper();
            try {
                // 考虑奇奇怪怪的异常，但是不能崩溃
                bambooAttribution.sendEvent(eventName, properties);
            } catch (Exception e) {
                e.printStackTrace();
                attributionProperties.put("exception", e.getMessage());
            }

            // 事件统计
            switch (eventName) {
                case "REGISTER_ACCOUNT":
                    taEvent("sdk_attribution_register", attributionProperties.jsonObject());
                    break;
                case "BAMBOO_ADDICTION":
                    taEvent("sdk_attribution_addiction", attributionProperties.jsonObject());
                    break;
                case "PURCHASE":
                    taEvent("sdk_attribution_purchase", attributionProperties.jsonObject());
                    break;
            }
        }

        // 服务商
        String channel = AppConfig.getInstance().getAdvertChannel();
        if (AdvertHelper.isApiAttribution() && channel.equals("api")) {
            // 我们自己服务器
            int amount = eventName.equals("PURCHASE") ? properties.getInt("money", 0) : 0;
            // Only purchases carry an amount, read from money with 0 as the default. Request
            // failures are only logged.
            Network.advertEvent(eventName, amount, new HttpCallback() {
                @Override
                public void onSuccess(String data) {
                    Log.d(TAG, "advert api " + eventName + " success");
                }

                @Override
                public void onFail(int code, String error) {
                    Log.d(TAG, "advert api " + eventName + " failed " + error);
                }
            });
        }
    }

    /**
     * Needs the BamBoo device id. Without the client, or with an empty #device_id, no request is
     * made.
     */
    private void syncServerTime() {
        if (mBamBooAnalytics == null) {
            return;
        }

        JSONObject obj = mBamBooAnalytics.getPresetProperties();
        String deviceId = obj.optString("#device_id");
        if (deviceId.length() == 0) {
            return;
        }

        String requestUrl = AppConfig.getInstance().getBaServerUrl();
        Network.syncServerTime(requestUrl, deviceId, new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                JSONHelper json = new JSONHelper(data);
                JSONHelper newJson = json.getJSONObject("data");

                // 同步时间
                long serverMS = newJson.getLong("server_ms", 0);
                long deviceMS = newJson.getLong("device_active_ms", 0);

                // A positive server_ms is passed to taCalibrateTime, which still applies its own
                // enable flag and tolerance.
                if (serverMS > 0) {
                    taCalibrateTime(serverMS);
                }

                // A positive device_active_ms is turned into a time string and set as the super
                // property device_active_time on every client.
                if (deviceMS > 0) {
                    JSONHelper activeJson = new JSONHelper();
                    String deviceTime = TimeHelper.getTimeByUnixMs(deviceMS);
                    activeJson.put("device_active_time", deviceTime);
                    setSuperProperties(activeJson.jsonObject());
                }
            }

            @Override
            public void onFail(int code, String error) {
            }
        });
    }

    /**
     * Builds the preset snapshot from the BamBoo client, then overrides os, os_version, device_id,
     * carrier, network_type, zone_offset and distinct_id with Thinking values when that client
     * exists. Returns null without the BamBoo client. Also returns null when any key read with
     * getString or getInt is missing, because org.json throws JSONException for those.
     */
    @Override
    public BBPresetProperties getBBPresetProperties() {
        BBPresetProperties info = new BBPresetProperties();

        if (mBamBooAnalytics != null) {
            JSONObject obj = mBamBooAnalytics.getPresetProperties();

            try {
                // ba_distinct_id keeps the BamBoo id even after distinct_id is replaced by the
                // Thinking one below.
                info.ba_distinct_id = mBamBooAnalytics.getDistinctId();
                info.distinct_id = mBamBooAnalytics.getDistinctId();
                info.bundle_id = obj.getString("#bundle_id");
                info.app_version = obj.getString("#app_version");
                info.os = obj.getString("#os");
                info.os_version = obj.getString("#os_version");

                info.system_language = obj.getString("#system_language");
                info.manufacture = obj.getString("#manufacturer");
                info.device_brand = obj.getString("#device_brand");
                info.device_model = obj.getString("#device_model");

                info.network_type = obj.getString("#network_type");
                info.zone_offset = obj.getInt("#zone_offset");
                info.screen_width = obj.getInt("#screen_width");
                info.screen_height = obj.getInt("#screen_height");
                info.carrier = obj.getString("#carrier");

                // 自建设备属性
                info.is_simulator = obj.getInt("zz_is_simulator");
                info.device_level = obj.getInt("zz_device_level");
                // These opt reads default to 0 or an empty string, so these five keys may be
                // absent without failing the snapshot.
                info.total_space = obj.optInt("zz_total_space");
                info.total_memory = obj.optInt("zz_total_mem");
                info.refresh_rate = obj.optInt("zz_refresh_rate");
                info.app_version_code = obj.optInt("zz_app_version_code");
                info.cpu_name = obj.optString("zz_cpu_name");
            } catch (JSONException e) {
                // 设备信息读取失败
                e.printStackTrace();
                return null;
            }

            if (mThinkingAnalytics != null) {
                TDPresetProperties preset = mThinkingAnalytics.getPresetProperties();

                // 特定属性优先使用数数
                info.os = preset.os;
                info.os_version = preset.osVersion;
                info.device_id = preset.deviceId;
                info.carrier = preset.carrier;
                info.network_type = preset.networkType;
                info.zone_offset = preset.zoneOffset;
                info.distinct_id = mThinkingAnalytics.getDistinctId();
            }
            return info;
        }

        return null;
    }

    /**
     * Passes the same object to each client that exists; null clients are skipped.
     */
    @Override
    public void setSuperProperties(JSONObject object) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.setSuperProperties(object);
        }

        if (mBamBooAnalytics != null) {
            mBamBooAnalytics.setSuperProperties(object);
        }

        // 华为接入
        if (huaweiAnalytics != null) {
            huaweiAnalytics.setSuperProperties(object);
        }
    }

    /**
     * Calibrates only when sync is enabled and the local clock differs from timestamp by more than
     * getTimeSyncSecond seconds. With a setting of 60, a gap of 90000 ms exceeds 60000 and
     * calibrates; a gap of 30000 ms does not.
     */
    @Override
    public void taCalibrateTime(long timestamp) {
        // 配置来的同步和误差
        if (!AppConfig.getInstance().getIsTimeSync()) {
            return;
        }

        long curTime = System.currentTimeMillis();

        long timeDiff = Math.abs(curTime - timestamp);
        if (timeDiff > AppConfig.getInstance().getTimeSyncSecond() * 1000) {
            Log.d(TAG, "time sync diff");
            if (mThinkingAnalytics != null) {
                // The Thinking call is static and applies to that SDK as a whole, but it is still
                // gated on a client existing.
                ThinkingAnalyticsSDK.calibrateTime(timestamp);
            }

            if (mBamBooAnalytics != null) {
                mBamBooAnalytics.calibrateTime(timestamp);
            }
        }
    }

    @Override
    public void taLogin(String openId) {
        // 崩溃统计设置UserId
        try {
            // Crash-report tagging has its own try block, so a failure there still lets the
            // analytics logins run.
            CrashReport.setUserId(openId);
            CrashReport.setDeviceId(appContext, DeviceInfo.getDeviceId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.login(openId);
        }

        if (mBamBooAnalytics != null) {
            mBamBooAnalytics.login(openId);
        }

        // 华为接入
        if (huaweiAnalytics != null) {
            huaweiAnalytics.taLogin(openId);
        }
    }

    /**
     * Logs out the Thinking client and the huawei module; the BamBoo client is not called here.
     */
    @Override
    public void taLogout() {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.logout();
        }

        // 华为接入
        if (huaweiAnalytics != null) {
            huaweiAnalytics.taLogout();
        }
    }

    @Override
    public void taUserAdd(JSONObject properties) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.user_add(properties);
        }

        if (mBamBooAnalytics != null) {
            mBamBooAnalytics.userAdd(properties);
        }

        // 华为接入
        if (huaweiAnalytics != null) {
            huaweiAnalytics.taUserAdd(properties);
        }
    }

    @Override
    public void taUserSet(JSONObject properties) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.user_set(properties);
        }

        if (mBamBooAnalytics != null) {
            mBamBooAnalytics.userSet(properties);
        }

        // 华为接入
        if (huaweiAnalytics != null) {
            huaweiAnalytics.taUserSet(properties);
        }
    }

    /**
     * Device properties reach the Thinking client through user_set and the BamBoo client through
     * deviceSet.
     */
    @Override
    public void taDeviceSet(JSONObject properties) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.user_set(properties);
        }

        if (mBamBooAnalytics != null) {
            mBamBooAnalytics.deviceSet(properties);
        }

        // 华为接入
        if (huaweiAnalytics != null) {
            huaweiAnalytics.taDeviceSet(properties);
        }
    }

    /**
     * Unset reaches only the Thinking client and the huawei module.
     */
    @Override
    public void taUserUnSet(String... property) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.user_unset(property);
        }

        // 华为接入
        if (huaweiAnalytics != null) {
            huaweiAnalytics.taUserUnSet(property);
        }
    }

    /**
     * Delete reaches only the Thinking client and the huawei module.
     */
    @Override
    public void taUserDelete() {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.user_delete();
        }

        // 华为接入
        if (huaweiAnalytics != null) {
            huaweiAnalytics.taUserDelete();
        }
    }

    @Override
    public void taUserSetOnce(JSONObject properties) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.user_setOnce(properties);
        }

        if (mBamBooAnalytics != null) {
            mBamBooAnalytics.userSetOnce(properties);
        }

        // 华为接入
        if (huaweiAnalytics != null) {
            huaweiAnalytics.taUserSetOnce(properties);
        }
    }

    /**
     * The two-argument form always allows the cross-day check.
     */
    @Override
    public void taEvent(String event, JSONObject properties) {
        taEvent(event, properties, true);
    }

    /**
     * Central event path, in this order. It renames one event, checks the addiction rule, and runs
     * the cross-day logic when isCross is true. It forwards to huawei, reads role fields, and
     * applies per-event attribution and user-property side effects. Finally it tracks the event on
     * the Thinking client (except ba_app_start) and on the BamBoo client. crossDayEvent passes
     * isCross false so replayed events do not re-enter it.
     */
    public void taEvent(String event, JSONObject properties, boolean isCross) {

        // AF的新手事件特殊处理
        if (event.equals("af_tutorial_completion")) {
            // The rename happens first, so everything below, tracking included, sees
            // tutorial_completion.
            event = "tutorial_completion";
        }

        // 防沉迷事件
        if (!addictionEventName.equals("") && event.equals(addictionEventName)) {
            // Example: with addiction_name "level_up", addiction_field "level" and addiction_value
            // "5", only level_up events whose level reads "5" send BAMBOO_ADDICTION. With an empty
            // field name, every level_up event sends it. A missing field throws inside the try and
            // is skipped.
            if (addictionFieldName.equals("")) {
                // 直接是防沉迷事件
                advertAttribute("BAMBOO_ADDICTION", new JSONHelper(properties));
            } else {
                // 判断指定的字段内容
                try {
                    String addictionValue = properties.getString(addictionFieldName);
                    boolean addictionEqual = addictionValue.equals(addictionFieldValue);
                    if (addictionEqual) {
                        advertAttribute("BAMBOO_ADDICTION", new JSONHelper(properties));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 状态是否跨天
        if (isCross) sendCrossEvent(event, properties);

        // 广告归因通知
        String openId = "";
        String roleId = "";
        String serverId = "";
        String roleLevel = "";
        // The huawei module receives the event after the cross-day step and before the attribution
        // side effects below.
        if (huaweiAnalytics != null) {huaweiAnalytics.taEvent(event, properties);}

        // Matches any event containing bamboo_role_. Reads stop at the first missing key and keep
        // the earlier values. role_id reaches crash reporting only when all three keys were read.
        if (event.contains("bamboo_role_")) {
            try {
                roleId = properties.getString("role_id");
                serverId = properties.getString("server_id");
                roleLevel = properties.getString("role_level");
                CrashReport.setSdkExtraData(appContext, "role_id", roleId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 逻辑特殊处理
        switch (event) {
            case "bamboo_account_register":
                // 归因发送注册
                advertAttribute("REGISTER_ACCOUNT", new JSONHelper(properties));
                break;
            case "bamboo_pay_success":
                // 归因发送支付
                advertAttribute("PURCHASE", new JSONHelper(properties));
                break;
            // server_id comes from the role fields read above, so it is empty when they were
            // missing.
            case "bamboo_role_create":
                // 用户信息上传
                JSONHelper userJson = new JSONHelper();
                userJson.put("user_os", "Android");
                userJson.put("server_id", serverId);
                taUserSetOnce(userJson.jsonObject());
                // 归因处理
                advertAttribute("REGISTER_ROLE", new JSONHelper(properties));
                break;
            case "bamboo_addiction":
                advertAttribute("BAMBOO_ADDICTION", new JSONHelper(properties));
                break;
            // Role entry uses notification, so acceptAgreement must have created it first. The
            // first-channel values are added only when non-empty, so set-once never keeps an empty
            // value for them.
            case "bamboo_role_enter":
                // 用户信息上传
                JSONHelper roleUserJson = new JSONHelper();
                roleUserJson.put("role_level", roleLevel);
                taUserSet(roleUserJson.jsonObject());

                // 自定义渠道处理
                JSONHelper cidJson = new JSONHelper();

                String firstChannel = AppConfig.getInstance().getFirstChannel();
                String firstPosition = AppConfig.getInstance().getFirstPosition();
                String sourceChannel = AppConfig.getInstance().getSourceChannel();
                String adPosition = AppConfig.getInstance().getAdPosition();

                if (!firstChannel.equals("")) cidJson.put("ba_first_channel", firstChannel);
                if (!firstPosition.equals("")) cidJson.put("ba_first_position", firstPosition);

                cidJson.put("ba_source_channel", sourceChannel);
                cidJson.put("ba_ad_position", adPosition);

                taUserSetOnce(cidJson.jsonObject());

                // 推送统计如果不是多角色，此调用无效
                notification.setUserInfo(appContext, BambooNotification.ACCOUNT_TYPE_ROLE, roleId);
                break;
            case "retention2":
                // 归因处理
                advertAttribute("RETENTION2", new JSONHelper(properties));
                break;
            // Tags attribution, crash reporting and push with the open id. The platform uid is set
            // only when plat_user_id is present. tickRetention then counts login days for this
            // open id.
            case "bamboo_account_login":
                openId = properties.optString("open_id");
                advertAttribute("ACCOUNT_LOGIN", new JSONHelper().put("user_id", openId));
                // 崩溃统计设置open_id
                CrashReport.setSdkExtraData(appContext, "open_id", openId);

                // 推送
                notification.setUserInfo(appContext, BambooNotification.ACCOUNT_TYPE_OPEN_ID, openId);
                try {
                    String platformId = properties.getString("plat_user_id");
                    notification.setUserInfo(appContext, BambooNotification.ACCOUNT_TYPE_UID, platformId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 留存处理
                tickRetention(openId);
                break;
            default:
                break;
        }

        // 上报数数
        if (mThinkingAnalytics != null && !event.equals("ba_app_start")) {
            // 首次事件使用TDFirstEvent
            if ("bamboo_device_first".equals(event)) {
                // bamboo_device_first is sent as a TDFirstEvent, so the Thinking client treats it
                // as a first-occurrence event.
                TDFirstEvent firstItem = new TDFirstEvent(event, properties);
                mThinkingAnalytics.track(firstItem);
            } else {
                mThinkingAnalytics.track(event, properties);
            }
        }

        // The BamBoo client receives every event, ba_app_start included.
        if (mBamBooAnalytics != null) {
            mBamBooAnalytics.track(event, properties);
        }
    }

    @Override
    public void timeEvent(String event) {
        if (mThinkingAnalytics != null) {
            mThinkingAnalytics.timeEvent(event);
        }

        if (mBamBooAnalytics != null) {
            mBamBooAnalytics.timeEvent(event);
        }

        if (huaweiAnalytics != null) {
            huaweiAnalytics.timeEvent(event);
        }
    }

    /**
     * Stores a non-empty oaid in SPF_NAME, which makes activeByDeviceId skip OAID reading on later
     * launches, and tracks it as bamboo_device_oaid.
     */
    private void sendDeviceOaid(Context context, String oaId) {
        if (oaId.equals("")) {
            return;
        }

        SharedPreferences localSP = context.getSharedPreferences(SPF_NAME, Context.MODE_PRIVATE);
        localSP.edit().putString("oaid", oaId).apply();

        JSONHelper newJson = new JSONHelper();
        newJson.put("oaid", oaId);

        taEvent("bamboo_device_oaid", newJson.jsonObject());
    }

    /**
     * Asks Network.advertMatch, with packageAdPosition, to match this install to an ad click. The
     * api_attribute flag is set only after a reply with code 0, so failed or rejected matches are
     * retried on the next activation. Every outcome ends in sendDeviceEvent.
     */
    private void sendActivateApp(Context context) {
        SharedPreferences localSP = context.getSharedPreferences(SPF_NAME, Context.MODE_PRIVATE);

        // 保证只调用一次
        boolean isAPI = localSP.getBoolean("api_attribute", false);
        if (!isAPI) {
            Network.advertMatch(packageAdPosition, new HttpCallback() {
                @Override
                public void onSuccess(String data) {
                    Log.d(TAG, "advert math success " + data);

                    JSONHelper jsonData = new JSONHelper(data);
                    int code = jsonData.getInt("code", -1);
                    if (code != 0) {
                        Log.e(TAG, "match error");
                    } else {
                        // 保存成功后不再调用
                        localSP.edit().putBoolean("api_attribute", true).apply();

                        JSONHelper matchData = jsonData.getJSONObject("data");
                        int clickId = matchData.getInt("click_id", 0);

                        // With a click_id of 0 the flag is still saved, but no first-channel data
                        // is written.
                        if (clickId != 0) {
                            // 1.提取字段，没有渠道就使用本地渠道
                            String sourceChannel = matchData.getString("source_channel");
                            String adPosition = matchData.getString("ad_position");
                            String packageName = matchData.getString("package_name");
                            // An empty returned source_channel falls back to the local one.
                            // adPosition and packageName are stored as returned.
                            if (sourceChannel.equals("")) {
                                sourceChannel = AppConfig.getInstance().getSourceChannel();
                            }

                            // 2.保存第一次数据
                            AppConfig.getInstance().saveFirstChannel(sourceChannel, adPosition, packageName);

                            // 3.发送用户初次设置
                            JSONHelper userJson = new JSONHelper();
                            userJson.put("ba_first_channel", sourceChannel);
                            userJson.put("ba_first_position", adPosition);
                            // 非分包渠道更新广告位
                            if (!AppConfig.getInstance().getAdvertChannel().equals("package")) {
                                // Outside the "package" channel, the matched ad position is also
                                // passed to saveMediaSource and set as ba_ad_position. Package
                                // builds keep the value set in acceptAgreement.
                                AppConfig.getInstance().saveMediaSource("", "", adPosition);
                                userJson.put("ba_ad_position", adPosition);
                            }

                            taUserSetOnce(userJson.jsonObject());
                        }
                    }

                    sendDeviceEvent(context);
                }

                @Override
                public void onFail(int code, String error) {
                    sendDeviceEvent(context);
                }
            });
            return;
        }

        sendDeviceEvent(context);
    }

    /**
     * Publishes the first-touch channel data as super properties. It then sends the third-party
     * activation when no first package is recorded or it equals this package, and finally runs
     * sendFirstEvent.
     */
    private void sendDeviceEvent(Context context) {
        // 设置超级属性
        String firstChannel = AppConfig.getInstance().getFirstChannel();
        String firstPosition = AppConfig.getInstance().getFirstPosition();
        String adPosition = AppConfig.getInstance().getAdPosition();
        String firstPackage = AppConfig.getInstance().getFirstPackage();
        JSONHelper apiJson = new JSONHelper();
        apiJson.put("first_channel", firstChannel);
        apiJson.put("first_position", firstPosition);

        if (!firstChannel.equals("")) apiJson.put("first_channel", firstChannel);
        if (!firstPosition.equals("")) apiJson.put("first_position", firstPosition);
        if (!adPosition.equals("")) apiJson.put("ad_position", adPosition);

        if (apiJson.notEmpty()) {
            setSuperProperties(apiJson.jsonObject());
        }

        // 第三方归因
        if (firstPackage.equals("") || DeviceInfo.getPackageName().equals(firstPackage)) {
            // Example: when the recorded first package is some other package name,
            // bambooAttribution gets no activation here. When none is recorded, it does whenever
            // bambooAttribution exists.
            if (bambooAttribution != null) {
                bambooAttribution.sendActive(context, AppConfig.getInstance().isLogDebug());
                taEvent("sdk_attribution_active", new JSONObject());
            }
        }

        // 我们自己的流程
        sendFirstEvent(context);
    }

    /**
     * Uses two boolean flags in SPF_NAME that default to true. The first call per install tracks
     * bamboo_device_first and bamboo_device_add, the second tracks retention2, and later calls
     * track nothing. Each flag is cleared before its events are tracked.
     */
    private void sendFirstEvent(Context context) {
        SharedPreferences localSP = context.getSharedPreferences(SPF_NAME, Context.MODE_PRIVATE);

        boolean isFirst = localSP.getBoolean("first", true);
        if (isFirst) {
            localSP.edit().putBoolean("first", false).apply();
            taEvent("bamboo_device_first", new JSONObject());
            taEvent("bamboo_device_add", new JSONObject());
        } else {
            boolean retention2 = localSP.getBoolean("retention2", true);
            if (retention2) {
                localSP.edit().putBoolean("retention2", false).apply();
                taEvent("retention2", new JSONObject());
            }
        }
    }

    /**
     * Maps incrementDay's result to retention events. A login whose count lands exactly on 2, 3 or
     * 7 fires the matching event; a repeat login on the same day returns 0 and fires nothing.
     * retention2 can therefore be tracked both here and from sendFirstEvent.
     */
    private void tickRetention(String openId) {
        if (appContext == null) return;

        // 自身的留存
        int days = incrementDay(appContext, openId);

        // 初始化第N天数据
        JSONHelper retentionJson = new JSONHelper();
        retentionJson.put("open_id", openId);
        if (days == 2) {
            taEvent("retention2", retentionJson.jsonObject());
        } else if (days == 3) {
            // 3留
            taEvent("retention3", retentionJson.jsonObject());
        } else if (days == 7) {
            // 7留
            taEvent("retention7", retentionJson.jsonObject());
        }
    }

    /**
     * Login and role-enter properties are kept in eventMap, one entry per name holding the latest
     * properties, and they reset the stored day. Every other event checks whether a day boundary
     * has passed.
     */
    private void sendCrossEvent(String event, JSONObject properties) {
        // 登录和进入角色事件要存储数据
        if (event.equals("bamboo_account_login") || event.equals("bamboo_role_enter")) {
            eventMap.put(event, properties);
            setCrossDay();
            return;
        }

        // 跨天发送
        crossDayEvent();
    }

    /**
     * Replays the stored login and role-enter events, plus two app-start events, only when all
     * three hold. The date in the configured zone differs from curEventDay. The hour there is 00.
     * The date saved in cross_day differs. Example: after a reset on day D, the first event on D+1
     * at 00:20 replays; the same first event at 01:00 does not, and curEventDay stays on D.
     */
    private void crossDayEvent() {
        if (appContext == null) return;

        // 初始化配置时区
        if (timeZone == null) {
            String zoneName = AppConfig.getInstance().getZhuziTimeZone();
            timeZone = TimeZone.getTimeZone(zoneName);
        }

        String curDay = TimeHelper.getDateByTimeZone(timeZone);
        // curEventDay has to be set by setCrossDay before this comparison runs.
        if (curEventDay.equals(curDay)) return;

        String hour = TimeHelper.getHourByTimeZone(timeZone);
        if (!hour.equals("00")) return;

        // 跨天，对比本地数据
        SharedPreferences localSP = appContext.getSharedPreferences("cross_day", Context.MODE_PRIVATE);
        String oldDay = localSP.getString("event_day", "");
        if (oldDay.equals(curDay)) return;

        Log.d(TAG, "send cross data:" + curDay + " " + oldDay);

        // 发送保存的事件
        for (Map.Entry<String, JSONObject> item : eventMap.entrySet()) {
            // Replayed with isCross false, so sendCrossEvent is not re-entered. The switch in
            // taEvent still runs, so a replayed login repeats its ACCOUNT_LOGIN attribution, push
            // tagging and retention tick.
            taEvent(item.getKey(), item.getValue(), false);
        }

        taEvent("ba_app_start", new JSONObject(), false);
        taEvent("ta_app_start", new JSONObject(), false);

        // 保存跨天日志
        localSP.edit().putString("event_day", curDay).apply();
        // Both the saved day and curEventDay move forward, so later events within the same hour do
        // not replay again.
        curEventDay = curDay;
    }

    /**
     * Marks today as already handled for cross-day purposes, both in memory and in cross_day. It
     * runs after acceptAgreement setup and on each login or role entry.
     */
    private void setCrossDay() {
        if (appContext == null) return;

        if (timeZone == null) {
            String zoneName = AppConfig.getInstance().getZhuziTimeZone();
            timeZone = TimeZone.getTimeZone(zoneName);
        }

        // 保存当前天
        SharedPreferences localSP = appContext.getSharedPreferences("cross_day", Context.MODE_PRIVATE);
        String curDay = TimeHelper.getDateByTimeZone(timeZone);
        localSP.edit().putString("event_day", curDay).apply();
        curEventDay = curDay;
    }

    /**
     * Counts calendar days in UTC+8 since the first login of this open id, kept in a preferences
     * file named after it. Returns 1 on the first call, the new count when the day has changed,
     * and 0 when called again on the same day.
     */
    private int incrementDay(Context context, String openId) {
        final String key = "login_day:" + openId;
        SharedPreferences localSP = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        int curDay = localSP.getInt("day", 0);
        long oldTime = localSP.getLong("time", 0);

        // The next line rounds down to UTC+8 midnight. Example: 10 days plus 3600 s after the
        // epoch (01:00 UTC); adding 28800 gives a remainder of 32400. The result is 864000 + 3600
        // - 32400 = 835200, which is 16:00 UTC the previous day and midnight in UTC+8.
        long timeNumber = System.currentTimeMillis() / 1000;
        // 取UTC+8当天零点的时间戳
        timeNumber = timeNumber - (timeNumber + 28800) % 86400;

        boolean update = false;
        if (oldTime == 0) {
            update = true;
            curDay = 1;
            oldTime = timeNumber;
        } else if (timeNumber != oldTime) {
            // 不相等但是是天的差额整数
            long delta = timeNumber - oldTime;
            // The gap in whole days is added, not just one. A stored day of 1 followed by a login
            // two days later gives 3, so the count tracks elapsed days plus one, not the number of
            // login days.
            curDay = (int) (delta / 86400) + curDay;

            oldTime = timeNumber;
            update = true;
        } else {
            // 相同直接返回
            return 0;
        }

        // 需要保存的时候
        if (update) {
            // Both values go to the same per-open-id file through two separate apply calls.
            localSP.edit().putInt("day", curDay).apply();
            localSP.edit().putLong("time", oldTime).apply();

            Log.d(TAG, "login day:" + curDay + " time:" + oldTime);
            return curDay;
        }
        return 0;
    }
}
