/*
 * Keeps one shared FileTransfer behind a lazily created singleton and exposes send, receive,
 * connection and heartbeat operations on the TransferClient that FileTransfer.createOrGetClient
 * returns for a peer address. Outgoing files are checked, handed to a client, and tracked by a
 * send listener stored under the file's hash, which forwards progress and completion to a
 * SendProgressCallback. A failed send is reported to the callback and also to a peer as a
 * FileSendFailedRequest business command. Incoming file offers pass through the one
 * OnClientListenerWrapper registered by doReceive, which checks the target folder and free space
 * before it accepts and attaches a receive listener for that hash. The constructor stores a device
 * id and resets cached transfer state when the transfer constants change; shutdown releases the
 * FileTransfer and clears the singleton, so the next getTransferManager call builds a new one.
 */
package com.syteza.clone.baselib.transfer;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;
import com.syteza.clone.baselib.DebugLogSwitcher;
import com.syteza.clone.baselib.Utilities;
import com.syteza.clone.baselib.transfer.client.TransferClient;
import com.syteza.clone.baselib.transfer.client.command.OnAuthListener;
import com.syteza.clone.baselib.transfer.client.command.OnConnectionListener;
import com.syteza.clone.baselib.transfer.client.command.OnHeartBeatListener;
import com.syteza.clone.baselib.transfer.client.command.receive.AcceptController;
import com.syteza.clone.baselib.transfer.client.command.receive.BaseOnReceiveClientListener;
import com.syteza.clone.baselib.transfer.client.command.receive.CustomReplyController;
import com.syteza.clone.baselib.transfer.client.command.send.BaseOnSendClientListener;
import com.syteza.clone.baselib.transfer.client.transfer.TransferState;
import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.pojo.FileSendFailedRequest;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.baselib.transfer.utils.SHA256Util;
import com.syteza.clone.baselib.transfer.utils.TransferLog;
import com.syteza.clone.baselib.transfer.utils.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TransferManager {

    /**
     * Marked volatile so the double-checked locking in getTransferManager never publishes a partly
     * constructed instance to another thread.
     */
    private static volatile TransferManager mTransferManager;

    /**
     * Debug logging is switched on first so the later steps can log. FileTransfer receives the
     * application context and the cache directory path with a trailing separator. The uid is
     * generated only when Cache has none, so it stays the same across restarts. checkStrategy runs
     * last and may clear cached section and item data.
     */
    private TransferManager(Context mContext) {
        TransferLog.enableDebug(DebugLogSwitcher.checkDebugLogEnabled(mContext));
        mTransfer = new FileTransfer(mContext.getApplicationContext(),
                mContext.getCacheDir().getPath() + File.separator);
        Cache.getCache().setVersion(VersionUtils.getVerName(mContext));
        if(TextUtils.isEmpty(Cache.getCache().getUid())) {
            // A random UUID is 36 characters; removing its 4 dashes leaves a 32-character hex id.
            Cache.getCache().saveUid(UUID.randomUUID().toString().replace("-", ""));
        }
        checkStrategy();
    }

    /**
     * The constructor opens no sockets, so the server side exists only after this call; an
     * IOException from socket setup reaches the caller.
     */
    public void initServer() throws IOException {
        mTransfer.initSocketServer();
    }

    /**
     * Double-checked locking: the context is used only by the call that creates the instance, and
     * later calls return the existing one whatever context they pass.
     */
    public static TransferManager getTransferManager(Context mContext) {
        if (mTransferManager == null) {
            synchronized (TransferManager.class) {
                if (mTransferManager == null) {
                    mTransferManager = new TransferManager(mContext);
                }
            }
        }
        return mTransferManager;
    }

    /**
     * Holds the same class lock used for creation in getTransferManager, so teardown and creation
     * cannot interleave. Afterwards the methods that check mTransfer for null log and return, and
     * the next getTransferManager call builds a fresh manager.
     */
    public synchronized void clearTransfer() {
        synchronized (TransferManager.class) {
            this.mTransfer = null;
            mTransferManager = null;
        }
    }

    // 保存数据传输策略信息，不一致的话清除状态信息
    private void checkStrategy() {
        // Builds a signature of the five sending constants joined by underscores, in the form
        // A_B_C_D_E, and compares it with the signature saved in MMKV.
        MMKV sendFileKV = MMKV.defaultMMKV();
        String newStrategy = Constant.FIXED_THREAD_FOR_EACH_FILE_STRATEGY
                + "_" + Constant.SEND_FILE_TASK_MAX_COUNT
                + "_" + Constant.SEND_FILE_TASK_THREAD_COUNT
                + "_" + Constant.SEND_FILE_MIN_LENGTH
                + "_" + Constant.SEND_FILE_SECTION_LENGTH;
        String saveStrategy = sendFileKV.getString("sendFileStrategy", "");
        // The saved default is the empty string, which never equals the built signature because it
        // contains underscores. A first launch therefore stores the signature and clears the
        // cached section and data-item info as well.
        if (!saveStrategy.equals(newStrategy)) {
            TransferLog.e("savedStrategy:" + saveStrategy + ",newStrategy:" + newStrategy);
            sendFileKV.putString("sendFileStrategy", newStrategy);
            Cache.getCache().clearAllSectionInfoForStrategyChange();
            Cache.getCache().clearDataItemInfo();
        }
    }

    /**
     * Becomes null after clearTransfer; the listener add and remove methods and stopSend,
     * stopReceive and shutdown guard against that.
     */
    private FileTransfer mTransfer;

    /**
     * At most one receive wrapper is registered at a time; doReceive replaces it and
     * clearCallbackWhenReceiveDone removes it.
     */
    private OnClientListenerWrapper mOnClientListenerWrapper;


    /**
     * Command-socket and file-socket server errors both reach the callback as the same
     * onServerError call; the exception is not passed on.
     */
    public void addServerSocketErrorLister(OnServerErrorCallBack onServerErrorCallBack) {
        if (mTransfer == null) {
            TransferLog.e("addServerSocketErrorLister: mTransfer == null.");
            return;
        }
        mTransfer.addOnServerSocketErrorListener(new OnServerSocketErrorListenerWrapper(onServerErrorCallBack));
    }

    /**
     * Uses the overload with Constant.COMMAND_PORT and attaches a listener that stops receiving
     * when a server-side connection drops.
     */
    public void addServerConnectionLister(String serverIp, ConnectionCallback callback) {
        TransferClient mClient = mTransfer.createOrGetClient(serverIp, Constant.COMMAND_PORT);
        if (mClient != null) {
            mClient.addOnConnectionListener(new ServerOnConnectionListener(mClient, callback));
        }
    }

    /**
     * The hash is SHA-256 of the path string, not of the file contents, and it keys the send
     * listener and the failure command. Returns false after calling handleSendFileFailed, either
     * when the file check fails or when any step throws. It returns true once sendFile has been
     * called and the listener registered.
     */
    public boolean doSendFile(String clientIp, String filePath, int taskId, boolean isFailedResend,
                              boolean keepSourcePath, String tag, boolean delAfterSendDone,
                              final SendProgressCallback callback) {
        String fileHash = SHA256Util.getStringSHA256(filePath);
        File file = new File(filePath);
        TransferLog.d("doSendFile:hash:" + fileHash + ", for filePath:" + filePath);
        try {
            TransferLog.d(String.format("doSendFile: hostIp: %s, filePath: %s, taskId: %d ", clientIp, filePath, taskId));
            TransferLog.d("doSendFile: keepSourcePath:" + keepSourcePath + ", delAfterSendDone:" + delAfterSendDone + ", isResend:" + isFailedResend);
            // Missing, directory, unreadable or zero-length files are refused before any client is
            // created.
            if (!file.exists() || file.isDirectory() || !file.canRead() || file.length() == 0) {
                TransferLog.d("doSendFile failed: file not exists or can not read or length is 0.");
                handleSendFileFailed(clientIp, taskId, fileHash, callback);
                return false;
            }
            TransferClient client = mTransfer.createOrGetClient(clientIp);
            client.sendFile(file, taskId, keepSourcePath, tag, isFailedResend);
            // The listener is stored under fileHash and removes itself in
            // onSenderGetReceiveFinish. Until then the hash appears in getUnFinishedTransferTasks.
            client.addOnSendClientListener(fileHash, new OnSendClientListenerWrapper(client, callback));
        } catch (Exception e) {
            e.printStackTrace();
            TransferLog.e("doSendFile failed.");
            handleSendFileFailed(clientIp, taskId, fileHash, callback);
            return false;
        }

        return true;
    }



    /**
     * Targets the client for the server host address saved in Cache, not a caller-supplied
     * address.
     */
    public void sendHeatBeat() {
        TransferClient client = mTransfer.createOrGetClient(Cache.getCache().getServerHostAddress());
        client.startHearBeatNow();
    }


    /**
     * Holds the client so it can unregister itself by hash once the receiver reports completion.
     */
    private class OnSendClientListenerWrapper extends BaseOnSendClientListener {

        private final TransferClient client;

        private final SendProgressCallback mSendProgressCallback;

        public OnSendClientListenerWrapper(TransferClient client, SendProgressCallback callback) {
            this.client = client;
            this.mSendProgressCallback = callback;
        }

        /**
         * Only a rejection is acted on. It reports the send as unfinished, reports a null receive
         * result, and sends a FileSendFailedRequest to the cached server host address. An accepted
         * offer needs no action here.
         */
        @Override
        public void onAccept(Integer taskId, String fileHash, boolean isAccepted) {
            TransferLog.d("接收端" + (isAccepted ? "同意" : "拒绝") + "了:" + fileHash);
            if (!isAccepted) {
                if (mSendProgressCallback != null) {
                    mSendProgressCallback.onSendFinish(taskId, fileHash, false);
                    mSendProgressCallback.onSenderGetReceiveFinish(taskId, fileHash, null);
                }
                FileSendFailedRequest request = new FileSendFailedRequest(taskId, fileHash);
                doSendBusinessCommand(Cache.getCache().getServerHostAddress(), request.toString());
            }
        }

        @Override
        public void onProgress(FileInfo fileInfo, double cur) {
            TransferLog.d(fileInfo.getFileName() + " 发送进度：" + cur);
            if (mSendProgressCallback != null) mSendProgressCallback.onProgress(fileInfo, cur);
        }

        /**
         * Marks the end of sending on this side. The receiver's own confirmation arrives
         * separately through onSenderGetReceiveFinish.
         */
        @Override
        public void onFinish(int taskId, String fileHash, boolean finishedAll) {
            TransferLog.d("onFinish：" + fileHash + ", success:"+finishedAll);
            super.onFinish(taskId, fileHash, finishedAll);
            if (mSendProgressCallback != null) {
                mSendProgressCallback.onSendFinish(taskId, fileHash, finishedAll);
            }
        }

        /**
         * The receiver's confirmation ends tracking for this hash. The listener is removed before
         * the callback runs, so the task is no longer listed as unfinished.
         */
        @Override
        public void onSenderGetReceiveFinish(int taskId, String fileHash, boolean success) {
            TransferLog.d("onReceiveFinish：" + fileHash + ", success:"+success);
            client.removeOnSendClientListener(fileHash);
            if (mSendProgressCallback != null) {
                mSendProgressCallback.onSenderGetReceiveFinish(taskId, fileHash, success);
            }
        }

        @Override
        public void onStateChange(TransferState state) {

        }
    }

    /**
     * Passes null as the success value to mean no receiver result exists. Unlike onAccept, the
     * failure command goes to the clientIp given, and doSendBusinessCommand only logs a send
     * error.
     */
    private void handleSendFileFailed(String clientIp, int taskId, String fileHash, SendProgressCallback callback) {
        if (callback != null) {
            callback.onSendFinish(taskId, fileHash, false);
            callback.onSenderGetReceiveFinish(taskId, fileHash, null);
        }
        FileSendFailedRequest request = new FileSendFailedRequest(taskId, fileHash);
        doSendBusinessCommand(clientIp, request.toString());
    }





    /**
     * The client is looked up by the cached server host address; clientIp is used only for
     * startAuth once a client-side connection succeeds. Earlier auth listeners are cleared so only
     * the given one stays registered. A connection listener is added only when hasConnected is
     * false, and connection() is called either way.
     */
    public void checkConnectAndAuth(String clientIp, boolean hasConnected, ConnectionCallback connectionCallback, OnAuthListener onAuthListener) {
        TransferClient client = mTransfer.createOrGetClient(Cache.getCache().getServerHostAddress());
        client.clearOnAuthListener();
        client.addOnAuthListener(onAuthListener);
        if (!hasConnected) {
            client.addOnConnectionListener(new ClientOnConnectionListener(client, clientIp, connectionCallback));
        }
        client.connection();
    }

    /**
     * Like the heartbeat methods below, it acts on the client for the cached server host address.
     */
    public void addConnectionListener(OnConnectionListener onConnectionListener) {
        TransferClient client = mTransfer.createOrGetClient(Cache.getCache().getServerHostAddress());
        client.addOnConnectionListener(onConnectionListener);
    }

    public void addHeartBeatListener(OnHeartBeatListener onHeartBeatListener) {
        TransferClient client = mTransfer.createOrGetClient(Cache.getCache().getServerHostAddress());
        client.addOnHeartBeatListener(onHeartBeatListener);
    }

    public void removeHeartBeatListener(OnHeartBeatListener onHeartBeatListener) {
        TransferClient client = mTransfer.createOrGetClient(Cache.getCache().getServerHostAddress());
        client.removeOnHeartBeatListener(onHeartBeatListener);
    }


    /**
     * Returns false only when getting the client or sending throws; the exception is printed and
     * logged, not rethrown.
     */
    public boolean doSendBusinessCommand(String clientIp, String command) {
        boolean isSuccess = true;
        try {
            TransferClient client = mTransfer.createOrGetClient(clientIp);
            client.sendBusinessCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
            TransferLog.e("doSendBusinessCommand failed.");
        }
        return isSuccess;
    }

    /**
     * Any earlier wrapper is removed first, so incoming offers and commands reach only the newest
     * callback.
     */
    public void doReceive(ReceiveProgressCallback callback) {
        if (mOnClientListenerWrapper != null) {
            mTransfer.removeClientListener(mOnClientListenerWrapper);
        }
        mOnClientListenerWrapper = new OnClientListenerWrapper(callback);
        mTransfer.addOnClientListeners(mOnClientListenerWrapper);
    }

    /**
     * Nulls the callback before removing the wrapper, so any later call on the old wrapper skips
     * the callback. Receive listeners built after this point get a null callback.
     */
    public void clearCallbackWhenReceiveDone() {
        TransferLog.d("clearCallbackWhenReceiveDone");
        if (mOnClientListenerWrapper != null) {
            mOnClientListenerWrapper.mReceiveProgressCallback = null;
            mTransfer.removeClientListener(mOnClientListenerWrapper);
            mOnClientListenerWrapper = null;
        }
    }

    /**
     * Returns a new list of the hashes whose send listeners have not yet had a receiver
     * confirmation, or an empty list when the client or its map is absent.
     */
    public List<String> getUnFinishedTransferTasks() {
        TransferClient client = mTransfer.createOrGetClient(Cache.getCache().getServerHostAddress());
        List<String> keys = new ArrayList<>();
        if (client != null && client.getOnSendClientListener() != null) {
            keys.addAll(client.getOnSendClientListener().keySet());
        }
        return keys;
    }

    /**
     * Drops every pending send listener without invoking any callback, so those sends report
     * nothing further.
     */
    public void clearUnFinishedOnSendClientListeners() {
        TransferClient client = mTransfer.createOrGetClient(Cache.getCache().getServerHostAddress());
        if (client != null && client.getOnSendClientListener() != null) {
            client.getOnSendClientListener().clear();
        }
    }

    public void stopSend() {
        if (mTransfer != null) {
            mTransfer.stopSend();
        }
    }

    public void stopReceive() {
        if (mTransfer != null) {
            mTransfer.stopReceive();
        }
    }

    /**
     * mTransfer is shut down before clearTransfer drops the reference, so its sockets are closed
     * while still reachable.
     */
    public void shutdown() {
        if (mTransfer != null) {
            mTransfer.shutdown();
        }
        clearTransfer();
    }

    public void addClientListener(BaseOnClientListener listener) {
        if (mTransfer == null) {
            TransferLog.e("addClientListener: mTransfer == null.");
            return;
        }
        mTransfer.addOnClientListeners(listener);
    }

    public void removeClientListener(BaseOnClientListener listener) {
        if (mTransfer == null) {
            TransferLog.e("removeClientListener: mTransfer == null.");
            return;
        }
        mTransfer.removeClientListener(listener);
    }

    public void addServerListener(BaseOnServerListener listener) {
        if (mTransfer == null) {
            TransferLog.e("addServerListener: mTransfer == null.");
            return;
        }
        mTransfer.addOnServerListener(listener);
    }

    public void removeServerListener(BaseOnServerListener listener) {
        if (mTransfer == null) {
            TransferLog.e("removeServerListener: mTransfer == null.");
            return;
        }
        mTransfer.removeServerListener(listener);
    }

    /**
     * Static, so it holds no reference to the manager and lives only as long as FileTransfer keeps
     * it.
     */
    private static class OnServerSocketErrorListenerWrapper extends BaseOnServerSocketErrorListener {

        private final OnServerErrorCallBack callback;

        public OnServerSocketErrorListenerWrapper(OnServerErrorCallBack callback) {
            this.callback = callback;
        }

        @Override
        public void onCommandSocketServerError(Exception ex) {
            if (callback != null) {
                callback.onServerError();
            }
        }

        @Override
        public void onFileSocketServerError(Exception ex) {
            if (callback != null) {
                callback.onServerError();
            }
        }
    }

    public interface OnServerErrorCallBack {
        void onServerError();
    }

    /**
     * Decides whether each incoming file offer is accepted, and forwards business commands to the
     * current ReceiveProgressCallback.
     */
    static class OnClientListenerWrapper extends BaseOnClientListener {

        private ReceiveProgressCallback mReceiveProgressCallback;

        public OnClientListenerWrapper(ReceiveProgressCallback callback) {
            this.mReceiveProgressCallback = callback;
        }

        /**
         * The target path is savePath and fileName joined directly, so savePath must end with a
         * separator. Offers whose target lies outside the receive folders are rejected before any
         * file is touched. On acceptance, a receive listener stored under the file hash carries
         * progress and completion to the callback.
         */
        @Override
        public void onReceiveFileInfo(TransferClient client, FileInfo fileInfo, AcceptController controller) {
            File file = new File(fileInfo.getSavePath() + fileInfo.getFileName());
            if (!Utilities.isInsideReceiveFolders(file)) {
                controller.reject(fileInfo.getTaskId(), fileInfo.getFileHash());
                return;
            }
            // Unfinished receive data for this hash, either database rows or cached error
            // sections, marks the existing file as partial. That file is then kept for resuming
            // unless the sender flags a resend.
            boolean fileNotDone = client.getFileTransfer().getTransferDatabaseManager().getServerCount(fileInfo.getFileHash()) > 0
                    || Cache.getCache().getErrorIndexCountForServer(fileInfo.getFileHash()) > 0;
            TransferLog.d("onReceiveFileInfo fileInfo:" + fileInfo + ", file:" + file.getAbsolutePath()+",fileNotDone:" + fileNotDone);
            if (file.exists() && (!fileNotDone || fileInfo.isResend())) { //没有未完成的接收记录，或者是重发的情况下，先删除已存在的文件
                TransferLog.d("onReceiveFileInfo del:" + file);
                file.delete();
            }
            // Runs after fileNotDone is computed, because that check reads the same error-section
            // counts.
            Cache.getCache().clearErrorFileSectionInfoForServer(fileInfo.getFileHash());
            TransferLog.d(System.currentTimeMillis() + " 对方 ip:" + client.getHostAddress() + " port:" + client.getCommandPort() + " 发来了文件信息"
                    + " fileName:" + fileInfo.getFileName() + " fileSize:" + fileInfo.getFileSize()
                    + " fileHash:" + fileInfo.getFileHash());
            // Rejects the offer when the file exceeds the free space, or when free space is below
            // Constant.MIN_REJECT_LEFT_SPACE even for a small file. For example, 500 MB left and a
            // 600 MB file means rejection.
            long left = Utilities.checkLeftSpace();
            if (fileInfo.getFileSize() > left || left < Constant.MIN_REJECT_LEFT_SPACE) {
                TransferLog.d("checkLeftSpace:reject:" + left);
                controller.reject(fileInfo.getTaskId(), fileInfo.getFileHash());
            } else {
                controller.accept(fileInfo.getTaskId(), fileInfo.getFileHash());
                OnReceiveClientListenerWrapper receiveClientListenerWrapper =
                        new OnReceiveClientListenerWrapper(client, fileInfo, mReceiveProgressCallback);
                client.addOnReceiveClientListeners(fileInfo.getFileHash(), receiveClientListenerWrapper);
            }
        }

        @Override
        public void onReceiveBusinessCommand(String command, CustomReplyController controller) {
            TransferLog.d("onReceiveBusinessCommand:" + command);
            if (mReceiveProgressCallback != null) {
                mReceiveProgressCallback.onReceiveBusinessCommand(command);
            }
        }
    }

    public interface ConnectionCallback {
        void onConnection(boolean isConnected, boolean isClient, int exCode);

        void onReconnected(boolean isAuth);

        void onConnectionInterrupted();
    }

    /**
     * Reacts to a drop only on the server side, where isClient is false, by stopping receive; the
     * callback is notified in every case.
     */
    private class ServerOnConnectionListener implements OnConnectionListener {
        private final TransferClient client;

        private final ConnectionCallback callback;

        public ServerOnConnectionListener(TransferClient client, ConnectionCallback callback) {
            this.client = client;
            this.callback = callback;
        }

        @Override
        public void onConnection(Boolean connection, Boolean isClient, int exceptionCode) {
            TransferLog.e("ServerOnConnectionListener:connection:" + connection+",isSend:" + isClient);
            if (!connection && !isClient) {
                stopReceive();
            }
            if (callback != null) {
                callback.onConnection(connection, isClient, exceptionCode);
            }
        }

        @Override
        public void onConnectionInterrupted() {
            if (callback != null) {
                callback.onConnectionInterrupted();
            }
        }
    }

    /**
     * Counts successful client-side connections so that repeated ones can be reported as
     * reconnections.
     */
    private class ClientOnConnectionListener implements OnConnectionListener {

        private int senderConnectCount = 0;
        private final TransferClient client;

        private final String clientIp;

        private final ConnectionCallback callback;

        public ClientOnConnectionListener(TransferClient client, String clientIp, ConnectionCallback callback) {
            this.client = client;
            this.clientIp = clientIp;
            this.callback = callback;
        }

        /**
         * Each successful client-side connection starts auth with clientIp and increments the
         * counter. For example, the first success leaves the count at 1 and reports only
         * onConnection. A second success makes it 2, so onReconnected(true) follows onConnection.
         * A failed client-side connection stops sending.
         */
        @Override
        public void onConnection(Boolean connection, Boolean isClient, int exceptionCode) {
            TransferLog.e("ClientOnConnectionListener:connection:" + connection+",isSend:" + isClient);
            if (isClient) {
                if (connection) {
                    TransferLog.d("startAuth:");
                    client.startAuth(clientIp);
                    senderConnectCount++;
                }
            }
            if (!connection && isClient) {
                stopSend();
            }
            if (callback != null) {
                callback.onConnection(connection, isClient, exceptionCode);
            }
            if (senderConnectCount > 1 && isClient && connection) {
                TransferLog.d("onReconnected:");
                if (callback != null) {
                    callback.onReconnected(true);
                }
            }
        }

        @Override
        public void onConnectionInterrupted() {
            if (callback != null) {
                callback.onConnectionInterrupted();
            }
        }
    }

    /**
     * success is a nullable Boolean; failures raised on this side pass null because the receiver
     * gave no result.
     */
    public interface SendProgressCallback {
        void onProgress(FileInfo fileInfo, double cur);

        void onSendFinish(int taskId, String fileHash, boolean finishedAll);

        void onSenderGetReceiveFinish(int taskId, String fileHash, Boolean success);
    }


    public interface ReceiveProgressCallback {
        void onProgress(FileInfo fileInfo, double cur);

        void onFinish(FileInfo fileInfo, File mFile, boolean finishedAll);

        void onReceiveBusinessCommand(String command);
    }

    /**
     * Created per accepted file and removed on finish, so progress and completion for one hash
     * reach the callback supplied when the offer was accepted.
     */
    public static class OnReceiveClientListenerWrapper extends BaseOnReceiveClientListener {

        private final TransferClient client;
        private final FileInfo fileInfo;
        private final ReceiveProgressCallback mReceiveProgressCallback;

        public OnReceiveClientListenerWrapper(TransferClient client, FileInfo fileInfo, ReceiveProgressCallback callback) {
            this.client = client;
            this.fileInfo = fileInfo;
            this.mReceiveProgressCallback = callback;
        }

        /**
         * Forwards the result, then removes this listener by hash after both a successful and a
         * failed finish, so the client keeps no entry for a completed file.
         */
        @Override
        public void onFinish(FileInfo mFileInfo, File mFile, Boolean finishedAll) {
            super.onFinish(mFileInfo, mFile, finishedAll);
            if (mReceiveProgressCallback != null) {
                mReceiveProgressCallback.onFinish(mFileInfo, mFile, finishedAll);
            }
            client.removeOnReceiveClientListeners(mFileInfo.getFileHash());
        }

        @Override
        public void onProgress(FileInfo fileInfo, double cur) {
            TransferLog.d(fileInfo.getFileName() + " 接收进度：" + cur);
            if (mReceiveProgressCallback != null) {
                mReceiveProgressCallback.onProgress(fileInfo, cur);
            }
        }

        @Override
        public void onStateChange(TransferState state) {

        }
    }
}
