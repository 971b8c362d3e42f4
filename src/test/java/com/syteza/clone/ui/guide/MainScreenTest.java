/*
 * Checks the start of the app: how DispatchActivity routes by from_source, and how MainActivity
 * handles the user notice, permission answers, the BACKUP-gated new-device tile, the shortcut
 * menu, the debug-log taps and the crash handler. State is read back through Cache, the default
 * MMKV store and Robolectric's shadows. Most tests preset user_agree_status so the notice does not
 * come first. idle and openMain advance the main looper so posted work has run before the test
 * inspects the screen.
 */
package com.syteza.clone.ui.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.syteza.clone.CrashHandler;
import com.syteza.clone.DispatchActivity;
import com.syteza.clone.R;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import zui.app.FloatDialog;
import zui.app.MessageDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Advances the main looper by the given time so work posted with a delay up to that long runs.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Starts DispatchActivity, adding from_source only when the argument is not null, and checks
     * that it finishes at once. It returns the intent it started; null tests an intent with no
     * extra at all.
     */
    private static Intent route(Integer fromSource) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DispatchActivity.class);
        if (fromSource != null) {
            intent.putExtra("from_source", fromSource);
        }
        DispatchActivity dispatch = Robolectric.buildActivity(DispatchActivity.class, intent).setup().get();
        assertTrue(dispatch.isFinishing());
        return shadowOf(dispatch).getNextStartedActivity();
    }

    @Test
    public void startRoutesByFromSource() {
        // These checks hold only if app start-up ran: MMKV is set up, the device type is "phone"
        // and CrashHandler is the default uncaught-exception handler.
        assertNotNull(MMKV.getRootDir());
        assertEquals("phone", Cache.getCache().getDeviceType());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        // A missing from_source and 0 both route to MainActivity and leave the OOBE flag off; 1
        // routes to NewDeviceActivity, sets the flag and leaves the device as receiver.
        assertEquals(MainActivity.class.getName(), route(null).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), route(0).getComponent().getClassName());
        assertFalse(Cache.getCache().isFromOOBE());
        assertEquals(NewDeviceActivity.class.getName(), route(1).getComponent().getClassName());
        assertTrue(Cache.getCache().isFromOOBE());
        assertFalse(Cache.getCache().isSender());
    }

    private MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 200 ms of looper time lets the screen's posted start-up work, the notice dialog among
        // it, run before the test looks.
        idle(200);
        return main;
    }

    @Test
    public void agreeingToTheNoticeShowsTheRoles() {
        MainActivity main = openMain();
        MessageDialog notice = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // Agreeing must dismiss the notice, store user_agree_status as true and show the role
        // tiles.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertFalse(notice.isShowing());
        assertTrue(MMKV.defaultMMKV().getBoolean("user_agree_status", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_old_device_bg).getVisibility());

        // With the agreement stored, a second MainActivity must show no dialog; the reset clears
        // the shadow's record, so null proves none was shown.
        ShadowDialog.reset();
        openMain();
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void disagreeingFinishes() {
        MainActivity main = openMain();
        ((MessageDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertTrue(main.isFinishing());
    }

    @Test
    public void grantedPermissionsLeadToTheChosenRole() {
        NewDeviceTest.readyToMigrate();
        MainActivity main = openMain();
        // Tapping a tile picks the role: the old-device tile starts OldDeviceActivity and marks
        // this device as sender, and the new-device tile starts NewDeviceActivity and clears that
        // mark.
        main.findViewById(R.id.iv_old_device_bg).performClick();
        assertEquals(OldDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Cache.getCache().isSender());

        main.findViewById(R.id.iv_new_device_bg).performClick();
        assertEquals(NewDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Cache.getCache().isSender());
    }

    @Test
    public void refusedPermissionsStopTheChain() {
        // The agreement is preset so no notice dialog comes before the tap's permission request.
        MMKV.defaultMMKV().putBoolean("user_agree_status", true);
        MainActivity main = openMain();
        main.findViewById(R.id.iv_old_device_bg).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Drops anything started so far, so the null check below covers only what happens after
        // the denial.
        shadowOf(main).clearNextStartedActivities();
        // Each requested permission is answered as denied, one entry per requested name.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        idle(10);
        MessageDialog retry = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertTrue(shadowOf(main).getNextStartedActivity() == null);
        // The retry dialog's positive button is labelled quit and must finish the screen instead
        // of asking again.
        assertEquals(main.getString(R.string.quit), retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(main.isFinishing());
    }

    @Test
    public void newDeviceTileNeedsTheBackupPermission() throws Exception {
        MMKV.defaultMMKV().putBoolean("user_agree_status", true);
        assertEquals(View.VISIBLE, openMain().findViewById(R.id.iv_new_device_bg).getVisibility());

        Application app = RuntimeEnvironment.getApplication();
        // Removing BACKUP from the package's requested permissions must make the next MainActivity
        // hide the new-device tile, which the screen built before the change showed.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = Arrays.stream(info.requestedPermissions)
                .filter(permission -> !Manifest.permission.BACKUP.equals(permission)).toArray(String[]::new);
        assertEquals(View.GONE, openMain().findViewById(R.id.iv_new_device_bg).getVisibility());
    }

    @Test
    public void moreMenuCreatesTheShortcut() {
        MMKV.defaultMMKV().putBoolean("user_agree_status", true);
        MainActivity main = openMain();
        main.findViewById(R.id.moreMenu).performClick();
        idle(10);
        FloatDialog menu = (FloatDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        ListView list = menu.getListView();
        assertEquals(main.getString(R.string.create_shortcut), ((android.widget.TextView) list.getAdapter()
                .getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
        // Clicking the first menu row must close the menu and pin exactly one shortcut.
        shadowOf(list).performItemClick(0);
        idle(10);
        assertFalse(menu.isShowing());
        ShortcutManager shortcuts = main.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
    }

    @Test
    public void tappingTheNewDeviceImageTogglesDebugLogs() {
        MMKV.defaultMMKV().putBoolean("user_agree_status", true);
        MainActivity main = openMain();
        // Nine taps on the new-device image must turn debug_log_on on in the default MMKV store.
        for (int i = 0; i < 9; i++) {
            main.findViewById(R.id.iv_new_device).performClick();
        }
        assertTrue(MMKV.defaultMMKV().getBoolean("debug_log_on", false));
    }

    @Test
    public void crashHandlerPassesTheCrashOn() {
        AtomicReference<Throwable> seen = new AtomicReference<>();
        // A recording handler is installed first, so the test can see that init replaces it and
        // that the replacement hands the uncaught throwable on to it.
        Thread.UncaughtExceptionHandler previous = (t, e) -> seen.set(e);
        Thread.setDefaultUncaughtExceptionHandler(previous);
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        assertNotSame(previous, Thread.getDefaultUncaughtExceptionHandler());
        RuntimeException crash = new RuntimeException("boom");
        // Calling the new handler directly must reach the recording handler with the same
        // exception object.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(crash, seen.get());
    }
}
