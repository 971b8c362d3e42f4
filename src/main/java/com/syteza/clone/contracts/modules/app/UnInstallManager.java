/*
 * Uninstalls a package through PackageInstaller and passes the status broadcast back through
 * ApkUnInstallCallback. uninstall builds a per-package action and a broadcast PendingIntent
 * limited to this app, registers a matching non-exported ApkUnInstallBroadcastReceiver, then asks
 * the installer to remove the package. The receiver maps the status to a boolean result and
 * unregisters itself after the first matching broadcast. Unlike install, exceptions from the
 * uninstall call are not caught here and reach the caller.
 */
package com.syteza.clone.contracts.modules.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

import com.syteza.clone.baselib.ZLog;

public class UnInstallManager {
    private final static String TAG = "UnInstallManager";

    public interface ApkUnInstallCallback {
        /**
         * @param result true:成功;false:失败
         * @param msg    结果信息
         * @param status 状态码
         */
        void onResult(boolean result, String msg, int status);
    }

    /**
     * 卸载应用
     *
     * @param context     应用上下文
     * @param packageName 包名
     * @param callback    回调函数
     */
    public static void uninstall(Context context, String packageName, ApkUnInstallCallback callback) {
        String action = String.format("ZUI_CLONE_REQUEST_UNINSTALL_PACKAGE_%s", packageName);
        // Mutable so the installer can add the status extras; the package name in the action keeps
        // results for different packages apart.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 20220827, new Intent(action).setPackage(context.getPackageName()), flag);
        // Not exported, so only broadcasts from inside the system or this app reach it. Registered
        // first, so a status sent at once is not missed.
        context.registerReceiver(new ApkUnInstallBroadcastReceiver(callback, action), new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        //调用系统接口完成应用卸载
        context.getPackageManager().getPackageInstaller().uninstall(packageName, pendingIntent.getIntentSender());
    }

    private static class ApkUnInstallBroadcastReceiver extends BroadcastReceiver {
        final ApkUnInstallCallback callback;
        final String action;

        public ApkUnInstallBroadcastReceiver(ApkUnInstallCallback callback, String action) {
            this.callback = callback;
            this.action = action;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs the whole intent and every extras key before the action check, so even
            // broadcasts that are then ignored leave a trace.
            ZLog.d(TAG, "onReceive: " + intent.toString());
            intent.getExtras().keySet().forEach(key -> ZLog.d(TAG, "onReceive: " + key));
            Bundle extras = intent.getExtras();
            // Only its own action is handled: STATUS_SUCCESS gives true, pending user action and
            // every other status give false, and the receiver unregisters after that first match.
            if (action.equals(intent.getAction())) {
                int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
                String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
                switch (status) {
                    case PackageInstaller.STATUS_PENDING_USER_ACTION:
                        // This test app isn't privileged, so the user has to confirm the uninstall.
                        ZLog.e(TAG, "This test app isn't privileged, so the user has to confirm the uninstall.");
                        if (callback != null) {
                            callback.onResult(false, message, status);
                        }
                        break;
                    case PackageInstaller.STATUS_SUCCESS:
                        if (callback != null) {
                            callback.onResult(true, message, status);
                        }
                        break;
                    default:
                        ZLog.e(TAG, "Uninstall failed! " + status + ", " + message);
                        if (callback != null) {
                            callback.onResult(false, message, status);
                        }
                        break;
                }
                context.unregisterReceiver(this);
            }
        }
    }//ApkUnInstallBroadcastReceiver
}
