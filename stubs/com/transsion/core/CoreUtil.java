// Stand-in for the com.transsion.core SDK's CoreUtil: keeps the application context the app's start hands in.
package com.transsion.core;

import android.content.Context;

public class CoreUtil {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static boolean isInit() {
        return context != null;
    }

    public static Context getContext() {
        return context;
    }
}
