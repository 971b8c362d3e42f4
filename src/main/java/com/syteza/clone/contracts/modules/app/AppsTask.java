/*
 * Runs one app job per task id on the calling thread: a check that always reports success, a
 * backup pass, or, for every other id, a restore pass. Backup lists user-installed packages into
 * dataItemFileInfoList with apk path, size, label, order number and data size. Restore first waits
 * on an install-permission state kept in MMKV under the AppInstallConstant key, then installs
 * cached apk files one by one through InstallManager and records each package's outcome in the
 * same list. All paths share taskState (1 while running, 2 when done or told to stop), result and
 * the listener's progress calls.
 */
package com.syteza.clone.contracts.modules.app;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mmkv.MMKV;
import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.Utilities;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.thread.ZuiCloneThreadFactory;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.contracts.job.BaseTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 应用备份与恢复模块
 */
public class AppsTask extends BaseTask {
    /**
     * 日志标签
     */
    private final String TAG = "AppTask##";

    /**
     * 应用备份与恢复
     *
     * @param context      上下文
     * @param retrievalTaskCode 备份/恢复任务标志符
     */
    public AppsTask(Context context, TaskID retrievalTaskCode) {
        // Only hands the context and task id to BaseTask; which job runs is decided later in run
        // from that id.
        super(context, retrievalTaskCode);
    }

    /**
     * Reports start, sets taskState to 1, picks the job from taskId, and sets taskState to 2 after
     * whichever path returns, including the early returns inside backup and restore.
     */
    @Override
    public void run() {
        if (this.taskStateListener != null) {
            this.taskStateListener.onStart(this.taskId);
        }
        taskState = 1;
        if (TaskID.RetrievalTaskID.APPS.equals(taskId)) {
            this.check();
        } else if (TaskID.BackupTaskID.APPS.equals(taskId)) {
            this.backup();
        } else {
            ZLog.d(TAG, "run: begin------------restore--------------------");
            // The state sits in default MMKV storage, so it persists between task runs; once GRANT
            // or CANCEL is stored, later restores skip both the broadcast and the wait.
            MMKV mmkv = MMKV.defaultMMKV();
            int grantState = mmkv.getInt(AppInstallConstant.ALLOW_INSTALL_APP_KEY, AppInstallConstant.UNSET);
            // Only a restore with no stored state asks the user: it sends the action as a local
            // broadcast and then stores TOBE so the wait below starts.
            if (grantState == AppInstallConstant.UNSET) {
                ZLog.d(TAG, "run:  AppInstallConstant.UNSET");
                //发广播询问用于是否授权
                LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(new Intent(AppInstallConstant.ALLOW_INSTALL_APP_ACTION));
                mmkv.putInt(AppInstallConstant.ALLOW_INSTALL_APP_KEY, AppInstallConstant.TOBE);
            }
            //等待用户确认是否授权安装应用，完成后跳出循环
            while (mmkv.getInt(AppInstallConstant.ALLOW_INSTALL_APP_KEY, AppInstallConstant.UNSET) == AppInstallConstant.TOBE) {
                ZLog.d(TAG, "run:  AppInstallConstant.TOBE");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // GRANT runs the install pass; CANCEL, or any other stored value, ends the restore
            // with result 0 and progress 100 without touching the cached apk files.
            if (mmkv.getInt(AppInstallConstant.ALLOW_INSTALL_APP_KEY, AppInstallConstant.UNSET) == AppInstallConstant.GRANT) {
                ZLog.d(TAG, "run:  AppInstallConstant.GRANT");
                this.restore();
            } else {
                ZLog.d(TAG, "run:  AppInstallConstant.CANCEL");
                this.result = 0;
                if (this.taskStateListener != null) {
                    this.taskStateListener.onUpdateProgress(this.taskId, 100);
                }
            }

            ZLog.d(TAG, "run: end----------------restore----------------");
        }
        // Marks the task finished on every path, including the early returns inside backup and
        // restore.
        this.taskState = 2;
    }

    /**
     * 检查应用是否可用，暂时全部返回成功
     */
    private void check() {
        this.result = 1;
        if (this.taskStateListener != null) {
            this.taskStateListener.onUpdateProgress(this.taskId, 100);
        }
    }

    /**
     * 备份用户安装的应用 apk
     */
    private void backup() {
        // Resets the byte total and the list so that a repeated backup on the same task starts
        // from empty.
        this.entriesSize = 0L;
        if (this.dataItemFileInfoList == null) {
            this.dataItemFileInfoList = new ArrayList<>();
        } else {
            this.dataItemFileInfoList.clear();
        }

        PackageManager pm = mContext.getPackageManager();

        List<ApplicationInfo> userInstalledApps = new ArrayList<>();
        //获取用户安装的应用
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        // The list is only sorted and filtered when more than one package comes back; with one or
        // none, userInstalledApps stays empty and the backup records nothing.
        if (packageInfoList != null && packageInfoList.size() > 1) {
            // Ascending firstInstallTime makes appNo follow install order, oldest first; e.g.
            // three kept apps installed on three different days get numbers 1, 2, 3 in that order.
            packageInfoList.sort(Comparator.comparingLong(o -> o.firstInstallTime));
            for (PackageInfo packageInfo : packageInfoList) {
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                // Keeps only packages with an application record, a package name and no
                // FLAG_SYSTEM; updated system apps still carry that flag and are left out.
                if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    if (applicationInfo.packageName != null) {
                        userInstalledApps.add(applicationInfo);
                    }
                }
            }
        }

        // 判断权限是否已授权
        boolean hasPackageUsageStats = Utilities.hasPermission(mContext, "android.permission.PACKAGE_USAGE_STATS");
        int appNo = 1;
        for (ApplicationInfo applicationInfo : userInstalledApps) {
            // A taskState of 2 seen mid-loop stops the pass with result 0 and progress 100; items
            // already added stay in the list.
            if (2 == this.taskState) {
                this.result = 0;
                if (this.taskStateListener != null) {
                    this.taskStateListener.onUpdateProgress(this.taskId, 100);
                }
                return;
            }

            //跳过本应用和微信软件
            if (mContext.getPackageName().equals(applicationInfo.packageName) || "com.tencent.mm".equals(applicationInfo.packageName) && Utilities.hasBackupPermission(mContext, mContext.getPackageName()) && AppUtils.supportWeChatBackAndRestore(mContext)) {
                continue;
            }
            // The apk at sourceDir is the backup item; its length feeds both entriesSize and the
            // item size, and appNo only counts packages that reach this point, so skipped ones
            // leave no gap in the numbering.
            File applicationApk = new File(applicationInfo.sourceDir);
            this.entriesNum++;
            this.entriesSize += applicationApk.length();
            DataItemFileInfo dataItemFileInfo = new DataItemFileInfo(this.taskId.getValue(), applicationApk.getPath(), applicationApk.length());
            dataItemFileInfo.setAppLabel(applicationInfo.loadLabel(pm).toString());
            dataItemFileInfo.setAppNo(appNo++);
            dataItemFileInfo.setAppPkgName(applicationInfo.packageName);

            // 获取应用程序的data大小(非缓存大小)
            if (hasPackageUsageStats) {
                // Sums, over every storage volume, the package's data bytes minus its cache bytes
                // for the current user; a volume whose UUID string is null is the primary one and
                // is queried with UUID_DEFAULT.
                StorageStatsManager stats = (StorageStatsManager) mContext.getSystemService(Context.STORAGE_STATS_SERVICE);
                StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
                List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
                UserHandle user = android.os.Process.myUserHandle();
                long size = 0;
                for (StorageVolume storageVolume : storageVolumes) {
                    String uuidStr = storageVolume.getUuid();
                    try {
                        UUID uuid = (uuidStr == null) ? StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr);
                        StorageStats storageStats = stats.queryStatsForPackage(uuid, applicationInfo.packageName, user);
                        size += (storageStats.getDataBytes() - storageStats.getCacheBytes());
                    } catch (IOException | PackageManager.NameNotFoundException | SecurityException | IllegalArgumentException e) {
                        ZLog.e(TAG, "queryStatsForPackage error:", e);
                    }
                }
                dataItemFileInfo.setAppDataSize(size);
            } else {
                // Without the permission the item is still added, just without a data size.
                ZLog.e(TAG, "没有android.permission.PACKAGE_USAGE_STATS 权限跳过");
            }
            this.dataItemFileInfoList.add(dataItemFileInfo);
        }
        // Reached only after the whole list was walked; backup sends no per-app progress, just
        // this single 100.
        this.result = 1;
        if (this.taskStateListener != null) {
            this.taskStateListener.onUpdateProgress(this.taskId, 100);
        }
        ZLog.d(TAG, "backup: end");
    }

    /**
     * 恢复用户备份的应用
     */
    private void restore() {
        ZLog.d(TAG, "restore: -------------------------apks");
        // Starts empty; after the installs it is refilled with one status item per package in
        // resultStatusMap.
        if (this.dataItemFileInfoList == null) {
            this.dataItemFileInfoList = new ArrayList<>();
        } else {
            this.dataItemFileInfoList.clear();
        }
        File cacheDir = mContext.getCacheDir();
        // Only .apk files directly in the app cache directory are restored; listFiles gives null
        // when the directory cannot be read, which is handled like having no files.
        File[] apks = cacheDir.listFiles((dir, name) -> name.endsWith(".apk"));
        if (apks != null && apks.length > 0) {
            // Name order fixes the order in which install tasks are queued and so the order the
            // single-thread executor runs them.
            Arrays.sort(apks, Comparator.comparing(File::getName));

            final List<Callable<Boolean>> tasks = new ArrayList<>();
            final PackageManager pm = mContext.getPackageManager();
            final ConcurrentHashMap<String, Boolean> resultStatusMap = new ConcurrentHashMap<>();
            // Progress counts apk files: each skip, already-installed package and install callback
            // adds one to installedApk, and progress is floor(count × 100 / totalApk); with 3
            // files it goes 33, 66, 100.
            final int totalApk = apks.length;
            final AtomicInteger installedApk = new AtomicInteger(0);


            for (File apk : apks) {
                if (2 == this.taskState) {
                    break;
                }
                // replace removes every ".apk" in the name, not only the suffix; e.g.
                // "Maps_com.example.maps.apk" becomes "Maps_com.example.maps".
                String fileName = apk.getName().replace(".apk", "");
                //fileName  微信需要跳过,因为在微信项目会自己安装
                if (fileName.contains("com.tencent.mm") && fileName.endsWith("_with-data")) {
                    ZLog.d(TAG, "微信需要跳过,因为在微信项目会自己安装");
                    int progress = Math.toIntExact(Math.floorDiv(installedApk.incrementAndGet() * 100, totalApk));
                    ZLog.d(TAG, " onUpdate " + progress);
                    if (this.taskStateListener != null) {
                        this.taskStateListener.onUpdateProgress(this.taskId, progress);
                    }
                } else {
                    //fileName (appLabel,packageName)
                    String[] labelAndPkgName = fileName.split("_", 2);
                    if (labelAndPkgName.length >= 2) {
                        final String packageName = labelAndPkgName[1];
                        // 判断packageName是否已安装，如果已安装则直接本地删除不执行恢复
                        ZLog.d(TAG, "restore: " + packageName + " 是否已经安装了");
                        boolean isInstalled = false;
                        try {
                            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                            isInstalled = packageInfo != null;
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        // An already installed package has its cached apk deleted and counts as a
                        // success without any install attempt.
                        if (isInstalled) {
                            apk.delete();
                            ZLog.d(TAG, "restore: " + packageName + " 已经安装，跳过");
                            resultStatusMap.put(packageName, true);
                            //更新进度
                            int progress = Math.toIntExact(Math.floorDiv(installedApk.incrementAndGet() * 100, totalApk));
                            ZLog.d(TAG, " onUpdate " + progress);
                            if (this.taskStateListener != null) {
                                this.taskStateListener.onUpdateProgress(this.taskId, progress);
                            }
                            continue;
                        }

                        // Tasks are only built here and run later on the install executor; each
                        // captures its own apk and packageName.
                        tasks.add(() -> {
                            // When AppUtils.DEBUG_WJL is set, the task first waits in 3-second
                            // steps until AppUtils.getRunningForground returns true; an interrupt
                            // ends the wait and the install goes ahead.
                            if (AppUtils.DEBUG_WJL) {
                                while (!AppUtils.getRunningForground()) {
                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        ZLog.d(TAG, "The  Sleeping Exception is" + e.getLocalizedMessage());
                                        break;
                                    }
                                    ZLog.d(TAG, "The sleeping 3000ms Due to Screen Off");
                                }
                            }

                            // Marked false before installing, so a package whose callback never
                            // arrives stays recorded as failed.
                            resultStatusMap.put(packageName, false);
                            final CompletableFuture<Boolean> completableFuture = new CompletableFuture<>();
                            // The callback stores the result, completes the future, deletes the
                            // apk only on success so failed files stay in the cache, and advances
                            // progress.
                            InstallManager.install(mContext, packageName, apk, (result, message, status) -> {
                                resultStatusMap.put(packageName, result);
                                completableFuture.complete(result);
                                ZLog.e(TAG, "installApkFile: " + "result:" + result + " ,msg:" + message + " ," + "status:" + status + " ,packageName:" + packageName);
                                if (result) {
                                    apk.delete();
                                }
                                //更新进度
                                int progress = Math.toIntExact(Math.floorDiv(installedApk.incrementAndGet() * 100, totalApk));
                                ZLog.d(TAG, " onUpdate " + progress);
                                if (this.taskStateListener != null) {
                                    this.taskStateListener.onUpdateProgress(this.taskId, progress);
                                }
                            });

                            try {
                                // Waits at most 30 seconds for the callback; a timeout or error
                                // makes the task return false, but the returned values are never
                                // read, since the summary comes from resultStatusMap.
                                return completableFuture.get(30, TimeUnit.SECONDS);
                            } catch (Exception e) {
                                ZLog.e(TAG, "install " + packageName + ": fail ", e);
                            }
                            return false;
                        });
                    }
                }
            }
            // A stop seen during the scan discards the queued tasks without running any, reports
            // result 0 and progress 100, and leaves the list empty.
            if (2 == this.taskState) {
                this.result = 0;
                if (this.taskStateListener != null) {
                    this.taskStateListener.onUpdateProgress(this.taskId, 100);
                }
                tasks.clear();
                return;
            }

            ZLog.d(TAG, "tasks.size()=> " + tasks.size());
            // Result stays 1 unless the wait for the tasks is interrupted; single install failures
            // show only in the per-package items.
            this.result = 1;
            if (!tasks.isEmpty()) {
                // One worker thread makes installs run strictly one after another, and invokeAll
                // blocks until every task has returned, each taking up to about 30 seconds plus
                // any foreground wait.
                ExecutorService installExecutor = Executors.newSingleThreadExecutor(new ZuiCloneThreadFactory("install"));
                try {
                    installExecutor.invokeAll(tasks);
                } catch (InterruptedException e) {
                    this.result = 0;
                    e.printStackTrace();
                    // Sets the interrupt flag again after recording result 0, so the calling
                    // thread still sees the interrupt.
                    Thread.currentThread().interrupt();
                } finally {
                    ZLog.d(TAG, "关闭 installExecutor 线程池");
                    // Runs on both normal and interrupted exits, so the executor thread is always
                    // released.
                    installExecutor.shutdownNow();
                    tasks.clear();
                }
            }
            // Each map entry becomes a status item under the restore task id; only already
            // installed packages and those whose task started have entries, so skipped or
            // unparsable files get none.
            resultStatusMap.forEach((packageName, restoreSuccessed) -> {
                if (!restoreSuccessed) {
                    ZLog.e(TAG, packageName + "状态未知或安装失败");
                }
                DataItemFileInfo dataItemFileInfo = new DataItemFileInfo();
                dataItemFileInfo.setTaskID(TaskID.RestoreTaskID.APPS.getValue());
                dataItemFileInfo.setAppPkgName(packageName);
                dataItemFileInfo.setRestoreSuccessed(restoreSuccessed);
                this.dataItemFileInfoList.add(dataItemFileInfo);
            });
        } else {
            // An empty cache counts as a successful restore with nothing recorded.
            ZLog.d(TAG, "apks empty");
            this.result = 1;
        }
        // Sent on every path that reaches the end, even when per-file steps already reached 100,
        // so the listener may see 100 twice.
        if (this.taskStateListener != null) {
            this.taskStateListener.onUpdateProgress(this.taskId, 100);
        }
    }
}
