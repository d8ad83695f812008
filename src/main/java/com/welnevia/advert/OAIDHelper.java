/*
 * The constructor itself starts the read, so creating the object is the call. On error the
 * exception is dropped and only the empty result is passed on.
 */
package com.welnevia.advert;

import android.content.Context;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.IGetter;

/**
 * Reads the device's OAID asynchronously and hands it on, "" when the device has none.
 */
public class OAIDHelper {
    public interface Callback {
        void onOaid(String oaid);
    }

    public OAIDHelper(Context context, final Callback callback) {
        DeviceID.getOAID(context, new IGetter() {
            @Override
            public void onOAIDGetComplete(String oaid) {
                callback.onOaid(oaid);
            }

            @Override
            public void onOAIDGetError(Exception error) {
                callback.onOaid("");
            }
        });
    }
}
