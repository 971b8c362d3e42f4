/*
 * Sender side of a two-JVM transfer test: each test starts ReceiverHost through PeerDevice with
 * its own settings, connects over the loopback address, drives the transfer API and then checks
 * what the peer wrote to its report. startClean shuts down the singleton transfer manager and
 * resets the connection API before each test, since both outlive a single test. Every test
 * finishes the peer in a finally block, so a failed assertion does not leave the other JVM
 * running.
 */
package com.syteza.clone.baselib.transfer;

import static com.syteza.clone.baselib.transfer.PeerDevice.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.syteza.clone.baselib.transfer.client.transfer.ReceiveLockUtil;
import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.baselib.transfer.utils.SHA256Util;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.IDeviceConnect;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.frame.AppGlobal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Two devices, two JVMs over 127.0.0.1: this one is the old device (sender), ReceiverHost the new
 * one.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    @Before
    public void startClean() {
        TransferManager.getTransferManager(RuntimeEnvironment.getApplication()).shutdown();
        AppGlobal.getInstance().getApi(IDeviceConnect.class).reset();
    }

    /**
     * Both JVMs run on one machine, so the peer's address is the loopback address and port 8000 is
     * used in connect.
     */
    private static final String PEER = "127.0.0.1";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Test files go under files/send. A sparse file only has its length set, so it reports a large
     * size without writing data; a dense file is filled with random bytes seeded by its size, so
     * one size always gives the same contents. Dense sizes must fit in an int-sized array.
     */
    private File file(String name, long size, boolean sparse) throws Exception {
        File file = new File(new File(app.getFilesDir(), "send"), name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            if (sparse) {
                out.setLength(size);
            } else {
                byte[] bytes = new byte[(int) size];
                new Random(size).nextBytes(bytes);
                out.write(bytes);
            }
        }
        return file;
    }

    /**
     * Hashes the whole file the same way ReceiverHost hashes what arrived, so the two strings can
     * be compared directly.
     */
    private static String sha256(File file) {
        return SHA256Util.sha256HashCodeForSection(file, 0, file.length() - 1);
    }

    private IDeviceConnect connect(PeerDevice peer) throws Exception {
        assertTrue(peer.awaitReport("ready", 90_000));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(PEER));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        IDeviceConnect connect = AppGlobal.getInstance().getApi(IDeviceConnect.class);
        AtomicBoolean connected = new AtomicBoolean();
        connect.connect(() -> connected.set(true), PEER, 8000);
        assertTrue(await(connected::get, 30_000));
        assertTrue(peer.awaitReport("connected", 10_000));
        return connect;
    }

    @Test
    public void aReceiverHeldByAnotherDeviceRefusesTheSender() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("heldBy", "another-device");
        // heldBy makes ReceiverHost preset a token before it starts its server.
        PeerDevice peer = PeerDevice.start(ReceiverHost.class, settings);
        try {
            assertTrue(peer.awaitReport("ready", 90_000));
            Cache.getCache().setServerHostAddress(PEER);
            AtomicInteger code = new AtomicInteger();
            // The callback stores -1 on success and the result code otherwise, so a success can
            // never pass the check for code 2.
            TransferManager.getTransferManager(app).checkConnectAndAuth(PEER, false, null,
                    (success, result, message, json) -> code.set(success ? -1 : result));
            assertTrue(await(() -> code.get() == 2, 30_000));
        } finally {
            TransferManager.getTransferManager(app).shutdown();
            peer.finish();
        }
    }

    @Test
    public void aLongListGoesAsAFileAndTheSenderSeesTheReceiverLeave() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("leaveAfterList", "true");
        PeerDevice peer = PeerDevice.start(ReceiverHost.class, settings);
        try {
            IDeviceConnect connect = connect(peer);
            AtomicBoolean lost = new AtomicBoolean();
            TransferManager.getTransferManager(app).addConnectionListener(new com.syteza.clone.baselib.transfer.client.command.OnConnectionListener() {
                @Override
                public void onConnection(Boolean result, Boolean reconnect, int autoReconnectCount) {
                    if (!result) {
                        lost.set(true);
                    }
                }

                @Override
                public void onConnectionInterrupted() {
                }
            });
            // 1001 file entries under one photo item; the receiver must report all of them and
            // then shut down, which the connection listener sees as a false result.
            DataItemInfo photos = new DataItemInfo("Photos", "", 2, TaskID.BackupTaskID.PHOTO.getValue(), 0);
            List<DataItemFileInfo> many = new ArrayList<>();
            for (int i = 0; i < 1001; i++) {
                many.add(new DataItemFileInfo(photos.getTaskID(), "/storage/emulated/0/DCIM/" + i + ".jpg", i));
            }
            photos.setDataItemFileInfoList(many);
            connect.startCloneDevice(List.of(photos));
            assertTrue(peer.awaitReport("list", 60_000));
            assertEquals(photos.getTaskID() + " files=1001", peer.report().getProperty("list"));
            assertTrue(await(lost::get, 30_000));
            assertEquals(65535, ReceiveLockUtil.gloabalConsumed);
        } finally {
            TransferManager.getTransferManager(app).shutdown();
            peer.finish();
        }
    }

    @Test
    public void devicesConnectExchangeTheListAndFilesThenPart() throws Exception {
        // small and big are filled with seeded random bytes; big is 25 MiB plus 7 bytes, i.e.
        // 26214407 bytes.
        File small = file("small.bin", 1000, false);
        File big = file("big.bin", 25L * 1024 * 1024 + 7, false);
        // huge's size is the disk's free space plus 10 GiB (10L << 30 = 10737418240 bytes), and it
        // is sparse so making it costs no disk space; the receiver is expected not to store it.
        File huge = file("huge.bin", small.getFreeSpace() + (10L << 30), true);
        Properties settings = new Properties();
        // The peer waits for two finished files, small and big, and two disconnects: the close
        // forced below and the final shutdown.
        settings.setProperty("files", "2");
        settings.setProperty("disconnects", "2");
        PeerDevice peer = PeerDevice.start(ReceiverHost.class, settings);
        try {
            IDeviceConnect connect = connect(peer);
            assertNotEquals("", Cache.getCache().getUnionUid());

            TransferManager transfer = TransferManager.getTransferManager(app);
            AtomicInteger beats = new AtomicInteger();
            // More than three heartbeats within ten seconds show the link is alive before any file
            // is sent.
            transfer.addHeartBeatListener((delay, ok) -> beats.incrementAndGet());
            assertTrue(await(() -> beats.get() > 3, 10_000));
            assertTrue(ReceiveLockUtil.gloabalConsumed < 16);

            AtomicBoolean mayStartSending = new AtomicBoolean();
            // Registered before the list goes out; the test waits for this callback and then
            // expects the list to be in the peer's report.
            connect.startSendFile(() -> mayStartSending.set(true));
            DataItemInfo docs = new DataItemInfo("Docs", "", 2, TaskID.BackupTaskID.DOC.getValue(), 0);
            List<DataItemFileInfo> docFiles = new ArrayList<>();
            docFiles.add(new DataItemFileInfo(docs.getTaskID(), small.getAbsolutePath(), small.length()));
            docFiles.add(new DataItemFileInfo(docs.getTaskID(), big.getAbsolutePath(), big.length()));
            docs.setDataItemFileInfoList(docFiles);
            connect.startCloneDevice(List.of(docs));
            assertTrue(await(mayStartSending::get, 30_000));
            assertEquals(docs.getTaskID() + " files=2", peer.report().getProperty("list"));

            Map<String, String> results = new ConcurrentHashMap<>();
            List<Double> progress = new ArrayList<>();
            TransferManager.SendProgressCallback callback = new TransferManager.SendProgressCallback() {
                @Override
                public void onProgress(FileInfo fileInfo, double cur) {
                    progress.add(cur);
                }

                @Override
                public void onSendFinish(int taskId, String fileHash, boolean finishedAll) {
                }

                @Override
                public void onSenderGetReceiveFinish(int taskId, String fileHash, Boolean success) {
                    results.put(fileHash, String.valueOf(success));
                }
            };
            // doSendFile returns true for all three, huge included; huge's refusal shows only in
            // the answer recorded by onSenderGetReceiveFinish.
            for (File f : new File[] {small, big, huge}) {
                assertTrue(transfer.doSendFile(PEER, f.getAbsolutePath(), docs.getTaskID(), false, false, null, false, callback));
            }
            // Kept at its source path, this file would land outside the receiver's folders.
            File outside = new File("target/peers/outside.bin").getAbsoluteFile();
            java.nio.file.Files.write(outside.toPath(), new byte[] {1, 2, 3});
            // Unlike the others, this call passes true as its fifth argument; its answer must be
            // null and the source file must still exist afterwards.
            assertTrue(transfer.doSendFile(PEER, outside.getPath(), docs.getTaskID(), false, true, null, false, callback));
            // Answers are keyed by the SHA-256 of each file's path string, not its contents; four
            // are expected, true for small and big and null for huge and outside.
            assertTrue(await(() -> results.size() == 4, 90_000));
            assertEquals("null", results.get(SHA256Util.getStringSHA256(outside.getPath())));
            assertTrue(outside.exists());
            assertEquals("true", results.get(SHA256Util.getStringSHA256(small.getAbsolutePath())));
            assertEquals("true", results.get(SHA256Util.getStringSHA256(big.getAbsolutePath())));
            assertEquals("null", results.get(SHA256Util.getStringSHA256(huge.getAbsolutePath())));
            // At least one progress value strictly between 0 and 1 shows progress was reported
            // partway through a file.
            assertTrue(progress.stream().anyMatch(p -> p > 0 && p < 1));

            AtomicBoolean continued = new AtomicBoolean();
            AtomicBoolean reconnected = new AtomicBoolean();
            connect.continueSendFile(() -> continued.set(true));
            // Reaches the private mTransfer field to close the client socket from this side, which
            // the peer must see as its first disconnect.
            Field files = TransferManager.class.getDeclaredField("mTransfer");
            files.setAccessible(true);
            ((FileTransfer) files.get(transfer)).createOrGetClient(PEER).close();
            assertTrue(peer.awaitReport("disconnected", 30_000));
            // compareAndSet keeps the first true: once reconnected is set, a later false callback
            // cannot clear it.
            connect.reconnect(success -> reconnected.compareAndSet(false, success));
            assertTrue(await(() -> continued.get() && reconnected.get(), 30_000));

            // Shutting down causes the peer's second disconnect; with both files done, the peer's
            // wait ends and its process can exit, and finish waits up to 60 s for it.
            transfer.shutdown();
            assertTrue(await(() -> {
                try {
                    return Integer.parseInt(peer.report().getProperty("disconnected", "0")) >= 2;
                } catch (java.io.IOException e) {
                    return false;
                }
            }, 30_000));
            peer.finish();
            Properties report = peer.report();
            // Each peer entry is ok flag, length and hash; huge and outside never finish on the
            // receiver, so their keys are absent.
            assertEquals("true 1000 " + sha256(small), report.getProperty("file.small.bin"));
            assertEquals("true " + big.length() + " " + sha256(big), report.getProperty("file.big.bin"));
            assertNull(report.getProperty("file.huge.bin"));
            assertNull(report.getProperty("file.outside.bin"));
        } finally {
            // A second finish returns at once for an exited process, since waitFor then returns
            // true.
            peer.finish();
        }
    }
}
