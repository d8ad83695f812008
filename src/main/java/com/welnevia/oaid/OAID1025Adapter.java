/*
 * Static relay from DeviceID.getOAID to Listener: success passes the OAID, and failure calls
 * onError with nothing, dropping the exception.
 */
package com.welnevia.oaid;

import android.content.Context;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.IGetter;

/**
 * Reads the OAID for the sources that skip the msaoaidsec library; the answer comes asynchronously.
 */
public class OAID1025Adapter {
    /**
     * The caller must handle both methods; either may run after getOAID returns.
     */
    public interface Listener {
        void onSuccess(String oaid);

        void onError();
    }

    public static void getOAID(Context context, final Listener listener) {
        DeviceID.getOAID(context, new IGetter() {
            @Override
            public void onOAIDGetComplete(String oaid) {
                listener.onSuccess(oaid);
            }

            @Override
            public void onOAIDGetError(Exception error) {
                listener.onError();
            }
        });
    }
}
