// Stand-in for XLog (com.elvishew:xlog, not served), written from its callers: writes to android.util.Log.
package com.elvishew.xlog;

import android.util.Log;

public final class XLog {

    private static final String TAG = "XLog";

    private XLog() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    /** Logs an object by its toString, e.g. a list as [a, b]. */
    public static void i(Object object) {
        Log.i(TAG, String.valueOf(object));
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
