/*
 * Entry screen where the user picks whether this device is the new (receiving) or old (sending)
 * side of a transfer. onCreate finishes at once for a repeated dispatch launch, and opens the
 * sending or receiving screen when TransferDataCenter already holds source data. It then inflates
 * a phone or pad layout and wires it through initPage. A tap goes through
 * PermissionHelper.checkPermission, whose onPermissionOk callback records the chosen role and
 * device facts in the shared Cache and opens NewDeviceActivity or OldDeviceActivity. Until the
 * agreement flag is stored, a permission tip is posted after a short delay and shown again on each
 * configuration change.
 */
package com.syteza.clone.ui.guide;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.mmkv.MMKV;
import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.DebugLogSwitcher;
import com.syteza.clone.baselib.Utilities;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.SocketWriteScheduler;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.frame.MessageDialogUtil;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.ClearUtil;
import com.syteza.clone.ui.DataReceiveActivity;
import com.syteza.clone.ui.DataSendingActivity;
import com.syteza.clone.ui.R;
import com.syteza.clone.ui.data.DataUtils;
import com.syteza.clone.ui.data.TransferDataCenter;
import com.syteza.clone.ui.multilanguage.DataItemBaseInfo;

import java.util.List;

import zui.app.FloatDialog;
import zui.app.MessageDialog;

public class MainActivity extends BaseActivity implements PermissionHelper.OnPermissionListener {
    private static final String TAG = "MainActivity";
    /**
     * Created in onCreate only after the page is built, so it stays null when onCreate finished
     * early; onDestroy and the delayed tip both check for that.
     */
    private PermissionHelper mPermissionHelper;
    /**
     * Last dialog returned by showPermissionDialog. It is checked so the delayed tip does not
     * stack a second dialog, and it is dismissed before a fresh one is shown on a configuration
     * change.
     */
    private MessageDialog permissionTipDialog;
    /**
     * Shortcut popup menu; if it is still showing during a configuration change, it is reopened
     * against the new layout's menu button.
     */
    private FloatDialog floatDialog;
    /**
     * Main-thread handler for the delayed permission tip and the popup reopen.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted from onCreate. It shows the tip only when the helper exists and no earlier tip is on
     * screen, so a tip already shown by onConfigurationChanged is not shown twice.
     */
    private Runnable delayTipRunable = () -> {
            if ( mPermissionHelper != null
                    && ( permissionTipDialog == null || ! permissionTipDialog.isShowing())) {
                permissionTipDialog = mPermissionHelper.showPermissionDialog();
            }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When launched by dispatch while this app's task is already running, this copy finishes
        // before any layout or helper is created.
        boolean fromDispatch = AppGlobal.getInstance().isFromDispatch();
        if(fromDispatch && AppGlobal.getInstance().isAppRunning(getTaskId())){
            ZLog.d(TAG,"has created");
            finish();
            return;
        }
        // Source data present means a transfer is under way, so the matching screen opens: sending
        // for the old device, receiving otherwise. The page below is still built in both cases.
        if (TransferDataCenter.get().getSourceData() == null || TransferDataCenter.get().getSourceData().isEmpty() || TransferDataCenter.get().getSourceData().size() <= 0) {
        } else {
            ZLog.d(TAG, ":getSourceData is not empty, just finish.");
            if(TransferDataCenter.get().isOldDevice()) {
                startActivity(new Intent(this,DataSendingActivity.class));
            }else {
                startActivity(new Intent(this,DataReceiveActivity.class));
            }
        }
        // isTabletMode records which layout is inflated, so onConfigurationChanged can tell when
        // to swap it.
        if(!Utilities.isTabletDevice(this)) {
            isTabletMode = false;
            setContentView(R.layout.activity_main_phone);
        } else {
            isTabletMode = true;
            setContentView(R.layout.activity_main_pad);
        }
        initPage();
        // Must exist before the delayed tip runs and before any tap, since both go through it.
        mPermissionHelper = new PermissionHelper(this, this);

        //是否同意隐私协议，没同意，显示权限申请弹框
        boolean hasAgreed = MMKV.defaultMMKV().getBoolean("user_agree_status", false);
        if (hasAgreed == false) {
            // The tip is posted after 100 ms, or after 650 ms when the current orientation is
            // landscape.
            int delayTime = 100;
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                delayTime = 650;
            }
            mHandler.postDelayed(delayTipRunable, delayTime);
        }

        sendKeepAliveBroadcast(false);
    }

    @Override
    protected void findViewsAndSetTheWorld() {

    }

    @Override
    public boolean needHandleConnectionChange() {
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ZLog.d(TAG, "onRestart");
        // Each restart from the stopped state runs ClearUtil.doAllResetAndClear before the user
        // picks a role again.
        ClearUtil.doAllResetAndClear(this);
    }


    /**
     * Reports a ZLC101 event with type 1, then has the helper check permissions with true. The
     * result arrives in onPermissionOk, which reads isNewDevice to choose the next screen.
     */
    private void selectNewDevice(View view) {
        DataUtils.getInstance(this).sendAppData(null, "ZLC101", new DataUtils.KeyValue("type", "1"));
        mPermissionHelper.checkPermission(true);
    }

    /**
     * Same as selectNewDevice but with type 2 and false, which leads onPermissionOk to the
     * old-device branch.
     */
    private void selectOldDevice(View view) {
        DataUtils.getInstance(this).sendAppData(null, "ZLC101", new DataUtils.KeyValue("type", "2"));
        mPermissionHelper.checkPermission(false);
    }

    @Override
    public void onPermissionOk() {
        // The new device becomes the receiver. Free space, tablet and Wi-Fi flags, and the version
        // of the checked package go into Cache; the version is -1 when that package is not
        // installed.
        if(mPermissionHelper.isNewDevice()){
            startActivity(new Intent(this, NewDeviceActivity.class));
            Cache.getCache().setIsSender(false);
            Cache.getCache().setLeftSpace(Utilities.checkLeftSpace());
            Cache.getCache().setTabletDevice(Utilities.isTabletDevice(this));
            Cache.getCache().setWifiDevice(AppUtils.isWifiDevice(this));
            if(AppUtils.hasInstalled(this, "com.tencent.mm")) {
                Cache.getCache().setWeChatVersion(AppUtils.getAppVersion(this,"com.tencent.mm"));
            } else {
                Cache.getCache().setWeChatVersion(-1L);
            }
        } else {
            // The old device becomes the sender, and its tablet and Wi-Fi flags are forced to
            // false in Cache.
            startActivity(new Intent(this, OldDeviceActivity.class));
            Cache.getCache().setIsSender(true);
            Cache.getCache().setTabletDevice(false);
            Cache.getCache().setWifiDevice(false);
        }
    }

    @Override
    public void onUserAgree() {

    }

    @Override
    protected void onDestroy() {
        ZLog.d(TAG, "onDestroy.");
        super.onDestroy();
        // Drops queued socket writes and cancels a pending permission tip so it cannot run after
        // destroy.
        // A copy finished early in onCreate never built its page and leaves the shared queue alone.
        if (mPermissionHelper != null) {
            SocketWriteScheduler.getInstance().clear(true);
        }
        mHandler.removeCallbacks(delayTipRunable);
    }

    /**
     * Reassigned on each initPage call, because the layout may be swapped on a configuration
     * change.
     */
    View newDeviceView,oldDeviceView;
    boolean isTabletMode;
    /**
     * Binds the current layout's views. It runs again after each configuration change, so every
     * listener is set anew on the freshly inflated views. It also clears the OOBE flag in Cache
     * and shows the exception tip at most once per intent by removing its extra. The status bar is
     * styled only when the layout has a rootLayout view.
     */
    void initPage(){
        com.syteza.clone.baselib.transfer.utils.Cache.getCache().setFromOOBE(false);
        newDeviceView = findViewById(R.id.iv_new_device_bg);
        oldDeviceView = findViewById(R.id.iv_old_device_bg);
        newDeviceView.setOnClickListener(this::selectNewDevice);
        oldDeviceView.setOnClickListener(this::selectOldDevice);
        if(getIntent().getBooleanExtra("isExceptionHappened", false)) {
            getIntent().removeExtra("isExceptionHappened");
            popExceptionHappenedTips();
        }
        if(findViewById(R.id.rootLayout) != null) {
            View view = findViewById(R.id.color_layout);
            final Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            view.setVisibility(View.GONE);  // just for default if not specify
            // Dark mode keeps the color band hidden with the default status bar icons. Light mode
            // shows the band and requests light-status-bar styling.
            int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if(!isDarkMode()) {
                uiFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                view.setVisibility(View.VISIBLE);
            }
            window.getDecorView().setSystemUiVisibility(uiFlags);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);//设置状态栏颜色
            View view1 = findViewById(R.id.back_btn);
            view1.setOnClickListener(view2 -> {
                finish();
            });
        }
        View moreMenu = findViewById(R.id.moreMenu);
        if(moreMenu != null) {
            moreMenu.setOnClickListener((v) -> {
                showPopMenuDialog(moreMenu);
            });
        }
        getSupportActionBar().hide();

        // Without the backup permission, the new-device choice is hidden. If the SDK version is
        // also unsupported, the old-device tap is removed and a dialog appears whose only button
        // finishes the activity; touching outside it does not close it.
        if(!Utilities.hasBackupPermission(this, getPackageName())) {
            newDeviceView.setVisibility(View.GONE);
            if(!Utilities.checkSDKVersionSupport()) {
                oldDeviceView.setOnClickListener(null);
                MessageDialog dialog = MessageDialogUtil.showOneButtonMessageDialog(this, R.string.sdk_version_not_support_title,
                        R.string.sdk_version_not_support_content, Menu.NONE, R.string.sdk_version_not_support_quit,
                        (dialogInterface, i) -> {
                            finish();
                        });
                setCanceledOnTouchOutsideFalse(dialog);
            }
        }
        // A tap on the new-device icon toggles debug logging; role selection is bound to the
        // separate background view.
        findViewById(R.id.iv_new_device).setOnClickListener(this::debugLog);

        /**
         *  initialize multi-language text
         */
        DataItemBaseInfo.initData(this);
    }
    private void debugLog(View v) {
        DebugLogSwitcher.handleSwitch(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void popExceptionHappenedTips() {
       // Single-button notice whose button does nothing beyond closing the dialog.
       MessageDialog dialog = MessageDialogUtil.showOneButtonMessageDialog(this, R.string.exceptionhappened, -1,
                1, com.syteza.clone.frame.R.string.dialog_i_known_btn,
               new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialogInterface, int i) {

                   }
               });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean hasAgreed = MMKV.defaultMMKV().getBoolean("user_agree_status", false);
        // Before agreement, any visible tip is dismissed and a new one is shown, so it is laid out
        // for the new configuration.
        if (hasAgreed == false && mPermissionHelper != null) {
            if (permissionTipDialog != null && permissionTipDialog.isShowing()) {
                permissionTipDialog.dismiss();
            }
            permissionTipDialog = mPermissionHelper.showPermissionDialog();
        }

        // Swaps between the pad and phone layouts when the landscape-or-tablet state disagrees
        // with isTabletMode. For example, a phone rotated to landscape moves from the phone layout
        // to the pad layout. initPage runs in every branch.
        boolean isLandscapeOrTabletMode = Utilities.isLandscapeOrTabletDevice(this);
        if(isLandscapeOrTabletMode && !isTabletMode) {  // from port to land
            isTabletMode = true;
            setContentView(R.layout.activity_main_pad);
            initPage();
        } else if(!isLandscapeOrTabletMode && isTabletMode) {  // from land to port
            isTabletMode = false;
            setContentView(R.layout.activity_main_phone);
            initPage();
        } else {
            initPage();
        }
        // Reopens the popup 100 ms later against the current layout's menu button;
        // showPopMenuDialog dismisses the old one first.
        if(floatDialog != null && floatDialog.isShowing()) {
            mHandler.postDelayed(()->{
                View moreMenu = findViewById(R.id.moreMenu);
                if(moreMenu != null) {
                    showPopMenuDialog(moreMenu);
                }
            }, 100);
        }
    }

    private void showPopMenuDialog(View moreMenu) {
        if(floatDialog != null && floatDialog.isShowing()) {
            floatDialog.dismiss();
        }
        // There is only one item, so any item tap creates the shortcut.
        String[] items = new String[1];
        items[0] = getResources().getString(R.string.create_shortcut);
        FloatDialog.Builder b = new FloatDialog.Builder(this).setShowAsMenuPopup(true);
        b.setItems(items, (dialog, which) -> {
            createShortcut();
            dialog.dismiss();
        });
        // Transparent mask, so the popup does not dim the screen.
        b.setMaskWindowBackground(new ColorDrawable(0));
        floatDialog = b.showAtLocation(moreMenu);
    }
    /**
     * Asks the launcher to pin a shortcut that opens this activity. Its id includes the
     * zui_pc_mode setting (default 0), so each mode value gets its own id, for example
     * zuiclone_shortcut_0. From Android R on, the pinned shortcuts are searched first and the
     * method returns if that id is already pinned; getShortcuts with match flags exists only from
     * R. The result intent is wrapped in an immutable broadcast PendingIntent, and success is only
     * logged.
     */
    private void createShortcut() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        if(shortcutManager.isRequestPinShortcutSupported()) {
            String shortCutId = "zuiclone_shortcut_" + Settings.System.getInt(getContentResolver(), "zui_pc_mode", 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                List<ShortcutInfo> shortcutInfos = shortcutManager.getShortcuts(ShortcutManager.FLAG_MATCH_PINNED);
                if(shortcutInfos != null && shortcutInfos.size() > 0) {
                    for (ShortcutInfo info : shortcutInfos) {
                        String id = (String) info.getId();
                        if(shortCutId.equals(id)) {
                            ZLog.d(TAG, "快捷方式已存在！");
                            return;
                        }
                    }
                }
            }
            ComponentName componentName = new ComponentName("com.syteza.clone", "com.syteza.clone.ui.guide.MainActivity");
            // A shortcut intent must carry an action, hence ACTION_VIEW together with the explicit
            // component.
            Intent intent = new Intent(Intent.ACTION_VIEW, null);
            intent.setComponent(componentName);
            Icon icon = Icon.createWithResource(this, R.mipmap.icon_clone);
            String string = getResources().getString(R.string.app_name);
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, shortCutId)
                    .setIcon(icon)
                    .setShortLabel(string)
                    .setIntent(intent)
                    .build();
            Intent shortCutIntent = shortcutManager.createShortcutResultIntent(shortcutInfo);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    shortCutIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );
            boolean isSuccess = shortcutManager.requestPinShortcut(shortcutInfo, pendingIntent.getIntentSender());
            if(isSuccess) {
                ZLog.d(TAG, "固定快捷方式创建成功");
            } else {
                ZLog.d(TAG, "固定快捷方式创建失败");
            }
        } else {
            ZLog.d(TAG, "launcher不支持固定快捷方式");
        }
    }
}
