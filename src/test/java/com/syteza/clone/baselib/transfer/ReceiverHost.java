/*
 * Receiver-side JUnit test that PeerDevice runs in a second JVM: it reads its expectations from
 * the settings file, registers receive and connection callbacks that write each event into the
 * report, starts the server and, once the sender's list arrives, either shuts down or starts
 * receiving. Each report call rewrites the whole properties file through PeerDevice.put, so the
 * sending test polls for keys rather than waiting on messages. The test returns once enough
 * disconnects and finished files are counted, or after two minutes.
 */
package com.syteza.clone.baselib.transfer;

import android.app.Application;

import com.syteza.clone.AppLauncher;
import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.utils.SHA256Util;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.IDeviceConnect;
import com.syteza.clone.frame.AppGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The new device of TransferTest, run by PeerDevice in its own JVM: starts the receiver's server,
 * takes the selection list, receives files and reports what arrived until the sender goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverHost {

    @Test
    public void receive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppLauncher.likeAPhone();
        // Defaults of no files and one disconnect mean that, without settings, the host waits only
        // for the sender to leave once.
        int expectedFiles = Integer.parseInt(PeerDevice.settings().getProperty("files", "0"));
        int expectedDisconnects = Integer.parseInt(PeerDevice.settings().getProperty("disconnects", "1"));
        AtomicInteger disconnects = new AtomicInteger();
        // Boolean.parseBoolean gives false when the key is missing, so the default is to go on and
        // receive files.
        boolean leaveAfterList = Boolean.parseBoolean(PeerDevice.settings().getProperty("leaveAfterList"));
        IDeviceConnect connect = AppGlobal.getInstance().getApi(IDeviceConnect.class);
        TransferManager transfer = TransferManager.getTransferManager(app);
        // Uses the save path the sending JVM wrote into the settings, so both sides work with the
        // same cache folder.
        com.syteza.clone.baselib.transfer.utils.Cache.getCache().setSaveFilePath(PeerDevice.settings().getProperty("cache"));
        AtomicInteger finished = new AtomicInteger();
        TransferManager.ReceiveProgressCallback files = new TransferManager.ReceiveProgressCallback() {
            @Override
            public void onProgress(FileInfo fileInfo, double cur) {
                report("progress." + fileInfo.getFileName(), String.valueOf(cur));
            }

            @Override
            public void onFinish(FileInfo fileInfo, File file, boolean ok) {
                // Records success, byte length and SHA-256 per file name, e.g. "true 1000 <hash>",
                // which the sender compares with its own copy; the counter rises on failures too.
                report("file." + fileInfo.getFileName(), ok + " " + file.length() + " " + sha256(file));
                finished.incrementAndGet();
            }

            @Override
            public void onReceiveBusinessCommand(String command) {
                // Keyed by the command's hashCode, so distinct commands get their own keys while a
                // repeated command overwrites its earlier entry.
                report("command." + command.hashCode(), command);
            }
        };
        transfer.addServerConnectionLister("127.0.0.1", new TransferManager.ConnectionCallback() {
            @Override
            public void onConnection(boolean isConnected, boolean isClient, int exCode) {
                // Each loss of connection raises the counter and rewrites the same key with the
                // new total, so the sender sees the latest count.
                if (!isConnected) {
                    report("disconnected", String.valueOf(disconnects.incrementAndGet()));
                }
            }

            @Override
            public void onReconnected(boolean isAuth) {
            }

            @Override
            public void onConnectionInterrupted() {
            }
        });
        // A preset token makes this receiver look held by another device before its server starts;
        // TransferTest then expects the sender's auth check to fail with code 2.
        String heldBy = PeerDevice.settings().getProperty("heldBy");
        if (heldBy != null) {
            com.syteza.clone.baselib.transfer.utils.Cache.getCache().setToken(heldBy);
        }
        connect.startServer(() -> report("connected", "true"), 1);
        // Sums the file entries of every item, e.g. one item with 1001 entries is reported as
        // "<taskId> files=1001".
        connect.waitForOldDeviceCheckData(() -> {
            StringBuilder list = new StringBuilder();
            int count = 0;
            for (DataItemInfo item : connect.receiveDataList()) {
                list.append(item.getTaskID()).append(' ');
                count += item.getDataItemFileInfoList().size();
            }
            report("list", list.toString().trim() + " files=" + count);
            // Shutting down right after the list lets the sender see the receiver leave; no file
            // is received in that case.
            if (leaveAfterList) {
                transfer.shutdown();
                return;
            }
            transfer.doReceive(files);
            connect.onPrepareReceiveFile();
        });
        // Written only after every callback is registered, so the sender connects only once this
        // host can answer.
        PeerDevice.put("ready", "true");
        PeerDevice.await(() -> disconnects.get() >= expectedDisconnects && finished.get() >= expectedFiles, 120_000);
    }

    private static void report(String key, String value) {
        try {
            PeerDevice.put(key, value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(File file) {
        // Hashes bytes 0 to length-1, the whole file, the same way TransferTest hashes its source
        // files.
        return SHA256Util.sha256HashCodeForSection(file, 0, file.length() - 1);
    }
}
