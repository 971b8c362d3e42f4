/*
 * Receiving-side screen that brings up a local Wi-Fi hotspot and shows its QR code, network name
 * and password for another device. It starts WifiManagerService in the foreground, binds to it in
 * onStart and unbinds in onStop. checkCreateWifi asks the service for a hotspot only when three
 * conditions hold together: the service is bound, location is enabled, and location permission is
 * granted. The service connection, the permission helper and a location settings observer each
 * update one condition and rerun that check. A hotspot callback starts the presenter's server and
 * fills the QR views, and onStartConnect hands over to DeviceConnectActivity.
 */
package com.syteza.clone.ui.guide;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mmkv.MMKV;
import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.Executors;
import com.syteza.clone.baselib.Utilities;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.SocketWriteScheduler;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.frame.MessageDialogUtil;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.ClearUtil;
import com.syteza.clone.ui.R;
import com.syteza.clone.ui.UIHelper;
import com.syteza.clone.ui.WifiManagerService;
import com.syteza.clone.ui.multilanguage.DataItemBaseInfo;
import com.syteza.clone.ui.presenters.INewDeviceView;
import com.syteza.clone.ui.presenters.NewDevicePresenter;

import zui.app.MessageDialog;

public class NewDeviceActivity extends BaseActivity implements INewDeviceView, PermissionHelper.OnPermissionListener {
    private static final String TAG = "NewDeviceActivity";
    private TextView tvWiFiSSID;
    private TextView tvWiFiPSK;
    private ImageView ivQR;
    private ImageView ivLogo;
    private NewDevicePresenter mPresenter;
    /**
     * Set on connect and not cleared on unbind, so checks pair it with mBound.
     */
    private WifiManagerService mService;
    private boolean mBound = false;
    /**
     * QR bitmap built from the hotspot info. setWiFiInfo does nothing while it is null, so a
     * redraw before the hotspot starts leaves the views empty.
     */
    private Bitmap qr;
    /**
     * Hotspot info split on the separator: index 0 is shown as the network name, index 1 as the
     * password.
     */
    private String[] array;
    private PermissionHelper mPermissionHelper;

    /**
     * Set by onPermissionOk and refreshed by the location settings observer; checkCreateWifi
     * requires it.
     */
    private boolean mLocationOpen = false;
    private boolean mLocationPermissionGranted = false;
    /**
     * Set after the first OOBE hotspot attempt is handled, so later attempts go straight to the
     * service without another wait.
     */
    private boolean mHotspotHasDelayed = false;
    /**
     * Kept so that a repeated failure report does not open a second failure dialog while one is
     * showing.
     */
    private MessageDialog mCreateHotspotFailDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_device);
        mPresenter = registerPresenter(INewDeviceView.class, new NewDevicePresenter(this, this));
        initClickInstall();
        initBaseInfoFromOOBE();
        //start WifiManagerService in the foreground
        startForegroundService(new Intent(this, WifiManagerService.class));
        // The screen stays on while the QR code is displayed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //权限检查
        mPermissionHelper = new PermissionHelper(this, this);
        //是否同意隐私协议
        boolean hasAgreed = MMKV.defaultMMKV().getBoolean("user_agree_status", false);
        if (!hasAgreed) {
            // Without agreement, the tip is shown at once; permission requests wait for
            // onUserAgree or a later onResume.
            MessageDialog dialog = mPermissionHelper.showPermissionDialog();
            //启动时候从OOBE进来的时候需要处理一下权限弹框的全面屏适配问题
            if (dialog != null && Cache.getCache().isFromOOBE()) {
                dialog.getWindow().getDecorView().
                        setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }

        }
    }

    /**
     * Looks up the views and builds the install hint. The clickable span runs from where the click
     * text starts inside the formatted hint to the hint's end, and a tap opens InstallAppActivity.
     * LinkMovementMethod is needed for the span to receive taps.
     */
    private void initClickInstall() {
        TextView tvInstall = findViewById(R.id.tv_install);
        ivQR = findViewById(R.id.iv_qr);
        ivLogo = findViewById(R.id.iv_logo);
        tvWiFiSSID = findViewById(R.id.tv_wifi_ssid);
        tvWiFiPSK = findViewById(R.id.tv_wifi_psk);

        String click = getString(R.string.click_install);
        String tip = getString(R.string.old_version_tip, click);

        SpannableStringBuilder style = new SpannableStringBuilder(tip);
        style.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                ZLog.e(TAG, "install click");
                Intent intent = new Intent(NewDeviceActivity.this, InstallAppActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(NewDeviceActivity.this.getColor(R.color.click_install));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        }, tip.indexOf(click), tip.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        tvInstall.setText(style);
        tvInstall.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Runs only when entered from OOBE. After a disconnection it first resets transfer state, then
     * loads multi-language item info and seeds Cache as the receiver with the same values
     * MainActivity sets for a new device. It also clears the remote device name and type.
     */
    private void initBaseInfoFromOOBE(){
        //check from oobe
        if(!Cache.getCache().isFromOOBE()) {
            return;
        }

        if(getIntent().getBooleanExtra("DueToDisconnection",false)){
            ZLog.i(TAG,"DueToDisconnection true");
            // Reset failures are printed and ignored, so setup continues.
            try {
                ClearUtil.doAllResetAndClear(this);
                SocketWriteScheduler.getInstance().clear(true);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        DataItemBaseInfo.initData(this);

        //initTransferData
        Cache.getCache().setIsSender(false);
        Cache.getCache().setLeftSpace(Utilities.checkLeftSpace());
        Cache.getCache().setTabletDevice(Utilities.isTabletDevice(this));
        Cache.getCache().setWifiDevice(AppUtils.isWifiDevice(this));
        if(AppUtils.hasInstalled(this, "com.tencent.mm")) {
            Cache.getCache().setWeChatVersion(AppUtils.getAppVersion(this,"com.tencent.mm"));
        } else {
            Cache.getCache().setWeChatVersion(-1L);
        }
        Cache.getCache().setRemoteDeviceName(null);
        Cache.getCache().setRemoteDeviceType(null);
    }

    /**
     * Overlays the app logo on the QR and fills in the name and password. It is also called from
     * findViewsAndSetTheWorld, which refills the views from the stored qr and array.
     */
    void setWiFiInfo(){
        if(qr == null) {
            return;
        }
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_usage);
        Bitmap qr_logo = UIHelper.addLogo(qr,logo);
        ivQR.setImageBitmap(qr_logo);
        ivLogo.setVisibility(View.VISIBLE);
        tvWiFiSSID.setText(array[0]);
        tvWiFiPSK.setText(array[1]);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, WifiManagerService.class);
        // Binding leads to onServiceConnected, which runs the hotspot check. The observer watches
        // location providers, so turning location on can also trigger the check.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        getContentResolver().
                registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
                        false, mGpsMonitor);

    }

    @Override
    protected void onResume() {
        super.onResume();
        ZLog.d(TAG, "onResume: ");
        boolean hasAgree = MMKV.defaultMMKV().getBoolean("user_agree_status", false);
        // With agreement stored, permissions are checked again on every resume, and a grant
        // arrives in onPermissionOk.
        if (hasAgree) {
            //申请相关权限
            mPermissionHelper.checkPermission(true);
        }
    }

    @Override
    public void onBackPressed() {
        ZLog.d(TAG,"on back");
        // From OOBE, going back also stops the hotspot service before leaving.
        if(Cache.getCache().isFromOOBE()) {
            ZLog.d(TAG,"from oobe ,back to close");
            WifiManagerService.stopHotspotService();
        }
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Teardown mirrors onStart: a pending delayed hotspot start is removed, the hotspot
        // callback is detached from the service, mBound is cleared and the observer is
        // unregistered.
        mPresenter.dismiss();
        Executors.MAIN_EXECUTOR.getHandler().removeCallbacks(mCreateHotspotRunnable);
        unbindService(mServiceConnection);
        if(mService != null) {
            mService.setLocalHotspotCallback(null);
            mService.cancelNotification();
        }
        mBound = false;
        getContentResolver().unregisterContentObserver(mGpsMonitor);
    }




    @Override
    public void onStartConnect() {
        // Finishes after handing over, so this screen is not returned to.
        DeviceConnectActivity.startFromNew(this);
        finish();
    }

    /**
     * An already open soft AP ends the screen through a one-button dialog. Otherwise the hotspot
     * is requested only once all three gates hold, and because each source calls this method, the
     * last condition to arrive triggers creation.
     */
    private void checkCreateWifi() {
        if (AppUtils.isWifiApOpen(this)) {
            MessageDialogUtil.showOneButtonMessageDialog(this,R.string.already_open_soft_ap_tips,-1,1
            ,R.string.known,(dialog, which) -> finish());
        } else if (mBound && mLocationOpen && mLocationPermissionGranted) {
            createHotspot();
        }
    }

    /**
     * Outside OOBE, or after the first OOBE attempt, the service is asked directly. On the first
     * OOBE attempt, if hasEnteredFromOOBE is already true, the presenter shows a creating state
     * and the request waits 3000 ms through mCreateHotspotRunnable; otherwise the flag is marked
     * and the request goes out at once. In both branches mHotspotHasDelayed is then set.
     */
    private void createHotspot() {
        if (!Cache.getCache().isFromOOBE() || mHotspotHasDelayed) {
            mService.createLocalHotspot();
        } else {
            if (UIHelper.hasEnteredFromOOBE()) {
                mPresenter.showCreateHotspot();
                Executors.MAIN_EXECUTOR.getHandler().postDelayed(mCreateHotspotRunnable, 3000);
            } else {
                UIHelper.enterFromOOBE();
                mService.createLocalHotspot();
            }
            mHotspotHasDelayed = true;
        }
    }

    @Override
    protected void findViewsAndSetTheWorld() {
        initClickInstall();
        setWiFiInfo();
    }

    @Override
    public void onPermissionOk() {
        // Reaching this callback means permission was granted. Location is read now because it may
        // be off even with permission.
        mLocationPermissionGranted = true;

        LocationManager locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        mLocationOpen = locationManager.isLocationEnabled();

        checkCreateWifi();
    }

    @Override
    protected boolean needTitle() {
        return false;
    }

    @Override
    public void onUserAgree() {
        //申请相关权限
        mPermissionHelper.checkPermission(true);
    }

    /**
     * On connect, stores the service, marks it bound, attaches the hotspot callback, and then runs
     * the creation check.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            WifiManagerService.WifiManagerBinder binder = (WifiManagerService.WifiManagerBinder) service;
            mService = binder.getService();
            mBound = true;
            mService.setLocalHotspotCallback(localHotspotCallback);

            checkCreateWifi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; mService keeps its last value.
            mBound = false;
        }
    };

    /**
     * Acts only on reason 2, and only while the screen is alive, the service is bound and no
     * failure dialog is showing. With Wi-Fi enabled, it offers cancel, which finishes the screen,
     * or close WLAN, which asks the service to change Wi-Fi and retry. Other reasons are only
     * logged.
     */
    private void checkFail(int reason) {
        if(reason == 2
                && !isFinishing() && !isDestroyed()
                && !(mCreateHotspotFailDialog != null && mCreateHotspotFailDialog.isShowing())
                && mService != null&& mBound) {
            WifiManager wifiManager = mService.getWifiManager();
            if(wifiManager != null && wifiManager.isWifiEnabled()) {
                mCreateHotspotFailDialog = MessageDialogUtil.showMessageDialog(this, -1,
                        R.string.create_hotspot_fail_generic_tip, Menu.NONE, R.string.cancel, R.string.close_wlan, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NewDeviceActivity.this.finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mService != null && mBound) {
                            mService.changeWifiAndRetry();
                        }
                    }
                });
            }
        }
    }

    private final WifiManagerService.ILocalHotspotCallback localHotspotCallback = new WifiManagerService.ILocalHotspotCallback() {
        @Override
        public void onStarted(String info) {
            ZLog.d(TAG, "onCreateLocalWifi: " + info);
            mPresenter.createServer();
            qr = UIHelper.generateQr(info);
            array = info.split("_and_local_hotspot_");
            setWiFiInfo();
        }

        @Override
        public void onFailed(int i) {
            ZLog.d(TAG, "onCreateLocalWifi: onFailed.");
            checkFail(i);
        }

        @Override
        public void onStopped() {
            ZLog.d(TAG, "onCreateLocalWifi: onStopped.");
        }

    };

    /**
     * Dispatched on the main executor's handler, so the state update and the check run on the UI
     * thread.
     */
    private final ContentObserver mGpsMonitor = new ContentObserver(Executors.MAIN_EXECUTOR.getHandler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            LocationManager locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            mLocationOpen = locationManager.isLocationEnabled();

            checkCreateWifi();
        }
    };

    /**
     * Delayed OOBE start: hides the presenter's creating state, then asks for the hotspot; onStop
     * removes it if it is still pending.
     */
    private Runnable mCreateHotspotRunnable = () -> {
        mPresenter.dismiss();
        mService.createLocalHotspot();
    };
}
