package com.syteza.clone.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syteza.clone.baselib.transfer.PeerDevice;
import com.syteza.clone.baselib.transfer.TransferManager;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.contracts.DataModulesTest;
import com.syteza.clone.ui.guide.NewDeviceActivity;
import com.syteza.clone.ui.guide.NewDeviceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


/**
 * The new device of MigrationTest, run by PeerDevice in its own JVM: opens the new-device screen
 * (hotspot, key, server), follows the screens it opens as the old device connects and picks,
 * receives and restores, and reports what arrived and where the screens went.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationReceiverHost {

    @Test
    public void receiveAndRestore() throws Exception {
        NewDeviceTest.readyToMigrate();
        // Two phones keep the app's cache at one path; here the old device's cache path is made to
        // show this device's cache folder, and is its save folder.
        Application app = RuntimeEnvironment.getApplication();
        File oldCache = new File(PeerDevice.settings().getProperty("cache"));
        if (!oldCache.isAbsolute()) {
            throw new IllegalStateException("no cache path from the old device");
        }
        oldCache.mkdirs();
        new ProcessBuilder("mount", "--bind", app.getCacheDir().getAbsolutePath(), oldCache.getAbsolutePath())
                .inheritIO().start().waitFor();
        TransferManager.getTransferManager(app);
        Cache.getCache().setSaveFilePath(oldCache.getPath() + File.separator);
        // The new device's screen: hotspot, its key as shown, the server; then the screens it opens.
        Activity[] screen = {Robolectric.buildActivity(NewDeviceActivity.class).setup().get()};
        ImageView qr = screen[0].findViewById(R.id.iv_qr);
        if (!PeerDevice.await(() -> qr.getDrawable() != null, 30_000)) {
            return;
        }
        PeerDevice.put("key", ((TextView) screen[0].findViewById(R.id.tv_wifi_ssid)).getText() + WifiManagerService.KEY_PRE
                + ((TextView) screen[0].findViewById(R.id.tv_wifi_psk)).getText());
        PeerDevice.put("ready", "true");
        String leave = PeerDevice.settings().getProperty("leaveWhileReceiving");
        DataReceiveActivity[] page = {null};
        Intent[] next = {null};
        PeerDevice.await(() -> {
            next[0] = shadowOf(screen[0]).getNextStartedActivity();
            if (next[0] == null || next[0].getComponent() == null) {
                return false;
            }
            if (FinishReceiveActivity.class.getName().equals(next[0].getComponent().getClassName())) {
                return true;
            }
            try {
                screen[0] = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (screen[0] instanceof DataReceiveActivity) {
                page[0] = (DataReceiveActivity) screen[0];
                if (Boolean.parseBoolean(leave)) {
                    // The new device's process ends while it receives, as when it is killed.
                    Runtime.getRuntime().halt(0);
                }
            }
            return false;
        }, 180_000);
        PeerDevice.put("progress", String.valueOf(((ProgressBar) page[0].findViewById(R.id.page_top_layout_rate_progressBar_info)).getProgress()));
        List<String> calls = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{"number", "type"}, null, null, "date")) {
            while (c.moveToNext()) {
                calls.add(c.getString(0) + " " + c.getInt(1));
            }
        }
        PeerDevice.put("calls", calls.toString());
        PeerDevice.put("contacts", DataModulesTest.rows(app, ContactsContract.Data.CONTENT_URI.toString(), "mimetype", "data1").toString());
        PeerDevice.put("sms", DataModulesTest.rows(app, "content://sms", "address", "body").toString());
        // The user comes back to the finish screen after the service's teardown, 5 s past the receive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        FinishReceiveActivity finish = Robolectric.buildActivity(FinishReceiveActivity.class, next[0]).setup().get();
        PeerDevice.put("restored", (finish.isFinishing() ? "left " : "shows ") + ((TextView) finish.findViewById(
                R.id.item_change_success_transport_success).findViewById(R.id.page_data_check_list_item_tv_count_size)).getText());
        PeerDevice.put("opened", next[0].getComponent().getClassName());
    }
}
