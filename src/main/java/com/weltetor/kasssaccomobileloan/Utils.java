/*
 * Reads Settings.Secure.ANDROID_ID through the caller's ContentResolver; nothing is cached, so
 * every call queries the settings provider again.
 */
package com.weltetor.kasssaccomobileloan;

import android.content.Context;
import android.provider.Settings;

/**
 * Device helpers shared by the screens.
 */
public class Utils {

    /**
     * The device id that every request sends as "device": Settings.Secure.ANDROID_ID, the same
     * value the unique_id() methods read.
     */
    public static String deviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
