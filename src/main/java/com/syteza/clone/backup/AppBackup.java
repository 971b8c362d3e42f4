/*
 * Drives the platform BackupManager on a dedicated "Backup" looper thread: backupEnable posts
 * either a setup-and-request step or a cancel onto that thread. A backup request covers the "@pm@"
 * and "android" packages and passes an observer that logs progress. Once the run finishes, the
 * observer makes sure a metadata file exists under the app's files directory. That file is written
 * only when it is newly created, and holds the SDK level as a four-byte int followed by the
 * incremental build string.
 */
package com.syteza.clone.backup;

import android.app.backup.BackupManager;
import android.app.backup.BackupObserver;
import android.app.backup.BackupProgress;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.syteza.clone.baselib.Executors;
import com.syteza.clone.baselib.LooperExecutor;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.contracts.IAppBackup;
import com.syteza.clone.frame.AbstractApiSingleton;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AppBackup extends AbstractApiSingleton implements IAppBackup {
    private final BackupManager mBackupManager;
    private final static String TAG = "AppBackup";
    private final LooperExecutor BACKUP_EXECUTOR;

    public AppBackup(Context middle) {
        super(middle);
        // One looper thread per instance keeps the posted backup steps serialised in submission
        // order.
        BACKUP_EXECUTOR = new LooperExecutor(Executors.createAndStartNewLooper("Backup"));
        mBackupManager = new BackupManager(middle);
    }
    /**
     * Runs before requestBackupCore so that backup is switched on and the chosen transport is
     * selected for that request.
     */
    private void makeEnv() {
        mBackupManager.setBackupEnabled(true);
        mBackupManager.selectBackupTransport("com.syteza.clone/.transport.LocalTransport");
    }

    @Override
    public void backupEnable(boolean enable) {
        BACKUP_EXECUTOR.post(() -> {
            if (enable) {
                makeEnv();
                requestBackupCore();
            } else {
                cancelBackup();
            }
        });
    }

    /**
     * Unlike backupEnable(false), a direct call cancels on the caller's thread rather than on the
     * backup looper.
     */
    @Override
    public void cancelBackup() {
        mBackupManager.cancelBackups();
    }

    private void requestBackupCore() {
        mBackupManager.requestBackup(new String[]{"@pm@", "android"},  new BackupObserver() {

            @Override
            public void onUpdate(String currentBackupPackage, BackupProgress backupProgress) {
                Log.d(TAG, "onUpdate " + currentBackupPackage);
            }

            @Override
            public void onResult(String currentBackupPackage, int backupManagerAgentError) {
                Log.d(TAG, "currentBackupPackage " + currentBackupPackage + " onResult: " + backupManagerAgentError);
            }

            @Override
            public void backupFinished(int status) {
                Log.d(TAG, "backupFinished: " + status);
                File pkgSet = new File(appContext.getFilesDir(), "1");
                File deltaSet = new File(pkgSet, "_delta");
                File pmData = new File(deltaSet, "@pm@");
                if (!pmData.exists()) {
                    ZLog.d(TAG, "mkdirs @pm@");
                    pmData.mkdirs();
                }
                File metadata = new File(pmData, "@meta@");
                // An existing metadata file is left untouched; if creating it fails, the method
                // returns without writing anything.
                if (!metadata.exists()) {
                    try {
                        ZLog.d(TAG, "createNewFile @meta@");
                        metadata.createNewFile();
                    } catch (IOException e) {
                        ZLog.e(TAG,"createNewFile @meta@ error ", e);
                        return;
                    }
                    try (FileOutputStream fos = new FileOutputStream(metadata); DataOutputStream stream = new DataOutputStream(fos)) {
                        // DataOutputStream writes big-endian, so SDK 33 becomes the bytes 00 00 00
                        // 21, and writeUTF prefixes the string with a two-byte length.
                        stream.writeInt(Build.VERSION.SDK_INT);
                        stream.writeUTF(Build.VERSION.INCREMENTAL);
                        stream.flush();
                    } catch (IOException e) {
                        ZLog.e(TAG,"writeInt meta data error ", e);
                    }
                }
            }
        });
    }
}
