/*
 * Installs one apk file through a PackageInstaller session and reports the outcome through
 * ApkInstallCallback. install creates a full-install session that asks to allow downgrades, copies
 * the file in as base.apk, then commits with a broadcast PendingIntent whose action carries the
 * package name. A non-exported ApkInstallBroadcastReceiver registered just before the commit turns
 * the returned status into a callback and then unregisters itself. Failures while creating,
 * writing or committing the session are reported at once from install with status -99.
 */
package com.syteza.clone.contracts.modules.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.syteza.clone.baselib.ZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class InstallManager {
    private static final String TAG = "InstallManager";

    public interface ApkInstallCallback {
        /**
         * @param result true:成功;false:失败
         * @param msg    结果信息
         * @param status 状态码
         */
        void onResult(boolean result, String msg, int status);
    }

    /**
     * @param context     Context
     * @param packageName String 应用包名
     * @param sourcePath  File 安装文件 File
     * @param callback    安装之后的回调
     */
    public static void install(Context context, String packageName, File sourcePath, ApkInstallCallback callback) {
        PackageManager packageManager = context.getPackageManager();
        PackageInstaller packageInstaller = packageManager.getPackageInstaller();
        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Asks that an apk with a lower version code may replace an installed newer one; setSize
        // tells the installer the expected byte count up front.
        sessionParams.setRequestDowngrade(true);
        sessionParams.setSize(sourcePath.length());
        int sessionId;
        try {
            sessionId = packageInstaller.createSession(sessionParams);
        } catch (Exception e) {
            ZLog.e(TAG, "packageInstaller.createSession error", e);
            if (callback != null) {
                callback.onResult(false, "createSession failed.", -99);
            }
            return;
        }

        //写会话
        try (
                PackageInstaller.Session session = packageInstaller.openSession(sessionId);
                OutputStream out = session.openWrite("base.apk", 0, sourcePath.length())
        ) {
            try (InputStream in = new FileInputStream(sourcePath)) {
                // Copies in 64 KiB chunks until read returns -1; fsync then forces the written
                // bytes to storage before the session is closed and committed.
                byte[] buffer = new byte[65536];
                int n = -1;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            session.fsync(out);
        } catch (Exception e) {
            ZLog.e(TAG, "session.write apk error", e);
            try {
                // A failed write abandons the session so it is not left open half-written; an
                // error while abandoning is only logged.
                packageInstaller.abandonSession(sessionId);
            } catch (Exception abandonError) {
                ZLog.e(TAG, "packageInstaller.abandonSession error", abandonError);
            }
            if (callback != null) {
                callback.onResult(false, "copyInstallFile failed.", -99);
            }
            return;
        }

        //提交会话
        ApkInstallBroadcastReceiver receiver = null;
        // The session is opened again by id because the one used for writing was closed when the
        // block above ended.
        try (PackageInstaller.Session commitSession = packageInstaller.openSession(sessionId)) {

            // The action embeds the package name, so each package's result reaches only the
            // receiver registered for it.
            String action = String.format("ZUI_CLONE_REQUEST_INSTALL_PACKAGE_%s", packageName);
            ApkInstallBroadcastReceiver newReceiver = new ApkInstallBroadcastReceiver(callback, action);
            // Registered before the commit so a status sent right away is caught; receiver is
            // assigned only after registration succeeds, so the catch unregisters only what was
            // actually registered.
            context.registerReceiver(newReceiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            receiver = newReceiver;

            int requestCode = 20220828;
            // FLAG_MUTABLE lets the installer add the status extras to the intent;
            // FLAG_UPDATE_CURRENT reuses a pending intent with the same action and request code,
            // and setPackage limits delivery to this app.
            int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    new Intent(action).setPackage(context.getPackageName()),
                    flag);
            commitSession.commit(pendingIntent.getIntentSender());
        } catch (Exception e) {
            ZLog.e(TAG, "session.commit error", e);
            if (receiver != null) {
                context.unregisterReceiver(receiver);
            }
            if (callback != null) {
                callback.onResult(false, "install failed.", -99);
            }
        }
    }

    public static class ApkInstallBroadcastReceiver extends BroadcastReceiver {
        final ApkInstallCallback callback;
        final String action;

        public ApkInstallBroadcastReceiver(ApkInstallCallback callback, String action) {
            this.callback = callback;
            this.action = action;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with another action are ignored; for its own action, pending user action
            // and every failure report false, STATUS_SUCCESS reports true, and the receiver
            // unregisters after the first match, so later broadcasts for that session no longer
            // reach it.
            Bundle extras = intent.getExtras();
            if (action.equals(intent.getAction())) {
                int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
                String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
                switch (status) {
                    case PackageInstaller.STATUS_PENDING_USER_ACTION:
                        // This test app isn't privileged, so the user has to confirm the install.
                        ZLog.e(TAG, "This test app isn't privileged, so the user has to confirm the install.");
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
                        ZLog.e(TAG, "Install failed! " + status + ", " + message);
                        if (callback != null) {
                            callback.onResult(false, message, status);
                        }
                        break;
                }
                context.unregisterReceiver(this);
            }
        }
    }//ApkInstallBroadcastReceiver
}
