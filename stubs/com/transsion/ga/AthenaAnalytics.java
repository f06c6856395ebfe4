// Plain stand-in for the Athena analytics service: it sends nothing, it logs each event it is handed.
package com.transsion.ga;

import android.content.Context;
import android.util.Log;

public class AthenaAnalytics {
    private static String app = "";

    public static void init(Context context, String appName, int appId, boolean debug, boolean test) {
        app = appName;
    }

    public static void onEvent(String name, String detail) {
        Log.i("AthenaAnalytics", app + " " + name + " " + detail);
    }
}
