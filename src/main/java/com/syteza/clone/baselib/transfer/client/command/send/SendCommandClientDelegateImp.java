/*
 * Opens a command socket to a host and port, builds a writer and a reader that are handed this
 * object as their callback handle, and drives file sending over them. A file is hashed, recorded
 * in sendFileInfoMap and announced through the writer, then split into byte sections once the peer
 * accepts it. Section progress is stored per file hash, so an interrupted send can resume where
 * each section stopped. Connection listeners hear about connects, interrupts and closes, and
 * per-file listeners keyed by hash hear accept and finish results, mostly dispatched through the
 * transfer's runnable scheduler. Failed connects retry on a delay until a try limit or a
 * permission error, then close().
 */
package com.syteza.clone.baselib.transfer.client.command.send;

import com.syteza.clone.baselib.Executors;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.BaseOnServerListener;
import com.syteza.clone.baselib.transfer.Constant;
import com.syteza.clone.baselib.transfer.client.TransferClient;
import com.syteza.clone.baselib.transfer.client.command.CommandAuthHandle;
import com.syteza.clone.baselib.transfer.client.command.CommandClientHandle;
import com.syteza.clone.baselib.transfer.client.command.CommandHeartBeatHandle;
import com.syteza.clone.baselib.transfer.client.command.OnConnectionListener;
import com.syteza.clone.baselib.transfer.client.transfer.ReceiveLockUtil;
import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.file.FileSectionInfo;
import com.syteza.clone.baselib.transfer.pojo.AuthRequest;
import com.syteza.clone.baselib.transfer.pojo.HeartBeatRequest;
import com.syteza.clone.baselib.transfer.utils.SHA256Util;
import com.syteza.clone.baselib.transfer.utils.TransferLog;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SendCommandClientDelegateImp implements SendCommandClientDelegate, SendCommandClientHandle {

    /**
     * Compared with mTryCount after each failure, so up to five retries follow the first failed
     * connect before close().
     */
    private static final int MAX_TRY_COUNT = 5;

    /**
     * Shared by all instances: it is incremented for each socket opened and decremented for each
     * socket closed, and is used only for log output.
     */
    private static final AtomicInteger count = new AtomicInteger(0);

    private final TransferClient client;

    private final String hostAddress;

    private final Integer commandPort;

    /**
     * Receives the start and continue commands once a file's section list is ready.
     */
    private final CommandClientHandle handle;

    private final CommandAuthHandle authHandle;

    private final CommandHeartBeatHandle heartBeatHandle;

    /**
     * Replaced whenever connection() finds it null or closed; closeSocket() and close() set it
     * back to null.
     */
    private Socket socket;

    private final List<OnConnectionListener> onConnectionListeners;

    private SendCommandSocketWrite socketWrite;

    private SendCommandSocketRead socketRead;

    /**
     * Per-file listeners keyed by file hash; accept and finish callbacks look them up with the
     * hash carried in the reply.
     */
    private final ConcurrentHashMap<String, BaseOnSendClientListener> onSendClientListeners = new ConcurrentHashMap<>();

    /**
     * Files announced but not finished, keyed by hash; an entry blocks a second send of the same
     * hash until a finish reply, a rejection, clearSendFileInfoMap() or close() removes it.
     */
    private final ConcurrentHashMap<String, FileInfo> sendFileInfoMap = new ConcurrentHashMap<>();

    /**
     * Counts retries since the last close(); a successful connect does not reset it.
     */
    private int mTryCount = 0;
    /**
     * Kept as a single instance so close() can remove the pending delayed retry from the handler.
     */
    private final Runnable retryConnection = this::connection;

    /**
     * Set when a connect fails with EACCES; it stops further retries, makes close() report code 0
     * instead of -1, and is cleared inside that close notification.
     */
    private boolean mPermissionDeny = false;

    /**
     * Marks the stream as interrupted so the next streamConnectted() reports a reconnect; here the
     * listeners are called directly on the calling thread rather than through the scheduler.
     */
    @Override
    public void streamInterrupted() {
        connectInterrupted = true;
        if (onConnectionListeners == null) return;
        for (OnConnectionListener onConnectionListener:onConnectionListeners) {
            if (onConnectionListener != null) {
                onConnectionListener.onConnectionInterrupted();
            }
        }
    }

    @Override
    public void streamConnectted() {
        // Only a stream that was interrupted before produces a reconnect notification, and the
        // flag is cleared first so the notification fires once.
        if (connectInterrupted) {
            connectInterrupted = false;
            if (client !=null && onConnectionListeners != null) {
                client.getFileTransfer().getRunnableScheduler().run(new Runnable() {
                    @Override
                    public void run() {
                        for (OnConnectionListener onConnectionListener:onConnectionListeners) {
                            onConnectionListener.onConnection(true, true, -1);
                        }
                    }
                });
            }
        }
    }

    /**
     * Set by streamInterrupted(), read and cleared by streamConnectted(), and reset by close().
     */
    private boolean connectInterrupted = false;

    public SendCommandClientDelegateImp(TransferClient client, String hostAddress,
                                        Integer commandPort, List<OnConnectionListener> onConnectionListeners, CommandClientHandle handle,
                                        CommandAuthHandle authHandle, CommandHeartBeatHandle heartBeatHandle) {
        this.client = client;
        this.hostAddress = hostAddress;
        this.commandPort = commandPort;
        this.onConnectionListeners = onConnectionListeners;
        this.handle = handle;
        this.authHandle = authHandle;
        this.heartBeatHandle = heartBeatHandle;
    }

    @Override
    public void connection() {
        try {
            // An open socket is reused; only a new socket gets a new writer and reader, so each
            // socket has its own pair.
            if (socket == null || socket.isClosed()) {
                socket = new Socket(hostAddress, commandPort);
                socketWrite = new SendCommandSocketWrite(client, socket, this);
                socketRead = new SendCommandSocketRead(client, socket, this, authHandle,heartBeatHandle);
                ZLog.d("SendCommandClientDelegateImp", " connection counter:"+count.incrementAndGet());
            }
        } catch (IOException e) {
            if (Constant.DEBUG) {
                e.printStackTrace();
            }
            if (e instanceof SocketTimeoutException) {
                TransferLog.d("连接超时，正在重连");
            } else if (e instanceof NoRouteToHostException) {
                TransferLog.d("该地址不存在，请检查");
            } else if (e instanceof ConnectException) {
                TransferLog.d("连接异常或被拒绝，请检查");
            } else if (e instanceof SocketException) {
                TransferLog.d("Socket錯誤");
            }
            TransferLog.d("connect try count ="+mTryCount);
            // Checked before the retry decision, so a permission failure goes straight to close()
            // even with retries left.
            checkPermissionDeny(e);
            if (mTryCount < MAX_TRY_COUNT && !mPermissionDeny) {
                // Drops the failed socket so the delayed retry, which re-enters connection(),
                // finds null and opens a new one.
                closeSocket();
                mTryCount ++;
                // The retry runs on the model executor's handler after 3000 ms; for example,
                // failures at mTryCount 0 through 4 each schedule another try, and a failure at 5
                // falls through to close().
                Executors.MODEL_EXECUTOR.getHandler().postDelayed(retryConnection, 3000);
                TransferLog.d("go to retry");
            }else {
                close();
                TransferLog.d("go to close");
            }
            return;
        }
        TransferLog.d("go to connect ok");
        // Also reached when the socket was already open, so every call that does not fail tells
        // each connection listener that it is connected.
        client.getFileTransfer().getRunnableScheduler().run(new Runnable() {
            @Override
            public void run() {
                for (OnConnectionListener onConnectionListener:onConnectionListeners) {
                    onConnectionListener.onConnection(true, true, -1);
                }
            }
        });
    }

    private void checkPermissionDeny(Exception e) {
        // Recognises a connect refused with EACCES by its message text; a null message or any
        // other text leaves the flag unchanged.
        if (e != null && e.getMessage() != null && e.getMessage().contains("connect failed: EACCES (Permission denied)")) {
            TransferLog.d("permission deny check " + e.getMessage());
            mPermissionDeny = true;
        }
    }

    /**
     * True when a socket exists and Socket.isConnected() reports that it was connected.
     */
    private Boolean isConnection() {
        if (socket != null && socket.isConnected()) return true;
        else return false;
    }

    @Override
    public void sendFile(File file, int taskId, boolean resend, String clientMid, boolean noPackedFileLength) {
        // Connects on demand; if that fails, possibly with a retry scheduled, the second check
        // skips the send, so the file is not recorded or queued.
        if (!isConnection()) {
            connection();
        }

        if (isConnection()) {
            analysisFileHash(file, taskId, resend, clientMid, noPackedFileLength);
        }
    }

    @Override
    public void sendBusinessCommand(String customMessage) {
        // Same connect-then-recheck pattern as sendFile(); a message that cannot be written now is
        // not kept for later.
        if (!isConnection()) {
            connection();
        }

        if (isConnection()) {
            socketWrite.sendCustomCommand(customMessage);
        }
    }

    @Override
    public void sendHeartbeatCommand(HeartBeatRequest heartBeatRequest) {
        if (!isConnection()) {
            connection();
        }

        if (isConnection()) {
            socketWrite.sendHeartbeatCommand(heartBeatRequest);
        }
    }

    @Override
    public void sendAuthCommand(AuthRequest authRequest) {
        if (!isConnection()) {
            connection();
        }

        if (isConnection()) {
            socketWrite.sendAuthCommand(authRequest);
        }
    }

    @Override
    public FileInfo getSendFileInfo(String fileHash) {
        return sendFileInfoMap.get(fileHash);
    }

    @Override
    public void continueSend(String fileHash) {
        // Does nothing before the first connect, while socketWrite is still null.
        if (sendFileInfoMap != null && socketWrite != null) {
            socketWrite.sendContinueMessage(sendFileInfoMap.get(fileHash));
        }
    }

    @Override
    public void addOnSendClientListener(String key, BaseOnSendClientListener onSendClientListener) {
        TransferLog.d("addOnSendClientListener:key:" + key + ",size:" + onSendClientListeners.size());
        // The first listener registered for a key is kept; later adds for the same key are ignored
        // until removeOnSendClientListener() frees it.
        if (!onSendClientListeners.containsKey(key)) {
            TransferLog.d("addOnSendClientListener:add:key:" + key);
            onSendClientListeners.put(key, onSendClientListener);
        }
    }

    @Override
    public void removeOnSendClientListener(String key) {
        onSendClientListeners.remove(key);
        TransferLog.d("removeOnSendClientListener:key:" + key + ",left:" + onSendClientListeners.size());
    }

    @Override
    public ConcurrentHashMap<String, BaseOnSendClientListener> getOnSendClientListener() {
        // Returns the live map rather than a copy, so callers see and can change the registered
        // listeners.
        return onSendClientListeners;
    }

    public void addOnConnectionListener(OnConnectionListener onConnectionListener) {
        // A listener already in the list, judged by its equals(), is not added twice.
        if (!onConnectionListeners.contains(onConnectionListener)) {
            onConnectionListeners.add(onConnectionListener);
        }
    }

    public void removeOnConnectionListener(OnConnectionListener onConnectionListener) {
        onConnectionListeners.remove(onConnectionListener);
    }

    private void analysisFileHash(File file, int taskId, boolean resend, String clientMid, boolean noPackedFileLength) {
        // 分析此文件的特征码
        String fileHash = SHA256Util.getStringSHA256(file.getAbsolutePath());
        FileInfo fileInfo = new FileInfo(taskId, file, resend, clientMid, fileHash, noPackedFileLength);
        // A pending hash means the same file is already in flight; the new request is logged and
        // discarded, and the existing record stays as it was.
        if (sendFileInfoMap.containsKey(fileHash)) {
            TransferLog.e("analysisFileHash:hash:" + fileHash + ", for file:" + file + ", not send finished. just ignore.");
            return;
        }

        // Recorded before the file-info message goes out, so the accept reply can find the file by
        // its hash.
        sendFileInfoMap.put(fileHash, fileInfo);

        socketWrite.sendFileInfoMessage(fileInfo);
        TransferLog.d("analysisFileHash:hash:" + fileHash + ", for file:" + file);
    }

    @Override
    public void clearSendFileInfoMap() {
        TransferLog.e("clearSendFileInfoMap.");
        sendFileInfoMap.clear();
    }

    /**
     * Closes the socket without notifying listeners or clearing pending files; it is used between
     * retries, while close() does the full teardown.
     */
    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
                ZLog.d("SendCommandClientDelegateImp", " close counter:"+count.decrementAndGet());
            }
        } catch (IOException e) {
            if (Constant.DEBUG) {
                e.printStackTrace();
            }
        }
        socket = null;
    }

    @Override
    public void close() {
        // Gives a later connection() a fresh set of retries.
        mTryCount = 0;
        // The heartbeats end with the connection, so their reconnects do not report the loss again.
        client.clearHeartBeat();
        // Removes the queued retry, so connection() cannot reopen the socket after close.
        Executors.MODEL_EXECUTOR.getHandler().removeCallbacks(retryConnection);
        try {
            if (socket != null) {
                socket.close();
                ZLog.d("SendCommandClientDelegateImp", " close counter:"+count.decrementAndGet());
            }
        } catch (IOException e) {
            if (Constant.DEBUG) {
                e.printStackTrace();
            }
        }
        socket = null;
        // Static field, so this reset applies to every transfer in the process.
        ReceiveLockUtil.gloabalConsumed = 65535;
        ZLog.d("SendCommandClientDelegateImp", "ReceiveLockUtil.gloabalConsumed:" + ReceiveLockUtil.gloabalConsumed);
        // The notification runs later on the scheduler, so mPermissionDeny is read there and
        // cleared only after every listener has received code 0 or -1.
        client.getFileTransfer().getRunnableScheduler().run(new Runnable() {
            @Override
            public void run() {
                for (OnConnectionListener onConnectionListener:onConnectionListeners) {
                    onConnectionListener.onConnection(false
                            , true
                            , mPermissionDeny ? 0 : -1);
                }
                mPermissionDeny = false;
            }
        });
        // Pending files are forgotten, so the same hash can be sent again after a reconnect, while
        // the stored section progress in the database is kept.
        sendFileInfoMap.clear();
        connectInterrupted = false;
    }

    /**
     * Handles the peer's answer to a file-info message. On acceptance the file is split into
     * sections before the start command goes out, so the start step has the section list; on
     * rejection the record is dropped so the file can be sent again.
     */
    @Override
    public void handleReplyAccept(Integer taskId, String fileHash, Boolean accept, Integer version) {
        FileInfo fileInfo = sendFileInfoMap.get(fileHash);
        TransferLog.d("handleReplyAccept:fileInfo:" + fileInfo);
        // 开始处理
        if(accept && fileInfo != null) {
            // A global constant chooses the split: a fixed number of sections, or sections of a
            // fixed size.
            if (Constant.FIXED_THREAD_FOR_EACH_FILE_STRATEGY) {
                handleFileSectionForFixedThreadCount(fileInfo);
            } else {
                handleFileSectionForFixedSectionSize(fileInfo);
            }
        }

        TransferLog.d("handleReplyAccept:fileInfo:spit:"+fileInfo);
        // The file's listener is notified whether or not the file was accepted.
        client.getFileTransfer().getRunnableScheduler().run(new Runnable() {
            @Override
            public void run() {
                BaseOnSendClientListener onSendClientListener = onSendClientListeners.get(fileHash);
                if (onSendClientListener != null) {
                    onSendClientListener.onAccept(taskId, fileHash, accept);
                }
            }
        });

        if (accept) {
            handle.sendClientHandleStartCommand(fileHash, version);
        } else {
            sendFileInfoMap.remove(fileHash);
        }
    }


    /**
     * Parses a stored section offset; null or non-numeric text yields -1, which the callers treat
     * as no saved progress.
     */
    private long getLong(String value) {
        long result = -1;
        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException e){
            // unparsable or missing value: keep -1
        }
        return result;
    }


    /**
     * Splits the file into sections of SEND_FILE_SECTION_LENGTH bytes, or of SEND_FILE_MIN_LENGTH
     * bytes when that gives no more sections than the ratio of the two. With a section length of 8
     * and a minimum of 2, a 10-byte file gives ceil(10/8)=2 sections, 0-7 and 8-9, because
     * ceil(10/2)=5 exceeds 8/2=4. A 7-byte file gives ceil(7/2)=4 sections: 0-1, 2-3, 4-5 and 6-6.
     */
    private void handleFileSectionForFixedSectionSize(FileInfo fileInfo) {
        fileInfo.getFileSectionInfoList().clear();
        // A file no larger than the minimum length is one section from 0 to size-1; a 0-byte file
        // gets endIndex -1.
        if (fileInfo.getFileSize() <= Constant.SEND_FILE_MIN_LENGTH) {
            Long startIndex = 0L;
            Long endIndex = fileInfo.getFileSize() - 1;
            Long finishIndex = getLong(client.getFileTransfer().getTransferDatabaseManager().getClientValue(fileInfo.getFileHash(), startIndex + "_" + endIndex));
            // A stored finish offset becomes the section's current position and sets the last
            // flag; without one the section starts at startIndex.
            FileSectionInfo fileSectionInfo = new FileSectionInfo(startIndex, endIndex, finishIndex == -1? startIndex : finishIndex, finishIndex != -1);
            fileInfo.getFileSectionInfoList().add(fileSectionInfo);
        } else {
            double sectionCount = Math.ceil(fileInfo.getFileSize() / (Constant.SEND_FILE_SECTION_LENGTH * 1.0));
            long sectionLength = Constant.SEND_FILE_SECTION_LENGTH;
            if (Constant.SEND_FILE_SECTION_LENGTH > Constant.SEND_FILE_MIN_LENGTH) {
                double sectionCountMinConfig = Math.ceil(fileInfo.getFileSize() / (Constant.SEND_FILE_MIN_LENGTH * 1.0));
                if (sectionCountMinConfig <= Constant.SEND_FILE_SECTION_LENGTH / Constant.SEND_FILE_MIN_LENGTH) {
                    sectionCount = sectionCountMinConfig;
                    sectionLength = Constant.SEND_FILE_MIN_LENGTH;
                    TransferLog.d("fileInfo:" + fileInfo.getFileName() + ", length:" + fileInfo.getFileSize() + ", sectionCount :" + sectionCount);
                }
            }
            TransferLog.d("handleFileSection:" + fileInfo + ", sectionCount: " + sectionCount);
            //when index count finished is match sectionCount. we can clear
            if (client.getFileTransfer().getTransferDatabaseManager().getClientCount(fileInfo.getFileHash()) == sectionCount || fileInfo.isResend()) {
                TransferLog.d("handleFileSectionForFixedSectionSize:clearFileSectionInfoForClient when finished index count match sectionCount. or resend:" + fileInfo.isResend());
                client.getFileTransfer().getTransferDatabaseManager().clearClientValue(fileInfo.getFileHash());
            }
            for (int i = 0; i < sectionCount; i ++) {
                Long startIndex = i * sectionLength;
                Long endIndex = (i + 1) * sectionLength - 1;
                // The last section takes whatever is left and ends at the final byte rather than
                // after a full section length.
                if (i == sectionCount - 1) {
                    endIndex = fileInfo.getFileSize() - 1;
                }
                // The key is "start_end", the same form that handleReplySectionFinish() writes, so
                // saved offsets are found only when the split produces the same boundaries.
                Long finishIndex = getLong(client.getFileTransfer().getTransferDatabaseManager().getClientValue(fileInfo.getFileHash(), startIndex + "_" + endIndex));
                FileSectionInfo fileSectionInfo = new FileSectionInfo(startIndex, endIndex,finishIndex == -1? startIndex : finishIndex, finishIndex != -1);
                fileInfo.getFileSectionInfoList().add(fileSectionInfo);
            }
        }
    }

    /**
     * Splits the file into SEND_FILE_TASK_THREAD_COUNT sections of size/count bytes, with the last
     * section taking the remainder; for example, 10 bytes over 3 gives 0-2, 3-5 and 6-9. A file
     * smaller than the count gives a length of 0 and falls back to the fixed-size split.
     */
    private void handleFileSectionForFixedThreadCount(FileInfo fileInfo) {
        fileInfo.getFileSectionInfoList().clear();
        long sectionLength = fileInfo.getFileSize() / Constant.SEND_FILE_TASK_THREAD_COUNT;
        if (sectionLength == 0) {
            handleFileSectionForFixedSectionSize(fileInfo);
            return;
        }
        //when index count finished is match sectionCount. we can clear
        if (client.getFileTransfer().getTransferDatabaseManager().getClientCount(fileInfo.getFileHash()) == Constant.SEND_FILE_TASK_THREAD_COUNT.intValue() || fileInfo.isResend()) {
            TransferLog.d("handleFileSectionForFixedThreadCount:clearFileSectionInfoForClient when finished index count match sectionCount. or resend:" + fileInfo.isResend());
            client.getFileTransfer().getTransferDatabaseManager().clearClientValue(fileInfo.getFileHash());
        }
        for (int i = 0; i < Constant.SEND_FILE_TASK_THREAD_COUNT; i ++) {
            Long startIndex = i * sectionLength;
            Long endIndex = (i + 1) * sectionLength - 1;
            if (i == Constant.SEND_FILE_TASK_THREAD_COUNT - 1) {
                endIndex = fileInfo.getFileSize() - 1;
            }
            Long finishIndex = getLong(client.getFileTransfer().getTransferDatabaseManager().getClientValue(fileInfo.getFileHash(), startIndex + "_" + endIndex));
            FileSectionInfo fileSectionInfo = new FileSectionInfo(startIndex, endIndex, finishIndex == -1? startIndex : finishIndex, finishIndex != -1);
            fileInfo.getFileSectionInfoList().add(fileSectionInfo);
        }
    }

    /**
     * Passes the receiver's result to the file's listener and clears saved section progress only
     * on success, so a failed file can resume. It always removes the pending record, so the hash
     * can be sent again.
     */
    @Override
    public void handleReplyFinish(Integer taskId, String fileHash, Boolean result) {
        TransferLog.d("handleReplyFinish:" + fileHash + ",success:" + result);
        client.getFileTransfer().getRunnableScheduler().run(new Runnable() {
            @Override
            public void run() {
                BaseOnSendClientListener onSendClientListener = onSendClientListeners.get(fileHash);
                if (onSendClientListener != null) {
                    onSendClientListener.onSenderGetReceiveFinish(taskId, fileHash, result);
                }
            }
        });
        // 删除记录
        if (result) {
            client.getFileTransfer().getTransferDatabaseManager().clearClientValue(fileHash);
        }
        sendFileInfoMap.remove(fileHash);
    }

    /**
     * Stores a section's finish offset under "start_end" for the file hash, whatever the result
     * flag, so a later split of the same file resumes from that offset.
     */
    @Override
    public void handleReplySectionFinish(String fileHash, FileSectionInfo fileSectionInfo, Boolean result) {
        TransferLog.d("handleReplySectionFinish:" + fileHash + ",section:" + fileSectionInfo.toString() + ",success:" + result);
        Long startIndex = fileSectionInfo.getStartIndex();
        Long endIndex = fileSectionInfo.getEndIndex();
        Long finishIndex = fileSectionInfo.getFinishIndex();
        client.getFileTransfer().getTransferDatabaseManager().putClientValue(fileHash, startIndex + "_" + endIndex, finishIndex + "");
    }

    /**
     * Replaces the local sections with the peer's list, then asks the command handle to continue;
     * an unknown hash is ignored.
     */
    @Override
    public void handleReplyContinueFileInfo(String fileHash, List<FileSectionInfo> fileSectionInfoList) {
        FileInfo fileInfo = sendFileInfoMap.get(fileHash);
        if (fileInfo != null && fileInfo.getFileHash().equals(fileHash)) {
            fileInfo.getFileSectionInfoList().clear();
            fileInfo.getFileSectionInfoList().addAll(fileSectionInfoList);
            handle.handleCommandContinue();
        }

    }

    /**
     * Custom replies go to the file transfer's server listeners, not to the per-file send
     * listeners, and are delivered on the calling thread.
     */
    @Override
    public void handleCustomReply(String customMessage) {
        for (BaseOnServerListener onServer : client.getFileTransfer().getOnServerListeners()) {
            onServer.onReceiveCustomReply(customMessage);
        }
    }

    /**
     * A closed stream triggers the full close(), which notifies listeners and clears pending
     * files.
     */
    @Override
    public void streamClose() {
        close();
    }
}
