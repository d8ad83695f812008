/*
 * Ends the current app process by killing its own pid.
 */
package com.zhuziplay.common.helper;

import android.content.Context;
import android.os.Process;

public class SystemHelper {
    public static void killProcess(Context context) {
        Process.killProcess(Process.myPid());
    }
}
