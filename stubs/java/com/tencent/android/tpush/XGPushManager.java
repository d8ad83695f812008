/*
 * Stand-in for the XG push service's manager (see XGIOperateCallback): registerPush gives this
 * install a token, made once and kept; upsertAccounts keeps the bound accounts by type.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.UUID;

public class XGPushManager {
    public static class AccountInfo {
        public int accountType;
        public String accountName;

        public AccountInfo(int accountType, String accountName) {
            this.accountType = accountType;
            this.accountName = accountName;
        }
    }

    public static void registerPush(Context context, XGIOperateCallback callback) {
        String token = XGPushConfig.getToken(context);
        if (token.equals("")) {
            // The token is a random UUID without dashes, 32 hex characters, made on the device
            // instead of issued by the XG service.
            token = UUID.randomUUID().toString().replace("-", "");
            XGPushConfig.sp(context).edit().putString("token", token).apply();
        }
        // The callback runs at once on the calling thread, and onFail is never called.
        callback.onSuccess(token, 0);
    }

    public static void upsertAccounts(Context context, List<AccountInfo> accounts, XGIOperateCallback callback) {
        SharedPreferences.Editor editor = XGPushConfig.sp(context).edit();
        for (AccountInfo account : accounts) {
            // Accounts are kept by type, so a later account of the same type replaces the earlier
            // one, and the callback always succeeds.
            editor.putString("account_" + account.accountType, account.accountName);
        }
        editor.apply();
        callback.onSuccess(null, 0);
    }
}
