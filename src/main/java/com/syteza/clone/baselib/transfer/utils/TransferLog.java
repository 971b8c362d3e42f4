/*
 * Static wrapper around android.util.Log. Every method except enableDebug logs only while DEBUG is
 * true, and DEBUG starts false. Most overloads that take a tag ignore it and log under the fixed
 * "TransferLog" tag.
 */
package com.syteza.clone.baselib.transfer.utils;

import android.util.Log;

public class TransferLog {
    public static final String TAG = "TransferLog";
    public static boolean DEBUG = false;

    public static void enableDebug(boolean enable) {
        // Logged unconditionally, before the flag changes.
        Log.d(TAG, "enableDebug:" + enable);
        DEBUG = enable;
    }

    public static void v(String msg) {
        if (DEBUG) {
            Log.v(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * The tag argument is ignored and TAG is used.
     */
    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (DEBUG) {
            Log.e(TAG, msg);
        }
    }

    /**
     * The parameter named TAG hides the constant, so here the caller's tag is the one logged.
     */
    public static void e(String TAG, String msg) {
        if (DEBUG) {
            Log.e(TAG, msg);
        }
    }

    public static void e(String msg, Exception e) {
        if (DEBUG) {
            Log.e(TAG, msg, e);
        }
    }

    /**
     * The tag argument is ignored and the constant TAG is used.
     */
    public static void e(String tag, String msg, Exception e) {
        if (DEBUG) {
            Log.e(TAG, msg, e);
        }
    }
}
