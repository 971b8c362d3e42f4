/*
 * Debug logging counts as on when the system setting read below equals 1 or the MMKV flag
 * debug_log_on is true. handleSwitch counts taps: eight calls raise tapCounter to 8, and the ninth
 * call flips the flag, pushes the new value to TransferLog, ZLog and Constant.DEBUG, shows a toast
 * and restarts the count.
 */
package com.syteza.clone.baselib;

import android.content.Context;
import android.provider.Settings;
import android.widget.Toast;

import com.tencent.mmkv.MMKV;
import com.syteza.clone.baselib.transfer.Constant;
import com.syteza.clone.baselib.transfer.utils.TransferLog;

public class DebugLogSwitcher {

    private static final int MAX_COUNT = 8;

    private static int tapCounter = 0;

    public static boolean checkDebugLogEnabled(Context context) {
        return (Settings.System.getInt(context.getContentResolver(), "com.syteza.clone.transfer.debug", 0) == 1
                || MMKV.defaultMMKV().getBoolean("debug_log_on", false));
    }

    public static void handleSwitch(Context context) {
        if (tapCounter >= MAX_COUNT) {
            tapCounter = 0;
            // Only the MMKV flag is flipped, so checkDebugLogEnabled still reports true while the
            // system setting is 1.
            final boolean current = MMKV.defaultMMKV().getBoolean("debug_log_on", false);
            MMKV.defaultMMKV().putBoolean("debug_log_on", !current);
            TransferLog.enableDebug(!current);
            ZLog.enableDebug(!current);
            Constant.DEBUG = !current;

            Toast.makeText(context, current ? "DEBUG LOGG OFF." : "DEBUG LOGG ON.", Toast.LENGTH_LONG).show();
        } else {
            tapCounter++;
        }
    }
}
