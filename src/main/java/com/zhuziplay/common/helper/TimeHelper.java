/*
 * Formats times as strings in fixed patterns with the US locale, so the digits stay ASCII whatever
 * the device language.
 */
package com.zhuziplay.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeHelper {
    public static String getTimeByUnixMs(long ms) {
        // Uses the device's default time zone; the methods below set theirs explicitly.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    public static String getDateByTimeZone(TimeZone zone) {
        return format("yyyy-MM-dd", zone);
    }

    public static String getHourByTimeZone(TimeZone zone) {
        return format("HH", zone);
    }

    private static String format(String pattern, TimeZone zone) {
        // Makes a new formatter on every call, because one SimpleDateFormat instance must not be
        // shared across threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format.format(new Date());
    }
}
