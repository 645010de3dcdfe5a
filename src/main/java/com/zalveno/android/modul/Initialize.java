/*
 * Static helpers used across the app: two base address strings, a check for whether a service
 * class is running, a string key-value store in the private "storage" preferences file, and
 * conversion between dates and strings by a pattern. The storage and date methods catch any
 * exception, print its stack trace and return a fallback (false, empty string or null) rather than
 * throw.
 */
package com.zalveno.android.modul;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Initialize {
    public static String ip_server = "http://server.example/";
    public static String webViewURL = "http://webview.example/m/";

    /**
     * Matches each running service by fully qualified class name; Integer.MAX_VALUE asks for the
     * list with no practical cap.
     */
    public static boolean isMyServiceRunning(Context c, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean setStorage(Context context, String key, String value) {
        try {
            SharedPreferences settings = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            // commit writes synchronously, so a getStorage call right after sees the new value.
            editor.commit();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getStorage(Context context, String key) {
        try {
            SharedPreferences settings = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
            if (settings.contains(key)) {
                return settings.getString(key, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached both for a missing key and after an exception; isStorageExist tells a missing
        // key apart from a stored empty string.
        return "";
    }

    public static boolean isStorageExist(Context context, String key) {
        try {
            SharedPreferences settings = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
            if (settings.contains(key)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Gives null when the pattern is invalid or the text does not parse.
     */
    public static Date StringToDate(String date, String option) {
        Date d = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat(option);
            d = format.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }

    public static String DateToString(Date date, String option) {
        String d = null;
        try {
            // Constructed only to reject an invalid pattern before formatting
            new SimpleDateFormat(option);
            // Android's DateFormat returns a CharSequence, hence the cast; d stays null if the
            // pattern was rejected above.
            d = (String) DateFormat.format(option, date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }
}
