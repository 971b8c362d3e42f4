/*
 * Creates one send task per unfinished section of a file and paces their submission to the shared
 * send-file pool. start() runs on the caller's thread and blocks for up to 2 seconds per section
 * while it waits on the shared heartbeat monitor. How long that wait takes, together with the
 * shared gloabalConsumed value, decides whether a section is submitted, retried, or the whole loop
 * stops. close() stops every task created so far and reports STOPPED.
 */
package com.syteza.clone.baselib.transfer.client.transfer.send;

import android.util.Log;

import com.syteza.clone.baselib.transfer.client.TransferClient;
import com.syteza.clone.baselib.transfer.client.transfer.ReceiveLockUtil;
import com.syteza.clone.baselib.transfer.client.transfer.TransferState;
import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.file.FileSectionInfo;
import com.syteza.clone.baselib.transfer.utils.TransferLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SendFileDataController {

    private final TransferClient client;
    /**
     * Copy-on-write so close() can iterate while start() is still adding.
     */
    private final List<SendFileDataTask> tasks = new CopyOnWriteArrayList<>();
    private int GAP_MAX = 16;
    private final String hostAddress;
    private final Integer port;
    private final SendClientStateHandle sendClientStateHandle;

    public SendFileDataController(TransferClient client, String hostAddress, Integer port, SendClientStateHandle sendClientStateHandle) {
        this.client = client;
        this.hostAddress = hostAddress;
        this.port = port;
        this.sendClientStateHandle = sendClientStateHandle;
    }

    long previousHeartBeat = 0l;
    long currentHeartBeat = 0l;

    public void start(final FileInfo sendFileInfo) {
        sendClientStateHandle.sendClientStateChange(TransferState.STARTED);
        final double doneProgress = sendFileInfo.getDoneProgress();
        TransferLog.d("sendFileInfo:" + sendFileInfo.getFileName() + ", doneProgress:" + doneProgress);
        double progress = doneProgress;
        if (doneProgress == 1d) {
            //已经结束，作为新传输来
            for (FileSectionInfo sectionInfo : sendFileInfo.getFileSectionInfoList()) {
                sectionInfo.setDone(false);
            }
            // Besides resetting every section, clears the database's client value stored under the
            // file hash, and sending restarts from progress 0.
            client.getFileTransfer().getTransferDatabaseManager().clearClientValue(sendFileInfo.getFileHash());
            progress = 0d;
        }
        int finalSectionCount = sendFileInfo.getFileSectionInfoList().size();

        for (int index = 0; index < finalSectionCount; index++) {
            FileSectionInfo fileSectionInfo = sendFileInfo.getFileSectionInfoList().get(index);
            // Done sections are skipped but still counted in finalSectionCount, which each new
            // section records.
            if (fileSectionInfo.isDone()) {
                TransferLog.d("info:" + fileSectionInfo + " for " + sendFileInfo.getFileHash() + " is done. do not send, but need calc progress.");
            } else {
                fileSectionInfo.setFileSectionCount(finalSectionCount);
                fileSectionInfo.setDoneProgress(String.valueOf(progress));
                final SendFileDataTask task = new SendFileDataTask(client, sendFileInfo, fileSectionInfo, progress, hostAddress, port, this);
                TransferLog.d("new send task, " + fileSectionInfo);
                tasks.add(task);
                synchronized (ReceiveLockUtil.mHearbeatLock) {
                    try {
                        previousHeartBeat = System.currentTimeMillis();
                        // Waits up to 2 seconds; a wait lasting more than 500 ms sets
                        // gloabalConsumed to GAP_MAX unless it already holds 65535.
                        ReceiveLockUtil.mHearbeatLock.wait(2000);
                        currentHeartBeat = System.currentTimeMillis();
                        if (currentHeartBeat - previousHeartBeat > 500) {
                            if (ReceiveLockUtil.gloabalConsumed != 65535) {
                                Log.d("SendFileDataController:Devprobe", "gloabalConsumed:" + ReceiveLockUtil.gloabalConsumed);
                                ReceiveLockUtil.gloabalConsumed = GAP_MAX;
                            }
                            Log.d("SendFileDataController:Devprobe", "Server is too busy:" + ReceiveLockUtil.gloabalConsumed);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.d("SendFileDataController:Devprobe", "InterruptedException");
                    }
                }
                // The value 65535 ends the loop and leaves the remaining sections unsent.
                if (ReceiveLockUtil.gloabalConsumed == 65535) {
                    Log.d("SendFileDataController:Devprobe", "break send.");
                    break;
                }
                // Submits only while gloabalConsumed is below GAP_MAX; otherwise index-- repeats
                // this section. Example: a wait that times out after 2000 ms sets the value to 16,
                // and 16 is not below 16, so the same section is tried again with a new task added
                // to tasks; it is sent once a wait ends within 500 ms while the value is below 16.
                if (ReceiveLockUtil.gloabalConsumed < GAP_MAX) {
                    client.getFileTransfer().sendFilePool().execute(task);
                    TransferLog.d("add send file task, " + fileSectionInfo + ",for file:" + sendFileInfo.getFileHash() + ",path:" + sendFileInfo.getOrgPath());
                } else index--;
            }

        }
    }

    public void close() {
        // Closes every recorded task, including retried ones that were never submitted, then
        // reports STOPPED.
        for (SendFileDataTask sendFileDataTask : tasks) {
            if (null != sendFileDataTask)
                sendFileDataTask.close();
        }
        sendClientStateHandle.sendClientStateChange(TransferState.STOPPED);
    }

    public SendClientStateHandle getSendClientStateHandle() {
        return sendClientStateHandle;
    }

}
