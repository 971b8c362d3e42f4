/*
 * Runs the send, receive and restore phases of a device-to-device data transfer as an Android
 * service, and keeps a status notification in step with them. Static helpers start the service
 * with one of three actions. onStartCommand snapshots the transfer items from TransferDataCenter
 * and dispatches on the action. Sending runs on a SendFileThread, and per-file callbacks report
 * progress back to TransferDataCenter. Receiving registers a callback with TransferManager, and
 * restoring hands mapped task ids to DataCenterManager. LiveDataBus observers turn progress,
 * finish and timeout events into notification text, resend threads or the restore start, while
 * main-thread runnables cycle wake/Wi-Fi locks and poll shared counters to force completion.
 */
package com.syteza.clone.ui.service;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.Observer;

import com.google.gson.Gson;
import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.Utilities;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.Constant;
import com.syteza.clone.baselib.transfer.TransferManager;
import com.syteza.clone.baselib.transfer.client.command.OnConnectionListener;
import com.syteza.clone.baselib.transfer.client.transfer.ReceiveLockUtil;
import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.pojo.FileSendFailedRequest;
import com.syteza.clone.baselib.transfer.pojo.SenderDoneRequest;
import com.syteza.clone.baselib.transfer.pojo.base.BaseCustomRequest;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.baselib.transfer.utils.TransferLog;
import com.syteza.clone.contracts.DataCenterManager;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.common.IJobExecuteListener;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.ui.ClearUtil;
import com.syteza.clone.ui.DataReceiveActivity;
import com.syteza.clone.ui.DataSendingActivity;
import com.syteza.clone.ui.FinishReceiveActivity;
import com.syteza.clone.ui.R;
import com.syteza.clone.ui.data.LiveDataBusJava;
import com.syteza.clone.ui.data.TransferDataCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * A started service with no binding: it holds the shared send thread, lock objects and
 * notification state that the observers, callbacks and runnables below all read and write.
 */
public class DataSendReceiveRestoreService extends LifecycleService {

    /**
     * Also used as the visible channel name when createNotificationChannel creates the channel.
     */
    private static final String NOTIFICATION_CHANNEL = "clone_app_background_service";
    private static final String TAG = "DataSendReceiveRestoreService";
    /**
     * notify, startForeground and cancel all use this id, so each update replaces the single
     * business notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 666;
    /**
     * The three actions are dispatched in onStartCommand and, through mNotificationAction, pick
     * the activity in getIntent.
     */
    public static final String ACTION_SEND = "com.syteza.clone.ui.service.action.send";
    public static final String ACTION_RECEIVE = "com.syteza.clone.ui.service.action.receive";
    public static final String ACTION_RESTORE = "com.syteza.clone.ui.service.action.restore";
    /**
     * 5 × 1000 = 5000 ms between the receive-finished event and stopTransferAndHotspotRunnable.
     */
    private static final int STOP_HOT_SPOT_AND_TRANSFER_DELAY = 1000 * 5;

    /**
     * Set in onCreate and cleared in onDestroy, so getService returns null whenever no instance is
     * alive.
     */
    private static DataSendReceiveRestoreService mService ;

    public static DataSendReceiveRestoreService getService(){
        return mService ;
    }

    /**
     * Time without any server consumption after which the transfer is forced to be done.
     */
    private static final long MAX_INTERVAL =  Constant.TRANSFER_TIMEOUT_INTERNAL+ 1000  * 30 ;
    /**
     * Time without any heartbeat after which the transfer is forced to be done.
     */
    private static final long MAX_LOST_INTERVAL =  Constant.TRANSFER_TIMEOUT_INTERNAL+ 1000  * 30 ;

    /**
     * The three locks are created in onCreate with reference counting off, so a single release
     * drops each lock however many times it was acquired.
     */
    private WifiManager.WifiLock mWifiLock ;
    private PowerManager.WakeLock mWakeLock;
    private PowerManager.WakeLock mScreenOnWakeLock;
    /**
     * Replaced by a fresh copy of TransferDataCenter's transfer items on every start command;
     * doSendFiles and doReceive return early when it is empty.
     */
    private List<DataItemFileInfo> dataItemFileInfoList = new ArrayList<>();
    private SendFileThread mSendFileThread;
    /**
     * Set before the restore starts and never reset, so only the first restore request in this
     * service's lifetime calls DataCenterManager.restore, even if that call throws.
     */
    private boolean isBeginRestore = false;
    /**
     * Maps a local source path to whether the receiver confirmed it; filled only for types
     * accepted by needDeleteSourcePath, emptied at each send start and after deletion.
     */
    private final HashMap<String, Boolean> mapNeedDelFiles = new HashMap<>();
    private NotificationManager notificationManager;
    // 用于启动启动Activity
    private String mNotificationAction = "";
    /**
     * Title and content are written by the observers and job listener and read when the
     * notification is rebuilt.
     */
    private String mNotificationTitle = "";
    private String mNotificationContent = "";
    // 是否发送Notification
    private boolean isNeedSendNotification = false;
    /**
     * Main-looper handler for the delayed hotspot stop; onDestroy removes everything posted to it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in the restore job's onCompleted, it switches the notification's tap target from
     * DataReceiveActivity to FinishReceiveActivity.
     */
    private boolean isRestoreFinished ;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
        Log.d("CloneDebug", "DataSendReceiveRestoreService OnCreate");
        // The manager is fetched and the channel created only once per instance, before any
        // observer can post a notification.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            createNotificationChannel(notificationManager);
        }
        // Observers are bound to this service's lifecycle, so they stop receiving events once it
        // is destroyed.
        registerNotificationObserver();
        mService = this ;
        // Listens for the launcher's restore result; the receiver is unregistered in onDestroy.
        IntentFilter restoreResultFilter = new IntentFilter("com.syteza.launcher.RESTORE_RESULT");
        registerReceiver(launcherRestoreReceiver, restoreResultFilter);
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zui_clone_wifilock");
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"zui_clone_partial_wake_lock");
        mScreenOnWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "zui_clone_screen_bright_wake_lock");

        // With reference counting off, the periodic runnable can toggle each lock with one acquire
        // or one release per tick.
        mWifiLock.setReferenceCounted(false);
        mWakeLock.setReferenceCounted(false);
        mScreenOnWakeLock.setReferenceCounted(false);
        // Alias for the service so the anonymous Runnable can reach the lock fields through an
        // explicit reference.
        DataSendReceiveRestoreService incomeActivity =this ;
        // Each tick flips every lock: acquire if not held, release if held. Tick 1 acquires, tick
        // 2 releases, tick 3 acquires again. The two wake locks are acquired with a 600 ms
        // timeout, so they also drop by themselves between ticks.
        wakelockrunnable = new Runnable() {
            @Override
            public void run() {
                //Wifi Lock Loop Checking Process***************************************************
                if (!incomeActivity.mWifiLock.isHeld()){
                    Log.d("CloneDebug", "The wifi Lock Acquire");
                    incomeActivity.mWifiLock.acquire();
                }else{
                    incomeActivity.mWifiLock.release();
                    Log.d("CloneDebug", "The wifi Lock release");
                }

                //Partial Wake Lock**************************************************************

                if (!incomeActivity.mWakeLock.isHeld()) {
                    Log.d("CloneDebug", "The mWakeLock Lock Acquire");
                    incomeActivity.mWakeLock.acquire(600L);

                }else{
                    incomeActivity.mWakeLock.release();
                    Log.d("CloneDebug", "The mWakeLock Lock release");
                }

                //Screen On Brign Checking**********************************************************

                if(!incomeActivity.mScreenOnWakeLock.isHeld()) {
                    incomeActivity.mScreenOnWakeLock.acquire(600L);
                    Log.d("CloneDebug", "The mScreenOnWakeLock Lock acquire");
                }else{
                    incomeActivity.mScreenOnWakeLock.release();
                    Log.d("CloneDebug", "The mScreenOnWakeLock  release");
                }

                // The next tick is posted before the exit check, so removeCallbacks below must
                // cancel that just-posted run to end the loop.
                wakelockHandler.postDelayed(this, AppUtils.WAKELOCK_TIMEOUT);

                // Exit condition: the shared counter holds the 0xFFFF value or the running status
                // is 2; all held locks are released and the loop stops.
                if (ReceiveLockUtil.gloabalConsumed == 0xFFFF||AppUtils.getRunningStatus() == 2){
                    Log.d("CloneDebug", "The Network Disconnected or Running Completed");
                    if (incomeActivity.mWakeLock.isHeld()) {
                        incomeActivity.mWakeLock.release();
                        Log.d("CloneDebug", "onDestroy: this.mWakeLock.release()");
                    }
                    if (incomeActivity.mScreenOnWakeLock.isHeld()) {
                        incomeActivity.mScreenOnWakeLock.release();
                        Log.d("CloneDebug", "onDestroy: this.mScreenOnWakeLock.release()");
                    }
                    if (mWifiLock.isHeld()) {
                        incomeActivity.mWifiLock.release();

                        Log.d("CloneDebug", "onDestroy: this.mWifiLock.release()");
                    }
                    wakelockHandler.removeCallbacks(this);
                }
            }


        };

        // The first lock tick fires one AppUtils.WAKELOCK_TIMEOUT after creation, not immediately.
        wakelockHandler.postDelayed(wakelockrunnable, AppUtils.WAKELOCK_TIMEOUT);

        }


    /**
     * Registers every event handler on LiveDataBusJava with this service as the lifecycle owner.
     */
    private void registerNotificationObserver() {
        /// 发送端进度
        LiveDataBusJava.get()
                .with("tag_notification_send_progress_update", Integer.class)
                .observerSticky(this,true,new Observer<Integer>() {
                    @Override
                    public void onChanged(Integer progress) {
                        ZLog.d(TAG, "TAG_NOTIFICATION_SEND_PROGRESS_UPDATE:progress:" + progress);
                        mNotificationTitle = getString(R.string.title_data_sending);
                        // Content is a resource prefix plus the percentage, e.g. progress 42 gives
                        // the prefix followed by "42%".
                        mNotificationContent = getString(R.string.title_data_sending_progress) + progress + "%";
                        updateBusinessNotification();
                    }
                });

        /// 接收端进度
        LiveDataBusJava.get()
                .with("tag_notification_receive_progress_update", Integer.class)
                .observerSticky(this,true,new Observer<Integer>() {
                    @Override
                    public void onChanged(Integer progress) {
                        ZLog.d(TAG, "TAG_NOTIFICATION_RECEIVE_PROGRESS_UPDATE:progress:" + progress);
                        mNotificationTitle = getString(R.string.title_data_receiving);
                        mNotificationContent = getString(R.string.title_data_receiving_progress) + progress + "%";
                        updateBusinessNotification();
                    }
                });

        /// 发送端完成
        LiveDataBusJava.get()
                .with("tag_notification_send_finish", Boolean.class)
                .observerSticky(this,false,new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean success) {
                        ZLog.d(TAG, "TAG_NOTIFICATION_SEND_FINISH:");
                        mNotificationTitle = getString(R.string.title_data_sending);
                        mNotificationContent = getString(R.string.title_data_sending_file_all_finish);
                        updateBusinessNotification();

                        ZLog.d(TAG, "TAG_NOTIFICATION_SEND_FINISH:send SenderDoneRequest.");
                        // Tells the server the sender is done, with the current time; the
                        // receiving side handles this as "tag_sender_done" in
                        // onReceiveBusinessCommand and calls setForceReceiveDone.
                        TransferManager tnsfMgr = TransferManager.getTransferManager(DataSendReceiveRestoreService.this);
                        SenderDoneRequest senderDoneRequest = new SenderDoneRequest(System.currentTimeMillis());

                        tnsfMgr.doSendBusinessCommand(Cache.getCache().getServerHostAddress(),senderDoneRequest.toString());

                        if (mWifiLock.isHeld()) {
                            mWifiLock.release();
                        }
                    }
                });
        /// 接收端完成
        LiveDataBusJava.get()
                .with("tag_notification_receive_finish", Boolean.class)
                .observerSticky(this,false,new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean success) {
                        ZLog.d(TAG, "TAG_NOTIFICATION_RECEIVE_FINISH:");
                        mNotificationTitle = getString(R.string.title_data_receiving);
                        mNotificationContent = getString(R.string.title_data_receive_file_all_finish);
                        updateBusinessNotification();
                        ZLog.d(TAG, "TAG_NOTIFICATION_RECEIVE_FINISH:run:stopTransferAndHotspotRunnable.");
                        // The hotspot and transfer stop waits 5 seconds on the main handler;
                        // destroying the service first removes it unposted.
                        mHandler.postDelayed(stopTransferAndHotspotRunnable,STOP_HOT_SPOT_AND_TRANSFER_DELAY);

                    }
                });

        /// 执行恢复方法
        LiveDataBusJava.get()
                .with("tag_data_restore_start", Boolean.class)
                .observerSticky(this,false,new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean b) {
                        ZLog.d(TAG, "TAG_DATA_RESTORE_START:");
                        mNotificationTitle = getString(R.string.title_data_restoring);
                        mNotificationContent = getString(R.string.title_data_be_restoring);
                        updateBusinessNotification();
                        // Sends ACTION_RESTORE back to this service, so the restore reaches
                        // doRestore through onStartCommand rather than being called directly.
                        startActionRestore();
                    }
                });
        /// 发送端超时
        LiveDataBusJava.get()
                .with("tag_data_send_timeout", Boolean.class)
                .observerSticky(this,false,new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean aBoolean) {
                        ZLog.d(TAG, "TAG_DATA_SEND_TIMEOUT:");
                        TransferManager transferManager = TransferManager.getTransferManager(DataSendReceiveRestoreService.this);
                        ZLog.d(TAG,"TAG_DATA_SEND_TIMEOUT:getUnFinishedTransferTasks:" + transferManager.getUnFinishedTransferTasks());

                        // Listeners are cleared and sending stopped before the resend list is
                        // built, so the interrupted transfer does not keep reporting into the new
                        // one.
                        transferManager.clearUnFinishedOnSendClientListeners();
                        transferManager.stopSend();

                        // A local copy that shadows the field, so the timeout resend does not
                        // alter the list a running thread may still hold.
                        List<DataItemFileInfo> dataItemFileInfoList = new ArrayList<>(TransferDataCenter.get().getTransferItems());
                        ZLog.d(TAG, "TAG_DATA_SEND_TIMEOUT:resendList:" + dataItemFileInfoList.size());

                        // Only items not yet confirmed as received are resent; e.g. 10 items with
                        // 7 received done give a resend list of 3.
                        List<DataItemFileInfo> resendList = dataItemFileInfoList.stream().filter(dataItemFileInfo -> !dataItemFileInfo.isReceivedDone()).collect(Collectors.toList());
                        ZLog.d(TAG, "TAG_DATA_SEND_TIMEOUT:resendList:fitter:" + resendList.size());
                        resendList.forEach(dataItemFileInfo -> ZLog.d(TAG, "TAG_DATA_SEND_TIMEOUT:dataItemFileInfo:" + dataItemFileInfo));

                        boolean empty = resendList.isEmpty();
                        if (!empty) {
                            // 关掉重发
                            stopSendFileThread();
                            ZLog.d(TAG, "TAG_DATA_SEND_TIMEOUT:do resend." + resendList.size());
                            mSendFileThread = new SendFileThread("reSendFileThread", resendList,false);
                            mSendFileThread.start();
                        }else{
                            ZLog.d(TAG, "TAG_DATA_SEND_TIMEOUT:nothing need resend.");
                        }



                    }
                });

        /// 发送端发现失败的文件，需要重发
        LiveDataBusJava.get()
                .with("tag_data_receive_failed_file_resend", Boolean.class)
                .observerSticky(this,false,new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean aBoolean) {
                        ZLog.d(TAG, "TAG_DATA_RECEIVE_FAILED_FILE_RESEND:");
                        // Same restart pattern as the timeout: an empty list leaves the current
                        // thread running.
                        List<DataItemFileInfo> receiveFailedResendData = TransferDataCenter.get().getReceiveFailedResendData();
                        ZLog.d(TAG, "TAG_DATA_RECEIVE_FAILED_FILE_RESEND:receiveFailedResendData:" + receiveFailedResendData.size());
                        if (!receiveFailedResendData.isEmpty()) {

                            stopSendFileThread();
                            ZLog.d(TAG, "TAG_DATA_RECEIVE_FAILED_FILE_RESEND:stop.");
                            mSendFileThread = new SendFileThread("receiveFailedResend",receiveFailedResendData,false);
                            mSendFileThread.start();
                        }
                    }
                });

        /// 通知接收端接收超时
        LiveDataBusJava.get()
                .with("tag_data_receive_timeout", Boolean.class)
                .observerSticky(this,false,new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean aBoolean) {
                        // The receive timeout is only logged.
                        ZLog.d(TAG, "TAG_DATA_RECEIVE_TIMEOUT:");

                    }
                });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; all callers go through startService.
        super.onBind(intent);
        return null;
    }

    /**
     * Uses the application context from AppGlobal, so these helpers can be called without an
     * Activity; each one only differs in the action string.
     */
    public static void startActionSend() {
        Context context = AppGlobal.getInstance().getAppContext();
        Intent intent = new Intent(context, DataSendReceiveRestoreService.class);
        intent.setAction(ACTION_SEND);
        context.startService(intent);
    }

    public static void startActionReceive() {
        Context context = AppGlobal.getInstance().getAppContext();
        Intent intent = new Intent(context, DataSendReceiveRestoreService.class);
        intent.setAction(ACTION_RECEIVE);
        context.startService(intent);
    }

    public static void startActionRestore() {
        Context context = AppGlobal.getInstance().getAppContext();
        Intent intent = new Intent(context, DataSendReceiveRestoreService.class);
        intent.setAction(ACTION_RESTORE);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored; START_NOT_STICKY means the system does not recreate the
        // service after killing it.
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            mNotificationAction = intent.getAction();
            // The snapshot is taken for every action, including restore, which does not read it.
            dataItemFileInfoList = new ArrayList<>(TransferDataCenter.get().getTransferItems());
            final String action = intent.getAction();
            if (ACTION_SEND.equals(action)) {
                handleActionSend();
            }else if (ACTION_RECEIVE.equals(action)) {
                handleActionReceive();
            }else if (ACTION_RESTORE.equals(action)) {
                handleActionRestore();
            }
        }
        return START_NOT_STICKY ;
    }

    private void handleActionReceive() {
        doReceive();
    }

    private void handleActionRestore() {
        doRestore();
    }

    private void handleActionSend() {
        // Deletion marks from an earlier send are dropped before this send begins.
        mapNeedDelFiles.clear();
        TransferManager.getTransferManager(this).addConnectionListener(new OnConnectionListener() {
            @Override
            public void onConnection(Boolean isConnected, Boolean isServer, int connectFailReason) {
                // A lost connection aborts the current send thread; reconnect handling is left to
                // other code.
                if (!isConnected) {
                    ZLog.d(TAG, "onConnection:" + isConnected + ",isSend:" + isServer);
                    stopSendFileThread();
                }
            }

            @Override
            public void onConnectionInterrupted() {

            }
        });
        doSendFiles();
    }

    /**
     * Created with the no-argument constructor during construction on the main thread, so it posts
     * to the main looper.
     */
    Handler handler = new Handler();
    // Polls the server consumption status every 50ms until the running status is completed
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // Call a method to check the status of the server
            Log.d("CloneDebug", "The globalConsumed is"+ReceiveLockUtil.gloabalConsumed);
            checkServerStatus(ReceiveLockUtil.gloabalConsumed);

            // Reschedule the next check:50ms
            handler.postDelayed(this, 50);
            if(AppUtils.getRunningStatus() == 2){
                Log.d("CloneDebug", "The termninate is");
                handler.removeCallbacks(runnable);
            }
        }
    };
    private int counterRun = 0 ;

    /**
     * Zero means no streak is being timed; otherwise it holds the time the counter (or heartbeat)
     * was first seen at zero.
     */
    private long zeroCountStartStamp = 0 ;
    private long zeroLostStamp = 0 ;
    /**
     * Acts only while the running status is 1. It times how long the consumption counter stays at
     * or below 0 and how long the heartbeat stays 0; any nonzero reading resets that timer.
     * Example: counter reads 0 at t=1000 ms and stays there, so at t = 1000 + MAX_INTERVAL + 1 the
     * run is terminated and all sends are force-finished.
     */
    private void checkServerStatus(int gloablcount){
        if(AppUtils.getRunningStatus() == 1){
        Log.d("CloneDebug", "Check Status:"+gloablcount);
        if (gloablcount<=0){
            if (zeroCountStartStamp ==0)
                zeroCountStartStamp = System.currentTimeMillis();
        }else {
            zeroCountStartStamp = 0 ;
        }

        Log.d("CloneDebug", "checkServerStatus:"+gloablcount+", zeroCountStartStamp:" + zeroCountStartStamp);

        //Receive all and the server Consume Nothing
        if(zeroCountStartStamp!=0&&System.currentTimeMillis()- zeroCountStartStamp > MAX_INTERVAL){
            Log.d("CloneDebug", "terminiateRunningStatus enterred");
            AppUtils.terminiateRunningStatus();
            TransferDataCenter.get().judgeAndProcessAllForceSendDone();
        }

        // The 0xFFFF value ends the running status at once, without the forced send-done step.
        if(ReceiveLockUtil.gloabalConsumed == 0xFFFF){
            AppUtils.terminiateRunningStatus();
        }

        if(AppUtils.getHeartBeat.get() == 0){
            if (zeroLostStamp ==0)
                zeroLostStamp = System.currentTimeMillis();
        }else {
            zeroLostStamp = 0 ;
        }

        Log.d("CloneDebug", "checkServerStatus  Heatbeat:"+ AppUtils.getHeartBeat.get() + ", zeroCountStartStamp:" + zeroLostStamp);


        //No heartbeat from the server for too long
        if(zeroLostStamp!=0&&System.currentTimeMillis()- zeroLostStamp > MAX_LOST_INTERVAL){
            Log.d("CloneDebug", "terminiateRunningStatus enterred in server locking");
            AppUtils.terminiateRunningStatus();
            TransferDataCenter.get().judgeAndProcessAllForceSendDone();
        }
        }
    }

    /**
     * Sets the abort flag and interrupts, then clears the field so doSendFiles and the resend
     * observers can start a new thread.
     */
    private void stopSendFileThread() {
        if (mSendFileThread != null && !mSendFileThread.isInterrupted()) {
            mSendFileThread.abort();
            mSendFileThread.interrupt();
            mSendFileThread = null;
        }
    }

    /**
     * Starts the initial send with TransferDataCenter's resend flag; it does nothing when there
     * are no items or a thread is already set.
     */
    private void doSendFiles() {
        boolean resend = TransferDataCenter.get().isResend();
        if (dataItemFileInfoList.size() == 0) {
            ZLog.d(TAG, "doReceive:no file.");
            return;
        }
        if (mSendFileThread != null && !mSendFileThread.isInterrupted()) {
            ZLog.d(TAG, "doSendFiles:mSendFileThread not null.");
            return;
        }
        mSendFileThread = new SendFileThread("doSendFileThread", dataItemFileInfoList, resend);
        mSendFileThread.start();
    }

    /**
     * 循环发送文件
     */

    class SendFileThread extends Thread {
        private List<DataItemFileInfo> dataItemFileInfoList = new ArrayList<>();
        private boolean mRunning = true;
		/**
		 * Cap for the shared consumption counter: each round's byte budget is (16 − consumed) ×
		 * 1024 × HEART_BEAT_TIME_INTERNAL. With consumed at 12 the delta is 4, so the budget is
		 * 4096 × HEART_BEAT_TIME_INTERNAL bytes.
		 */
		private int GAP_MAX = 16 ;
        private boolean isResend;
        public SendFileThread(String name, List<DataItemFileInfo>  dataItemFileInfoList,boolean isResend) {
            super(name);
            this.dataItemFileInfoList = dataItemFileInfoList;
            this.isResend = isResend;
        }

        public void abort() {
            mRunning = false;
        }

        @Override
        public void run() {
            // Polling is paused while sending; the DEBUG_WJL branch restarts it 200 ms after
            // completing.
            handler.removeCallbacks(runnable);
            final int length = dataItemFileInfoList.size();

            if(AppUtils.DEBUG_WJL){
                AppUtils.initRunningStatus();
                for (int i = 0; i < length; i++) {
                    boolean needBreak = false ;
                    DataItemFileInfo dataItemFileInfo = dataItemFileInfoList.get(i);
                    if (!dataItemFileInfo.isReceivedDone()){

                        if (!mRunning) {
                            ZLog.d(TAG, "break send file for thread:" + this.getName());
                            break;
                        }

                        // Waits up to 2000 ms for a heartbeat notification. A wait longer than 500
                        // ms sends a heartbeat and sets the counter to GAP_MAX (unless it holds
                        // 0xFFFF), which forces the next check into the max-reached branch.
                        synchronized (ReceiveLockUtil.mHearbeatLock){
                            try {
                                long timeOld =  System.currentTimeMillis();          //获取毫秒数
                                //If Wait timeout
                                ReceiveLockUtil.mHearbeatLock.wait(2000L); //进入等待


                                if( (System.currentTimeMillis() - timeOld>500)){
                                    Log.d("CloneDebug", "Server is too busy");
                                    TransferManager transferManager = TransferManager.getTransferManager(DataSendReceiveRestoreService.this);
                                    transferManager.sendHeatBeat();
                                    if(ReceiveLockUtil.gloabalConsumed!=0xFFFF)
                                        ReceiveLockUtil.gloabalConsumed = GAP_MAX;
                                }

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Log.d("CloneDebug", "InterruptedException");
                                // An interrupt during the wait ends sending at the next item that
                                // still needs it.
                                mRunning = false;
                            }
                        }

                        Log.d("CloneDebug", "Server Socket is: "+ ReceiveLockUtil.gloabalConsumed);

                        //Server Limited
                        if(ReceiveLockUtil.gloabalConsumed <GAP_MAX){
                            int deltaConsumed  = (GAP_MAX -ReceiveLockUtil.gloabalConsumed);
                            Log.d("CloneDebug", "Delta is: "+ deltaConsumed + "Current i is"+ i + "length"+length);

                            long byteDeltaConsum =  deltaConsumed*1024* Constant.HEART_BEAT_TIME_INTERNAL;
                            //stop after the first file that does not fit into the remaining budget
                            for (; mRunning && i < length; i++) {
                                dataItemFileInfo = dataItemFileInfoList.get(i);
                                if (!dataItemFileInfo.isReceivedDone()) {
                                    if (dataItemFileInfo.getFileSize()>=byteDeltaConsum){
                                        needBreak = true ;
                                        doSendFile(dataItemFileInfo, isResend);
                                        // Advances past the file just sent so that, after the
                                        // decrement and the outer loop's increment, the outer loop
                                        // resumes at the next file.
                                        i++;
                                        break;
                                    }else {
                                        doSendFile(dataItemFileInfo, isResend);
                                        byteDeltaConsum = byteDeltaConsum - dataItemFileInfo.getFileSize();
                                    }
                                }
                            }

                            if (!needBreak) {
                                Log.d("CloneDebug", "Need break"+ i);
                            }

                        }else{
                            Log.d("CloneDebug", "ReceiveLockUtil.gloabalConsumed Max Reached");
                            // No budget left: the decrement below makes the outer loop retry this
                            // same file after another heartbeat wait.
                            needBreak = true ;

                        }
                    }

                    if(needBreak){
                        // Undoes the outer loop's coming increment. After an oversized file at
                        // index k, i is k+1 here, then k, then k+1 again; after max-reached at k
                        // it becomes k−1 and the loop retries k.
                        i--;
                    }

                    // Uses >= because the inner loop can leave i at length; the thread clears
                    // itself only while it is still the current one, and the outer loop ends at
                    // the next mRunning check.
                    if (i >= length - 1 && mSendFileThread == this) {
                        ZLog.d(TAG, "finish sending.");
                        stopSendFileThread();
                    }
                }

                // Marks the run complete and restarts server polling after 200 ms.
                AppUtils.completeRunningStatus();
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 200);

            }else{
                // Sends every item not yet received, one by one, throttled by the process's open
                // file descriptor count.
                for (int i = 0; i < length; i++) {
                    DataItemFileInfo dataItemFileInfo = dataItemFileInfoList.get(i);
                    if (!dataItemFileInfo.isReceivedDone()){

                        if (!mRunning) {
                            ZLog.d(TAG, "break send file for thread:" + this.getName());
                            break;
                        }
                        // wait a little while too many file descriptors are open
                        int openFdCount = getFdCount();
                        ZLog.d(TAG, "xx getFdCount:" + openFdCount);
                        AtomicInteger integer = new AtomicInteger(0);
                        // Waits at most 5 rounds of 40 ms (about 200 ms) while more than 256
                        // descriptors are open, then sends regardless.
                        while (mRunning&&(openFdCount > 256)&& integer.get() < 5){
                            try {
                                sleep(40);
                                openFdCount = getFdCount();
                                integer.incrementAndGet();
                                ZLog.d(TAG, "in getFdCount:" + integer);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        doSendFile(dataItemFileInfo, isResend);
                        try {
                            // A 5 ms pause between files.
                            sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (i == length - 1 && mSendFileThread == this) {
                        ZLog.d(TAG, "finish sending.");
                        stopSendFileThread();
                    }
                }
            }
        }
    }

    /**
     * APPS items get a remote name of app number, underscore, package name and ".apk" (e.g. 3 and
     * a package "p" give "3_p.apk"); other types pass null. Each file gets its own callback
     * handler keyed by its local path.
     */
    private void doSendFile(DataItemFileInfo dataItemFileInfo, boolean isResend) {
        int type = dataItemFileInfo.getTaskID();
        String filePath = dataItemFileInfo.getFilePath();
        Application context = AppGlobal.getInstance().getAppContext();
        if (type ==  TaskID.BackupTaskID.APPS.getValue()) {
            TransferManager.getTransferManager(context).doSendFile(Cache.getCache().getServerHostAddress(),
                    filePath, type, isResend, needKeepSourcePath(type),
                    dataItemFileInfo.getAppNo() + "_" + dataItemFileInfo.getAppPkgName() + ".apk", false,
                    new SendProgressCallbackHandler(filePath));
        } else {
            TransferManager.getTransferManager(context).doSendFile(Cache.getCache().getServerHostAddress(),
                    filePath, type, isResend, needKeepSourcePath(type), null, false,
                    new SendProgressCallbackHandler(filePath));
        }

    }



    /**
     * Deletes only paths whose receiver confirmation was true; entries marked false are dropped
     * from the map without deleting the file.
     */
    public void senderDelTempFilesAfterAllFileSendDone(){
        for (String key : mapNeedDelFiles.keySet()) {
            // Values are never null because onSenderGetReceiveFinish stores false in place of a
            // null confirmation.
            if(mapNeedDelFiles.get(key)){
                File needDelFile = new File(key);
                if (needDelFile.exists()) {
                    Log.d("CloneDebug", "senderDelTempFilesAfterAllFileSendDone The deleta path"+ needDelFile.getAbsolutePath());
                    ZLog.d(TAG, "Sender get onReceiveFinish，del file：" + key);
                    needDelFile.delete();
                }
            }
        }
        mapNeedDelFiles.clear();
    }


    /**
     * Registers mReceiveProgressCallback with TransferManager; requires the item snapshot to be
     * non-empty and an application context.
     */
    private void doReceive() {
        if (dataItemFileInfoList.size() == 0) {
            ZLog.d(TAG, "doReceive:no file.");
            return;
        }
        Application context = AppGlobal.getInstance().getAppContext();
        if (context == null) {
            ZLog.d(TAG, "doReceive: context is null.");
            return;
        }
        TransferManager.getTransferManager(context).doReceive(mReceiveProgressCallback);

    }



    /**
     * Clears TransferManager's receive callbacks and this service's reference to the receive
     * callback once everything has arrived.
     */
    public void receiverClearAfterAllFileReceiveDone(){
        TransferManager tnsfMrg = TransferManager.getTransferManager(this.getApplicationContext());
        tnsfMrg.clearCallbackWhenReceiveDone();
        mReceiveProgressCallback = null;

    }

    /**
     * Forwards receive progress and completion to TransferDataCenter and decodes business commands
     * sent by the peer.
     */
    private TransferManager.ReceiveProgressCallback mReceiveProgressCallback = new TransferManager.ReceiveProgressCallback() {
        @Override
        public void onProgress(FileInfo fileInfo, double progress) {
            TransferDataCenter.get().onReceiveProgress(fileInfo, progress);
        }

        @Override
        public void onFinish(FileInfo fileInfo, File file, boolean result) {
            TransferDataCenter.get().onReceiveFinish(fileInfo, file, result);
        }

        @Override
        public void onReceiveBusinessCommand(String jsonCommand) {
            if (TextUtils.isEmpty(jsonCommand)) {
                return;
            }
            Gson gson = new Gson();
            // Parsed once as BaseCustomRequest only to read the tag, then parsed again as the
            // concrete request type for that tag.
            BaseCustomRequest request = gson.fromJson(jsonCommand, BaseCustomRequest.class);
            if (request == null) {
                return;
            }
            String tag = request.getTag();
            if ("tag_file_send_failed".equals(tag)) {
                FileSendFailedRequest failedRequest = gson.fromJson(jsonCommand, FileSendFailedRequest.class);
                if (failedRequest == null) {
                    return;
                }
                int taskId = failedRequest.getTaskId();
                String fileHash = failedRequest.getFileHash();
                // The failed file is identified to TransferDataCenter by its task id and file
                // hash.
                TransferDataCenter.get().onReceiveFailed(taskId, fileHash);
            } else if ("tag_sender_done".equals(tag)) {
                SenderDoneRequest senderDoneRequest = gson.fromJson(jsonCommand, SenderDoneRequest.class);
                if (senderDoneRequest == null) {
                    return;
                }
                long timeStamp = senderDoneRequest.getTimeStamp();
                TransferLog.d("get SenderDoneRequest:setForceReceiveDone.");
                // The sender's timestamp is handed to setForceReceiveDone.
                TransferDataCenter.get().setForceReceiveDone(timeStamp);
            }
        }
    };

    /**
     * Maps each source item's task id to a RestoreTaskID in the same order and starts one restore
     * job. Any exception is logged and reported through onRestoreCompleted, so the restore still
     * ends.
     */
    private void doRestore() {
        Application context = AppGlobal.getInstance().getAppContext();
        if (context == null) {
            Log.d(TAG, "doRestore: context is null.");
            return;
        }
        DataCenterManager manager = new DataCenterManager();
        try {
            if (!isBeginRestore) {
                isBeginRestore = true;
                List<DataItemInfo> sourceData = TransferDataCenter.get().getSourceData();
                int size = sourceData.size();
                TaskID.RestoreTaskID[] taskIdList = new TaskID.RestoreTaskID[size];
                for (int i = 0; i < size; i++) {
                    DataItemInfo dataItemInfo = sourceData.get(i);
                    TaskID.RestoreTaskID id = getResToreTaskId(dataItemInfo.getTaskID());
                    taskIdList[i] = id;
                }
                manager.restore(context, mIJobExecuteListener, taskIdList);
            }
        } catch (Exception e) {
            ZLog.e(TAG, e.getMessage());
            TransferDataCenter.get().onRestoreCompleted();
        }
    }

    /**
     * onStart, onSuccess and onFailed update the notification text and forward to
     * TransferDataCenter; onProgress only forwards.
     */
    private IJobExecuteListener mIJobExecuteListener = new IJobExecuteListener() {
        @Override
        public void onStart(TaskID taskID) {
            mNotificationTitle = getString(R.string.title_data_restoring);
            mNotificationContent = getString(R.string.title_data_be_restoring);
            updateBusinessNotification();
            TransferDataCenter.get().onRestoreStart(taskID);
        }

        @Override
        public void onProgress(TaskID taskID, float progress) {
            TransferDataCenter.get().onRestoreProgress(taskID, progress);
        }

        @Override
        public void onSuccess(TaskID taskID, DataItemInfo info) {
            mNotificationTitle = getString(R.string.title_data_restoring);
            // Content is the item's display name followed by the success suffix.
            mNotificationContent = TransferDataCenter.get().getDataItemName(taskID.getValue()) + getString(R.string.title_data_restore_file_success);
            updateBusinessNotification();
            TransferDataCenter.get().onRestoreSuccess(taskID, info);
        }

        @Override
        public void onFailed(TaskID taskID, String msg, DataItemInfo info) {
            mNotificationTitle = getString(R.string.title_data_restoring);
            mNotificationContent = TransferDataCenter.get().getDataItemName(taskID.getValue()) + getString(R.string.title_data_restore_file_failed);
            updateBusinessNotification();
            TransferDataCenter.get().onRestoreFailed(taskID, msg, info);
        }

        @Override
        public void onCompleted() {
            TransferDataCenter.get().onRestoreCompleted();
            mNotificationTitle = getString(R.string.title_data_restoring);
            mNotificationContent = getString(R.string.title_data_restore_file_all_finish);
            // Set before the notification update so the tap intent built in that update opens
            // FinishReceiveActivity.
            isRestoreFinished = true;
            updateBusinessNotification();
            try {
                // clearCacheDir also deletes the cache directory itself; failures are only logged.
                File cacheDir = getCacheDir();
                clearCacheDir(cacheDir);
            } catch (Exception e) {
                ZLog.e(TAG, "onCompleted:clearCacheDir: ", e);
            }

        }
    };

    /**
     * Keeps the local path given at creation; onSenderGetReceiveFinish keys the deletion map by
     * this stored path rather than by the callback's filePath argument.
     */
    private class SendProgressCallbackHandler implements TransferManager.SendProgressCallback {
        private final String filePath;

        public SendProgressCallbackHandler(String path) {
            this.filePath = path;
        }

        @Override
        public void onProgress(FileInfo fileInfo, double progress) {
            TransferDataCenter.get().onSendProgress(fileInfo, progress);
        }

        @Override
        public void onSendFinish(int taskId, String filePath, boolean isSuccess) {
            TransferDataCenter.get().onSendFinish(taskId, filePath, isSuccess);

        }

        @Override
        public void onSenderGetReceiveFinish(int taskId, String filePath, Boolean isReceiverFinished) {
            if (needDeleteSourcePath(taskId)) {
                // A null confirmation is stored as false, so the file is not deleted later.
                mapNeedDelFiles.put(this.filePath, isReceiverFinished == null?false:isReceiverFinished.booleanValue());
            }
            TransferDataCenter.get().onSendGetReceiveItemFinish(taskId, filePath, isReceiverFinished);
        }
    }

    /**
     * Depth-first delete: returns false at the first child that cannot be deleted, leaving the
     * rest; otherwise it deletes the directory or file itself.
     */
    private boolean clearCacheDir(File dir) {
        if (dir.isDirectory()) {
            String[] child = dir.list();
            for (int i = 0; i < child.length; i++) {
                boolean isSuccess = clearCacheDir(new File(dir, child[i]));
                if (!isSuccess) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    private TaskID.RestoreTaskID getResToreTaskId(int type) {
        return TaskID.RestoreTaskID.fromValue(type);
    }

    /**
     * These six types are all among needKeepSourcePath's types; DOC, AUDIO and PHOTO keep their
     * source files and are never queued for deletion.
     */
    private boolean needDeleteSourcePath(int type) {
        return (type == TaskID.BackupTaskID.SETTING.getValue())
                || (type == TaskID.BackupTaskID.SYSTEM_UI.getValue())
                || (type == TaskID.BackupTaskID.LAUNCHER.getValue())
                || (type == TaskID.BackupTaskID.DESK_CLOCK.getValue())
                || (type == TaskID.BackupTaskID.LAUNCHER_SDK.getValue())
                || (type == TaskID.BackupTaskID.WeChat.getValue())    ;
    }

    private boolean needKeepSourcePath(int type) {
        return (type == TaskID.BackupTaskID.DOC.getValue())
                || (type == TaskID.BackupTaskID.AUDIO.getValue())
                || (type == TaskID.BackupTaskID.PHOTO.getValue())
                || (type == TaskID.BackupTaskID.SETTING.getValue())
                || (type == TaskID.BackupTaskID.SYSTEM_UI.getValue())
                || (type == TaskID.BackupTaskID.LAUNCHER.getValue())
                || (type == TaskID.BackupTaskID.DESK_CLOCK.getValue())
                || (type == TaskID.BackupTaskID.LAUNCHER_SDK.getValue())
                || (type == TaskID.BackupTaskID.WeChat.getValue());
    }

    /**
     * Stopping through the application context triggers onDestroy on a running instance.
     */
    public static void stopTransportService() {
        Intent intent = new Intent(AppGlobal.getInstance().getAppContext(), DataSendReceiveRestoreService.class);
        AppGlobal.getInstance().getAppContext().stopService(intent);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        Log.d("CloneDebug", "Service Destroyed");
        // Ends the running status first so the polling and lock runnables meet their exit
        // conditions.
        AppUtils.terminiateRunningStatus();
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        // Removes the pending hotspot stop and any other main-handler work.
        mHandler.removeCallbacksAndMessages(null);
        stopSendFileThread();
        unregisterReceiver(launcherRestoreReceiver);
        cancelBusinessNotification();
        // Callbacks and the static reference are dropped so late events cannot reach this
        // destroyed instance through them.
        mIJobExecuteListener = null;
        mReceiveProgressCallback = null;
        mService = null;
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
            Log.d(TAG, "onDestroy: this.mWakeLock.release()");
        }
        if (mScreenOnWakeLock.isHeld()) {
            mScreenOnWakeLock.release();
            Log.d(TAG, "onDestroy: this.mScreenOnWakeLock.release()");
        }
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
            Log.d(TAG, "onDestroy: this.mWifiLock.release()");
        }
        if (AppUtils.DEBUG_WJL) {
            if (wakelockHandler!=null)
                if (wakelockrunnable!=null)
                    wakelockHandler.removeCallbacks(wakelockrunnable);

        }
    }


    /**
     * 第三方app 恢复完成回调
     */
    private final BroadcastReceiver launcherRestoreReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ZLog.d(TAG, "onReceive: " + action);
            if ("com.syteza.launcher.RESTORE_RESULT".equals(action)) {
                boolean isFinish = intent.getBooleanExtra("result",false);
                ZLog.d(TAG, "onReceive: 恢复:" + isFinish);
                if (isFinish) {
                    Utilities.putInt(DataSendReceiveRestoreService.this, "com.lenovo.zui.clone.launcher.restore", 1);
                }
            }
        }
    };

    /**
     * Rebuilds with the current flag, so observer updates stay silent until
     * updateBusinessNotification(true) has been called.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public void updateBusinessNotification() {
        updateBusinessNotification(isNeedSendNotification);
    }

    /**
     * Runs on the main handler; the lambda's this is the service, passed to ClearUtil.
     */
    private Runnable stopTransferAndHotspotRunnable = () -> {
        ZLog.d(TAG, "do:stopTransferAndHotspotRunnable.");
        ClearUtil.stopTransferAndHotspot(this);

        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    };

    /**
     * Field initializers run before onCreate, so this handler already exists when onCreate posts
     * the lock runnable.
     */
    private Handler wakelockHandler = new Handler();
    private Runnable wakelockrunnable = null ;

    @SuppressLint("UnspecifiedImmutableFlag")
    public void updateBusinessNotification(boolean isNeedSend) {
        isNeedSendNotification = isNeedSend;
        if (isNeedSend) {
            //设置通知栏点击跳转
            Intent openAppIntent = getIntent(mNotificationAction);

            Bundle bundle = new Bundle();
            bundle.putBoolean("isFromService",true);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openAppIntent,
                    PendingIntent.FLAG_IMMUTABLE, bundle);

            final NotificationCompat.Builder builderXIAO = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                    .setContentTitle(mNotificationTitle).
                            setContentText(mNotificationContent).setContentIntent(pendingIntent).
                            setSmallIcon(R.mipmap.icon_app).

                            setAutoCancel(true).setOnlyAlertOnce(true).addExtras(bundle);

            // From Android 12 on, the foreground notification is shown immediately instead of
            // being deferred.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builderXIAO.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
            }

            final Notification notification = builderXIAO.build();

            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
            try {
                // Foreground start failures are logged, leaving the already-posted notification in
                // place.
                startForeground(NOTIFICATION_ID, notification);
            } catch (Exception e) {
                ZLog.e(TAG, "startForeground:" + e );
            }

        } else {
            cancelBusinessNotification();
        }

    }

    /**
     * Clears the flag so later plain updates stay silent, then removes the notification and leaves
     * the foreground.
     */
    public void cancelBusinessNotification() {
        isNeedSendNotification = false;
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        try {
            stopForeground(true);
        } catch (Exception e) {
            ZLog.e(TAG, "stopForeground:" + e);
        }
    }

    private void createNotificationChannel(NotificationManager notificationManager) {
        NotificationChannel oldChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL);
        // The channel is created only when absent, so an existing channel keeps its settings.
        if (oldChannel == null) {
            NotificationChannel channel =
                    new NotificationChannel(NOTIFICATION_CHANNEL,
                            NOTIFICATION_CHANNEL, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private Intent getIntent(String action) {
        Intent intent = null ;
        switch (action) {
            case ACTION_SEND:
                intent = new Intent(this, DataSendingActivity.class);
                break;
            case ACTION_RECEIVE:
            case ACTION_RESTORE:
                // 如果是恢复完成了，则恢复的时候需要进完成页面
                if (isRestoreFinished) {
                    intent = new Intent(this, FinishReceiveActivity.class);
                    intent.putExtra("isFromService",true);
                }else {
                    intent = new Intent(this, DataReceiveActivity.class);
                }
                break;
        }
        return intent;
    }

    /**
     * Counts entries in /proc/<pid>/fd for this process; an unreadable directory yields 0, which
     * lets the send throttle pass at once.
     */
    public static int getFdCount() {
        File dir = new File("/proc/" + android.os.Process.myPid() + "/fd");
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        return files.length;
    }
}
