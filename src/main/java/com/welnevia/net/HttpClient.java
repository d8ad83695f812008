/*
 * Posts to Network.getZhuziUrl() + "/user/erase" with the common parameters and moves every
 * outcome onto the main thread through a Handler.
 */
package com.welnevia.net;

import android.os.Handler;
import android.os.Looper;

import com.welnevia.advert.Network;
import com.zhuziplay.common.helper.JSONHelper;
import com.zhuziplay.common.net.HttpBuilder;
import com.zhuziplay.common.net.HttpCallback;

/**
 * Account requests to the SDK backend; the callbacks run on the main thread.
 */
public class HttpClient {
    /**
     * Reply code 0 gives onSuccess(body), another code onFail(code, msg); no reply onFail(-1, ...).
     */
    public static void userErase(final HttpCallback callback) {
        // Bound to the main looper whichever thread calls userErase.
        final Handler main = new Handler(Looper.getMainLooper());
        HttpBuilder.newBuilder()
                .setUrl(Network.getZhuziUrl() + "/user/erase")
                .setArgs(Network.getCommonParams())
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        JSONHelper json = new JSONHelper(response);
                        // A reply with no code reads as -1 and so counts as a failure. For
                        // example, {"code":3,"msg":"x"} gives onFail(3, "x"), and {"code":0} gives
                        // onSuccess with the whole body.
                        int code = json.getInt("code", -1);
                        if (code == 0) {
                            main.post(() -> callback.onSuccess(response));
                        } else {
                            main.post(() -> callback.onFail(code, json.getString("msg")));
                        }
                    }

                    @Override
                    public void onFail(int code, String error) {
                        // Transport failures pass on the code and error as they came.
                        main.post(() -> callback.onFail(code, error));
                    }
                })
                .callHttp();
    }
}
