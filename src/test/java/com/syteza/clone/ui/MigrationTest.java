package com.syteza.clone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syteza.clone.baselib.transfer.PeerDevice;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.contracts.DataModulesTest;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.ui.adapter.DataCheckAdapter;
import com.syteza.clone.ui.guide.DeviceConnectActivity;
import com.syteza.clone.ui.guide.NewDeviceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Properties;

import zui.app.MessageDialog;

/**
 * The whole migration between two devices, two JVMs over 127.0.0.1: this one is the old device,
 * MigrationReceiverHost the new one. The old device checks and sends its call log, contacts and
 * messages through the cache folder that both phones share by path; the new device restores them
 * into its providers.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void endTheMigration() {
        ClearUtil.doAllResetAndClear(app);
    }

    /**
     * The old device's part up to its sending screen: it seeds a call log, a contact and a message,
     * reads the new device's key, joins its hotspot, checks and starts sending.
     */
    private DataSendingActivity joinCheckAndSend(PeerDevice peer) throws Exception {
        NewDeviceTest.readyToMigrate();
        Cache.getCache().setIsSender(true);
        // The old device is not privileged here: its check leaves out the system items.
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        self.requestedPermissions = Arrays.stream(self.requestedPermissions)
                .filter(permission -> !android.Manifest.permission.BACKUP.equals(permission)).toArray(String[]::new);
        for (int i = 0; i < 2; i++) {
            DataModulesTest.insert(app, CallLog.Calls.CONTENT_URI.toString(), "number", "1380000000" + i,
                    "date", 1700000000000L + i, "type", i + 1, "duration", 30 * i);
        }
        long raw = ContentUris.parseId(DataModulesTest.insert(app, ContactsContract.RawContacts.CONTENT_URI.toString(), "account_name", "Phone"));
        DataModulesTest.insert(app, ContactsContract.Data.CONTENT_URI.toString(), "raw_contact_id", raw,
                "mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1", "Ada");
        DataModulesTest.insert(app, "content://sms", "address", "10086", "date", 1700000000000L, "type", 1, "body", "Hello");
        assertTrue(peer.awaitReport("ready", 90_000));
        // The old device reads the new one's key; the system then joins its hotspot, whose DHCP
        // server is this machine, and tells the app's network callback.
        String key = peer.report().getProperty("key");
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifiInfo).setSSID(key.substring(0, key.indexOf(WifiManagerService.KEY_PRE)));
        shadowOf(wifiInfo).setFrequency(2437);
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
        DeviceConnectActivity connecting = Robolectric.buildActivity(DeviceConnectActivity.class,
                new Intent(app, DeviceConnectActivity.class).putExtra("key_new_device", false).putExtra("key_wifi_content", key)).setup().get();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        Intent[] next = {null};
        assertTrue(PeerDevice.await(() -> {
            next[0] = shadowOf(connecting).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null
                    && DataCheckActivity.class.getName().equals(next[0].getComponent().getClassName());
        }, 60_000));
        DataCheckActivity check = Robolectric.buildActivity(DataCheckActivity.class, next[0]).setup().get();
        DataCheckAdapter adapter = (DataCheckAdapter) ((ListView) check.findViewById(R.id.page_data_check_list)).getAdapter();
        assertTrue(PeerDevice.await(adapter::isFinishCheck, 60_000));
        check.findViewById(R.id.page_data_send_btn_finish).performClick();
        Intent send = shadowOf(check).getNextStartedActivity();
        assertEquals(DataSendingActivity.class.getName(), send.getComponent().getClassName());
        return Robolectric.buildActivity(DataSendingActivity.class, send).setup().get();
    }

    /** Starts the new device's JVM, which passes its cache path on to the old device's cache path. */
    private PeerDevice newDevice(Properties settings) throws Exception {
        return PeerDevice.start(MigrationReceiverHost.class, settings);
    }

    @Test
    public void theOldDeviceJoinsByTheKeyChecksAndSendsAndTheNewDeviceRestores() throws Exception {
        PeerDevice peer = newDevice(new Properties());
        try {
            DataSendingActivity sending = joinCheckAndSend(peer);
            View finish = sending.findViewById(R.id.page_data_send_btn_finish);
            assertTrue(PeerDevice.await(() -> finish.getVisibility() == View.VISIBLE, 120_000));
            assertEquals(sending.getString(R.string.title_data_sent_finished),
                    ((TextView) sending.findViewById(R.id.page_top_title_tv)).getText().toString());

            assertTrue(peer.awaitReport("opened", 120_000));
            Properties report = peer.report();
            assertEquals(FinishReceiveActivity.class.getName(), report.getProperty("opened"));
            assertEquals("100", report.getProperty("progress"));
            assertEquals("[13800000000 1, 13800000001 2]", report.getProperty("calls"));
            assertEquals("[vnd.android.cursor.item/name|Ada|]", report.getProperty("contacts"));
            assertEquals("[10086|Hello|]", report.getProperty("sms"));
            // Opened after the service's teardown, 5 s past the receive, the finish screen still
            // shows what was restored.
            assertEquals("shows 4 items", report.getProperty("restored"));
        } finally {
            peer.finish();
        }
    }

    @Test
    public void theNewDeviceGoneMidTransferTheOldOneShowsTheLossDialog() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("leaveWhileReceiving", "true");
        PeerDevice peer = newDevice(settings);
        // A phone runs one Application; this JVM's AppGlobal keeps the first test's, so its watch
        // on the resumed screen is told of this test's screens too.
        app.registerActivityLifecycleCallbacks(AppGlobal.getInstance().getActivityLifecycleCallbacks());
        try {
            DataSendingActivity sending = joinCheckAndSend(peer);
            assertTrue(PeerDevice.await(peer::hasEnded, 120_000));
            String lost = sending.getString(R.string.connect_reconnect_fail_tip);
            java.util.ArrayList<View> shown = new java.util.ArrayList<>();
            assertTrue(PeerDevice.await(() -> {
                if (ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing()) {
                    ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(shown, lost, View.FIND_VIEWS_WITH_TEXT);
                }
                return !shown.isEmpty();
            }, 30_000));
        } finally {
            peer.finish();
        }
    }
}
