/*
 * Groups device and network helpers. The static getImei delegates to Utils.deviceId, and
 * isConnectingToInternet reports whether the active network is Wi-Fi or mobile. The instance
 * methods depend on object state: checkPhoneID passes the ourContext field and unique_id uses the
 * Activity's content resolver. twoSims reaches per-SIM TelephonyManager objects through
 * reflection.
 */
package com.weltetor.kasssaccomobileloan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class CommonUtilities extends Activity
{
	/**
	 * This must be set before checkPhoneID is called, because that method passes it to getImei
	 * unchanged.
	 */
	Context ourContext;

    public String checkPhoneID() {
        return getImei(ourContext);
    }

    public String unique_id() {
        // Returns the platform's ANDROID_ID value from secure settings for this device.
        return Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    // Looks up the per-SIM TelephonyManager instances through the hidden getDefault(int) method
    public static void twoSims(Context ctx) {
        TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> c = Class.forName(tManager.getClass().getName());
            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            // getMethod throws when the platform class has no such method, and the catch below
            // handles that as well as any failure from invoke.
            Method getDefault = c.getMethod("getDefault", parameter);
            Object[] obParameter = new Object[1];

            // Indexes 0 and 1 select the first and second slot. Invoking with a null receiver
            // works only for a static method.
            obParameter[0] = 0;
            TelephonyManager first = (TelephonyManager) getDefault.invoke(null, obParameter);
            // Without READ_PHONE_STATE permission the method returns before looking up the second
            // slot.
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return ;
            }

            obParameter[0] = 1;
            TelephonyManager sec = (TelephonyManager) getDefault.invoke(null, obParameter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getImei(Context context) {
        return Utils.deviceId(context);
    }

    public static boolean isConnectingToInternet(Context _context) {
        ConnectivityManager connectivity = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no network, which yields false. Active
        // types other than Wi-Fi and mobile also yield false.
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
        }
        return false;
    }
}
