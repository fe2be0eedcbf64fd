/*
 * Reads the active network's kind and the telephony operator name through the application's system
 * services.
 */
package com.obravan.sdk.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.obravan.app.GameApplication;

public class NetworkUtils {

    /**
     * 0 not connected, 1 Wi-Fi, 2 any other network.
     */
    public static int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) GameApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or one still connecting, counts as 0.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Every connected type other than Wi-Fi, such as mobile, Ethernet or VPN, maps to 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static String getNetworkOperatorName() {
        TelephonyManager tm = (TelephonyManager) GameApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }
}
