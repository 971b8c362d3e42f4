package com.syteza.clone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.syteza.clone.baselib.transfer.PeerDevice;
import com.syteza.clone.baselib.transfer.TransferManager;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.baselib.transfer.utils.SHA256Util;
import com.syteza.clone.contracts.DataCenterManager;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataModulesTest;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.IDeviceConnect;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.ui.data.TransferDataCenter;
import com.syteza.clone.ui.guide.DeviceConnectActivity;
import com.syteza.clone.ui.guide.NewDeviceTest;
import com.syteza.clone.ui.service.DataSendReceiveRestoreService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import hostproviders.CallLogProvider;
import hostproviders.ContactsProvider;
import hostproviders.TelephonyProvider;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

/**
 * The whole migration between two devices, two JVMs over 127.0.0.1: this one is the old device,
 * MigrationReceiverHost the new one. Documents go to their own paths; the call log, contacts and
 * messages through the cache folder that both phones share by path, and are restored into the new
 * device's providers.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void endTheMigration() {
        ClearUtil.doAllResetAndClear(app);
    }

    private File file(String name, int size) throws Exception {
        File file = new File(new File(app.getFilesDir(), "send"), name);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * The host records startService without running the service (this JVM has run other tests, so
     * the receiver's ShadowServiceStarts cannot be used here): each intent started for the transfer
     * service goes to its one instance, made on the first.
     */
    private DataSendReceiveRestoreService runStartedServices(DataSendReceiveRestoreService service) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (DataSendReceiveRestoreService.class.getName().equals(next.getComponent().getClassName())) {
                if (service == null) {
                    service = Robolectric.buildService(DataSendReceiveRestoreService.class).create().get();
                }
                service.onStartCommand(next, 0, 1);
            }
        }
        return service;
    }

    /** The phone's own providers, which the host lacks (stubs/hostproviders). */
    static void provideHostProviders() {
        DataModulesTest.provide(CallLogProvider.class, CallLog.AUTHORITY);
        DataModulesTest.provide(ContactsProvider.class, ContactsContract.AUTHORITY);
        for (String authority : new String[]{"sms", "mms", "mms-sms"}) {
            DataModulesTest.provide(TelephonyProvider.class, authority);
        }
    }

    @Test
    public void theOldDeviceSendsItsPickAndTheNewDeviceReceivesAndRestoresIt() throws Exception {
        NewDeviceTest.readyToMigrate();
        Cache.getCache().setIsSender(true);
        File[] files = {file("notes.txt", 1000), file("report.pdf", 3 * 1024 * 1024 + 17)};
        provideHostProviders();
        for (int i = 0; i < 2; i++) {
            DataModulesTest.insert(app, CallLog.Calls.CONTENT_URI.toString(), "number", "1380000000" + i,
                    "date", 1700000000000L + i, "type", i + 1, "duration", 30 * i);
        }
        long raw = ContentUris.parseId(DataModulesTest.insert(app, ContactsContract.RawContacts.CONTENT_URI.toString(), "account_name", "Phone"));
        DataModulesTest.insert(app, ContactsContract.Data.CONTENT_URI.toString(), "raw_contact_id", raw,
                "mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1", "Ada");
        DataModulesTest.insert(app, "content://sms", "address", "10086", "date", 1700000000000L, "type", 1, "body", "Hello");
        DataModulesTest.Results backup = new DataModulesTest.Results();
        new DataCenterManager().retrieve(app, backup, TaskID.BackupTaskID.CALLLOG, TaskID.BackupTaskID.CONTACT, TaskID.BackupTaskID.SMS);
        List<DataItemInfo> picked = new ArrayList<>(backup.await().succeeded);
        Properties settings = new Properties();
        settings.setProperty("files", files[0].getAbsolutePath() + "," + files[1].getAbsolutePath());
        TransferManager.getTransferManager(app);
        settings.setProperty("cache", Cache.getCache().getSaveFilePath());
        PeerDevice peer = PeerDevice.start(MigrationReceiverHost.class, settings);
        try {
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
            assertTrue(PeerDevice.await(() -> {
                Intent next = shadowOf(connecting).getNextStartedActivity();
                return next != null && next.getComponent() != null
                        && DataCheckActivity.class.getName().equals(next.getComponent().getClassName());
            }, 60_000));
            IDeviceConnect connect = AppGlobal.getInstance().getApi(IDeviceConnect.class);

            DataItemInfo docs = new DataItemInfo("Docs", "", 2, TaskID.BackupTaskID.DOC.getValue(), 0);
            List<DataItemFileInfo> list = new ArrayList<>();
            for (File f : files) {
                list.add(new DataItemFileInfo(docs.getTaskID(), f.getAbsolutePath(), f.length()));
            }
            docs.setDataItemFileInfoList(list);
            docs.setItemDataCount(2);
            docs.setItemDataSize(files[0].length() + files[1].length());
            picked.add(docs);
            List<DataItemInfo> resultList = TransferDataCenter.get().initDataForSender(picked, true);
            connect.startCloneDevice(resultList);
            DataSendingActivity sending = Robolectric.buildActivity(DataSendingActivity.class).setup().get();
            View finish = sending.findViewById(R.id.page_data_send_btn_finish);
            DataSendReceiveRestoreService[] service = {null};
            assertTrue(PeerDevice.await(() -> {
                service[0] = runStartedServices(service[0]);
                return finish.getVisibility() == View.VISIBLE;
            }, 120_000));
            assertEquals(sending.getString(R.string.title_data_sent_finished),
                    ((TextView) sending.findViewById(R.id.page_top_title_tv)).getText().toString());

            assertTrue(peer.awaitReport("opened", 120_000));
            Properties report = peer.report();
            assertEquals(FinishReceiveActivity.class.getName(), report.getProperty("opened"));
            assertEquals("100", report.getProperty("progress"));
            assertEquals("[13800000000 1, 13800000001 2]", report.getProperty("calls"));
            assertEquals("[vnd.android.cursor.item/name|Ada|]", report.getProperty("contacts"));
            assertEquals("[10086|Hello|]", report.getProperty("sms"));
            for (File f : files) {
                assertEquals(f.length() + " " + SHA256Util.sha256HashCodeForSection(f, 0, f.length() - 1),
                        report.getProperty("file." + f.getName()));
            }
        } finally {
            peer.finish();
        }
    }
}
