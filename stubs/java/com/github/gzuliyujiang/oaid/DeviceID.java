/*
 * Stand-in for the OAID library's reader (see IGetter). This stand-in device's OAID is the
 * system property "device.oaid"; the answer comes on another thread, an error when it has none.
 */
package com.github.gzuliyujiang.oaid;

import android.content.Context;

public class DeviceID {
    public static void getOAID(Context context, final IGetter getter) {
        new Thread(() -> {
            String oaid = System.getProperty("device.oaid", "");
            if (oaid.isEmpty()) {
                getter.onOAIDGetError(new IllegalStateException("no OAID on this device"));
            } else {
                getter.onOAIDGetComplete(oaid);
            }
        }).start();
    }
}
