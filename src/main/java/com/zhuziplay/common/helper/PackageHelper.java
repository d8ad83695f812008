/*
 * Reads the game's versionCode from the package manager using Common's context, so Common.init
 * must run first. A result of 0 means the package info could not be found.
 */
package com.zhuziplay.common.helper;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zhuziplay.common.Common;

public class PackageHelper {
    /**
     * The game's version code, or 0 when the package can't be read.
     */
    public static int getAppVersionCode() {
        Context context = Common.get().getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
