/*
 * Registers the device with Tencent XG push, keeps the returned token, and binds it both to the
 * backend and to user accounts. Registration runs as a queued BambooTask. Its success callback
 * stores the token, tries to send it to the server and passes it to any listener. Sending the
 * token is guarded so that it happens at most once per instance and only after an open id exists,
 * which lets a later setUserInfo call complete the send.
 */
package com.welnevia.advert;

import android.content.Context;
import android.text.TextUtils;

import com.welnevia.listener.FCMNotificationListener;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.zhuziplay.common.AppConfig;
import com.zhuziplay.common.BambooTask;
import com.zhuziplay.common.SDKLog;
import com.zhuziplay.common.model.DeviceInfo;

import java.util.ArrayList;

public class BambooNotification {
    private static final String TAG = "BambooNotification";

    public static final String ACCOUNT_TYPE_UID = "ACCOUNT_SDK_UID";
    public static final String ACCOUNT_TYPE_ROLE = "ACCOUNT_ROLE";
    public static final String ACCOUNT_TYPE_OPEN_ID = "ACCOUNT_OPEN_ID";

    /**
     * Token from the last successful registration; it stays null until the XG success callback
     * gives a String.
     */
    public String XGToken;
    /**
     * Set once the token has been sent, so pushToken sends it at most once per instance.
     */
    private boolean isPushToken;
    private FCMNotificationListener notificationListener;

    public void init(final Context context) {
        BambooTask.addATask(new Runnable() {
            @Override
            public void run() {
                XGPushManager.registerPush(context, new XGIOperateCallback() {
                    @Override
                    public void onSuccess(Object data, int flag) {
                        SDKLog.i(TAG, "注册成功，设备token为：" + data);
                        if (data instanceof String) {
                            XGToken = (String) data;
                            pushToken(context);
                            if (notificationListener != null && !TextUtils.isEmpty(XGToken)) {
                                notificationListener.onFcmToken(XGToken);
                            }
                        }
                    }

                    @Override
                    public void onFail(Object data, int errCode, String msg) {
                        SDKLog.w(TAG, "注册失败，错误码：" + errCode + ",错误信息：" + msg);
                    }
                });
                XGPushConfig.enableShowInMsg(context, true);
                if (AppConfig.getInstance().getIsDev()) {
                    XGPushConfig.enableDebug(context, true);
                }
            }
        });
    }

    public void setNotificationListener(FCMNotificationListener listener) {
        this.notificationListener = listener;
        // Hands over a token that has already arrived, so the listener gets it whether it is set
        // before or after registration finishes.
        if (listener != null && !TextUtils.isEmpty(XGToken)) {
            listener.onFcmToken(XGToken);
        }
    }

    /**
     * accountType should be one of the three ACCOUNT_TYPE constants; any other value leaves
     * account null and nothing is bound, and a null type throws when the switch runs.
     */
    public void setUserInfo(final Context context, String accountType, String accountValue) {
        // Tried again here because the open id may only exist after login, when the registration
        // callback could not yet send the token.
        pushToken(context);
        XGPushManager.AccountInfo account = null;

        switch (accountType) {
            case ACCOUNT_TYPE_UID:
                account = new XGPushManager.AccountInfo(1, accountValue);
                break;

            case ACCOUNT_TYPE_ROLE:
                account = new XGPushManager.AccountInfo(2, accountValue);
                break;

            case ACCOUNT_TYPE_OPEN_ID:
                account = new XGPushManager.AccountInfo(3, accountValue);
                break;
        }
        ArrayList<XGPushManager.AccountInfo> list = new ArrayList<>(1);
        list.add(account);

        if (account != null) {
            //绑定账号
            XGPushManager.upsertAccounts(context, list, new XGIOperateCallback() {
                @Override
                public void onSuccess(Object data, int flag) {

                }

                @Override
                public void onFail(Object data, int errCode, String msg) {
                    SDKLog.e(TAG, "XGPushManager upsertAccounts fail: " + data + " " + errCode + " " + msg);
                }
            });
        }
    }

    private void pushToken(Context context) {
        String pushToken;
        if (XGToken == null || XGToken.length() <= 0) {
            // No token from the callback yet, so the token is taken from XGPushConfig instead,
            // which may still be null or empty.
            pushToken = XGPushConfig.getToken(context);
        } else {
            pushToken = XGToken;
        }

        if (pushToken != null && pushToken.length() > 0 && !isPushToken) {
            String openId = DeviceInfo.getOpenId();
            if (openId != null && openId.length() > 0) {
                //绑定推送token
                isPushToken = true;
                Network.pushNotificationToken(pushToken);
            }
        }
    }
}
