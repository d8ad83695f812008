/*
 * Holds one process-wide copy of the SDK settings JSON plus six attribution strings. init keeps
 * the settings object and takes the source channel, media source and ad position from it. It then
 * calls getChannelFromLocal, which lays over them whatever was kept in the SPHelper.NAME
 * preferences file. The save methods update the fields and write the same keys through SPHelper,
 * so the next start's getChannelFromLocal reads them back. The plain getters read the settings
 * object on every call, so a later init changes their results at once.
 */
package com.zhuziplay.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.zhuziplay.common.helper.SPHelper;

import org.json.JSONObject;

/**
 * The game's SDK settings, handed in by the SDK's start through init. Each getter reads one
 * settings key ("" / false / 0 when absent). The media source values and the first channel values
 * kept on this device are read back by getChannelFromLocal.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();
    /**
     * Starts as an empty object, so before init every getter returns its empty default instead of
     * throwing a NullPointerException.
     */
    private JSONObject settings = new JSONObject();
    private String sourceChannel = "";
    private String mediaSource = "";
    private String adPosition = "";
    private String firstChannel = "";
    private String firstPosition = "";
    private String firstPackage = "";

    public static AppConfig getInstance() {
        return instance;
    }

    public void init(Context context, JSONObject settings) {
        this.settings = settings;
        sourceChannel = settings.optString("source_channel");
        mediaSource = settings.optString("media_source");
        adPosition = settings.optString("ad_position");
        // Runs after the settings values are set, because it uses them as the defaults for the
        // kept ones.
        getChannelFromLocal(context);
    }

    /**
     * The kept values win over the settings; empty ones leave the settings' values.
     */
    public void getChannelFromLocal(Context context) {
        // Opens the preferences file by SPHelper's name on the given context, so this read works
        // even before Common.init. The saves below go through SPHelper and do need it.
        SharedPreferences sp = context.getSharedPreferences(SPHelper.NAME, Context.MODE_PRIVATE);
        sourceChannel = sp.getString("source_channel", sourceChannel);
        mediaSource = sp.getString("media_source", mediaSource);
        adPosition = sp.getString("ad_position", adPosition);
        // The first-channel values have no settings fallback: they stay empty until
        // saveFirstChannel has stored them.
        firstChannel = sp.getString("first_channel", "");
        firstPosition = sp.getString("first_position", "");
        firstPackage = sp.getString("first_package", "");
    }

    public void saveMediaSource(String sourceChannel, String mediaSource, String adPosition) {
        // Only non-empty values replace and get stored. A partial update such as ("", "ads", "")
        // changes just the media source and leaves the other two as they were.
        if (!sourceChannel.equals("")) {
            this.sourceChannel = sourceChannel;
            SPHelper.save("source_channel", sourceChannel);
        }
        if (!mediaSource.equals("")) {
            this.mediaSource = mediaSource;
            SPHelper.save("media_source", mediaSource);
        }
        if (!adPosition.equals("")) {
            this.adPosition = adPosition;
            SPHelper.save("ad_position", adPosition);
        }
    }

    public void saveFirstChannel(String channel, String position, String packageName) {
        // Unlike saveMediaSource, all three values are replaced and stored even when they are
        // empty.
        firstChannel = channel;
        firstPosition = position;
        firstPackage = packageName;
        SPHelper.save("first_channel", channel);
        SPHelper.save("first_position", position);
        SPHelper.save("first_package", packageName);
    }

    public String getFirstChannel() {
        return firstChannel;
    }

    public String getFirstPosition() {
        return firstPosition;
    }

    public String getFirstPackage() {
        return firstPackage;
    }

    public String getSourceChannel() {
        return sourceChannel;
    }

    public String getMediaSource() {
        return mediaSource;
    }

    public String getAdPosition() {
        return adPosition;
    }

    public String getAppId() {
        return settings.optString("app_id");
    }

    public String getChannelAppId() {
        return settings.optString("channel_app_id");
    }

    public String getSdkChannel() {
        return settings.optString("sdk_channel");
    }

    /** package, api, gdt or tt. */
    public String getAdvertChannel() {
        return settings.optString("advert_channel");
    }

    public String getAdvertApiChannel() {
        return settings.optString("advert_api_channel");
    }

    public String getAgent() {
        return settings.optString("agent");
    }

    public String getTaAppId() {
        return settings.optString("ta_app_id");
    }

    public String getTaServerUrl() {
        return settings.optString("ta_server_url");
    }

    public String getBaAppKey() {
        return settings.optString("ba_app_key");
    }

    public String getBaServerUrl() {
        return settings.optString("ba_server_url");
    }

    /** Tencent's ad action set (advert channel gdt). */
    public String getGdtActionSetId() {
        return settings.optString("gdt_action_set_id");
    }

    public String getGdtSecretKey() {
        return settings.optString("gdt_secret_key");
    }

    /** ByteDance's app log id (advert channel tt). */
    public String getTtAppId() {
        return settings.optString("tt_app_id");
    }

    public String getBuglyAppId() {
        return settings.optString("bugly_app_id");
    }

    public String getZhuziTimeZone() {
        return settings.optString("zhuzi_time_zone");
    }

    /**
     * The boolean getters use optBoolean, which gives false when the key is absent or its value is
     * neither a boolean nor the text true or false.
     */
    public boolean getIsDev() {
        return settings.optBoolean("is_dev");
    }

    public boolean isLogDebug() {
        return settings.optBoolean("log_debug");
    }

    public boolean isApiAttribution() {
        return settings.optBoolean("api_attribution");
    }

    public boolean getIsTimeSync() {
        return settings.optBoolean("time_sync");
    }

    /**
     * optLong gives 0 when the key is absent or its value is not a number.
     */
    public long getTimeSyncSecond() {
        return settings.optLong("time_sync_second");
    }

    public boolean isOverseas() {
        return settings.optBoolean("overseas");
    }
}
