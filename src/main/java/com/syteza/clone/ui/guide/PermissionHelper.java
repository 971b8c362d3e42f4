/*
 * Walks an activity through a fixed chain of permission checks and reports the end through
 * OnPermissionListener. checkPermission takes a snapshot of the runtime permissions for the device
 * kind and asks for any that are missing. It then checks all-files storage access on Android 11
 * and up, then the write-system-settings grant, and last whether location is switched on. Each
 * step either passes to the next or shows a dialog whose button opens the matching settings
 * screen, chosen by mRequestType. The result launchers are registered in the constructor and
 * resume the chain on return; showPermissionDialog is a separate consent dialog that records
 * agreement in MMKV.
 */
package com.syteza.clone.ui.guide;

import android.Manifest;
import android.app.Activity;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.tencent.mmkv.MMKV;
import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.Utilities;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.frame.MessageDialogUtil;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import zui.app.MessageDialog;
import zui.util.CommonUtils;

public class PermissionHelper {
    private static final String TAG = "PermissionHelper";

    /**
     * Values stored in mRequestType; the go-to-open button of showRequestDialog picks which
     * settings screen to open by comparing against them.
     */
    public static final int REQUEST_STORAGE = 0;
    public static final int REQUEST_APP_USAGE = 1;
    private static final boolean NEED_APP_USAGE = false;
    public static final int REQUEST_WRITE_SETTINGS = 2;
    public static final int REQUEST_LOCATION = 3;
    /**
     * MMKV key in the default instance, set to true when the user taps agree in
     * showPermissionDialog.
     */
    public static final String USER_AGREE_STATUS = "user_agree_status";

    /**
     * Source-only retention, so the annotation leaves no trace at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestType {
    }

    /**
     * onPermissionOk is called only from checkLocation once location is on; onUserAgree only from
     * the agree button of showPermissionDialog.
     */
    public interface OnPermissionListener {
        void onPermissionOk();

        void onUserAgree();
    }

    private final BaseActivity mActivity;
    private final OnPermissionListener mPermissionListener;
    private ActivityResultLauncher<String[]> requestPermissionLauncher;
    private ActivityResultLauncher<Intent> mStorageLauncher, mAccessUsageLauncher, mWriteSettingsLauncher;

    private MessageDialog mRequestDialog;
    /**
     * Null until checkPermission runs init; rebuilt on every checkPermission call.
     */
    private PermissionStatus mPermissionStatus;
    /**
     * Set just before each showRequestDialog call and read when the dialog's go-to-open button is
     * tapped, so it reflects the latest request, not the one that opened the dialog.
     */
    private int mRequestType;

    public PermissionHelper(BaseActivity activity, OnPermissionListener permissionListener) {
        mActivity = activity;
        mPermissionListener = permissionListener;
        // AndroidX requires registerForActivityResult before the activity reaches STARTED, so this
        // helper has to be built during the activity's creation.
        registerPermission();
    }

    /**
     * Chosen for old devices when AppUtils.isWifiDevice is true; the same as OLD_DEVICE_PERMISSION
     * without SMS and call log, so 6 entries against 9.
     */
    private static final String[] OLD_WIFI_DEVICE_PERMISSION = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] OLD_DEVICE_PERMISSION = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Used when checkPermission gets isNewDevice true; unlike the old lists it has neither camera
     * nor SMS, 7 entries.
     */
    private static final String[] NEW_DEVICE_PERMISSION = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Set only by init, so it reads false until checkPermission has run.
     */
    private boolean mNewDevice;

    public boolean isNewDevice() {
        return mNewDevice;
    }

    /**
     * Must run before isAllPermissionGranted, which reads mPermissionStatus.
     */
    private void init(boolean isNewDevice) {
        mNewDevice = isNewDevice;
        mPermissionStatus = new PermissionStatus(mActivity, mNewDevice ? NEW_DEVICE_PERMISSION : getOldDevicesPermissions());
    }

    private String[] getOldDevicesPermissions() {
        if (AppUtils.isWifiDevice(mActivity)) {
            ZLog.d(TAG, "old device is wifi type");
            return OLD_WIFI_DEVICE_PERMISSION;
        } else {
            ZLog.d(TAG, "old device is sim type");
            return OLD_DEVICE_PERMISSION;
        }
    }

    /**
     * Grant state read once at construction: statusArray[i] tells whether permissionArray[i] was
     * granted then, so later grants are seen only by a new instance.
     */
    private static class PermissionStatus {
        private boolean storagePermissionStatus;
        private boolean accessUsagePermissionStatus;
        private boolean writeSettingsPermissionStatus;
        private boolean alertWindowPermissionStatus;
        private final String[] permissionArray;
        private final Boolean[] statusArray;

        public PermissionStatus(Context context, String[] permissionArray) {
            this.permissionArray = permissionArray;
            statusArray = new Boolean[permissionArray.length];
            for (int i = 0; i < permissionArray.length; i++) {
                statusArray[i] = (ContextCompat.checkSelfPermission(context, permissionArray[i])
                        == PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    /**
     * Each callback below moves the chain one step forward when the system dialog or settings
     * screen returns.
     */
    private void registerPermission() {
        requestPermissionLauncher = mActivity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    // Collects each permission the user declined; an empty result map leaves this
                    // list empty too and is treated as all granted.
                    List<String> denyList = new ArrayList<>();
                    for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                        ZLog.d(TAG, "p=" + entry.getKey() + " s=" + entry.getValue());
                        if (!entry.getValue()) {
                            denyList.add(entry.getKey());
                        }
                    }
                    if (denyList.isEmpty()) {
                        checkStoragePermission();
                    } else {
                        retryPermission(denyList);
                    }
                });

        mStorageLauncher = mActivity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // The settings screen returns without a result code, so the chain continues whenever
            // all-files access is now held; otherwise it ends with a log. This launcher is only
            // used from Android 11 up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                boolean storagePermission = Environment.isExternalStorageManager();
                if (!storagePermission) {
                    ZLog.d(TAG, "storage fail");
                } else {
                    checkAppUsagePermission();
                }
            }
        });

        // Moves on only when the screen returns RESULT_OK and usage stats are readable afterwards;
        // any other outcome stops the chain with a log.
        mAccessUsageLauncher = mActivity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                boolean isUsageOpen = isUsageStatsServiceOpen();
                if (!isUsageOpen) {
                    ZLog.d(TAG, "not open");
                } else {
                    checkModifySystemSettingsPermission();
                }
            }
        });

        // Same pattern for the write-settings screen: RESULT_OK plus a real grant leads to
        // checkLocation, anything else ends the chain.
        mWriteSettingsLauncher = mActivity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                boolean canWriteSystem = Settings.System.canWrite(mActivity);
                if (!canWriteSystem) {
                    ZLog.d(TAG, "can not write settings");
                } else {
                    checkLocation();
                }
            }
        });
    }

    /**
     * 检测权限
     */
    public void checkPermission(boolean isNewDevice) {
        init(isNewDevice);
        // Only permissions denied in the fresh snapshot are requested. Example: a new device
        // missing just the two contacts permissions launches a request for READ_CONTACTS and
        // WRITE_CONTACTS; with none missing the runtime step is skipped.
        List<String> denyList = isAllPermissionGranted();
        if (denyList == null || denyList.isEmpty()) {
            checkStoragePermission();
        } else {
            requestPermissionLauncher.launch(denyList.toArray(new String[0]));
        }
    }

    /**
     * 重新征求用户授权或显示权限说明界面
     */
    private void retryPermission(List<String> denyList) {
        ZLog.d(TAG, "retry permission " + Arrays.toString(denyList.toArray()));
        // A rationale flag on any denied permission means the system will still show its request
        // dialog, so continue asks again; when none has it, as after the user chose not to be
        // asked again, continue opens the app details page instead.
        boolean needShowTip = false;
        for (String permission : denyList) {
            if (mActivity.shouldShowRequestPermissionRationale(permission)) {
                needShowTip = true;
                break;
            }
        }

        final boolean finalNeedShowTip = needShowTip;
        MessageDialogUtil.showMessageDialog(mActivity,
                R.string.permission_title, R.string.permission_summary,
                0, R.string.goon, R.string.quit,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finalNeedShowTip) {
                            requestPermissionLauncher.launch(denyList.toArray(new String[0]));
                        } else {
                            goAppDetail();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Quit closes the activity, so the listener is never called.
                        mActivity.finish();
                    }
                });
    }

    /**
     * Opens this package's system details page, where permissions can be granted by hand; started
     * without a launcher, so no callback here runs when the user returns.
     */
    private void goAppDetail() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
        mActivity.startActivity(intent);
    }

    /**
     * Returns the permissions the snapshot marks as denied, in array order; an empty list means
     * every one was granted.
     */
    private List<String> isAllPermissionGranted() {
        List<String> denyList = new ArrayList<>();
        for (int i = 0; i < mPermissionStatus.permissionArray.length; i++) {
            if (!mPermissionStatus.statusArray[i]) {
                denyList.add(mPermissionStatus.permissionArray[i]);
            }
        }
        return denyList;
    }

    /**
     * 判断是否有修改系统设置的权限
     */
    private void checkModifySystemSettingsPermission() {
        boolean hasPermissions = Settings.System.canWrite(mActivity);
        // The grant is asked for only when it is missing and Utilities.hasBackupPermission holds
        // for this package; in every other case the chain goes straight on to location.
        if (!hasPermissions && Utilities.hasBackupPermission(mActivity, mActivity.getPackageName())) {
            mRequestType = REQUEST_WRITE_SETTINGS;
            showRequestDialog(R.string.apply_for_modify_settings, R.string.apply_for_modify_settings_summary);
        } else {
            checkLocation();
        }
    }

    /**
     * 申请修改系统设置的权限
     */
    private void goSystemWriteSettings() {
        // Started with startActivity rather than mWriteSettingsLauncher, so returning from this
        // screen triggers no callback in this class.
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + mActivity.getPackageName()));
        mActivity.startActivity(intent);
    }

    private void goLocation() {
        // Opens the system location switch screen; like the write-settings screen, its return is
        // not observed here.
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mActivity.startActivity(intent);
    }

    /**
     * 判断是否授予悬浮窗权限
     */
    public void checkAlertWindowPermission() {
        // Not part of the chain: opens the overlay settings screen when drawing over other apps is
        // not allowed, and does nothing when it is.
        boolean canOverlays = Settings.canDrawOverlays(mActivity);
        if (!canOverlays) {
            Intent permissionIntent = new Intent();
            permissionIntent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            mActivity.startActivity(permissionIntent);
        }
    }

    private void checkStoragePermission() {
        // All-files access exists only from Android 11 (R); below that the storage step passes
        // straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean storagePermission = Environment.isExternalStorageManager();
            if (!storagePermission) {
                mRequestType = REQUEST_STORAGE;
                showRequestDialog(R.string.apply_for_access_storage, R.string.apply_for_access_storage_summary);
            } else {
                Log.e(TAG, "requestPermission: Environment.isExternalStorageManager().");
                checkAppUsagePermission();
            }
        } else {
            checkAppUsagePermission();
        }
    }

    private void goRequestStorage() {
        // Targets this package's all-files access page through mStorageLauncher, whose callback
        // rechecks the grant on return.
        Intent permissintent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        permissintent.setData(Uri.parse("package:" + mActivity.getPackageName()));
        mStorageLauncher.launch(permissintent);
    }

    private void checkAppUsagePermission() {
        // No usage-access check happens here; the chain moves directly to the write-settings step.
        ZLog.d(TAG, "no usage access");
        checkModifySystemSettingsPermission();
    }

    /**
     * True on Android 5.0 and up when at least one activity answers the usage access settings
     * action.
     */
    private boolean hasUsageAccessSettingsOption() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            List<ResolveInfo> resolveInfoList = mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfoList.size() > 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isUsageStatsServiceOpen() {
        // Access is inferred from data: a query from time 0 to now that returns any stats counts
        // as granted, a null or empty list as not; below Android 5.1 the answer is always false.
        List<UsageStats> usageStats = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) mActivity.getApplicationContext().getSystemService("usagestats");
            usageStats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST,
                    0, System.currentTimeMillis());
        }
        if (usageStats == null || usageStats.isEmpty()) {
            return false;
        }
        return true;
    }

    private void startUsageAccessSettingsActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            mAccessUsageLauncher.launch(intent);
        }
    }

    private void showRequestDialog(int title, int summary) {
        // Nothing is shown for a closing activity, or while a request dialog is already on screen.
        if (mActivity.isDestroyed() || mActivity.isFinishing()) {
            return;
        }
        if (null != mRequestDialog && mRequestDialog.isShowing()) {
            return;
        }
        // The cancel handler is empty, so the chain stops there; the go-to-open handler dispatches
        // on mRequestType as it stands when tapped.
        mRequestDialog = MessageDialogUtil.showMessageDialog(mActivity,
                title, summary,
                0, R.string.cancel,
                R.string.go_to_open,
                (dialog, which) -> {
                },
                (dialog, which) -> {
                    if (mRequestType == REQUEST_STORAGE) {
                        goRequestStorage();
                    } else if (mRequestType == REQUEST_APP_USAGE) {
                        startUsageAccessSettingsActivity();
                    } else if (mRequestType == REQUEST_WRITE_SETTINGS) {
                        goSystemWriteSettings();
                    } else if (mRequestType == REQUEST_LOCATION) {
                        goLocation();
                    }
                });
    }

    private void checkLocation() {
        // Checks the device-wide location switch, not the location permission, which the runtime
        // step covers.
        boolean locationEnable = ((LocationManager)
                mActivity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled();
        if (locationEnable) {
            if (mPermissionListener != null) {
                mPermissionListener.onPermissionOk();
            }
        } else {
            mRequestType = REQUEST_LOCATION;
            showRequestDialog(R.string.apply_for_location, R.string.apply_for_location_summary);
        }
    }

    public MessageDialog showPermissionDialog() {
        // Lists seven permission items under one necessary-permission group, each with its own
        // title, summary and icon.
        MessageDialog messageDialog = new MessageDialog.Builder(mActivity).setMessageDialogType(3)
                .setTitle(R.string.user_notice1).setDescription(mActivity.getText(R.string.permission_description))
                .addGroup(R.string.necessary_permission, 0)
                .addPairedItem2Group(0, mActivity.getString(R.string.location_title),
                        mActivity.getString(R.string.location_summary),
                        AppCompatResources.getDrawable(mActivity, R.drawable.icon_location_new))
                .addPairedItem2Group(0, mActivity.getString(R.string.wifi_title),
                        mActivity.getString(R.string.wifi_summary),
                        AppCompatResources.getDrawable(mActivity, R.drawable.icon_wifi_signal_three_new))
                .addPairedItem2Group(0, mActivity.getString(R.string.permission_camera_title),
                        mActivity.getString(R.string.permission_camera_summary),
                        AppCompatResources.getDrawable(mActivity, R.drawable.ic_main_permission_camera_new))
                .addPairedItem2Group(0, mActivity.getString(R.string.permission_external_title),
                        mActivity.getString(R.string.permission_external_summary),
                        AppCompatResources.getDrawable(mActivity, R.drawable.ic_main_permission_external_new))
                .addPairedItem2Group(0, mActivity.getString(R.string.permission_call_title),
                        mActivity.getString(R.string.permission_call_summary),
                        AppCompatResources.getDrawable(mActivity, R.drawable.ic_main_permission_call_new))
                .addPairedItem2Group(0, mActivity.getString(R.string.permission_sms_title),
                        mActivity.getString(R.string.permission_sms_summary),
                        AppCompatResources.getDrawable(mActivity, R.drawable.ic_main_permission_sms_new))
                .addPairedItem2Group(0, mActivity.getString(R.string.permission_contract_title),
                        mActivity.getString(R.string.permission_contract_summary),
                        AppCompatResources.getDrawable(mActivity, R.drawable.ic_main_permission_contract_new))
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Consent is stored before the listener runs, so a listener reading
                        // USER_AGREE_STATUS already sees true.
                        MMKV.defaultMMKV().putBoolean(USER_AGREE_STATUS, true);
                        if (mPermissionListener != null) {
                            mPermissionListener.onUserAgree();
                        }
                    }
                })
                .setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining closes the activity without calling the listener.
                        mActivity.finish();
                    }
                })
                .create();
        // Centred only on devices Utilities treats as tablets that CommonUtils does not report as
        // pad products.
        if (!CommonUtils.isPadProduct() && Utilities.isTabletDevice(mActivity)) {
            messageDialog.setDialogCenter(true);
        }
        messageDialog.show();
        // Returned already shown, so the caller can keep and dismiss it.
        return messageDialog;
    }
}
