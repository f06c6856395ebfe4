/*
 * Holds the shared log tag, logging shortcuts under that tag, and a classification of the active
 * network into a NetworkType.
 */
package com.transsion.http2.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public class Utils {
    /**
     * Also the tag DownloadParams.isDebug checks with Log.isLoggable.
     */
    public static final String TAG = "DownloadEngine";

    // 序号决定分片并发数: NONE 1, WIFI 4, 移动网络 ordinal - 1
    public enum NetworkType { NONE, WIFI, MOBILE_2G, MOBILE_3G, MOBILE_4G, MOBILE_5G }

    public static class LOG {
        public static void d(String msg) {
            Log.d(TAG, msg);
        }

        public static void e(String msg) {
            Log.e(TAG, msg);
        }

        public static void i(String msg) {
            Log.i(TAG, msg);
        }
    }

    public static NetworkType getNetworkType(Context context) {
        // A missing ConnectivityManager is treated like no network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, gives NONE.
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        // Any Wi-Fi connection is WIFI whatever its subtype.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.WIFI;
        }
        // Every other connected network is classed by its subtype.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkType.MOBILE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.MOBILE_5G;
            // Unlisted subtypes, such as UMTS, HSPA or unknown, fall to MOBILE_3G.
            default:
                return NetworkType.MOBILE_3G;
        }
    }
}
