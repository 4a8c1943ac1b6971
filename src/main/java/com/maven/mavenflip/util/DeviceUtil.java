/*
 * Two device lookups: the ANDROID_ID from system settings, returned as an empty string rather than
 * null, and a readable name built from the build properties.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtil {

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getDeviceName() {
        // Avoids naming the maker twice when MODEL already starts with MANUFACTURER; the check is
        // case-sensitive.
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
