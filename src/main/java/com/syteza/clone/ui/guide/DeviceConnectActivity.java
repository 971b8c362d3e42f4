/*
 * Runs the connection screen for a device clone. It is started through startFromNew or
 * startFromOld, whose intent extras go to the presenter's init. The presenter then reports
 * progress through refreshConnectStatus: 0 means connecting, 1 means connected, and anything else
 * means failed. When the presenter reports a new device, a connected status shows a wait dialog
 * that cannot be dismissed and asks IDeviceConnect for the file list; checkDataComplete then opens
 * the receive page. On the other side it opens the data selection page, or offers to resume when a
 * cached selection parses. findViewsAndSetTheWorld rebinds the views and replays the last status
 * with mReplaying set, so that steps which start requests or pages do not run twice.
 */
package com.syteza.clone.ui.guide;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.TransferDatabaseHelper;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.IDeviceConnect;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.frame.MessageDialogUtil;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.DataCheckActivity;
import com.syteza.clone.ui.DataReceiveActivity;
import com.syteza.clone.ui.DataSendingActivity;
import com.syteza.clone.ui.R;
import com.syteza.clone.ui.UIHelper;
import com.syteza.clone.ui.data.TransferDataCenter;
import com.syteza.clone.ui.presenters.DeviceConnectPresenter;
import com.syteza.clone.ui.presenters.IDeviceConnectView;
import com.syteza.clone.ui.widget.ConnectPointView;

import java.util.List;

import zui.app.MessageDialog;
import zui.app.ProgressDialogX;

public class DeviceConnectActivity extends BaseActivity implements IDeviceConnectView {
    private static final String TAG = "DeviceConnectActivity";
    private TextView mTitleView;
    private StartActivityHelper mStartActivityHelper;
    private DeviceConnectPresenter mPresenter;
    private WifiReceiver wifiReceiver;
    private ConnectPointView mConnectPointView;
    private MessageDialog mManualInputDialog;
    private TextView newDeviceNameTv;
    private TextView oldDeviceNameTv;
    private ImageView oldDeviceImagev;
    private ImageView newDeviceImagev;
    /**
     * Last status handed to refreshConnectStatus, kept so findViewsAndSetTheWorld can replay it;
     * its default of 0 makes a replay before any report show "connecting".
     */
    private int connectStatus;
    private ProgressDialogX mWaitingProcessDialog;
    /**
     * Created anew by each reStartDataCheck call, so only the latest thread is kept; onDestroy
     * quits it if it is still alive.
     */
    private HandlerThread mHandlerThread;
    /**
     * Set true only by a status other than 0 or 1; while true, back leaves at once instead of
     * asking for confirmation.
     */
    private boolean isConnectFailed = false;
    /**
     * True only for the duration of the synchronous replay call in findViewsAndSetTheWorld.
     */
    private boolean mReplaying = false;

    /**
     * Being static, it holds no reference to the activity; it writes every received action to the
     * log, and for Wi-Fi state changes also the state extra, read as 0 when absent.
     */
    private static class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ZLog.d(TAG, "onReceive: " + intent);
            String action = intent.getAction();
                    if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    }
                    else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                        ZLog.d(TAG, "wifi " + state);
                    }
        }
    }


    /**
     * Views are found before initDeviceInfo touches them, and the presenter is initialised before
     * initDeviceInfo asks it isNewDevice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_connect);
        initPage();
        mStartActivityHelper = new StartActivityHelper(this);
        getLifecycle().addObserver(mStartActivityHelper);

        mPresenter = registerPresenter(IDeviceConnectView.class,
                new DeviceConnectPresenter(this, this));

        // mCallback is assigned by the instance initializer below, which runs during construction,
        // so it is already non-null here.
        mPresenter.init(getIntent(), mCallback);
        AppGlobal.getInstance().getApi(IDeviceConnect.class).registerActivityLifecycle();
        initDeviceInfo();
    }

    /**
     * Puts this device's cached name under the slot for its own role, new or old; the image
     * becomes the phone icon unless the cached type is "pad", otherwise the layout's image stays.
     */
    private void initDeviceInfo() {
        //设备图标和名称
        if (mPresenter.isNewDevice()) {
            if (newDeviceNameTv != null) {
                newDeviceNameTv.setText(Cache.getCache().getDeviceName());
                if (!"pad".equals(Cache.getCache().getDeviceType())) {
                    newDeviceImagev.setImageResource(R.mipmap.device_phone);
                }
            }
        } else {
            if (oldDeviceNameTv != null) {
                oldDeviceNameTv.setText(Cache.getCache().getDeviceName());
                if (!"pad".equals(Cache.getCache().getDeviceType())) {
                    oldDeviceImagev.setImageResource(R.mipmap.device_phone);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop: a receiver is registered on every start and removed on every stop,
        // since unregisterReceiver throws for a receiver that is not registered.
        registerNetwork();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterNetwork();
    }

    private void registerNetwork() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // A fresh receiver per start; unregisterNetwork clears the field again.
        wifiReceiver = new WifiReceiver();
        registerReceiver(wifiReceiver, intentFilter);
    }

    private void unregisterNetwork() {
        unregisterReceiver(wifiReceiver);
        wifiReceiver = null;
    }

    public static void startFromNew(Context context) {
        Intent intent = new Intent(context, DeviceConnectActivity.class);
        intent.putExtra("key_new_device", true);
        context.startActivity(intent);
    }

    /**
     * wifiContent and the flag telling whether the user typed it travel as extras for the
     * presenter's init.
     */
    public static void startFromOld(Context context, String wifiContent,
                                    boolean isUserInputWifiInfo) {
        Intent intent = new Intent(context, DeviceConnectActivity.class);
        intent.putExtra("key_new_device", false);
        intent.putExtra("key_wifi_content", wifiContent);
        intent.putExtra("key_wifi_user_input", isUserInputWifiInfo);
        context.startActivity(intent);
    }

    /**
     * Called with an SSID to ask the user for that network's password; it is passed both to init
     * and to every retry, so each further failure reopens the dialog.
     */
    private DeviceConnectPresenter.OldDeviceScanCallback mCallback;

    {
        mCallback = (ssid) -> {
            // Once the activity is ending, no dialog is shown, since its window would already be
            // going away.
            if (isDestroyed() || isFinishing()) {
                ZLog.d(TAG, "OldDeviceScanCallback:onCheckFailed isDestroyed or isFinishing.");
                return;
            }
            showOnWifiNotConnectDialog(ssid);
        };
    }

    /**
     * Latest text of the password editor, updated on every change; it is null until the user
     * types.
     */
    private String pwdStr;

    /**
     * Cancel finishes the whole activity; Connect retries with the typed password.
     */
    private void showOnWifiNotConnectDialog(String ssid) {

        mManualInputDialog = new MessageDialog.Builder(DeviceConnectActivity.this)
                .setTitle(getResources().getString(R.string.input_password_again, ssid))
                .setMessageDialogType(2)
                .setEditorHint(R.string.input_password)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DeviceConnectActivity.this.finish();
                            }
                        })
                .setPositiveButton(R.string.connect,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // For example, ssid "Home" and password "abc12345" give
                                // "Home_and_local_hotspot_abc12345", which goes back to the
                                // presenter with the same callback.
                                String wifiContent = ssid + "_and_local_hotspot_" + pwdStr;
                                ZLog.d(TAG, "input for " + ssid);
                                mPresenter.checkWifiByContent(wifiContent, mCallback);
                            }
                        })
                .setEditorTextWatcher(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        pwdStr = s.toString();
                        // The watcher can fire while the dialog is not yet assigned or shown, so
                        // the button is touched only when it is showing.
                        if (mManualInputDialog != null && mManualInputDialog.isShowing()) {
                            mManualInputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(UIHelper.isValidPassword(s));
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                }).create();
        mManualInputDialog.show();
        // Disabled right after show, so Connect stays off until the watcher sees text that
        // UIHelper.isValidPassword accepts.
        mManualInputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Stores the status for replay, updates the title, and runs role-specific steps for status 1.
     */
    @Override
    public void refreshConnectStatus(int status) {
        connectStatus = status;
        String statusText = null;
        if (status == 0) {
            statusText = getString(R.string.connect_doing);
            mConnectPointView.connecting();
            isConnectFailed = false;
        } else if (status == 1) {
            //显示对端
            if (mPresenter.isNewDevice()) {
                // The screen is kept on from here until onDestroy clears it.
                keepScreenOn(true);
                //获取文件列表

                statusText = getString(R.string.connect_success_to_select_data);
                isConnectFailed = false;
                if(!isDestroyed()&&!isFinishing()) {
                    if (oldDeviceNameTv != null) {
                        if(!TextUtils.isEmpty(Cache.getCache().getRemoteDeviceName())){
                            oldDeviceNameTv.setText(Cache.getCache().getRemoteDeviceName());
                        }
                        if (!"pad".equals(Cache.getCache().getRemoteDeviceType())) {

                            oldDeviceImagev.setImageResource(R.mipmap.device_phone);
                        }
                    }
                    // An earlier wait dialog, for example from a replay, is dismissed first so two
                    // never stack.
                    if (mWaitingProcessDialog != null && mWaitingProcessDialog.isShowing()) {
                        mWaitingProcessDialog.dismiss();
                    }
                    mWaitingProcessDialog = new ConnectProgressDialogX(DeviceConnectActivity.this);
                    // With FLAG_NOT_TOUCH_MODAL, touches outside the dialog reach the activity
                    // behind; the key listener returns true for every key, so back cannot close
                    // it.
                    mWaitingProcessDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    mWaitingProcessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mWaitingProcessDialog.setMessage(com.syteza.clone.frame.R.string.connect_wait_data);
                    mWaitingProcessDialog.setCanceledOnTouchOutside(false);
                    mWaitingProcessDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            return true;
                        }
                    });
                    mWaitingProcessDialog.show();
                    mWaitingProcessDialog.getWindow().setDimAmount(0f);
                }

                // The file-list request and the keep-alive broadcast run only for a real status
                // report, not for a replay.
                if (!mReplaying) {
                // When the list arrives, the wait text switches to the processing message. If the
                // dialog has gone by then, an equivalent one is built with that message.
                AppGlobal.getInstance().getApi(IDeviceConnect.class).getFileListAndProcess(() -> {
                    if ((!isDestroyed() && !isFinishing())) {
                        if (mWaitingProcessDialog != null && mWaitingProcessDialog.isShowing()) {
                            mWaitingProcessDialog.setMessage(com.syteza.clone.frame.R.string.connect_wait_data_process);
                        } else {
                            mWaitingProcessDialog = new ConnectProgressDialogX(DeviceConnectActivity.this);
                            mWaitingProcessDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                            mWaitingProcessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            mWaitingProcessDialog.setMessage(com.syteza.clone.frame.R.string.connect_wait_data_process);
                            mWaitingProcessDialog.setCanceledOnTouchOutside(false);
                            mWaitingProcessDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                                    return true;
                                }
                            });
                            mWaitingProcessDialog.show();
                        }
                    }

                });
                sendKeepAliveBroadcast(true);
                }
            } else {
                // This is the old-device side: it shows the peer's cached name and type under the
                // new-device slot.
                if (newDeviceNameTv != null) {
                    if(!TextUtils.isEmpty(Cache.getCache().getRemoteDeviceName())){
                        newDeviceNameTv.setText(Cache.getCache().getRemoteDeviceName());
                    }
                    if (!"pad".equals(Cache.getCache().getRemoteDeviceType())) {

                        newDeviceImagev.setImageResource(R.mipmap.device_phone);
                    }
                }
                statusText = getString(R.string.connect_success);
                isConnectFailed = false;
                //跳到数据勾选页面
                List<DataItemInfo> dataItemInfoList = null;
                String dataItemInfoListStr = "";

                // The cached selection is parsed only when checkDataValid passes and the string is
                // non-empty. A parse error clears the cache and leaves the list null, which leads
                // to the selection page.
                boolean checkDataValid = Cache.getCache().checkDataValid();
                dataItemInfoListStr = Cache.getCache().getDataItemInfoList("dataItemInfoList");
                if (checkDataValid) {
                    if (dataItemInfoListStr != null && dataItemInfoListStr.length() > 0) {
                        Gson gson = new Gson();
                        try {
                            dataItemInfoList = gson.fromJson(dataItemInfoListStr,
                                    new TypeToken<List<DataItemInfo>>() {
                                    }.getType());
                        } catch (Exception e) {
                            ZLog.e(TAG, "gson.fromJson dataItemInfoListStr error:", e);
                            Cache.getCache().clearDataItemInfo();
                        }

                    }
                }

                if (mReplaying) {
                    // The page was already opened or offered when this status first arrived.
                } else if (dataItemInfoList != null && dataItemInfoList.size() > 0) {
                    showContinueTransportDialog(dataItemInfoList);
                } else {
                    Intent intent = new Intent(DeviceConnectActivity.this, DataCheckActivity.class);

                    mStartActivityHelper.startActivity(intent, true);
                }

            }
            // The status view is completed for status 1 in both roles, replay included.
            mConnectPointView.connectComplete();
        } else {
            // Every other value is a failure, including the 2 sent by onNetworkDisconnection.
            statusText = getString(R.string.connect_fail);
            isConnectFailed = true;
        }
        mTitleView.setText(statusText);
    }

    /**
     * The wait dialog is dismissed first so it is not left above the failure dialog.
     */
    @Override
    protected void showConnectFailDialog() {
        if (mWaitingProcessDialog != null && mWaitingProcessDialog.isShowing()) {
            mWaitingProcessDialog.dismiss();
        }
        super.showConnectFailDialog();
    }

    /**
     * Reached once the new-device side has the data, and this page closes behind the receive page.
     */
    @Override
    public void checkDataComplete() {
        //进入数据接收页面
        if (mWaitingProcessDialog != null && mWaitingProcessDialog.isShowing()) {
            mWaitingProcessDialog.dismiss();
        }
        startActivity(new Intent(DeviceConnectActivity.this, DataReceiveActivity.class));
        finish();
    }

    /**
     * The flag is set only around this one synchronous call, so later real statuses act normally.
     */
    @Override
    protected void findViewsAndSetTheWorld() {
        initPage();
        initDeviceInfo();
        mReplaying = true;
        refreshConnectStatus(connectStatus);
        mReplaying = false;
    }

    void initPage() {
        mTitleView = findViewById(R.id.tv_title);
        mConnectPointView = findViewById(R.id.iv_status);
        newDeviceNameTv = findViewById(R.id.tv_new_device);
        oldDeviceNameTv = findViewById(R.id.tv_old_device);
        oldDeviceImagev = findViewById(R.id.old_dev_imagev);
        newDeviceImagev = findViewById(R.id.new_dev_imagev);
    }

    /**
     * Each touch release in this dialog calls setBrightnessAndDelay(true) before normal dispatch
     * goes on.
     */
    protected class ConnectProgressDialogX extends ProgressDialogX {
        public ConnectProgressDialogX(Context context) {
            super(context);
        }

        public ConnectProgressDialogX(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            ZLog.d("DevisConnestActivity##@", "dispatchTouchEvent");
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                setBrightnessAndDelay(true);
            }
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Open dialogs are dismissed, the screen-on request is cleared, and quitSafely lets an already
     * queued clearing message finish.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mManualInputDialog != null && mManualInputDialog.isShowing()) {
            mManualInputDialog.dismiss();
        }
        if (mWaitingProcessDialog != null && mWaitingProcessDialog.isShowing()) {
            mWaitingProcessDialog.dismiss();
        }
        keepScreenOn(false);
        if (mHandlerThread != null && mHandlerThread.isAlive()) {
            mHandlerThread.quitSafely();
        }

    }

    /**
     * Before a failure, back asks for confirmation instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if (isConnectFailed) {
            super.onBackPressed();
        } else {
            showBackDialog();
        }

    }


    /**
     * Only BUTTON_NEGATIVE finishes the activity; any other button leaves it open.
     */
    DialogInterface.OnClickListener showBackPressed = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                DeviceConnectActivity.this.finish();
            }
        }
    };
    private void showBackDialog() {
        MessageDialog messageDialog =MessageDialogUtil.showMessageDialog(this,R.string.quit_tip,-1,1,R.string.confirm_quit,R.string.wait_again,showBackPressed, showBackPressed);
        if (messageDialog!=null) {
            // The negative button is painted red whenever the helper returns a dialog.
            messageDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor(R.color.red));
        }
    }

    /**
     * Each button gets its own listener holding the same cached list, and an outside touch does
     * not close the dialog.
     */
    private void showContinueTransportDialog(List<DataItemInfo> dataItemInfoList) {
        MessageDialog messageDialog = MessageDialogUtil.showMessageDialog(DeviceConnectActivity.this, R.string.tips_resume_broken_transfer,
                -1, 1,
                R.string.restart_transport, R.string.resume_broken_transfer, new ShowBreakPointTransportClickListener(dataItemInfoList),
                new ShowBreakPointTransportClickListener(dataItemInfoList));
        messageDialog.setCanceledOnTouchOutside(false);
    }


    class ShowBreakPointTransportClickListener implements DialogInterface.OnClickListener {

        private List<DataItemInfo> dataItemInfoList;

        public ShowBreakPointTransportClickListener(List<DataItemInfo> dataItemInfoList) {
            this.dataItemInfoList = dataItemInfoList;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Negative discards the cached progress and picks data again; positive resumes with
            // the cached list.
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                reStartDataCheck();
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                beginTransport(dataItemInfoList, false);
            }
        }

    }

    /**
     * The sender list prepared by TransferDataCenter is handed to startCloneDevice before the
     * sending page opens and this page finishes.
     */
    private void beginTransport(List<DataItemInfo> dataInfoList, boolean resultScan) {
        List<DataItemInfo> resultList = TransferDataCenter.get().initDataForSender(dataInfoList, resultScan);
        AppGlobal.getInstance().getApi(IDeviceConnect.class)
                .startCloneDevice(resultList);
        startActivity(new Intent(DeviceConnectActivity.this, DataSendingActivity.class));
        sendKeepAliveBroadcast(true);
        finish();
    }

    private Handler uiHandle;

    /**
     * The cache and database are cleared on a background HandlerThread; its message then posts to
     * uiHandle on the main looper, which opens DataCheckActivity. uiHandle is created once and
     * reused on later calls.
     */
    private void reStartDataCheck() {
        if (uiHandle == null) {
            uiHandle = new Handler(getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Intent intent = new Intent(DeviceConnectActivity.this, DataCheckActivity.class);
                    mStartActivityHelper.startActivity(intent, true);
                }
            };
        }
        mHandlerThread = new HandlerThread("clear-db-thread");
        mHandlerThread.start();
        Handler handler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Cache.getCache().clearDataItemInfo();
                TransferDatabaseHelper transferDatabaseHelper = new TransferDatabaseHelper(DeviceConnectActivity.this);
                boolean res = transferDatabaseHelper.clearSqLiteDatebase();
                ZLog.d(TAG, "db clear result: " + res);
                uiHandle.sendEmptyMessage(0);
            }
        };
        handler.sendEmptyMessage(0);
    }

    /**
     * Only the new-device side turns a dropped network into status 2, and only while the activity
     * is live.
     */
    @Override
    protected void onNetworkDisconnection() {
        if (mPresenter != null && mPresenter.isNewDevice() && !isDestroyed() && !isFinishing()) {
            refreshConnectStatus(2);
        }

    }

    @Override
    protected boolean needTitle() {
        return false;
    }

    /**
     * After an OOBE start, the receiving side goes back to NewDeviceActivity marked with
     * DueToDisconnection; in every case this page finishes.
     */
    @Override
    public void onConnectionChanged_reConnect() {
        if (Cache.getCache().isFromOOBE()) {
            if (!Cache.getCache().isSender()) {
                Intent intent = new Intent(DeviceConnectActivity.this, NewDeviceActivity.class);
                intent.putExtra("DueToDisconnection", true);
                startActivity(intent);
            }

        }
        finish();
    }

    @Override
    protected boolean showConnectPermissionDeny() {
        return true;
    }
}
