/*
 * Base screen for the app's activities. It forwards lifecycle calls to presenters registered per
 * view interface. It dims the window after 30 seconds without touch and restores brightness on
 * input. It also drives the dialogs shown when a device connection drops: a disconnect reported to
 * onConnectionChange queues a failure dialog 2 seconds later, which a reconnect inside that window
 * cancels, and three failed sender reconnects in a row lead to the final failure dialog.
 * Subclasses must call setContentView with a layout id and implement findViewsAndSetTheWorld,
 * because configuration changes re-inflate that layout, rebind views and reapply dark-mode colors.
 */
package com.syteza.clone.frame.mvp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.contracts.IDeviceConnect;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.frame.MessageDialogUtil;
import com.syteza.clone.frame.R;

import java.util.HashMap;

import zui.app.MessageDialog;
import zui.app.ProgressDialogX;
import zui.appcompat.app.AppCompatActivity;
import zui.appcompat.widget.ZuiAppcompatToolbar;
import zui.util.CommonUtils;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Per-instance log tag taken from the concrete subclass's simple name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Consecutive failed sender reconnects allowed before the final failure dialog;
     * reconnectRetryCount counts toward it and is reset to 0 on success or when the limit is
     * reached.
     */
    private static final int MAX_RECONNECT_RETRY_TIMES = 3;
    /**
     * Milliseconds between a disconnect report and the failure dialog; a reconnect reported within
     * this time removes the pending dialog.
     */
    private static final int DISCONNECT_DELAY_INTERVAL = 2000;
    private int reconnectRetryCount = 0;
    /**
     * One presenter per view interface class. The map is created in onCreate, so presenters can
     * only be registered after super.onCreate has run.
     */
    private HashMap<Class<?>, BasePresenter<?>> presenters;
    /**
     * Window brightness captured in onCreate before anything changes it; every restore on input or
     * resume goes back to this value.
     */
    private float defaultBrightnessValue;
    private static final float HIGH_BRIGHTNESS_VALUE = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
    private static final float LOW_BRIGHTNESS_VALUE = 0.1f;
    /**
     * Idle time in milliseconds before screenDrakRunnable dims the window to LOW_BRIGHTNESS_VALUE.
     */
    private static final long LOW_BRIGHTNESS_DELAY = 30000;
    /**
     * Two handlers keep the failure-dialog timer and the idle-dim timer apart, so removeCallbacks
     * on one never cancels the other's runnable.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Handler mIDLEHandler = new Handler(Looper.getMainLooper());
    private Runnable mShowDialogCallback = () -> showFailedDialog();
    private Runnable screenDrakRunnable = () -> setAppScreenBrightness(LOW_BRIGHTNESS_VALUE);

    /**
     * Retry dialog with keep-waiting and quit buttons. It is kept in a field so the reconnect and
     * waiting paths can dismiss it and showConnectFailDialog does not stack a second copy.
     */
    public MessageDialog mConnectFailDialog;
    /**
     * uiMode last applied; onConfigurationChanged compares against it so toolbar and status bar
     * colors are redone only when the mode really changed.
     */
    private int currentUiMode;
    /**
     * Created lazily by onConnectionInterrupted and then reused, so at most one reconnecting
     * dialog exists.
     */
    private ProgressDialogX reConnectingDialogX;

    /**
     * Zero is treated as a request for full brightness, so an override of exactly 0 is never
     * applied. Other values, such as 0.1 or a negative no-override value, go straight into the
     * window attributes. Failures are logged and swallowed, so a brightness change never breaks
     * the caller.
     */
    private void setAppScreenBrightness(float screenBrightness) {
        if (screenBrightness == 0) {
            screenBrightness = HIGH_BRIGHTNESS_VALUE;
        }
        try {
            ZLog.d(TAG, "setAppScreenBrightness:" + screenBrightness);
            Window window = this.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.screenBrightness = screenBrightness;
            window.setAttributes(params);
        } catch (Exception e) {
            ZLog.d(TAG, "setAppScreenBrightness:error:" + e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any brightness change, so it holds the window's starting value.
        defaultBrightnessValue = getWindow().getAttributes().screenBrightness;
        ZLog.d(TAG, "defaultBrightnessValue:" + defaultBrightnessValue);

        checkOrientation(this);
        presenters = new HashMap<>();
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Shows the up arrow; its clicks arrive as android.R.id.home in onOptionsItemSelected
            // and act as back.
            ab.setDisplayHomeAsUpEnabled(true);
        }
        ZLog.d(TAG, "onCreate: ");

        // Context.getColor(int) exists only from API 23, hence the M check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getColor(R.color.title_background_zui));
        }

        //Setup darkmode colors
        updateColor();
        // Stored for onConfigurationChanged, which recolors the toolbar and status bar only when
        // uiMode differs from this value.
        this.currentUiMode = getResources().getConfiguration().uiMode;
    }

    protected boolean needTitle() {
        return true;
    }

    /**
     * Stores the presenter under its view interface class and returns it so it can be assigned to
     * a field. A second registration for the same class replaces the first, which then stops
     * receiving lifecycle calls.
     */
    public <T, T1 extends BasePresenter<T>> T1 registerPresenter(Class<T> classType, T1 instance) {
        presenters.put(classType, instance);
        return instance;
    }

    /**
     * Looks up by the same class key and returns null when nothing is registered. The cast to T1
     * is unchecked, so asking for the wrong presenter type fails with ClassCastException where the
     * result is assigned.
     */
    public <T, T1 extends BasePresenter<T>> T1 getPresenter(Class<T> type) {
        BasePresenter<?> presenter = presenters.get(type);
        if (presenter != null) {
            return (T1) presenter;
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each presenter gets the lifecycle call after the framework's, in HashMap iteration
        // order, so no order among presenters can be relied on.
        presenters.forEach((aClass, basePresenter) -> basePresenter.onStart());
        ZLog.d(TAG, "onStart: ");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        ZLog.d(TAG, "onNewIntent: ");
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ZLog.d(TAG, "onRestart: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming restores brightness and restarts the 30 s idle timer.
        setBrightnessAndDelay(true);
        presenters.forEach((aClass, basePresenter) -> basePresenter.onResume());
        ZLog.d(TAG, "onResume: ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenters.forEach((aClass, basePresenter) -> basePresenter.onPause());
        ZLog.d(TAG, "onPause: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenters.forEach((aClass, basePresenter) -> basePresenter.onStop());
        ZLog.d(TAG, "onStop: ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialogs tied to this activity are cleared first, then presenters are destroyed, then
        // both pending runnables are removed so no delayed dialog or dimming runs against a
        // destroyed window.
        MessageDialogUtil.clearDialogForContext(this);
        presenters.forEach((aClass, basePresenter) -> basePresenter.onDestroy());
        mHandler.removeCallbacks(mShowDialogCallback);
        mIDLEHandler.removeCallbacks(screenDrakRunnable);
        ZLog.d(TAG, "onDestroy: ");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts like back; the call still falls through to super, so the return value comes
            // from the superclass.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void keepScreenOn(boolean on) {
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public boolean needHandleConnectionChange() {
        return true;
    }

    public boolean needHandleConnectionInterrupted() {
        return false;
    }

    /**
     * When true, a disconnect of type 0 shows the permission-denied dialog instead of queuing the
     * delayed failure dialog.
     */
    protected boolean showConnectPermissionDeny() {
        return false;
    }

    /**
     * Called at the start of showConnectionFailedDialog, before the dialog appears; empty by
     * default.
     */
    protected void onNetworkDisconnection() {}

    /**
     * Called on every disconnect report, before any timer or dialog is set up; empty by default.
     */
    protected void handleDisConnectionBeforeShowDialog() {}

    /**
     * Reached from the buttons of the final failure and retry dialogs; by default it closes the
     * activity, and subclasses can override it.
     */
    public void onConnectionChanged_reConnect() {
        finish();
    }

    /**
     * Final failure dialog. The alternate message is used only when isSender is exactly FALSE;
     * null and TRUE both keep the default text, because Boolean.FALSE.equals tolerates null.
     */
    private void showConnectionFailedDialog() {
        onNetworkDisconnection();
        int mMessage = R.string.connect_reconnect_fail_tip;
        if (Boolean.FALSE.equals(Cache.getCache().isSender())) {
            mMessage = R.string.connect_reconnect_fail_tip2;
        }
        MessageDialog messageDialog = MessageDialogUtil.showOneButtonMessageDialog(this,
                mMessage, -1, Gravity.NO_GRAVITY,
                R.string.dialog_i_known_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConnectionChanged_reConnect();
                    }
                }
        );
        // Without this, back or an outside tap could close the dialog without ever calling
        // onConnectionChanged_reConnect.
        setCanceledOnTouchOutsideFalse(messageDialog);
    }

    /**
     * Shown instead of the normal failure dialog when the display is off at the moment the delayed
     * failure runs; its button finishes the activity directly and skips
     * onConnectionChanged_reConnect.
     */
    private void showScreenOffConnectionFailedDialog() {
        MessageDialog dialog = MessageDialogUtil.showOneButtonMessageDialog(this,
                R.string.connect_screen_off_fail_tip, -1, Gravity.NO_GRAVITY,
                R.string.dialog_i_known_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }
        );
        setCanceledOnTouchOutsideFalse(dialog);
    }

    /**
     * Keep-waiting path. Any retry dialog is dismissed first, and with no sender or receiver role
     * cached nothing else happens. A sender reconnects through IDeviceConnect while a progress
     * dialog shows; a receiver gets the final failure dialog straight away.
     */
    public void onConnectionChanged_waiting() {
        ZLog.d(TAG, "onConnectionChanged_waiting");
        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }

        Boolean isSender = Cache.getCache().isSender();
        if (isSender == null) {
            ZLog.d(TAG, "onConnectionChanged_waiting isSender == null.");
            return;
        }

        // This progress dialog is local to the call and is closed only by the code below.
        ProgressDialogX progressDialogX = new ProgressDialogX(this);
        progressDialogX.setProgressStyle(0);
        progressDialogX.setMessage(R.string.connect_reconnecting_tip);
        progressDialogX.show();

        if (isSender) {
            //发送方重新连接
            AppGlobal.getInstance().getApi(IDeviceConnect.class).reconnect(
                    new IDeviceConnect.ReconnectCallback() {
                        @Override
                        public void onConnect(boolean success) {
                            progressDialogX.dismiss();
                            if (success) {
                                // Success clears the streak, so a later drop gets a full three
                                // tries again.
                                reconnectRetryCount = 0;
                                ZLog.d(TAG, "reconnect success.");
                            } else {
                                reconnectRetryCount++;
                                ZLog.d(TAG, "reconnect failed. reconnectRetryCount:"
                                        + reconnectRetryCount);
                                // Example: the first and second failures leave the count at 1 and
                                // 2 and show the retry dialog again; the third reaches 3, resets
                                // the count to 0 and shows the final failure dialog.
                                if (reconnectRetryCount >= MAX_RECONNECT_RETRY_TIMES) {
                                    reconnectRetryCount = 0;
                                    showConnectionFailedDialog();
                                } else {
                                    showConnectFailDialog();
                                }
                            }
                        }
                    });
        } else {
            // Only the sender side calls reconnect here; on the receiver the progress dialog
            // closes at once and the final failure dialog follows.
            progressDialogX.dismiss();
            showConnectionFailedDialog();
        }
    }

    /**
     * Retry dialog. It is skipped when the activity is going away or a copy is already showing, so
     * repeated failures never stack dialogs. The first listener re-enters
     * onConnectionChanged_waiting, and the second ends through onConnectionChanged_reConnect.
     */
    protected void showConnectFailDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            return;
        }

        mConnectFailDialog = MessageDialogUtil.showMessageDialog(
                this,
                R.string.connect_fail_tip,
                -1,
                1,
                R.string.keep_waiting,
                R.string.quit_reconnect,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onConnectionChanged_waiting();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onConnectionChanged_reConnect();
                    }
                }
        );

        setCanceledOnTouchOutsideFalse(mConnectFailDialog);
    }

    /**
     * Makes a dialog closable only through its buttons: outside taps are ignored and the key
     * listener consumes every key, back included. A null dialog is ignored.
     */
    public void setCanceledOnTouchOutsideFalse(MessageDialog alertDialog) {
        if (alertDialog == null) {
            return;
        }
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
    }

    /**
     * Counts STATE_ON and STATE_ON_SUSPEND as on. Off, doze or unknown states, or a missing window
     * manager or display, all give false.
     */
    public boolean checkIfScreenOn(Context context) {
        Display display = null;
        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            display = windowManager.getDefaultDisplay();
            if (display != null) {
                ZLog.d(TAG, "checkIfScreenOn:display.getState():" + display.getState());
                if (display.getState() == Display.STATE_ON || display.getState() == Display.STATE_ON_SUSPEND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs DISCONNECT_DELAY_INTERVAL after a disconnect unless a reconnect removed it. It hides
     * the reconnecting dialog, picks the dialog by screen state, then sends the keep-alive
     * broadcast with false.
     */
    private void showFailedDialog() {
        hideReconnectingDialog();
        boolean isScreenOn = checkIfScreenOn(this);
        if (isScreenOn) {
            showConnectionFailedDialog();
        } else {
            showScreenOffConnectionFailedDialog();
        }
        sendKeepAliveBroadcast(false);
    }

    /**
     * Entry point for connection state; reason is only logged. Both branches first drop any
     * pending failure dialog, so repeated disconnect reports restart the 2 s wait instead of
     * queuing several dialogs.
     */
    public void onConnectionChange(boolean connected, boolean reason, int type) {
        ZLog.d(TAG, "on connect change " + connected + " " + reason);
        if (connected) { //now is keeping..
            // Handler.hasCallbacks exists only from API 29. Older versions call removeCallbacks
            // directly, which does nothing when no callback is queued.
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                if (mHandler.hasCallbacks(mShowDialogCallback)) {
                    mHandler.removeCallbacks(mShowDialogCallback);
                }
            } else {
                mHandler.removeCallbacks(mShowDialogCallback);
            }

            // A reconnect also closes the retry dialog and the reconnecting dialog.
            if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
                mConnectFailDialog.dismiss();
            }
            hideReconnectingDialog();
        } else {   //now it's disconect..
            handleDisConnectionBeforeShowDialog();
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                if (mHandler.hasCallbacks(mShowDialogCallback)) {
                    mHandler.removeCallbacks(mShowDialogCallback);
                }
            } else {
                mHandler.removeCallbacks(mShowDialogCallback);
            }

            // Example: with showConnectPermissionDeny() true, type 0 shows the permission dialog
            // at once. Any other type, or the default false, waits 2000 ms and then runs
            // showFailedDialog.
            if (showConnectPermissionDeny() && type == 0) {
                showPermissionDenyDialog();
            } else {
                mHandler.postDelayed(mShowDialogCallback, DISCONNECT_DELAY_INTERVAL);
            }
        }
    }

    private void showPermissionDenyDialog() {
        hideReconnectingDialog();
        MessageDialog alertDialog = MessageDialogUtil.showMessageDialog(this,
                R.string.connect_fail, null, R.string.connect_permission_deny,
                null,
                Gravity.NO_GRAVITY,
                R.string.dialog_i_known_btn,
                null,
                -1,
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                },
                null);
        setCanceledOnTouchOutsideFalse(alertDialog);
    }

    /**
     * Reasons 2 and 3 each open a dialog whose button finishes the activity; any other reason is
     * only logged.
     */
    public void onAuthFailed(int reason, String message) {
        ZLog.d("onAuthFailed", "code:" + reason + ",msg:" + message);
        switch (reason) {
            case 2:
                showConnectFail121Dialog();
                break;

            case 3:
                showVersionNotMatchDialog();
                break;
        }
    }

    protected void showConnectFail121Dialog() {
        MessageDialogUtil.showOneButtonMessageDialog(this,
                R.string.connect_fail_121_tip,
                -1,
                1, R.string.dialog_i_known_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }
        );
    }

    protected void showVersionNotMatchDialog() {
        MessageDialogUtil.showOneButtonMessageDialog(this,
                R.string.connect_fail_version_not_match_tip,
                -1,
                1,
                R.string.dialog_i_known_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }
        );
    }

    /**
     * Portrait is forced when the portrait_only resource is true, unless isLgsiPad reports true;
     * otherwise the requested orientation is left alone.
     */
    public static void checkOrientation(Activity cfa) {
        if (cfa.getResources().getBoolean(R.bool.portrait_only)) {
            if (!isLgsiPad()) {
                cfa.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Restores the starting brightness and cancels any pending dim. With needdelay the 30 s dim is
     * scheduled again; without it the window stays bright until the next touch release or resume.
     */
    public void setBrightnessAndDelay(boolean needdelay) {
        setAppScreenBrightness(defaultBrightnessValue);
        mIDLEHandler.removeCallbacks(screenDrakRunnable);
        if (needdelay) {
            mIDLEHandler.postDelayed(screenDrakRunnable, LOW_BRIGHTNESS_DELAY);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Rule out key events we don't care about.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back restores brightness but does not reschedule dimming.
            setBrightnessAndDelay(false);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ZLog.d(TAG, "dispatchTouchEvent.");
        // A press restores brightness and stops the timer, so the screen never dims mid-gesture; a
        // release restarts the 30 s countdown. Other actions leave the timer alone.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setAppScreenBrightness(defaultBrightnessValue);
                mIDLEHandler.removeCallbacks(screenDrakRunnable);
                break;
            case MotionEvent.ACTION_UP:
                mIDLEHandler.postDelayed(screenDrakRunnable, LOW_BRIGHTNESS_DELAY);
        }
        return super.dispatchTouchEvent(ev);
    }

    private int layoutId;

    @Override
    public void setContentView(int layoutResID) {
        // Remembered so onConfigurationChanged can inflate the same layout again; only this int
        // overload records it.
        this.layoutId = layoutResID;
        super.setContentView(layoutResID);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Needs an earlier setContentView(int) call, otherwise layoutId is 0. Re-inflating
        // discards the old views, so findViewsAndSetTheWorld must look every view up again.
        setContentView(layoutId);
        findViewsAndSetTheWorld();
        // Toolbar and status bar colors are reapplied only when uiMode actually changed, and this
        // branch needs a view with id toolbar in the layout.
        if (currentUiMode != newConfig.uiMode) {
            currentUiMode = newConfig.uiMode;
            // UI_MODE_NIGHT_MASK keeps only the night bits of uiMode, so other mode bits do not
            // affect the check.
            int darkModeFlag = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            getWindow().setStatusBarColor(getColor(R.color.title_background_zui));
            getWindow().getDecorView().setSystemUiVisibility(darkModeFlag == Configuration.UI_MODE_NIGHT_NO ?
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            ZuiAppcompatToolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_ab_back_zui);
            toolbar.setBackgroundColor(getColor(R.color.title_background_zui));
            toolbar.setTitleTextColor(getColor(R.color.text_title_zui));
            Menu menu = toolbar.getMenu();
            // Menu titles are set again as colored spans; items without a title are skipped.
            if (menu != null && menu.size() > 0) {
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item != null) {
                        if (TextUtils.isEmpty(item.getTitle())) {
                            continue;
                        }
                        setMenuItemTitle(item, item.getTitle().toString());
                    }
                }
            }
        }
        // The title and system bar colors are reapplied on every configuration change, not only on
        // a uiMode change.
        updatePageTitle();
        updateColor();
    }

    /**
     * Called after each re-inflation in onConfigurationChanged; implementations must find their
     * views again.
     */
    protected abstract void findViewsAndSetTheWorld();

    /**
     * Reads a system property; true only when it is present and contains pad, so a missing
     * property gives false.
     */
    public static boolean isLgsiPad() {
        String lgsi_device_type = CommonUtils.getSystemProperties("ro.config.lgsi.device.type");
        return lgsi_device_type != null && lgsi_device_type.contains("pad");
    }

    /**
     * Forces the window title to app_name_copy whenever a non-empty title differs from it; an
     * empty title is left as is. Example: a title of Settings becomes the app name, while a title
     * already equal to it is not set again.
     */
    public void updatePageTitle() {
        if (!TextUtils.isEmpty(getTitle())) {
            String title = getTitle().toString();
            String appName = getString(R.string.app_name_copy);
            if (!appName.equals(title)) {
                setTitle(appName);
            }
        }
    }

    public void setMenuItemTitle(MenuItem menuItem, String title) {
        if (menuItem == null) {
            return;
        }
        // A foreground color span from 0 to the full length, with no span flags, gives the whole
        // title the action bar menu text color.
        SpannableString spannableString = new SpannableString(title);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getColor(R.color.actionbar_menu_text_zui));
        spannableString.setSpan(colorSpan, 0, spannableString.length(), 0);
        menuItem.setTitle(spannableString);
    }

    /**
     * UI_MODE_NIGHT_UNDEFINED counts as not dark.
     */
    public boolean isDarkMode() {
        int darkModeFlag = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return darkModeFlag == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * May be called from any thread, since the dialog work is posted to the UI thread. It does
     * nothing once the activity is finishing or destroyed. The single dialog is built on first use
     * and afterwards only shown again if hidden.
     */
    public void onConnectionInterrupted() {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        runOnUiThread(() -> {
            if (reConnectingDialogX == null) {
                reConnectingDialogX = new ProgressDialogX(this);
                reConnectingDialogX.setProgressStyle(0);
                reConnectingDialogX.setMessage(R.string.net_offline_try_connect);
                reConnectingDialogX.setCanceledOnTouchOutside(false);
            }
            if (!reConnectingDialogX.isShowing()) {
                reConnectingDialogX.show();
            }
        });
    }

    /**
     * Null means the reconnecting dialog was never created, so there is nothing to hide; the
     * dismiss itself runs on the UI thread.
     */
    private void hideReconnectingDialog() {
        if (reConnectingDialogX == null) {
            return;
        }
        if (isDestroyed() || isFinishing()) {
            return;
        }
        runOnUiThread(() -> {
            if (reConnectingDialogX.isShowing()) {
                reConnectingDialogX.dismiss();
            }
        });
    }

    /**
     * Starts from the decor view's current flags so unrelated flags are kept. Light mode adds the
     * light status and navigation bar flags for dark icons, and dark mode clears both. When the
     * cache marks the session as from OOBE, immersive sticky and hidden navigation are added as
     * well.
     */
    private void updateColor() {
        int darkModeFlag = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDarkMode = darkModeFlag == Configuration.UI_MODE_NIGHT_YES;
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            int vis = decorView.getSystemUiVisibility();
            if (Cache.getCache().isFromOOBE()) {
                vis = vis | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            if (!isDarkMode) {
                decorView.setSystemUiVisibility(vis
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else {
                decorView.setSystemUiVisibility(
                        vis & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
        Window window = getWindow();
        // Without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS the window does not draw the bar backgrounds,
        // so the navigation bar color would not take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(getResources().getColor(R.color.system_background_zui));
    }

    /**
     * Asks the safe center to turn temporary protection of this app on or off.
     **/
    public void sendKeepAliveBroadcast(boolean enable) {
        // The explicit package and component limit delivery to one receiver; the extras carry this
        // app's package name and the requested state.
        Intent intent = new Intent("com.lenovo.safecenter.action.TEMPORARY_PROTECTION");
        intent.putExtra("packageName", "com.syteza.clone");
        intent.putExtra("state", enable);
        intent.setPackage("com.syteza.safecenter");
        intent.setComponent(new ComponentName("com.syteza.safecenter",
                "com.lenovo.performancecenter." +
                        "performance.TemporaryProtectionReceiver"));
        // Marks the broadcast as sent from the background.
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            intent.addFlags(0x01000000);
        }
        sendBroadcast(intent);
        ZLog.d(TAG, "sendKeepAliveBroadcast enable = " + enable);
    }
}
