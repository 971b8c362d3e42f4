/*
 * Runs as a bound, foreground Android service that starts a local-only Wi-Fi hotspot and reports
 * its SSID and pre-shared key to one weakly held callback. A client binds, gets the service
 * through WifiManagerBinder, registers an ILocalHotspotCallback, then calls createLocalHotspot.
 * The platform answers through mLocalOnlyHotspotCallback on the main looper, which stores the
 * reservation and forwards start, stop or failure to the client. mRequestDoing blocks duplicate
 * requests while one is pending, and a delayed handler message clears it after three seconds.
 * onStartCommand posts the notification and enters foreground mode, and onDestroy leaves it and
 * closes the reservation.
 */
package com.syteza.clone.ui;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.ActivityCompat;

import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.ui.guide.NewDeviceActivity;

import java.lang.ref.WeakReference;

/**
 * Create local hotspot
 */

public class WifiManagerService extends Service {

    private static final String TAG = "WifiManagerService";

    private static final String NOTIFICATION_CHANNEL = "wifi_local_hotspot";// 通知渠道 id
    private static final int NOTIFICATION_ID = 100;// 通知 id
    private WifiManager mWifiManager;
    private NotificationManager manager;

    private final IBinder mBinder = new WifiManagerBinder();
    private WifiHandler mHandler;

    /**
     * Set true only after startLocalOnlyHotspot returns without throwing, and cleared by
     * onStarted, onFailed or the three-second handler message; while it is true and no reservation
     * exists, createLocalHotspot makes no new request.
     */
    private boolean mRequestDoing = false;// 请求是否正在做处理中

    /**
     * Separator placed between the SSID and the pre-shared key in the string passed to
     * ILocalHotspotCallback.onStarted.
     */
    public static final String KEY_PRE = "_and_local_hotspot_";
    /**
     * Held weakly so the service does not keep the registered client alive; every use is guarded
     * by isValidHotspotCallback, so results for a collected callback are dropped without notice.
     */
    private WeakReference<ILocalHotspotCallback> mHotspotCallbackWeakReference;
    /**
     * Non-null only between onStarted and onStopped, onFailed or clear; clear closes it, which
     * releases the hotspot.
     */
    private WifiManager.LocalOnlyHotspotReservation mLocalOnlyHotspotReservation;
    private final WifiManager.LocalOnlyHotspotCallback mLocalOnlyHotspotCallback = new WifiManager.LocalOnlyHotspotCallback() {
        @Override
        public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
            super.onStarted(reservation);
            ZLog.d(TAG, "onStarted: ");
            // Stored before onLocalHotspotStart runs, because that method reads the SSID and key
            // from this field.
            mLocalOnlyHotspotReservation = reservation;
            onLocalHotspotStart();
            // Clearing the flag here, before the timeout fires, lets a new request go out as soon
            // as the reservation is later dropped.
            mRequestDoing = false;
        }

        @Override
        public void onFailed(int reason) {
            super.onFailed(reason);
            // A failed start leaves no reservation, and clearing the flag below allows an
            // immediate retry.
            mLocalOnlyHotspotReservation = null;
            ZLog.d(TAG, "onFailed: " + reason);
            // 回调出去
            if (isValidHotspotCallback())
                mHotspotCallbackWeakReference.get().onFailed(reason);
            mRequestDoing = false;
        }

        @Override
        public void onStopped() {
            super.onStopped();
            // Unlike onFailed, this does not touch mRequestDoing, since no request is pending once
            // a hotspot has started.
            mLocalOnlyHotspotReservation = null;
            ZLog.d(TAG, "onStopped: ");
            if (isValidHotspotCallback()) {
                mHotspotCallbackWeakReference.get().onStopped();
            }
        }
    };

    /**
     * Builds the key as SSID + KEY_PRE + preSharedKey; for SSID AP_1 and key abcd the client gets
     * AP_1_and_local_hotspot_abcd. Both callers make sure the reservation is non-null first.
     */
    private void onLocalHotspotStart() {
        if (isValidHotspotCallback()) {
            String key = mLocalOnlyHotspotReservation.getWifiConfiguration().SSID + KEY_PRE
                    + mLocalOnlyHotspotReservation.getWifiConfiguration().preSharedKey;
            //将热点的SSID与密码拼接为Key
            mHotspotCallbackWeakReference.get().onStarted(key);
        }
    }

    private boolean isValidHotspotCallback() {
        return mHotspotCallbackWeakReference != null && mHotspotCallbackWeakReference.get() != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ZLog.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 设置 service 前台模式
        setForeground();
        // With START_NOT_STICKY the system does not recreate the service after killing it, so a
        // client has to start it and request the hotspot again.
        return START_NOT_STICKY;
    }

    /**
     * Tapping the notification opens NewDeviceActivity; the channel is created before notify
     * because from Android 8.0 a notification posted to a missing channel is not shown.
     */
    private void setForeground() {
        //点击通知 进入 NewDeviceActivity
        Intent notificationIntent = new Intent(WifiManagerService.this, NewDeviceActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(WifiManagerService.this, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);

        manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(manager);
        //创建通知 显示在通知栏
        Notification.Builder builder = new Notification.Builder(WifiManagerService.this, NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.wifi_notification_title)) // 通知标题
                .setContentText(getString(R.string.wifi_notification_message)) // 通知内容
                .setContentIntent(pendingIntent) // 点击通知时，跳转到 NewDeviceActivity
                .setSmallIcon(R.drawable.ic_baseline_perm_scan_wifi_24)
                .setAutoCancel(true); // 点击通知栏后通知消失
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 this shows the foreground notification at once instead of letting
            // the system defer it.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        Notification notification = builder.build();// 获取构建好的 Notification

        // 发送通知并开启前台服务
        manager.notify(NOTIFICATION_ID, notification);
        // If startForeground throws, the error is only logged: the service keeps running without
        // foreground status while the notification posted above stays visible.
        try {
            startForeground(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            ZLog.e(TAG, "setForeground:", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ZLog.d(TAG, "onDestroy");
        // Leaves foreground mode and removes the notification, then closes the reservation so the
        // hotspot ends with the service.
        stopForeground(true);
        clear();
    }

    /**
     * 取消通知
     */
    public void cancelNotification() {
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
        try {
            stopForeground(true);
        } catch (Exception e) {
            ZLog.e(TAG, "stopForeground:" + e);
        }
    }

    /**
     * 开启创建热点
     */
    public void createLocalHotspot() {
        if (mHandler == null) {
            // Bound to the main looper, so the platform callbacks and the timeout message run one
            // at a time on the main thread.
            mHandler = new WifiHandler(Looper.getMainLooper(), this);
            ZLog.d(TAG, "create handler");
        } else {
            ZLog.d(TAG, "handler had");
        }

        if (mWifiManager == null) {
            mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            ZLog.d(TAG, "create wifi manager");
        } else {
            ZLog.d(TAG, "wifi manager had");
        }
        //未授予 ACCESS_FINE_LOCATION 权限则不创建热点
        if (ActivityCompat.checkSelfPermission(WifiManagerService.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the method returns silently, and no callback fires.
            return;
        }

        // Three cases: with no reservation and no pending request a new request is made; with a
        // reservation the key is replayed; with a request pending nothing happens and the result
        // arrives through the callback.
        if (mLocalOnlyHotspotReservation == null && !mRequestDoing) {
            //检查定位是否开启
            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);

            if (!locationManager.isLocationEnabled()) {
                ZLog.e(TAG, "定位功能未开启");
                // Location turned off also ends the call without any callback to the client.
                return;
            }
            ZLog.d(TAG, "create wifi hotspot");
            // A thrown exception is reported through onFailed, and no request is marked pending.
            try {
                // Results come back through mLocalOnlyHotspotCallback on mHandler's looper.
                mWifiManager.startLocalOnlyHotspot(mLocalOnlyHotspotCallback, mHandler);
            } catch (Exception e) {
                e.printStackTrace();
                if (isValidHotspotCallback())
                    mHotspotCallbackWeakReference.get().onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC);
                return;
            }
            // 开始创建热点，回调返回结果
            mRequestDoing = true;
            // Removing any earlier timer first means only the latest request's 3000 ms window
            // counts before mRequestDoing is cleared.
            mHandler.removeMessages(WifiHandler.MSG_REQUEST_CREATE_HOTSPOT);
            mHandler.sendEmptyMessageDelayed(WifiHandler.MSG_REQUEST_CREATE_HOTSPOT, 3000);
        } else {
            // 已经创建的 直接调用接口
            ZLog.d(TAG, "wifi hotspot had");
            if (mLocalOnlyHotspotReservation != null) {
                onLocalHotspotStart();
            } else {
                ZLog.d(TAG, "wait for");
                // 有请求但还没回来
            }
        }
        // mHandler 3s  主动释放掉 mRequestDoing
    }

    public void setLocalHotspotCallback(ILocalHotspotCallback callback) {
        // Replaces any earlier callback; register before createLocalHotspot, or a result that
        // arrives first is lost, though a later createLocalHotspot call replays an existing key.
        mHotspotCallbackWeakReference = new WeakReference<>(callback);
    }

    private void createNotificationChannel(NotificationManager manager) {
        //设置通知渠道  Android 8.0 开始
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only once; its id doubles as its visible name, and the null
            // sound keeps it silent.
            if (manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                        NOTIFICATION_CHANNEL, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Holds the service weakly so a pending delayed message does not keep a destroyed service in
     * memory.
     */
    private static class WifiHandler extends Handler {

        private static final int MSG_REQUEST_CREATE_HOTSPOT = 1;
        private WeakReference<WifiManagerService> mService;

        public WifiHandler(Looper looper, WifiManagerService wifiManagerService) {
            super(looper);
            mService = new WeakReference<>(wifiManagerService);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_REQUEST_CREATE_HOTSPOT) {
                if (mService != null && mService.get() != null) {
                    // 3s time remove mRequestDoing
                    mService.get().mRequestDoing = false;
                }
            }
        }
    }

    private void clear() {
        if (mLocalOnlyHotspotReservation != null) {
            try {
                // A failing close is only logged, and the field is nulled in either case so a
                // later createLocalHotspot starts a fresh request.
                mLocalOnlyHotspotReservation.close();
            } catch (Exception e) {
                ZLog.e(TAG, e.getMessage());
            }
            mLocalOnlyHotspotReservation = null;
        }
    }

    /**
     * Static and based on the application context, so it can be called without a service instance;
     * per Android rules a still-bound service lives on until its clients unbind.
     */
    public static void stopHotspotService() {
        // Stop WifiManagerService.
        Intent serviceIntent = new Intent(AppGlobal.getInstance().getAppContext(), WifiManagerService.class);
        AppGlobal.getInstance().getAppContext().stopService(serviceIntent);
    }

    /**
     * If createLocalHotspot has never run, mWifiManager is null and Wi-Fi is left as it is;
     * createLocalHotspot then creates the manager and makes the request.
     */
    public void changeWifiAndRetry() {
        // 关闭 WIFI 后热点重试一次
        if (mWifiManager != null)
            mWifiManager.setWifiEnabled(false);
        createLocalHotspot();
    }

    public WifiManager getWifiManager() {
        return mWifiManager;
    }

    /**
     * onStarted gets the key built by onLocalHotspotStart; onFailed gets the platform reason code,
     * or ERROR_GENERIC when the start call throws.
     */
    public interface ILocalHotspotCallback {

        void onStarted(String key);

        void onStopped();

        void onFailed(int reason);
    }

    /**
     * Returns the service object itself, which works only for clients in the same process.
     */
    public class WifiManagerBinder extends Binder {
        public WifiManagerService getService() {
            return WifiManagerService.this;
        }
    }

}
