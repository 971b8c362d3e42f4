/*
 * Thin wrappers over android.util.Log that prefix every tag with ZCLONE/ and write nothing until
 * enableDebug(true) is called, since debugEnable starts false. DebugLogSwitcher can flip the flag
 * at runtime, so every call checks it again.
 */
package com.syteza.clone.baselib;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class ZLog {

    private static boolean debugEnable = false;

    private static final String MAIN_TAG = "ZCLONE/";

    public static void enableDebug(boolean enable) {
        debugEnable = enable;
    }

    public static void d(String tag, String content) {
        if (debugEnable) {
        	Log.d(MAIN_TAG + tag, content);
        }
    }

    public static void i(String tag, String content) {
        if (debugEnable) {
        	Log.i(MAIN_TAG + tag, content);
        }
    }

    public static void w(String tag, String content) {
        if (debugEnable) {
            Log.w(MAIN_TAG + tag, content);
        }
    }
    
    public static void e(String tag, String content) {
        if (debugEnable) {
            Log.e(MAIN_TAG + tag, content);
        }
    }

    public static void e(String tag, String content, Throwable tr) {
        if (debugEnable) {
            Log.e(MAIN_TAG + tag, content, tr);
        }
    }

    /**
     * Builds a fresh pretty-printing Gson on each call and logs the JSON at debug level; a
     * serialization failure is logged with its message instead of being thrown.
     */
    public static void gsonPrettyPrinting(String tag, Object object) {
        if (debugEnable) {
            try {
                Gson printGson = new GsonBuilder().setPrettyPrinting().create();
                Log.d(MAIN_TAG + "GsonPrettyPrinting:" + tag, printGson.toJson(object));
            } catch (Exception e) {
                Log.d(MAIN_TAG + "Exception:" + tag, e.getMessage());
            }
        }
    }
}
