/*
 * Scans QR codes with the camera and, on a code whose text begins with "AndroidShare", passes that
 * text to DeviceConnectActivity and closes. A tappable link in the failure tip offers a manual
 * route instead. It starts a Wi-Fi scan, opens ScanWifiDialog, and five seconds later a handler
 * message reads the scan results into the dialog. Picking a network opens a password dialog, and
 * connecting passes a string built from the network name and password. Several boolean fields
 * coordinate the dialog callbacks with the camera. They decide whether a dismissal resumes
 * scanning, leaves it paused because the screen is being left, or recreates the dialog after a
 * configuration change.
 */
package com.syteza.clone.ui.guide;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.R;
import com.syteza.clone.ui.UIHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import zui.app.MessageDialog;

/**
 * Receives the ScanWifiDialog callbacks for dismissal, item selection and retry, so every path out
 * of the dialog comes back through this class.
 */
public class OldDeviceActivity extends AppCompatActivity implements ScanWifiDialog.OnWifiDialogListener {
    private static final String TAG = "OldDeviceActivity";
    private ScanWifiDialog scanWifiDialog;

    /**
     * Latest text typed into the password editor. It is set by the text watcher on each change,
     * read when Connect is pressed and cleared in onDestroy.
     */
    private CharSequence pwdStr;
    private CustomBarcodeView barcodeView;
    /**
     * Gates the barcode view's resume and pause in the lifecycle methods, so the camera is touched
     * only after permission is granted.
     */
    private boolean mHasCameraPermission = false;
    /**
     * Set once a result list has been delivered to the dialog. While true, a late handler message
     * does nothing; retry and dismissal clear it.
     */
    private boolean mScanListShowing = false;
    /**
     * Lets the password dialog's dismiss listener tell a Connect press apart from any other
     * dismissal, so the camera is not resumed while leaving the screen.
     */
    private boolean mClickConnect = false;
    private ScanHandler mHandler;
    private WifiManager mWifiManager;
    private MessageDialog mManualInputDialog;
    /**
     * Set when a configuration change dismisses the wifi dialog. It makes the dismiss callback
     * rebuild the dialog instead of resuming the camera.
     */
    private boolean isUIChanged = false;

    /**
     * Holds the activity only through a weak reference, so a pending delayed message does not keep
     * a finished activity alive.
     */
    private static class ScanHandler extends Handler {
        private final WeakReference<OldDeviceActivity> activityWeakReference;

        private final static int MSG_SEARCH_HOTSPOT = 0;
        private final static int MSG_WIFI_SCAN_RESULT_CHANGE = 1;
        /**
         * Delay in milliseconds between starting a Wi-Fi scan and reading its results: 5 * 1000 =
         * 5000 ms.
         */
        private final static long WAIT_SCAN_WIFI_RESULT = 5 * 1000;

        public ScanHandler(OldDeviceActivity targetActivity) {
            activityWeakReference = new WeakReference<>(targetActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SEARCH_HOTSPOT) {
                OldDeviceActivity activity = activityWeakReference.get();
                // If the activity has already been collected, the message is simply dropped.
                if (activity != null) {
                    activity.onScanWifiResult();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseActivity.checkOrientation(this);

        setContentView(R.layout.activity_old_device);
        setFullscreen();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back_zui_qr);
            actionBar.setTitle(R.string.scan_qr_code);
        }
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        // Restricting the decoder to QR_CODE means other barcode formats are never reported to the
        // callback.
        Collection<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        barcodeView.initializeFromIntent(getIntent());
        initClickManualConnect();
        // checkPermission may start scanning before mHandler and mWifiManager are assigned.
        // goScanning uses neither, and the manual-connect link that does use them can only be
        // tapped after onCreate returns.
        checkPermission();
        mHandler = new ScanHandler(this);
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first start after the grant, goScanning has already resumed the view, so this
        // covers later returns to the screen.
        if (mHasCameraPermission) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mHasCameraPermission) {
            barcodeView.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pwdStr = null;
        // Drops any pending hotspot-search message so onScanWifiResult cannot run on a destroyed
        // activity.
        mHandler.removeCallbacksAndMessages(null);
        if (barcodeView.isScaning()) {
            barcodeView.pause();
        }
    }

    private void checkPermission() {
        boolean hasCameraPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (hasCameraPermission) {
            mHasCameraPermission = true;
            goScanning();
            return;
        }

        // The value is only logged and does not change the flow below.
        boolean shouldShowRequestPermissionRationale =
                shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
        // The request is launched whether or not a rationale is due, so one earlier denial does
        // not keep scanning from starting.
        ZLog.d(TAG, "camera rationale " + shouldShowRequestPermissionRationale);
        resultPermissionLauncher.launch(Manifest.permission.CAMERA);
    }

    /**
     * Registered in a field initializer so registration happens at construction, before the
     * activity starts. On denial nothing happens: the flag stays false and the camera stays off.
     */
    private final ActivityResultLauncher<String> resultPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    mHasCameraPermission = true;
                    goScanning();
                }
            });

    private void goScanning() {
        // Keeps the screen awake for as long as the scanner is running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        barcodeView.decodeContinuous(barcodeCallback);
        barcodeView.resume();
    }

    private final BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            String qrCodeResult = result.getText();
            ZLog.d(TAG, "result=" + qrCodeResult);
            // Other codes are ignored, and continuous decoding goes on. Pausing first stops a
            // second result from arriving before the hand-off.
            if (qrCodeResult != null && qrCodeResult.startsWith("AndroidShare")) {
                barcodeView.pause();
                checkWifi(qrCodeResult,false);
            }
        }
    };

    /**
     * The ssid argument carries either the raw QR text or the composed hotspot string. fromHotSpot
     * marks which one it is. This screen finishes after the hand-off.
     */
    private void checkWifi(String ssid,boolean fromHotSpot) {
        DeviceConnectActivity.startFromOld(this, ssid,fromHotSpot);
        finish();
    }

    @Override
    public void onWifiDialogDismiss(boolean connect) {
        // The dialog is gone, so a pending result read is cancelled. After a configuration change
        // the dialog is rebuilt. A dismissal without connecting resumes the camera, and one with
        // connecting leaves it paused.
        mHandler.removeMessages(ScanHandler.MSG_SEARCH_HOTSPOT);
        ZLog.d(TAG, "onWifiDialogDismiss " + connect);
        mScanListShowing = false;
        scanWifiDialog = null;
        if (isUIChanged) {
            isUIChanged = false;
            reCreateWifiScanDialog();
        } else {
            if (!connect) {
                resumeScan();
            }
        }
    }

    @Override
    public void onClickItem(ScanWifiDialog.WifiData wifiData) {
        String msg1String = getResources().getString(R.string.input_password);
        String msg2String = getResources().getString(R.string.input_password_tip);
        SpannableString span = new SpannableString(msg1String + msg2String);
        // Shrinks only the tip part of the hint to 75%. For example, with a 4-character prompt and
        // a 10-character tip, the span covers indices 4 to 14.
        span.setSpan(new RelativeSizeSpan(0.75f), msg1String.length(), msg1String.length() + msg2String.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mManualInputDialog = new MessageDialog.Builder(this).setTitle(wifiData.name)
                .setMessageDialogType(2)
                .setEditorHint(span)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                })
                .setPositiveButton(
                        R.string.connect,
                        (dialog, which) -> {
                            mClickConnect = true;
                            // For example, the name "AndroidShare_x" and password "abc12345" give
                            // "AndroidShare_x_and_local_hotspot_abc12345".
                            String network = wifiData.name + "_and_local_hotspot_" + pwdStr;
                            ZLog.d(TAG, "input " + network);
                            checkWifi(network, true);
                        }).setOnDismissListener((DialogInterface.OnDismissListener) dialog -> {
                    // This listener also fires after Connect. The flag then only gets reset, so
                    // the camera stays paused while the next screen opens.
                    if (!mClickConnect) {
                        resumeScan();
                    } else {
                        mClickConnect = false;
                    }
                })
                .setEditorTextWatcher(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each edit stores the text and re-checks it with UIHelper.isValidPassword
                        // to enable or disable Connect.
                        pwdStr = s;
                        if (mManualInputDialog != null && mManualInputDialog.isShowing()) {
                            Button button =
                                    (Button) mManualInputDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            button.setEnabled(UIHelper.isValidPassword(s));
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                })
                .create();
        mManualInputDialog.setOnShowListener(dialog -> {
            // Runs 100 ms after the dialog is shown. It makes the editor focusable, focuses it and
            // asks the input method to show the keyboard.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EditText editText = mManualInputDialog.getEditor();
                    if (editText != null) {
                        editText.setFocusable(true);
                        editText.setFocusableInTouchMode(true);
                        editText.requestFocus();
                    }
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100);
        });
        mManualInputDialog.show();
        Button positiveButton = mManualInputDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Connect starts disabled and is enabled only by the text watcher once the typed text
        // passes isValidPassword.
        positiveButton.setEnabled(false);
    }

    @Override
    public void onClickRetry() {
        // Clearing the flag lets the next handler message refresh the list. A fresh scan starts,
        // and the results are read again 5000 ms later.
        mScanListShowing = false;
        mWifiManager.startScan();
        mHandler.sendEmptyMessageDelayed(ScanHandler.MSG_SEARCH_HOTSPOT, ScanHandler.WAIT_SCAN_WIFI_RESULT);
    }

    private void onScanWifiResult() {
        ZLog.d(TAG, "onScanWifiResult");
        if (mScanListShowing) {
            ZLog.w(TAG, "scan list showing");
            return;
        }
        List<ScanWifiDialog.WifiData> datas = new ArrayList<>();
        // Every scan result is turned into an entry, but only SSIDs beginning with "AndroidShare"
        // are kept. The signal is bucketed into three levels, 0 to 2.
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        if (scanResults != null && scanResults.size() > 0) {
            for (ScanResult result : scanResults) {
                ScanWifiDialog.WifiData wifiData = new ScanWifiDialog.WifiData();
                wifiData.type = 2;
                wifiData.name = result.SSID;
                wifiData.signal = WifiManager.calculateSignalLevel(result.level, 3);
                if (wifiData.name != null && wifiData.name.startsWith("AndroidShare")) {
                    datas.add(wifiData);
                }
            }
        } else {
            ZLog.w(TAG, "wifi invalid");
        }
        if (datas.isEmpty()) {
            // When nothing matches, a single entry with type 1 and no name is added, so the dialog
            // always receives a non-empty list.
            ScanWifiDialog.WifiData wifiData = new ScanWifiDialog.WifiData();
            wifiData.type = 1;
            datas.add(wifiData);
        }
        // Results are delivered only while the dialog is resumed. Otherwise the list is discarded
        // and mScanListShowing stays false, so a later message can still deliver.
        if (scanWifiDialog != null && scanWifiDialog.isResumed()) {
            ZLog.d(TAG, "show scan list " + datas.size());
            mHandler.removeMessages(ScanHandler.MSG_SEARCH_HOTSPOT);
            mScanListShowing = true;
            scanWifiDialog.refreshData(datas);
        }
    }

    private void initClickManualConnect() {
        String clickTip = getString(R.string.click_manual_connect);
        String failTip = getString(R.string.scan_connect_fail_tip, clickTip);
        SpannableStringBuilder builder = new SpannableStringBuilder(failTip);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                ZLog.d(TAG, "manual click");
                // Starts a Wi-Fi scan, pauses the camera, shows the dialog, and schedules the
                // result read for 5000 ms later.
                mWifiManager.startScan();
                barcodeView.pause();
                scanWifiDialog = new ScanWifiDialog();
                scanWifiDialog.setOnWifiDialogListener(OldDeviceActivity.this);
                scanWifiDialog.show(getSupportFragmentManager(), "scan_wifi");
                mHandler.sendEmptyMessageDelayed(ScanHandler.MSG_SEARCH_HOTSPOT, ScanHandler.WAIT_SCAN_WIFI_RESULT);
                widget.postInvalidate();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint textPaint) {
                super.updateDrawState(textPaint);
                // Draws the link in the scan_click color without an underline.
                textPaint.setColor(getColor(R.color.scan_click));
                textPaint.setUnderlineText(false);
                textPaint.clearShadowLayer();
            }
        };
        // The clickable span runs from where clickTip appears inside the formatted tip to its end,
        // so any text after the link is tappable too.
        builder.setSpan(clickableSpan, failTip.indexOf(clickTip), failTip.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        TextView textView = findViewById(R.id.tv_scan_fail);
        textView.setText(builder);
        // Without LinkMovementMethod the TextView does not forward taps to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setFullscreen() {
        Window window = getWindow();
        // Lays content out behind the status and navigation bars and makes both bars transparent.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(getColor(R.color.color_transparent));
    }

    private void resumeScan() {
        barcodeView.resume();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (scanWifiDialog != null) {
            try {
                // requireDialog throws if the fragment has no dialog; that case is caught, and
                // nothing is flagged.
                if (scanWifiDialog.requireDialog().isShowing()) {
                    isUIChanged = true;
                    // Dismissing here triggers onWifiDialogDismiss, which sees isUIChanged and
                    // rebuilds the dialog for the new configuration.
                    scanWifiDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void reCreateWifiScanDialog() {
        // No new Wi-Fi scan is started here, so the delayed read shows whatever results
        // WifiManager already holds.
        scanWifiDialog = new ScanWifiDialog();
        scanWifiDialog.setOnWifiDialogListener(this);
        scanWifiDialog.show(this.getSupportFragmentManager(), "scan_wifi");
        mHandler.sendEmptyMessageDelayed(ScanHandler.MSG_SEARCH_HOTSPOT, ScanHandler.WAIT_SCAN_WIFI_RESULT);
    }
}
