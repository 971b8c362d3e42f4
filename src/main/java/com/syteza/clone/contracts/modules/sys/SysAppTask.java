/*
 * Runs one backup, restore or availability-check job for a single system package, picked by the
 * task ID passed to the constructor. run() splits the work by task ID. The launcher IDs are
 * handled inline: a broadcast goes to the launcher and a zip is exchanged through content URIs.
 * The settings, system UI, launcher SDK and desk clock IDs go through check(), backup() or
 * restore(), which drive the Android backup manager and the bmgr shell tool against a local
 * transport. backup() packs the transport data under files/1 into files/1/<package>.zip through
 * distBackupFile(), and restore() unpacks that same zip before asking bmgr to restore. Outcomes go
 * into the inherited result, entriesNum, entriesSize and dataItemFileInfoList fields, and each
 * completed job reports progress 100.
 */
package com.syteza.clone.contracts.modules.sys;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.syteza.clone.baselib.FileMD5;
import com.syteza.clone.baselib.Utilities;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.utils.FileUtils;
import com.syteza.clone.baselib.transfer.utils.ZipUtils;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.contracts.common.TaskID.BackupTaskID;
import com.syteza.clone.contracts.common.TaskID.RestoreTaskID;
import com.syteza.clone.contracts.common.TaskID.RetrievalTaskID;
import com.syteza.clone.contracts.job.BaseTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One instance handles one task ID for one package. taskState is 1 while run() executes and 2 once
 * it returns normally.
 */
public class SysAppTask extends BaseTask {

    public static final String LAUNCHER = "com.syteza.launcher";
    public static final String LAUNCHER_SDK = "com.syteza.launchersdk";
    public static final String SETTINGS = "com.android.settings";
    public static final String DESK_CLOCK = "com.syteza.deskclock";
    public static final String SYSTEM_UI = "com.android.systemui";

    /**
     * Entry counts reported as entriesNum, keyed by package name: the desk clock reports 3 and the
     * other listed packages report 1. Every lookup sits in a try/catch, so a failed lookup leaves
     * entriesNum unchanged instead of aborting the task.
     */
    private static final HashMap<String, Integer> HASH_MAP = new HashMap<>();
    private final String TAG = "SysAppTask##";

    /**
     * Used as the bmgr package argument, as the base name of the per-package zip and as the key
     * into HASH_MAP. It is never checked against taskId, so the caller must pass a matching pair.
     */
    private final String packageName;

    static {
        HASH_MAP.put(LAUNCHER_SDK, 1);
        HASH_MAP.put(LAUNCHER, 1);
        HASH_MAP.put(DESK_CLOCK, 3);
        HASH_MAP.put(SETTINGS, 1);
        HASH_MAP.put(SYSTEM_UI, 1);
    }

    public SysAppTask(Context context, TaskID taskID, String packageName) {
        super(context, taskID);
        this.packageName = packageName;
    }

    @Override
    public void run() {
        ZLog.d(TAG, "run: " + packageName);
        if (taskStateListener != null) {
            taskStateListener.onStart(taskId);
        }
        // Set before dispatch because backup() polls for taskState == 2 between attempts and
        // treats that value as cancellation.
        taskState = 1;
        // The settings, system UI, launcher SDK and desk clock branches dispatch the same way,
        // retrieval to check(), backup to backup() and restore to restore(); only the launcher
        // branch below has its own protocol.
        if (RetrievalTaskID.SETTING.equals(taskId) || BackupTaskID.SETTING.equals(taskId)
                || RestoreTaskID.SETTING.equals(taskId)) {
            if (RetrievalTaskID.SETTING.equals(taskId)) {
                check();
            } else if (BackupTaskID.SETTING.equals(taskId)) {
                backup();
            } else {
                restore();
            }
        } else if (RetrievalTaskID.SYSTEM_UI.equals(taskId) || BackupTaskID.SYSTEM_UI.equals(taskId)
                || RestoreTaskID.SYSTEM_UI.equals(taskId)) {
            if (RetrievalTaskID.SYSTEM_UI.equals(taskId)) {
                check();
            } else if (BackupTaskID.SYSTEM_UI.equals(taskId)) {
                backup();
            } else {
                restore();
            }
        } else if (RetrievalTaskID.LAUNCHER.equals(taskId) || BackupTaskID.LAUNCHER.equals(taskId)
                || RestoreTaskID.LAUNCHER.equals(taskId)) {
            // The launcher does not use bmgr. Backup and restore are a handshake with the launcher
            // package through a broadcast, a stored integer flag and a fixed wait.
            try {
                entriesNum = HASH_MAP.get(packageName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Retrieval for the launcher succeeds unconditionally, without contacting the launcher
            // or the backup manager.
            if (RetrievalTaskID.LAUNCHER.equals(taskId)) {
                result = 1;
                if (taskStateListener != null) {
                    taskStateListener.onUpdateProgress(taskId, 100);
                }
            } else if (BackupTaskID.LAUNCHER.equals(taskId)) {
                ZLog.d(TAG, "run: launcher -----------------------------------backup----------------------");
                // The flag is reset to 0 before the broadcast, so a 1 read back after the wait can
                // only come from this round rather than an earlier one.
                Utilities.putInt(mContext, "com.lenovo.zui.clone.launcher.backup", 0);
                Intent intent = new Intent("com.lenovo.zui.clone.launcher.backup");
                intent.setPackage("com.syteza.launcher");
                // The broadcast targets the launcher package and reaches only receivers holding
                // the given permission.
                mContext.sendBroadcast(intent, "com.syteza.launcher.permission.SEND_MESSAGE");
                try {
                    // The wait is a fixed 5 seconds with no polling. If the flag is not 1 by then,
                    // the backup counts as failed even if the launcher finishes later.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ZLog.d(TAG, "run: launcher -----------------------------------backup---------------------2222-");
                if (Utilities.getInt(mContext, "com.lenovo.zui.clone.launcher.backup") == 1) {
                    String uriStr;
                    // Tablets and phones use different archive names. The same isTabletDevice()
                    // choice picks the local copy's name here and again on restore, so the two
                    // always pair up.
                    if (isTabletDevice(mContext)) {
                        uriStr = "content://com.syteza.launcher.fileprovider/launcher_backup/.dbBackup/dbBackupZipPad";
                    } else {
                        uriStr = "content://com.syteza.launcher.fileprovider/launcher_backup/.dbBackup/dbBackupZip";
                    }
                    Uri uri = Uri.parse(uriStr);
                    // The launcher's zip is streamed in 1 KB chunks into the app's files
                    // directory, overwriting any copy from an earlier run.
                    try (InputStream inputStream = mContext.getContentResolver().openInputStream(uri)) {
                        File zipFile;
                        if (isTabletDevice(mContext)) {
                            zipFile = new File(mContext.getFilesDir(), "dbBackupZipPad");
                        } else {
                            zipFile = new File(mContext.getFilesDir(), "dbBackupZip");
                        }
                        ZLog.d(TAG, "run: 备份 dbBackupZipPad");
                        try (FileOutputStream outputStream = new FileOutputStream(zipFile)) {
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        }
                        ZLog.d(TAG, "zipFile: " + zipFile.getPath());
                        ZLog.d(TAG, "run: launcher -----------------------------------backup---------------------3333333333-");
                        // The list is cleared before adding, so after a successful launcher backup
                        // it holds exactly one entry describing the copied zip, and entriesSize
                        // equals that zip's length.
                        entriesSize = zipFile.length();
                        result = 1;
                        if (dataItemFileInfoList == null) {
                            dataItemFileInfoList = new ArrayList<>();
                        } else {
                            dataItemFileInfoList.clear();
                        }
                        dataItemFileInfoList.add(
                                new DataItemFileInfo(taskId.getValue(), zipFile.getPath(), zipFile.length()));
                    } catch (Exception e) {
                        // Any failure opening the URI or copying sets result to 0. Progress is
                        // still reported by the shared update after the branch.
                        ZLog.e(TAG, "File read error ", e);
                        e.printStackTrace();
                        result = 0;
                    }
                } else {
                    result = 0;
                    ZLog.d(TAG, "run: launcher -----------------------------------backup---------------------444444444444444444-");
                }
            } else {
                ZLog.d(TAG, "run: launcher -----------------------------------restore---------------------111111111111-");
                File zipFile;
                if (isTabletDevice(mContext)) {
                    zipFile = new File(mContext.getFilesDir(), "dbBackupZipPad");
                    ZLog.d(TAG, "run: 恢复 dbBackupZipPad");
                } else {
                    zipFile = new File(mContext.getFilesDir(), "dbBackupZip");
                }
                // With no local zip there is nothing to send, so the task fails at once and
                // reports progress itself, because the return skips the shared update below.
                if (!zipFile.exists()) {
                    result = 0;
                    if (taskStateListener != null) {
                        taskStateListener.onUpdateProgress(taskId, 100);
                    }
                    return;
                }
                ZLog.d(TAG, "run: launcher -----------------------------------restore---------------------2222222222222222-");
                Utilities.putInt(mContext, "com.lenovo.zui.clone.launcher.restore", 0);
                // The zip is exposed through this app's own FileProvider authority, and the
                // launcher is granted read and write access on that URI so it can open the file.
                Uri uri = FileProvider.getUriForFile(mContext, "com.syteza.clone.fileprovider", zipFile);
                mContext.grantUriPermission("com.syteza.launcher", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent intent = new Intent("com.lenovo.zui.clone.launcher.restore");
                try {
                    // The extra carries the zip's MD5 string. If hashing throws, the broadcast is
                    // still sent, just without the md5 extra.
                    intent.putExtra("md5", FileMD5.getFileMD5String(zipFile));
                } catch (IOException e) {
                    e.printStackTrace();
                    ZLog.e(TAG, "run: ", e);
                }
                intent.setPackage("com.syteza.launcher");
                mContext.sendBroadcast(intent, "com.syteza.launcher.permission.SEND_MESSAGE");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    ZLog.e(TAG, "run: ", e);
                }
                // The same handshake as backup: only a flag of 1, read after the 5 second wait,
                // makes the restore a success.
                if (Utilities.getInt(mContext, "com.lenovo.zui.clone.launcher.restore") == 1) {
                    ZLog.d(TAG, "run: launcher -----------------------------------restore---------------------33333333-");
                    result = 1;
                } else {
                    result = 0;
                }
            }
            // One progress report covers the retrieval, backup and restore outcomes of the
            // launcher branch.
            if (taskStateListener != null) {
                taskStateListener.onUpdateProgress(taskId, 100);
            }
        } else if (RetrievalTaskID.LAUNCHER_SDK.equals(taskId) || BackupTaskID.LAUNCHER_SDK.equals(taskId)
                || RestoreTaskID.LAUNCHER_SDK.equals(taskId)) {
            if (RetrievalTaskID.LAUNCHER_SDK.equals(taskId)) {
                check();
            } else if (BackupTaskID.LAUNCHER_SDK.equals(taskId)) {
                backup();
            } else {
                restore();
            }
        } else if (RetrievalTaskID.DESK_CLOCK.equals(taskId) || BackupTaskID.DESK_CLOCK.equals(taskId)
                || RestoreTaskID.DESK_CLOCK.equals(taskId)) {
            if (RetrievalTaskID.DESK_CLOCK.equals(taskId)) {
                check();
            } else if (BackupTaskID.DESK_CLOCK.equals(taskId)) {
                backup();
            } else {
                restore();
            }
        }
        taskState = 2;
    }

    /**
     * Succeeds only if backup can be enabled and the local transport name shows up, compared
     * case-insensitively, in the manager's transport list. Every exit path reports progress 100.
     */
    private void check() {
        BackupManager backupManager = new BackupManager(mContext.getApplicationContext());
        try {
            backupManager.setBackupEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            entriesSize = 0;
            result = 0;
            if (taskStateListener != null) {
                taskStateListener.onUpdateProgress(taskId, 100);
            }
            return;
        }
        try {
            entriesNum = HASH_MAP.get(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same transport component string is selected in check(), backup() and restore(); all
        // three rely on it naming the local transport.
        String transport = "com.syteza.clone/.transport.LocalTransport";
        backupManager.selectBackupTransport(transport);
        String[] allTransports = backupManager.listAllTransports();
        // An empty transport list skips the loop and falls through to result 0.
        if (allTransports.length > 0) {
            for (String s : allTransports) {
                if (transport.equalsIgnoreCase(s)) {
                    result = 1;
                    if (taskStateListener != null) {
                        taskStateListener.onUpdateProgress(taskId, 100);
                    }
                    return;
                }
            }
        }
        result = 0;
        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId, 100);
        }
    }

    /**
     * Enables backup, selects the local transport, runs bmgr backupnow up to three times, then
     * repackages the transport output into files/1/<package>.zip and reports that zip as the
     * single data item.
     */
    private void backup() {
        BackupManager backupManager = new BackupManager(mContext.getApplicationContext());
        try {
            backupManager.setBackupEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            entriesSize = 0;
            result = 0;
            if (taskStateListener != null) {
                taskStateListener.onUpdateProgress(taskId, 100);
            }
            return;
        }
        try {
            entriesNum = HASH_MAP.get(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String transport = "com.syteza.clone/.transport.LocalTransport";
        backupManager.selectBackupTransport(transport);

        // Trace with every attempt failing: try 0 fails, sleep 3 s, tries becomes 1; try 1 fails,
        // sleep, tries becomes 2; try 2 fails, sleep, ++tries reaches 3 and the loop breaks. That
        // is three bmgr runs and about 9 seconds, with a cancellation check before each run and
        // after each sleep.
        boolean backupNow = false;
        int tries = 0;
        while (true) {
            if (taskState == 2) {
                ZLog.d(TAG, String.format("%s 执行第 %d 次备份发现任务取消了", packageName, tries));
                break;
            }
            ZLog.d(TAG, String.format("%s 执行第 %d 次备份...", packageName, tries));
            backupNow = tryBackup();
            if (backupNow) {
                ZLog.d(TAG, String.format("%s 执行第 %d 次备份成功了", packageName, tries));
                break;
            } else {
                ZLog.d(TAG, String.format("%s 执行第 %d 次备份失败了", packageName, tries));
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (taskState == 2) {
                ZLog.d(TAG, String.format("%s 执行第 %d 次备份发现任务取消了", packageName, tries));
                break;
            }
            if ((++tries >= 3)) {
                break;
            }
        }
        // Covers both cancellation and three failed attempts, since backupNow stays false in
        // either case.
        if (!backupNow) {
            entriesSize = 0;
            result = 0;
            if (taskStateListener != null) {
                taskStateListener.onUpdateProgress(taskId, 100);
            }
            return;
        }
        // The expected paths under files/1 are only checked so missing ones can be logged; a
        // missing path does not fail the backup. The launcher case leaves packages null and skips
        // the check.
        File dir = new File(mContext.getFilesDir(), "1");
        String[] packages = null;
        switch (packageName) {
            case LAUNCHER:
                break;
            case LAUNCHER_SDK:
                packages = new String[]{
                        "_delta" + "/" + "@pm@" + "/" + packageName,
                        "_full" + "/" + packageName
                };
                break;
            case SETTINGS:
                packages = new String[]{
                        "_delta" + "/" + "@pm@" + "/" + packageName,
                        "_delta" + "/" + packageName + "/" + "system",
                        "_delta" + "/" + packageName + "/" + "global",
                        "_delta" + "/" + packageName + "/" + "wifi_new_config",
                };
                break;
            case DESK_CLOCK:
                packages = new String[]{
                        "_delta" + "/" + "@pm@" + "/" + packageName,
                        "_full" + "/" + packageName
                };
                break;
            case SYSTEM_UI:
                packages = new String[]{
                        "_delta" + "/" + "@pm@" + "/" + packageName,
                        "_delta" + "/" + packageName + "/" + "systemui_settings:systemui_settings"
                };
                break;
        }
        if (packages != null) {
            for (String s : packages) {
                File file = new File(dir, s);
                if (!file.exists()) {
                    Log.w(TAG, packageName + " 缺失:" + s);
                }
            }
        }
        // Success afterwards depends only on whether distBackupFile() left files/1/<package>.zip
        // in place.
        distBackupFile();

        File zipFile = new File(new File(mContext.getFilesDir(), "1"), packageName + ".zip");
        if (zipFile.exists()) {
            ZLog.d(TAG, "zipFile: " + zipFile.getPath());
            entriesSize = zipFile.length();
            if (dataItemFileInfoList == null) {
                dataItemFileInfoList = new ArrayList<>();
            } else {
                dataItemFileInfoList.clear();
            }
            dataItemFileInfoList.add(new DataItemFileInfo(taskId.getValue(), zipFile.getPath(), zipFile.length()));
            result = 1;
        } else {
            entriesSize = 0;
            result = 0;
        }
        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId, 100);
        }
    }

    /**
     * Runs bmgr backupnow for this package and reads stdout to the end before stderr. Success
     * means some stdout line contains "Package <package> with result: Success"; the exit code is
     * not consulted. An exception returns whatever match was found before it, and the process is
     * destroyed in every case.
     */
    private boolean tryBackup() {
        Process process = null;
        boolean backupResult = false;
        try {
            process = Runtime.getRuntime().exec(String.format("bmgr backupnow %s", packageName));
            try (BufferedReader outputStream = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String item;
                while ((item = outputStream.readLine()) != null) {
                    ZLog.d(TAG, "backup console out:" + item);
                    if (item.contains("Package " + packageName + " with result: Success")) {
                        backupResult = true;
                    }
                }
            }
            try (BufferedReader errorStream = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
                String item;
                while ((item = errorStream.readLine()) != null) {
                    ZLog.d(TAG, "backup console error:" + item);
                }
            }
            process.waitFor();
            return backupResult;
        } catch (Exception e) {
            ZLog.e(TAG, "err", e);
            return backupResult;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Needs files/1/<package>.zip, the path backup() writes. The zip is extracted over files/1,
     * deleted once extraction succeeds, and then bmgr restores the package through the local
     * transport.
     */
    private void restore() {
        BackupManager backupManager = new BackupManager(mContext.getApplicationContext());
        try {
            backupManager.setBackupEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            entriesSize = 0;
            result = 0;
            if (taskStateListener != null) {
                taskStateListener.onUpdateProgress(taskId, 100);
            }
            return;
        }

        File dir = new File(mContext.getFilesDir(), "1");
        File zipFile = new File(dir.getPath(), packageName + ".zip");
        if (!zipFile.exists()) {
            entriesSize = 0;
            result = 0;
            if (taskStateListener != null) {
                taskStateListener.onUpdateProgress(taskId, 100);
            }
            return;
        }
        try {
            // unzip -o overwrites existing files without prompting, so the _delta and _full trees
            // under files/1 are replaced by the archived copies.
            Process exec = Runtime.getRuntime().exec(String.format("unzip -o %s -d %s", zipFile.getPath(), dir.getPath()));
            int exitCode = exec.waitFor();
            // An exception or an unzip error status (above 1, which only warns) fails this step and
            // keeps the zip.
            exec.destroy();
            if (exitCode > 1) {
                throw new IOException("unzip exit status " + exitCode);
            }
        } catch (Exception e) {
            result = 0;
            if (taskStateListener != null) {
                taskStateListener.onUpdateProgress(taskId, 100);
            }
            return;
        }
        try {
            // The zip is removed only after a successful extraction. A failed delete is logged and
            // does not change the result.
            Files.deleteIfExists(zipFile.toPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        String transport = "com.syteza.clone/.transport.LocalTransport";
        backupManager.selectBackupTransport(transport);
        boolean restoreResult = false;
        try {
            // Success means a stdout line contains "restoreFinished: 0". An exception while
            // running or reading keeps whatever restoreResult had been found by then.
            Process process = Runtime.getRuntime().exec("bmgr restore 1 " + packageName);
            try (BufferedReader outputStream = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String item;
                while ((item = outputStream.readLine()) != null) {
                    ZLog.d(TAG, "restore console out:" + item);
                    if (item.contains("restoreFinished") && item.contains("restoreFinished: 0")) {
                        restoreResult = true;
                    }
                }
            }
            try (BufferedReader errorStream = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
                String item;
                while ((item = errorStream.readLine()) != null) {
                    ZLog.d(TAG, "restore console error:" + item);
                }
            }
            process.waitFor();
            process.destroy();
        } catch (Exception e) {
            ZLog.e(TAG, "err", e);
        }
        if (restoreResult) {
            result = 1;
        } else {
            result = 0;
        }
        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId, 100);
        }
    }

    private void distBackupFile() {
        List<File> list = new ArrayList<>();
        File backupParent = new File(mContext.getFilesDir(), "1");
        File delta = new File(backupParent, "_delta");
        File full = new File(backupParent, "_full");

        File pkgPm = new File(delta, "@pm@");
        File pkgPm2 = new File(pkgPm, packageName);
        if (pkgPm2.exists()) {
            list.add(pkgPm2);
        }

        File deltaPkgName = new File(delta, packageName);
        if (deltaPkgName.exists()) {
            list.add(deltaPkgName);
        }

        File fullPkgName = new File(full, packageName);
        if (fullPkgName.exists()) {
            list.add(fullPkgName);
        }

        // The staging directory name is a timestamp down to the second, for example
        // 24_03_05_142233, under files/out.
        String format = new SimpleDateFormat("yy_MM_dd_HHmmss").format(new Date());
        File out = new File(new File(mContext.getFilesDir(), "out"), format);
        if (!out.exists()) {
            out.mkdirs();
        }
        try {
            for (File f : list) {
                // The files/1 prefix is swapped for the staging path. For example,
                // files/1/_delta/com.android.settings becomes
                // files/out/<stamp>/_delta/com.android.settings, so the zip keeps the _delta and
                // _full folders.
                String newPath = f.getPath().replaceFirst(backupParent.getPath(), out.getPath());
                if (f.isFile()) {
                    FileUtils.copyFile(f, new File(newPath));
                }
                if (f.isDirectory()) {
                    FileUtils.copyDir(f.getPath(), newPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        File zipFile = new File(backupParent.getPath(), packageName + ".zip");
        Path zipPath = zipFile.toPath();
        // Any old zip is deleted first, so zipFolder writes a new archive rather than meeting an
        // existing file.
        if (zipFile.exists()) {
            try {
                Files.delete(zipPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            ZipUtils.zipFolder(out.toPath(), zipPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileUtils.cleanDir(out);
    }

    /**
     * Masking with SCREENLAYOUT_SIZE_MASK keeps only the screen size bits. Since
     * SCREENLAYOUT_SIZE_LARGE is 3 and SCREENLAYOUT_SIZE_XLARGE is 4, the >= test treats both
     * large and extra-large screens as tablets, while small, normal and undefined sizes do not
     * count.
     */
    private boolean isTabletDevice(Context context) {
        Configuration configuration =
                context.getResources().getConfiguration(); //获取设置的配置信息
        int screenLayout = configuration.screenLayout; //获取屏幕信息
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
