/*
 * Stand-in for the XG push service's SDK (com.tencent.android.tpush), which no registry serves: a
 * plain stand-in with the members this module calls.
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
