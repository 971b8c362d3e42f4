/*
 * Runs the connection step of a device-to-device transfer and reports CONNECTING, CONNECT_SUCCESS
 * or CONNECT_FAILED to the views. On the new device it reports success after a delay, turns on
 * backup if permission allows, and waits for the other side's check-data callback. On the other
 * device it splits the Wi-Fi content into SSID and passphrase, makes sure Wi-Fi is on, and joins
 * that hotspot. It joins either through a ConnectivityManager network request or through the
 * legacy WifiConfiguration API, checked after one second. Once the network is available and its
 * link is fast enough, it binds the process to it and connects through IDeviceConnect. Timeouts
 * and retries are posted on mHandler and cleared in onDestroy.
 */
package com.syteza.clone.ui.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.syteza.clone.baselib.Executors;
import com.syteza.clone.baselib.Utilities;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.contracts.IAppBackup;
import com.syteza.clone.contracts.IDeviceConnect;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.frame.MessageDialogUtil;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.R;
import com.syteza.clone.ui.UIHelper;

import java.util.List;

import zui.app.MessageDialog;

public class DeviceConnectPresenter extends AbstractDeviceConnectPresenter {
    private static final String TAG = "DeviceConnectPresenter";

    /**
     * Intent extra keys read by init: new-device flag, hotspot content string, and whether the
     * content was typed by the user.
     */
    public final static String KEY_NEW_DEVICE = "key_new_device";
    public final static String KEY_WIFI_CONTENT = "key_wifi_content";
    public final static String KEY_WIFI_USER_INPUT = "key_wifi_user_input";

    /**
     * Status values passed to refreshConnectStatus on the views.
     */
    public static final int CONNECTING = 0;
    public static final int CONNECT_SUCCESS = 1;
    public static final int CONNECT_FAILED = 2;

    private final static long CONNECT_COMPLETION_DELAY = 500;
    private final static long NEW_DEVICE_CONNECT_DELAY = 800;
    private final static long RETRY_DELAY = 3000;

    private final static int MAX_RETRY_TIMES = 2;
    private final static int TIMEOUT_INTERVAL = 15000;
    private final static int CHECK_OLD_WIFI_DELAY = 1000;

    /**
     * The only retry reason mRetryRunnable acts on; mRetryReason holds -1 when no reason is
     * pending.
     */
    private static final int RETRY_REASON_LOW_SPEED = 0;

    private boolean mNewDevice = false;
    private int mConnectStatus = CONNECTING;
    private String mWifiContent;
    /**
     * Counts reconnect attempts made by mRetryRunnable; with MAX_RETRY_TIMES 2, the third
     * low-speed result shows the dialog instead of reconnecting.
     */
    private int mRetryTimes = 0;
    /**
     * SSID part of the content. It is matched with contains() because WifiInfo.getSSID returns the
     * name wrapped in quotes.
     */
    private String mRequestSSID;
    /**
     * Set just before connect() and cleared by onUnavailable; the delayed check in checkWifi reads
     * it to decide whether the legacy path is needed.
     */
    private boolean mHasConnect = false;
    private int mRetryReason = -1;
    private MessageDialog mRetryDialog;

    /**
     * Marks the connection successful. It is posted delayed from init and may also be run directly
     * by waitForOldDeviceCheckingData, whichever comes first.
     */
    private final Runnable mNewDeviceRefreshRunnable = () -> {
        mConnectStatus = CONNECT_SUCCESS;
        refreshConnect();
    };

    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private boolean isUserInput;
    private OldDeviceScanCallback mOldDeviceScanCallback;
    /**
     * Main-thread handler for timeouts and retries, so they run on the UI thread; onDestroy clears
     * everything posted here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * In the user-input flow a timeout goes to the callback so the caller can react, and no dialog
     * is shown.
     */
    private Runnable mUserInputConnectTimeout = () -> {
        if (mOldDeviceScanCallback != null) {
            mOldDeviceScanCallback.onCheckFailed(mRequestSSID);
        }
        ZLog.d(TAG, "mUserInputConnectTimeout.");
    };
    /**
     * In the barcode flow a timeout shows a dialog whose button finishes the activity.
     */
    private Runnable mScanBarcodeConnectTimeout = () -> {
        MessageDialogUtil.showOneButtonMessageDialog(context, R.string.wifi_connect_timeout,
                -1, 1, R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (context != null && context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                });
        ZLog.d(TAG, "mScanBarcodeConnectTimeout.");
    };

    /**
     * Runs RETRY_DELAY after a low-speed 5 GHz link. It first reconnects up to MAX_RETRY_TIMES;
     * after that it either connects anyway or asks the user.
     */
    private Runnable mRetryRunnable = () -> {
        if (mRetryTimes < MAX_RETRY_TIMES) {
            ZLog.d(TAG, "retry connect");
            mRetryTimes++;
            // Unbinds the process from the slow network before checkWifi starts a fresh attempt.
            getConnectivityManager().bindProcessToNetwork(null);
            checkWifi();
        } else {
            ZLog.d(TAG, "retry times over");
            mHandler.removeCallbacks(mUserInputConnectTimeout);
            mHandler.removeCallbacks(mScanBarcodeConnectTimeout);
            if (mRetryReason == RETRY_REASON_LOW_SPEED) {
                // Reset so a later run without a new low-speed result goes to the log branch
                // instead of showing a second dialog.
                mRetryReason = -1;

                if (mRetryDialog != null && mRetryDialog.isShowing()) {
                    return;
                }

                // If this SSID was already retried once in an earlier session, connect without
                // asking again.
                if (!checkNeedRetryConnect(mRequestSSID)) {
                    mHasConnect = true;
                    connect();
                    return;
                }

                // Records the SSID and bumps its retry count in Cache. Example: the first dialog
                // raises the count from 0 to 1, so a later low-speed result on the same SSID makes
                // checkNeedRetryConnect return false and connects directly.
                Cache.WifiSSIDInfo wifiSSIDInfo = Cache.getCache().getWifiSSIDInfo();
                if (wifiSSIDInfo == null) {
                    wifiSSIDInfo = new Cache.WifiSSIDInfo();
                    Cache.getCache().setWifiSSIDInfo(wifiSSIDInfo);
                }
                wifiSSIDInfo.setSsid(mRequestSSID);
                wifiSSIDInfo.setRetryConnectTimes(wifiSSIDInfo.getRetryConnectTimes() + 1);

                // The first listener finishes the activity; the second accepts the slow link and
                // connects.
                mRetryDialog = MessageDialogUtil.showMessageDialog(context, -1, R.string.hotspot_connect_low_speed,
                        0, R.string.reconnect, R.string.continue_clone,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (context != null && context instanceof Activity) {
                                    ((Activity) context).finish();
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mHasConnect = true;
                                connect();
                            }
                        });
                if (mRetryDialog != null) {
                    // Forces the user to pick one of the two buttons.
                    mRetryDialog.setCanceledOnTouchOutside(false);
                }
            } else {
                ZLog.d(TAG, "invalid retry reason " + mRetryReason);
            }
        }
    };

    public DeviceConnectPresenter(BaseActivity context, IDeviceConnectView... views) {
        super(context, views);
    }

    /**
     * Reports CONNECTING first, then branches on the new-device flag. A scan callback is kept only
     * for user-typed content, so only that flow gets failure callbacks.
     */
    public void init(Intent intent, OldDeviceScanCallback scanCallback) {
        mNewDevice = intent.getBooleanExtra(KEY_NEW_DEVICE, false);

        mConnectStatus = CONNECTING;
        refreshConnect();

        if (mNewDevice) {
            // Posted on the executor's handler, not mHandler, which is why onDestroy removes it
            // separately.
            Executors.UI_HELPER_EXECUTOR.getHandler().postDelayed(mNewDeviceRefreshRunnable, NEW_DEVICE_CONNECT_DELAY);
            if (Utilities.hasBackupPermission(context, context.getPackageName())) {
                AppGlobal.getInstance().getApi(IAppBackup.class).backupEnable(true);
            }
            waitForOldDeviceCheckingData();
        } else {
            mWifiContent = intent.getStringExtra(KEY_WIFI_CONTENT);
            isUserInput = intent.getBooleanExtra(KEY_WIFI_USER_INPUT, false);
            if (!isUserInput) {
                scanCallback = null;
            }
            mOldDeviceScanCallback = scanCallback;
            checkWifiByContent(mWifiContent, mOldDeviceScanCallback);
        }
    }

    /**
     * Replaces the content and callback, then runs the whole Wi-Fi check again.
     */
    public void checkWifiByContent(String content, OldDeviceScanCallback callback) {
        mOldDeviceScanCallback = callback;
        mWifiContent = content;
        checkWifi();
    }

    /**
     * Clears cached retry info so the next session starts without a recorded retry. Resolves the
     * server IP through UIHelper and calls IDeviceConnect.connect with 8000; only its success
     * callback is handled here.
     */
    private void connect() {
        Cache.getCache().setWifiSSIDInfo(null);
        String ip = UIHelper.getServerIp((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        ZLog.d(TAG, "connect start");
        AppGlobal.getInstance().getApi(IDeviceConnect.class).connect(() -> {
            ZLog.d(TAG, "connect success");
            mConnectStatus = CONNECT_SUCCESS;
            refreshConnect();
        }, ip, 8000);
    }

    public boolean isNewDevice() {
        return mNewDevice;
    }

    private void refreshConnect() {
        refreshConnectStatus(mConnectStatus);
    }

    /**
     * If the delayed success runnable has not fired yet, it is run now, and checkDataComplete is
     * held back CONNECT_COMPLETION_DELAY so the view sees success before completion.
     */
    public void waitForOldDeviceCheckingData() {
        AppGlobal.getInstance().getApi(IDeviceConnect.class).waitForOldDeviceCheckData(() -> {
                    if (mConnectStatus != CONNECT_SUCCESS) {
                        mNewDeviceRefreshRunnable.run();
                        Executors.UI_HELPER_EXECUTOR.getHandler().postDelayed(() -> checkDataComplete(), CONNECT_COMPLETION_DELAY);
                    } else {
                        checkDataComplete();
                    }
                }
        );
    }

    /**
     * If Wi-Fi is off, it tries to enable it; a false result shows a dialog that finishes the
     * activity. With backup permission or the old-API flag it only listens for the hotspot and
     * checks after CHECK_OLD_WIFI_DELAY. Otherwise it requests the network with a specifier.
     */
    private void checkWifi() {
        boolean openWifi = true;
        WifiManager wifiManager = getWifiManager();
        if (!wifiManager.isWifiEnabled()) {
            ZLog.w(TAG, "wifi not open");
            openWifi = wifiManager.setWifiEnabled(true);
            ZLog.d(TAG, " open result=" + openWifi);
        }
        if (openWifi) {
            if (Utilities.hasBackupPermission(context, context.getPackageName())
                    || AppGlobal.getInstance().isUseOldWifiApiConnection()) {
                connectWifi(mWifiContent, false);
                // If the network callback has not matched the requested hotspot by then, fall back to the legacy API
                mHandler.postDelayed(() -> {
                            // Falls back to the legacy API when no connection was made or no
                            // connection info exists.
                            if (!mHasConnect || getWifiManager().getConnectionInfo() == null ) {
                                checkWifiOld();
                            } else {
                                String ssid = getWifiManager().getConnectionInfo().getSSID();
                                ZLog.d(TAG, "connect " + ssid + "  request=" + mRequestSSID);
                                if (ssid == null || !ssid.contains(mRequestSSID)) {
                                    checkWifiOld();
                                } else {
                                    ZLog.d(TAG, "wifi match");
                                    // Returns early so no timeout is armed once the hotspot is
                                    // joined.
                                    return;
                                }
                            }
                            // Arms the 15 s timeout matching how the content arrived.
                            if (isUserInput) {
                                mHandler.postDelayed(mUserInputConnectTimeout, TIMEOUT_INTERVAL);
                            } else {
                                mHandler.postDelayed(mScanBarcodeConnectTimeout, TIMEOUT_INTERVAL);
                            }
                        }
                        , CHECK_OLD_WIFI_DELAY);
            } else {
                connectWifi(mWifiContent, true);
            }
        } else {
            MessageDialogUtil.showOneButtonMessageDialog(context, R.string.please_open_wifi, -1, 1, R.string.sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (context != null && context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            });
        }
    }

    /**
     * Content has the form SSID, then "_and_local_hotspot_", then passphrase. mRequestSSID is set
     * even without a passphrase part, but no request is made then.
     */
    public void connectWifi(String wifiContent, boolean fromScanBarcode) {
        NetworkRequest.Builder builder = null;
        if (!TextUtils.isEmpty(wifiContent)) {
            String[] strings = wifiContent.split("_and_local_hotspot_");
            mRequestSSID = strings[0];
            if (strings.length > 1) {
                builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                // Default requests need internet capability; removing it lets a local-only hotspot
                // match.
                builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                // Only the barcode path pins SSID and passphrase; the other path matches any Wi-Fi
                // network and relies on the SSID check in onAvailable.
                if (fromScanBarcode) {
                    WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                            .setSsid(strings[0])
                            .setWpa2Passphrase(strings[1])
                            .build();
                    builder.setNetworkSpecifier(specifier);
                }
                // AppGlobal owns the system callback; this listener receives what it reports.
                AppGlobal.getInstance().setOnNetworkCallback(mOnNetworkCallback);
                if (fromScanBarcode) {
                    // requestNetwork asks the system to bring the network up, while
                    // registerNetworkCallback only listens for networks that appear.
                    getConnectivityManager().requestNetwork(builder.build(), AppGlobal.getInstance().getNetworkCallback());
                } else {
                    getConnectivityManager().registerNetworkCallback(builder.build(), AppGlobal.getInstance().getNetworkCallback());
                }
            }
        }
    }


    /**
     * Receives availability events for the requested Wi-Fi network and decides whether to connect,
     * retry or give up.
     */
    private final AppGlobal.OnNetworkCallback mOnNetworkCallback = new AppGlobal.OnNetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            ZLog.d(TAG, "onAvailable");

            String ssid = getWifiManager().getConnectionInfo().getSSID();
            ZLog.d(TAG, "connect " + ssid + "  request=" + mRequestSSID);
            // A null SSID is not rejected; only a non-null name lacking the requested SSID is.
            if (ssid != null && !ssid.contains(mRequestSSID)) {
                ZLog.w(TAG, "wifi not match");
                return;
            }

            // Binding sends the process's traffic over the hotspot, which is needed because the
            // hotspot has no internet and would not be the default network.
            boolean result = getConnectivityManager().bindProcessToNetwork(network);
            ZLog.d(TAG, "bind process result=" + result);
            mHandler.removeCallbacks(mUserInputConnectTimeout);
            mHandler.removeCallbacks(mScanBarcodeConnectTimeout);

            WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
            int frequency = wifiInfo.getFrequency();
            Log.d(TAG, "onAvailable: frequency = " + frequency);
            // Frequency is in MHz, so this tests for the 5 GHz band. Example: 5180 MHz at 300 Mbps
            // schedules a retry, while 2437 MHz connects at any speed.
            if (frequency >= 5000) {
                int speed;
                // Transmit link speed exists from Android Q; older versions use the combined link
                // speed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    speed = wifiInfo.getTxLinkSpeedMbps();
                } else {
                    speed = wifiInfo.getLinkSpeed();
                }
                Log.d(TAG, "onAvailable: speed=" + speed);
                if (speed < 400) {
                    mRetryReason = RETRY_REASON_LOW_SPEED;
                    Log.d(TAG, "onAvailable: tx link speed mbps too small, speed=" + speed);
                    mHandler.postDelayed(mRetryRunnable, RETRY_DELAY);
                    return;
                }
            }

            mHasConnect = true;
            connect();
        }

        @Override
        public void onUnavailable() {
            mHasConnect = false;
            if (isUserInput) {
                if (mOldDeviceScanCallback != null) {
                    mOldDeviceScanCallback.onCheckFailed(mRequestSSID);
                }
                ZLog.d(TAG, "onUnavailable isUserInput return.");
                return;
            }
            MessageDialogUtil.showOneButtonMessageDialog(context, R.string.wifi_connect_cancel, -1,
                    1, R.string.sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (context != null && context instanceof Activity) {
                                ((Activity) context).finish();
                            }
                        }
                    });

        }
    };

    /**
     * Lazily fetched from the application context and cached.
     */
    public WifiManager getWifiManager() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }

    public ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    /**
     * Legacy join. SSID and key are wrapped in quotes as WifiConfiguration expects, and any saved
     * entry for the SSID is removed before adding. If adding fails and the old-API flag is off, it
     * falls back to requestNetwork.
     */
    private void checkWifiOld() {
        if (TextUtils.isEmpty(mWifiContent)) {
            return;
        }
        String[] strings = mWifiContent.split("_and_local_hotspot_");
        if (strings.length < 2) {
            return;
        }
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = "\"" + strings[0] + "\"";
        wifiConfiguration.preSharedKey = "\"" + strings[1] + "\"";
        wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
        UIHelper.removeSaveNetwork(getWifiManager(), strings[0]);
        int netId = getWifiManager().addNetwork(wifiConfiguration);
        if (netId == -1) {
            ZLog.w(TAG, "add network fail ");
            if (!AppGlobal.getInstance().isUseOldWifiApiConnection()) {
                connectWifi(mWifiContent, true);
            }
            if (isUserInput) {
                mHandler.removeCallbacks(mUserInputConnectTimeout);
            }
            return;
        }
        // Passing true disables other networks so the device attempts this one.
        boolean enResult = getWifiManager().enableNetwork(netId, true);
        ZLog.d(TAG, "enable network " + enResult);

    }

    private ScanResult getMatchScanResult(String ssid) {
        List<ScanResult> scanResults = getWifiManager().getScanResults();
        for (ScanResult result : scanResults) {
            if (!TextUtils.equals(ssid, result.SSID)) {
                continue;
            }
            return result;
        }
        return null;
    }

    /**
     * Removes runnables from both handlers and detaches the network listener so late events no
     * longer reach this presenter; also closes the retry dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Executors.UI_HELPER_EXECUTOR.getHandler().removeCallbacks(mNewDeviceRefreshRunnable);
        AppGlobal.getInstance().setOnNetworkCallback(null);
        mHandler.removeCallbacksAndMessages(null);
        if (mRetryDialog != null && mRetryDialog.isShowing()) {
            mRetryDialog.dismiss();
        }
    }

    /**
     * Returns false only when the cached SSID is contained in the requested one and has been
     * retried at least once. No cache, or a different SSID, returns true.
     */
    private boolean checkNeedRetryConnect(String requestSSID) {
        Cache.WifiSSIDInfo wifiSSIDInfo = Cache.getCache().getWifiSSIDInfo();
        if (wifiSSIDInfo == null) {
            return true;
        }

        if (requestSSID != null && requestSSID.contains(wifiSSIDInfo.getSsid())
                && wifiSSIDInfo.getRetryConnectTimes() >= 1) {
            return false;
        }

        return true;
    }

    /**
     * Receives the requested SSID when the user-input connection fails or times out.
     */
    public interface OldDeviceScanCallback {
        void onCheckFailed(String requestSSID);
    }
}
