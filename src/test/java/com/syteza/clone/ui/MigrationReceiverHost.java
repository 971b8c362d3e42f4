package com.syteza.clone.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.ProgressBar;

import com.syteza.clone.baselib.transfer.PeerDevice;
import com.syteza.clone.baselib.transfer.utils.SHA256Util;
import com.syteza.clone.contracts.DataModulesTest;
import com.syteza.clone.contracts.IDeviceConnect;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.ui.guide.NewDeviceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import hostshadows.ShadowServiceStarts;

/**
 * The new device of MigrationTest, run by PeerDevice in its own JVM: serves, takes the old device's
 * pick into the receiving screen, receives and restores, and reports what arrived and where the
 * screen went.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceStarts.class)
public class MigrationReceiverHost {

    @Test
    public void receiveAndRestore() throws Exception {
        NewDeviceTest.readyToMigrate();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MigrationTest.provideHostProviders();
        // Two phones keep the app's cache at one path; here the old device's cache path is made to
        // show this device's cache folder.
        Application app = RuntimeEnvironment.getApplication();
        File oldCache = new File(PeerDevice.settings().getProperty("cache"));
        if (!oldCache.isAbsolute()) {
            throw new IllegalStateException("no cache path from the old device");
        }
        oldCache.mkdirs();
        new ProcessBuilder("mount", "--bind", app.getCacheDir().getAbsolutePath(), oldCache.getAbsolutePath())
                .inheritIO().start().waitFor();
        IDeviceConnect connect = AppGlobal.getInstance().getApi(IDeviceConnect.class);
        AtomicBoolean picked = new AtomicBoolean();
        connect.startServer(() -> { }, 1);
        connect.waitForOldDeviceCheckData(() -> picked.set(true));
        PeerDevice.put("ready", "true");
        if (!PeerDevice.await(picked::get, 120_000)) {
            return;
        }
        DataReceiveActivity page = Robolectric.buildActivity(DataReceiveActivity.class).setup().get();
        Intent[] next = {null};
        PeerDevice.await(() -> {
            next[0] = shadowOf(page).getNextStartedActivity();
            return next[0] != null;
        }, 120_000);
        for (String path : PeerDevice.settings().getProperty("files").split(",")) {
            File file = new File(path);
            PeerDevice.put("file." + file.getName(), file.length() + " " + SHA256Util.sha256HashCodeForSection(file, 0, file.length() - 1));
        }
        PeerDevice.put("progress", String.valueOf(((ProgressBar) page.findViewById(R.id.page_top_layout_rate_progressBar_info)).getProgress()));
        List<String> calls = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{"number", "type"}, null, null, "date")) {
            while (c.moveToNext()) {
                calls.add(c.getString(0) + " " + c.getInt(1));
            }
        }
        PeerDevice.put("calls", calls.toString());
        PeerDevice.put("contacts", DataModulesTest.rows(app, ContactsContract.Data.CONTENT_URI.toString(), "mimetype", "data1").toString());
        PeerDevice.put("sms", DataModulesTest.rows(app, "content://sms", "address", "body").toString());
        PeerDevice.put("opened", next[0].getComponent().getClassName());
    }
}
