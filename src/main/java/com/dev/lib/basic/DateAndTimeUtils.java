/*
 * Formats epoch times as text in the US locale, falling back to a default pattern when none is
 * given, and reads the current clock as whole Unix seconds truncated to int.
 */
package com.dev.lib.basic;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateAndTimeUtils {

    public static String convertTimestamp2String(long millisecond, String strDateFormat){
        if(strDateFormat == null) strDateFormat = "yyyy/MM/dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.US);

        // A zero timestamp yields an empty string rather than the 1970 date.
        return (0L == millisecond) ? "" : sdf.format(millisecond);
    }

    public static String convertTimestamp2String(int secondUnix, String strDateFormat){
        // Seconds are widened to long before multiplying by 1000, so large values can't overflow
        // int.
        return convertTimestamp2String(((long)secondUnix)*1000, strDateFormat);
    }

    public static int getSystemTime()
    {
        return (int)(System.currentTimeMillis()/1000);
    }
}
