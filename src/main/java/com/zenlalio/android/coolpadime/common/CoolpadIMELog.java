/*
 * Thin wrappers over android.util.Log that tag each message with one fixed tag and return 0
 * without logging when the switch is off.
 */
package com.zenlalio.android.coolpadime.common;

import android.util.Log;

public class CoolpadIMELog {
    /**
     * Read by every method through isLogEnable, and nothing in this class assigns it, so logging
     * stays on.
     */
    private static boolean DEBUG = true;

    private static boolean isLogEnable() {
        return DEBUG;
    }

    public static int d(String msg) {
        int nResult = 0;
        if (isLogEnable()) {
            try {
                nResult = Log.d("CP_IME", msg);
            } catch (NoSuchMethodError e) {
                nResult = Log.d("CP_IME", msg);
            }
        }
        return nResult;
    }

    public static int i(String msg) {
        return !isLogEnable() ? 0 : Log.i("CP_IME", msg);
    }

    public static int w(String msg) {
        return !isLogEnable() ? 0 : Log.w("CP_IME", msg);
    }

    public static int e(String msg) {
        return !isLogEnable() ? 0 : Log.e("CP_IME", msg);
    }

    public static int e(String msg, Throwable tr) {
        return !isLogEnable() ? 0 : Log.e("CP_IME", msg, tr);
    }
}
