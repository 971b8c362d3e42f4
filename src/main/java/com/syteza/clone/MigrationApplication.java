/*
 * Application entry point that prepares per-process services at startup and registers the API
 * implementations the framework resolves later. onCreate looks up its own process name through
 * ActivityManager and sets up MMKV storage and the debug-log switch only in the main process. It
 * records the device name and phone/pad type in Cache for every process. CrashHandler is installed
 * last, so failures earlier in onCreate do not pass through it. loadApi maps each contract
 * interface to its concrete class in AppGlobal.
 */
package com.syteza.clone;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.tencent.mmkv.MMKV;
import com.syteza.clone.backup.AppBackup;
import com.syteza.clone.baselib.DebugLogSwitcher;
import com.syteza.clone.baselib.Utilities;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.connect.DeviceConnect;
import com.syteza.clone.contracts.IAppBackup;
import com.syteza.clone.contracts.IDeviceConnect;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.frame.BaseFrameApplication;

import java.util.List;

public class MigrationApplication extends BaseFrameApplication {
    private static final String TAG = BaseFrameApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        String processName = getProcessName(this, android.os.Process.myPid());
        Log.d(TAG, "app onCreate processName: " + processName);
        // When the name cannot be resolved, MMKV and debug logging are skipped, but the rest of
        // startup still runs.
        if (processName != null) {
            boolean defaultProcess = processName.equals("com.syteza.clone");
            Log.d(TAG, "app onCreate defaultProcess: " + defaultProcess);
            if (defaultProcess) {
                String mmkvRoot = MMKV.initialize(this);
                Log.d(TAG, "mmkv root: " + mmkvRoot);
                ZLog.enableDebug(DebugLogSwitcher.checkDebugLogEnabled(this));
            }
        }
        // Failures while reading device info are printed and swallowed so they cannot abort
        // application startup.
        try {
            String name = Utilities.getDeviceName();
            Cache.getCache().setDeviceName(name);
            Log.d(TAG, "deviceName: " + name);
            if (Utilities.isTabletDevice(this)) {
                Cache.getCache().setDeviceType("pad");
            } else {
                Cache.getCache().setDeviceType("phone");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        AppGlobal.getInstance().setUseOldWifiApiConnection(false);
        CrashHandler.getInstance().init(this);
    }

    @Override
    protected void loadApi() {
        AppGlobal.getInstance().addApi(IDeviceConnect.class, DeviceConnect.class);
        AppGlobal.getInstance().addApi(IAppBackup.class, AppBackup.class);
    }

    /**
     * get process name by pid and context
     * @param context  context
     * @param pid pid
     */
    public String getProcessName(Context context, int pid) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        // Returns the name of the first running process whose pid matches, or null when the list
        // is null or holds no match.
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }
}
