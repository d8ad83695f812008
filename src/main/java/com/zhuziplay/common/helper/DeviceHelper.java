/*
 * Gives the device model name from Build.MODEL.
 */
package com.zhuziplay.common.helper;

import android.os.Build;

public class DeviceHelper {
    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
