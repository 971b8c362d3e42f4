/*
 * Backs up and restores one fixed app package, with the task ID given to the constructor choosing
 * which. A retrieval ID only marks success. A backup ID copies the installed APK into the cache
 * directory, then drives the platform BackupManager through a local transport until data files
 * appear under filesDir/1. Any other ID waits for install permission, then either reinstalls the
 * saved APK or replays the backup with bmgr. Outcomes go through inherited fields (result,
 * entriesNum, entriesSize, dataItemFileInfoList) and a progress callback of 100, while blocking
 * waits on CompletableFutures turn the asynchronous backup, install and uninstall callbacks into
 * sequential steps.
 */
package com.syteza.clone.contracts.modules.app;

import android.app.backup.BackupManager;
import android.app.backup.BackupObserver;
import android.app.backup.BackupProgress;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mmkv.MMKV;
import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.contracts.job.BaseTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WeChatTask extends BaseTask{

    private final String TAG="WeChatTask##";
    /**
     * Every backup, install, uninstall and bmgr call targets only this package, and the saved APK
     * file name is derived from it.
     */
    private final String packageName = "com.tencent.mm";

    public WeChatTask(Context context, TaskID taskid) {
        super(context, taskid);
    }

    /**
     * Runs on the calling thread and blocks until the chosen branch finishes; taskState is 1
     * during the work and 2 afterwards, and 2 is the value the backup and uninstall retry loops
     * stop on.
     */
    @Override
    public void run() {
        ZLog.d(TAG,"run: ----WXTask-------------<"+taskId);
        if (taskStateListener != null) {
            taskStateListener.onStart(taskId);
        }
        taskState=1;
        if (TaskID.RetrievalTaskID.WeChat.equals(taskId)) {
            check();
        }else if(TaskID.BackupTaskID.WeChat.equals(taskId)){
            ZLog.d(TAG,"run: begin------------backup--------------------");
            Instant instant = Instant.now();
            try {
                backup();
            } catch (Exception exception) {
                ZLog.e(TAG,"run: backup error",exception);
            }finally {
                // backup() and restore() switch this system setting on before talking to
                // BackupManager, so it is switched back off here even when they threw; it is only
                // written when it currently reads 1.
                if( Settings.System.getInt(mContext.getContentResolver(), "clone_backup_allow", 0)==1){
                    ZLog.d(TAG,"onUpdate: close clone_allow_backup");
                    Settings.System.putInt(mContext.getContentResolver(), "clone_backup_allow", 0);
                }
            }
            Instant instant2 = Instant.now();
            // getSeconds truncates, so a run of 2.9 s logs as 2.
            Duration between = Duration.between(instant, instant2);
            Log.d(TAG,"backup "+packageName+" timeElapsed:" + between.getSeconds());
            ZLog.d(TAG,"run: end----------------backup----------------");
        } else {
            ZLog.d(TAG,"run: begin------------restore--------------------");
            MMKV defaultMMKV = MMKV.defaultMMKV();
            // install permission state: -2 unset, -1 waiting for the user, 0 granted
            int installState = defaultMMKV.getInt("allow_install_app", -2);
            // With no stored answer, the UI is asked over a local broadcast and the state is
            // marked as waiting, so later tasks skip the broadcast.
            if (installState == -2) {
                ZLog.d(TAG,"run:  AppInstallConstant.UNSET");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.syteza.clone.allow_install_app"));
                defaultMMKV.putInt("allow_install_app",-1);
            }
            // Polls every 2 s until something outside this method changes the stored value away
            // from -1; an interrupt restores the interrupt flag and leaves the loop early.
            while (defaultMMKV.getInt("allow_install_app", -2)==-1) {
                ZLog.d(TAG,"run:  AppInstallConstant.TOBE");
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Only 0 proceeds to restore; a value still at -1 after an interrupt, or any other
            // value, falls to the cancel branch and the task ends with result 0.
            if (defaultMMKV.getInt("allow_install_app", -2)==0) {
                ZLog.d(TAG,"run:  AppInstallConstant.GRANT");
                Instant instant = Instant.now();
                try {
                    restore();
                } catch (Exception exception) {
                    ZLog.e(TAG,"run: restore error",exception);
                }finally {
                    if( Settings.System.getInt(mContext.getContentResolver(), "clone_backup_allow", 0)==1){
                        ZLog.d(TAG,"onUpdate: close clone_allow_backup");
                        Settings.System.putInt(mContext.getContentResolver(), "clone_backup_allow", 0);
                    }
                }

                Instant instant2 = Instant.now();
                Duration between = Duration.between(instant, instant2);
                Log.d(TAG,"restore "+packageName+" timeElapsed:" + between.getSeconds());
            }else{
                ZLog.d(TAG,"run:  AppInstallConstant.CANCEL");
                result=0;
                if (taskStateListener != null) {
                    taskStateListener.onUpdateProgress(taskId,100);
                }
            }
            ZLog.d(TAG,"run: end----------------restore----------------");

        }
        taskState=2;
    }

    /**
     * Retrieval only marks the task successful and inspects nothing.
     */
    private void check(){
        ZLog.d(TAG,"run: ----check-------check------<");
        result=1;
    }

    private void backup(){
        ZLog.d(TAG,"run: ----backup-------backup------<");
        // Counts and sizes restart from zero because up to three items (the APK, the pm metadata
        // file and the full data file) are added below.
        entriesNum=0;
        entriesSize=0;
        result=1;
        PackageManager packageManager=mContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result=0;
            if (taskStateListener != null) {
                taskStateListener.onUpdateProgress(taskId,100);
            }
            ZLog.d(TAG,"restore:   备份微信失败 应用未安装");
            return;
        }
        File wxApk = new File(packageInfo.applicationInfo.sourceDir);
        File wxcopy = new File(mContext.getCacheDir(), packageName + "_with-data.apk");
        // Any copy left from an earlier run is removed first; REPLACE_EXISTING would also
        // overwrite it.
        if (wxcopy.exists()) {
            wxcopy.delete();
        }try {
            Files.copy(wxApk.toPath(), wxcopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
            result=0;
            if (taskStateListener != null) {
                taskStateListener.onUpdateProgress(taskId,100);
            }
            ZLog.d(TAG,"restore:   备份微信失败 拷贝apk失败");
            return;
        }

        // These are the two files checked after the backup completes,
        // files/1/_delta/@pm@/<package> and files/1/_full/<package>; restore() looks at the same
        // two paths.
        File filesDir = mContext.getFilesDir();
        File transDir = new File( filesDir, "1");
        File deltaDir = new File(transDir, "_delta");
        File fullDir = new File(transDir, "_full");
        File pmDir = new File(deltaDir, "@pm@");
        File filea = new File(pmDir, packageName);
        // Stale files are deleted first, so finding them after the backup shows this run produced
        // them.
        if(filea.exists()&&filea.isFile())filea.delete();
        File fileb = new File(fullDir, packageName);
        if(fileb.exists()&&fileb.isFile())fileb.delete();

        // The copied APK counts as the first entry.
        entriesNum++;
        entriesSize+=wxcopy.length();
        dataItemFileInfoList.add(new DataItemFileInfo(taskId.getValue(), wxcopy.getPath(),wxcopy.length()));

        BackupManager backupManager = new BackupManager(mContext.getApplicationContext());
        // restore() selects the same transport component, so both directions use one data
        // location.
        backupManager.selectBackupTransport("com.syteza.clone/.transport.LocalTransport");

        // Stays on during the request; run() turns it off again in its finally block.
        Settings.System.putInt(mContext.getContentResolver(), "clone_backup_allow",1);
        int backupResult=-1;
        // At most three attempts: i=0 fails and sleeps 2 s, i=1 fails and sleeps, i=2 fails and
        // keeps its status as backupResult. Reaching taskState 2 ends the loop with backupResult
        // still -1, which counts as failure.
        for (int i = 0; taskState!= 2; i++) {
            ZLog.d(TAG,"执行第"+i+"次备份...");
            int t=tryBackup(backupManager);
            if(t==0){
                ZLog.d(TAG,"执行第"+i+"次备份成功了");
                backupResult=t;
                break;
            }else{
                ZLog.d(TAG,"执行第"+i+"次备份失败了");
                try {
                    // An interrupt here is only logged, so the loop still goes on to the next
                    // attempt.
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(taskState== 2)break;
                if(i>=2){
                    backupResult=t;
                    break;
                }
            }
        }
        // Any non-zero status, including -1 from a stopped or failed wait, fails the whole backup
        // before the data files are counted.
        if(backupResult!=0){
            result=0;
            if (taskStateListener != null) {
                taskStateListener.onUpdateProgress(taskId,100);
            }
            ZLog.d(TAG,"restore:   备份微信失败 requestBackup 失败");
            return;
        }
        ZLog.d(TAG,"backup: addBackupFiles star");

        if(filea.exists()&&filea.isFile()){
            entriesNum++;
            entriesSize+=filea.length();
            dataItemFileInfoList.add(new DataItemFileInfo(taskId.getValue(),filea.getPath(),filea.length()));
        }
        if(fileb.exists()&&fileb.isFile()) {
            entriesNum++;
            entriesSize+=fileb.length();
            dataItemFileInfoList.add(new DataItemFileInfo(taskId.getValue(), fileb.getPath(), fileb.length()));
        }
        // Success needs all three entries; for example the APK plus only the full-data file gives
        // 2, so result becomes 0 even though both found files stay listed.
        if(entriesNum<3){
            result=0;
        }
        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId,100);
        }
    }
    /**
     * Requests one backup of the package and blocks, with no timeout, until an observer callback
     * completes the future; the first completion wins and later complete() calls are ignored.
     * Returns the platform status code, or -1 when the wait is interrupted or fails.
     */
    private int tryBackup(BackupManager backupManager){
        CompletableFuture<Integer> future = new CompletableFuture<>();
        backupManager.requestBackup(
                new String[]{packageName},
                new BackupObserver() {
                    // Remembers which percent values were already reported, so repeated callbacks
                    // at the same percent do not reach the listener again.
                    final ConcurrentHashMap<String,Integer> progressMap = new ConcurrentHashMap<>();

                    @Override
                    public void onUpdate(String
                                                 s, BackupProgress backupProgress) {
                        int percent;
                        // Percent is rounded down: 512 of 2048 bytes gives 51200 / 2048 = 25.
                        percent = Math.toIntExact(Math.floorDiv(backupProgress.bytesTransferred * 100, backupProgress.bytesExpected));
                        // The key joins the percent and the package name, e.g. "25" followed by
                        // the package, so only the first callback at 25 for that package is
                        // forwarded.
                        if (progressMap.putIfAbsent(percent + s, percent) == null){

                            if (taskStateListener != null) {
                                taskStateListener.onUpdateProgress(taskId,percent);
                            }
                            ZLog.d(TAG," onUpdate " +percent);
                        }
                        // If taskState reaches 2 mid-transfer, the waiting attempt receives -1 and
                        // all pending backups are cancelled.
                        if(taskState== 2){
                            future.complete(-1);
                            backupManager.cancelBackups();
                        }
                    }

                    @Override
                    public void onResult(String
                                                 currentBackupPackage, int status) {
                        ZLog.d(TAG,"onResult:" + "currentBackupPackage " + currentBackupPackage + " status: " + convertBackupStatusToString(status));
                        // Results for other packages are only logged; only this package's status
                        // ends the wait.
                        if(Objects.equals(currentBackupPackage, packageName)){
                            future.complete(status);
                        }
                    }

                    @Override
                    public void backupFinished(int status) {
                        ZLog.d(TAG,"backupFinished:" + "status " + convertBackupStatusToString(status));
                        // Ends the wait when no per-package result for this package arrived; if
                        // onResult already completed the future, this status is ignored.
                        future.complete(status);
                    }
                });
        int result=-1;
        try {
            result = future.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Used only for log text; any unlisted code prints as an unknown error.
     */
    private static String convertBackupStatusToString(int status) {
        switch (status) {
            case -1005:
                return "Size quota exceeded";
            case -2003:
                return "Backup cancelled";
            case -2002:
                return "Package not found";
            case -2001:
                return "Backup is not allowed";
            case -1003:
                return "Agent error";
            case -1002:
                return "Transport rejected package because it wasn't able" +
                        " to process it at the time";
            case -1000:
                return "Transport error";
            case 0:
                return "Success";
            default:
                return "Unknown error";
        }
    }

    /**
     * Works in one of two modes chosen by AppUtils.supportWeChatBackAndRestore. Without support,
     * only the saved APK can be reinstalled. With support, data comes back through BackupManager,
     * either by reinstalling a newer saved APK with auto-restore on or by running bmgr against the
     * installed package.
     */
    private void restore() {
        if (!AppUtils.supportWeChatBackAndRestore(mContext)) {
            PackageManager packageManager = mContext.getPackageManager();
            boolean hasInstalled = false;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                hasInstalled = packageInfo != null;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // In the unsupported mode, an already installed package counts as success with nothing
            // done.
            if (hasInstalled){
                result=1;
                if (taskStateListener != null) {
                    taskStateListener.onUpdateProgress(taskId,100);
                }
            }else {
                File wxcopy = new File(mContext.getCacheDir(), packageName + "_with-data.apk");
                if(!wxcopy.exists()){
                    result=0;
                    if (taskStateListener != null) {
                        taskStateListener.onUpdateProgress(taskId,100);
                    }
                    ZLog.d(TAG,"restore:   恢复微信失败 apk 不存在");
                    return;
                }
                install(wxcopy);
            }
            return;
        }
        BackupManager backupManager = new BackupManager(mContext.getApplicationContext());
        try {
            // Any failure enabling backup ends the restore with size reset to zero and result 0.
            backupManager.setBackupEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            entriesSize=0;
            result=0;
            if (taskStateListener != null) {
                taskStateListener.onUpdateProgress(taskId,100);
            }
            ZLog.d(TAG,"restore:   恢复微信失败 setBackupEnabled error");
            return;
        }
        File filesDir = mContext.getFilesDir();
        File transDir = new File( filesDir, "1");
        File deltaDir = new File(transDir, "_delta");
        File fullDir = new File(transDir, "_full");
        File pmDir = new File(deltaDir, "@pm@");
        File filea = new File(pmDir, packageName);
        File fileb = new File(fullDir, packageName);
        // Both files written by backup() must exist; a missing one fails the task before any
        // install or uninstall happens.
        if(!filea.exists() || !fileb.exists()){
            result=0;
            if (taskStateListener != null) {
                taskStateListener.onUpdateProgress(taskId,100);
            }
            ZLog.d(TAG,"restore:   恢复微信失败 微信数据包不存在");
            return;
        }
        // Auto-restore is enabled so that installing the package can pull its data from the
        // selected transport.
        backupManager.setAutoRestore(true);
        backupManager.selectBackupTransport("com.syteza.clone/.transport.LocalTransport");
        Settings.System.putInt(mContext.getContentResolver(), "clone_backup_allow",1);
        PackageManager packageManager = mContext.getPackageManager();
        boolean hasInstalled = false;
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            hasInstalled = packageInfo != null;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        File wxApk = new File(mContext.getCacheDir(), packageName + "_with-data.apk");
        if(!wxApk.exists()){
            result=0;
            if (taskStateListener != null) {
                taskStateListener.onUpdateProgress(taskId,100);
            }
            ZLog.d(TAG,"restore:   恢复微信失败 apk 不存在");
            return;
        }
        // For example, a saved APK with version code 2000 against an installed 1990 leads to
        // uninstall and then install; an equal or lower saved version keeps the installed app and
        // restores data with bmgr.
        if (hasInstalled) {
            ZLog.d(TAG,"restore: hasInstalled");
            PackageInfo apkPackageArchiveInfo=packageManager.getPackageArchiveInfo(wxApk.getPath(), 0);
            if(apkPackageArchiveInfo.getLongVersionCode() > packageInfo.getLongVersionCode()){
                ZLog.d(TAG,"restore: old_version > self_verison");
                boolean uninstallResult=uninstall();
                if(uninstallResult) {
                    ZLog.d(TAG,"restore: install");
                    install(wxApk);
                }else {
                    ZLog.d(TAG,"restore: 卸载失败");
                    result=0;
                    if (taskStateListener != null) {
                        taskStateListener.onUpdateProgress(taskId,100);
                    }
                }
            }else{
                ZLog.d(TAG,"restore: justRestore");
                justRestore();
            }
            // In the installed case, the saved APK is removed whatever the outcome, so a later
            // restore finds no APK and fails early.
            wxApk.delete();

        } else {
            ZLog.d(TAG,"restore: install");
            install(wxApk);
        }
    }

    /**
     * Hands the APK to InstallManager on the common pool and blocks, without a timeout, until its
     * callback reports; the callback deletes the APK only on success, so a failed install leaves
     * it in the cache.
     */
    private void install(File wxApk){
        ZLog.d(TAG,"准备安装微信");
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        CompletableFuture.runAsync(() -> {
            InstallManager.install(mContext, packageName, wxApk, (result, msg, status) -> {
                ZLog.e(TAG,"installApkFile: " + "result:" + result  + ",msg:" + msg + ",status:" + status +
                                " packageName:" + packageName
                        );
                future.complete(result );
                if(result)wxApk.delete();
            });
        });

        // This local result shadows the inherited field, hence this.result below.
        boolean result = false;
        try {
            ZLog.d(TAG,"等待安装微信结果");
            result = future.get();
        } catch (ExecutionException | InterruptedException e) {
            // A failed wait ends the task the same way as a failed install, with result 0 and
            // progress 100.
            this.result=0;
            if (taskStateListener != null) {
                taskStateListener.onUpdateProgress(taskId,100);
            }
            ZLog.d(TAG,"restore:   恢复微信失败 安装失败");
            return;
        }
        ZLog.d(TAG,"安装微信OK");
        if(result){
            this.result=1;
        }else{
            this.result=0;
        }
        if (taskStateListener != null) {
            taskStateListener.onUpdateProgress(taskId,100);
        }
    }
    /**
     * Runs the bmgr shell command and judges success from its output: any stdout line containing
     * "restoreFinished: 0" sets success, and the exit code is only logged.
     */
    private void justRestore(){
        try {
            Process restore_process = Runtime.getRuntime().exec("bmgr restore 1 " + packageName);
            boolean resultb = false;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(restore_process.getInputStream(), StandardCharsets.UTF_8))) {
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    ZLog.d(TAG,"restore 微信 console out:" + line);
                    if (line.contains("restoreFinished") && line.contains("restoreFinished: 0")) {
                        resultb = true;
                    }
                }

                // Stderr is read only after stdout reaches its end, and the process is waited for
                // after both.
                try (BufferedReader reader2 = new BufferedReader(new InputStreamReader(restore_process.getErrorStream(), StandardCharsets.UTF_8))) {
                    while (true) {
                        String line2 = reader2.readLine();
                        if (line2 == null) {
                            break;
                        }
                        ZLog.d(TAG,"restore 微信 console error:" + line2);
                    }
                }
                reader.close();
                int code = restore_process.waitFor();
                ZLog.d(TAG,"bmgr restore: code " + code);
                restore_process.destroy();
            }
            if(resultb) {
                this.result=1;
            }else{
                this.result=0;
            }
            if (taskStateListener != null) {
                taskStateListener.onUpdateProgress(taskId,100);
            }
        } catch(Exception e){
            this.result=0;
            if (taskStateListener != null) {
                taskStateListener.onUpdateProgress(taskId,100);
            }
            ZLog.d(TAG,"restore:   恢复微信失败 执行 bmgr restore 失败");
        }

    }

    /**
     * Same retry shape as the backup loop: at most three tryUninstall calls with 2 s pauses,
     * stopping early when taskState becomes 2; returns true only after a reported successful
     * uninstall.
     */
    private boolean uninstall() {
        boolean uninstallResult=false;
        for (int i = 0; taskState!= 2; i++) {
            ZLog.d(TAG,"执行第"+i+"次卸载...");
            boolean t=tryUninstall();
            if(t){
                ZLog.d(TAG,"执行第"+i+"次卸载成功了");
                uninstallResult=true;
                break;
            }else{
                ZLog.d(TAG,"执行第"+i+"次卸载失败了");
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(taskState== 2)break;
                if(i>=2){
                    break;
                }
            }
        }
        return uninstallResult;
    }

    /**
     * Waits at most 30 s for the UnInstallManager callback; a timeout, interrupt or failed future
     * returns false, and a callback arriving later only completes a future no one is waiting on.
     */
    private boolean tryUninstall(){
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        ZLog.d(TAG,"请求卸载微信");
        UnInstallManager.uninstall(mContext, packageName, (result, msg, status) -> {
            ZLog.e(TAG,"uninstall: " + "result:" + result + ",msg:" + msg + ",status:" + status +
                    " packageName:" + packageName
            );
            future.complete(result);
        });

        boolean result = false;
        try {
            ZLog.d(TAG,"等待微信卸载");
            result = future.get(30,TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            ZLog.e(TAG,"restore:   卸载微信失败",e);
        }
        return result;
    }

}
