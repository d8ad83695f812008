/*
 * Result hooks for HttpBuilder requests, called on the BambooTask thread.
 */
package com.zhuziplay.common.net;

public interface HttpCallback {
    void onSuccess(String response);

    void onFail(int code, String error);
}
