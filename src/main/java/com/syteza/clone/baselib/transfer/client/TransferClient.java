/*
 * Ties one peer's two roles together. Outgoing commands go through a lazily built send delegate,
 * an incoming command socket is wrapped in a receive delegate, and incoming data sockets go to the
 * single ReceiveFileDataController built in the constructor. The client passes itself as the
 * handler for auth, heartbeat, accept, start, state and receive-result events, and its handler
 * methods fan those events out to the registered listener lists. Heartbeats start after a
 * successful auth reply or after startHearBeatNow, and they run on the transfer's heartbeat pool
 * until cleared. The listener collections are copy-on-write lists or concurrent maps, so they can
 * be walked while other threads add to them or remove from them.
 */
package com.syteza.clone.baselib.transfer.client;

import com.syteza.clone.baselib.transfer.Constant;
import com.syteza.clone.baselib.transfer.FileTransfer;
import com.syteza.clone.baselib.transfer.client.command.CommandAuthHandle;
import com.syteza.clone.baselib.transfer.client.command.CommandClientHandle;
import com.syteza.clone.baselib.transfer.client.command.CommandHeartBeatHandle;
import com.syteza.clone.baselib.transfer.client.command.OnAuthListener;
import com.syteza.clone.baselib.transfer.client.command.OnConnectionListener;
import com.syteza.clone.baselib.transfer.client.command.OnHeartBeatListener;
import com.syteza.clone.baselib.transfer.client.command.receive.BaseOnReceiveClientListener;
import com.syteza.clone.baselib.transfer.client.command.receive.ReceiveCommandClientDelegateImp;
import com.syteza.clone.baselib.transfer.client.command.send.BaseOnSendClientListener;
import com.syteza.clone.baselib.transfer.client.command.send.SendCommandClientDelegateImp;
import com.syteza.clone.baselib.transfer.client.transfer.ReceiveLockUtil;
import com.syteza.clone.baselib.transfer.client.transfer.TransferState;
import com.syteza.clone.baselib.transfer.client.transfer.receive.ReceiveClientStateHandle;
import com.syteza.clone.baselib.transfer.client.transfer.receive.ReceiveFileDataController;
import com.syteza.clone.baselib.transfer.client.transfer.receive.ReceiveFileHandle;
import com.syteza.clone.baselib.transfer.client.transfer.send.SendClientStateHandle;
import com.syteza.clone.baselib.transfer.client.transfer.send.SendFileDataController;
import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.file.FileSectionInfo;
import com.syteza.clone.baselib.transfer.pojo.AuthRequest;
import com.syteza.clone.baselib.transfer.pojo.AuthResponse;
import com.syteza.clone.baselib.transfer.pojo.HeartBeatRequest;
import com.syteza.clone.baselib.transfer.pojo.HeartBeatResponse;
import com.syteza.clone.baselib.transfer.pojo.param.AuthRequestParam;
import com.syteza.clone.baselib.transfer.pojo.param.AuthResponseCode;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.baselib.transfer.utils.TransferLog;

import java.io.File;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One peer device, in either role. As sender it holds the command connection to the peer, sends
 * heartbeats once authenticated and runs the data sends of accepted files; as receiver it serves
 * the peer's command socket and its data sockets.
 */
public class TransferClient implements CommandClientHandle, CommandAuthHandle, CommandHeartBeatHandle,
        SendClientStateHandle, ReceiveFileHandle, ReceiveClientStateHandle {

    /**
     * Supplies the heartbeat pool, the pool the receive controller runs its tasks on, and the
     * scheduler that delivers auth results.
     */
    private final FileTransfer fileTransfer;
    private final String hostAddress;
    /**
     * Not final, because setCommandPort may change it; the send delegate gets this value when it
     * is first built.
     */
    private Integer commandPort;

    private final List<OnConnectionListener> onConnectionListeners = new CopyOnWriteArrayList<>();
    private final List<OnAuthListener> onAuthListeners = new CopyOnWriteArrayList<>();
    private final List<OnHeartBeatListener> onHeartBeatListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the caller's key; receiveClientHandleAccept removes by file hash, so only an entry
     * whose key equals a rejected file's hash is dropped there.
     */
    private final ConcurrentHashMap<String, BaseOnReceiveClientListener> onReceiveClientListeners = new ConcurrentHashMap<>();
    /**
     * One controller for each start command received; pauseSend closes all of them and empties the
     * list.
     */
    private final List<SendFileDataController> sendFileDataControllers = new CopyOnWriteArrayList<>();
    /**
     * Built once, so every incoming data socket of this client is tracked by the same controller.
     */
    private final ReceiveFileDataController receiveFileDataController;

    private SendCommandClientDelegateImp sendDelegate;
    private ReceiveCommandClientDelegateImp receiveDelegate;
    /**
     * Whether the heartbeat loop should keep going; clearing it does not wake the loop, which sees
     * the change after its current sleep.
     */
    private volatile boolean heartBeating;
    /**
     * Bumped on each start, so a loop from an earlier start exits even if the flag was raised
     * again before that loop woke. For example, clear and then restart within one interval: the
     * old loop holds generation 1 against the current 2 and stops.
     */
    private volatile int heartBeatGeneration;
    /**
     * Time the most recent heartbeat was sent; the reply handler subtracts it from the current
     * time to get the delay.
     */
    private volatile long lastHeartBeatTime;

    public TransferClient(FileTransfer fileTransfer, String hostAddress, Integer port) {
        this.fileTransfer = fileTransfer;
        this.hostAddress = hostAddress;
        this.commandPort = port;
        // This client is passed as the controller's client, file handle and state handle alike.
        this.receiveFileDataController = new ReceiveFileDataController(this, this, this);
    }

    public TransferClient(FileTransfer fileTransfer, String hostAddress) {
        this(fileTransfer, hostAddress, Constant.COMMAND_PORT);
    }

    public FileTransfer getFileTransfer() {
        return fileTransfer;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public Integer getCommandPort() {
        return commandPort;
    }

    public void setCommandPort(Integer commandPort) {
        this.commandPort = commandPort;
    }

    /**
     * Synchronized so that concurrent first calls build a single delegate; the port it gets is
     * commandPort's value at that moment.
     */
    private synchronized SendCommandClientDelegateImp sendDelegate() {
        if (sendDelegate == null) {
            sendDelegate = new SendCommandClientDelegateImp(this, hostAddress, commandPort,
                    onConnectionListeners, this, this, this);
        }
        return sendDelegate;
    }

    /**
     * A new command socket from the peer replaces the one before it.
     */
    public synchronized void setReceiveCommandSocket(Socket socket) {
        // The previous delegate is closed before the field is overwritten, because afterwards
        // nothing would hold a reference to close it.
        if (receiveDelegate != null) {
            receiveDelegate.close();
        }
        receiveDelegate = new ReceiveCommandClientDelegateImp(this, socket, onConnectionListeners, this);
    }

    public void addReceiveFileDataTask(Socket socket) {
        receiveFileDataController.addTask(socket);
    }

    public FileInfo getReceiveFileInfo(String fileHash) {
        // Reads the field once, so the null check and the call use the same delegate even if
        // setReceiveCommandSocket swaps it in between. Before any peer command socket arrives, the
        // result is null.
        ReceiveCommandClientDelegateImp delegate = receiveDelegate;
        return delegate == null ? null : delegate.getReceiveFileInfo(fileHash);
    }

    public void connection() {
        sendDelegate().connection();
    }

    /**
     * Fills the auth request from the process-wide Cache (uid, version, device name and type) plus
     * the address the caller gives.
     */
    public void startAuth(String clientIp) {
        Cache cache = Cache.getCache();
        sendDelegate().sendAuthCommand(new AuthRequest(new AuthRequestParam(clientIp, cache.getUid(),
                cache.getVersion(), cache.getDeviceName(), cache.getDeviceType())));
    }

    /**
     * Sends a heartbeat at once and keeps sending them every HEART_BEAT_TIME_INTERNAL ms until
     * {@link #clearHeartBeat()} or {@link #close()}.
     */
    public void startHearBeatNow() {
        // The immediate send happens even while a loop is running, so a second call sends one
        // extra heartbeat but does not start a second loop.
        sendHeartBeat();
        startHeartBeat();
    }

    private synchronized void startHeartBeat() {
        // Guard against a second loop while the flag is still raised.
        if (heartBeating) {
            return;
        }
        heartBeating = true;
        final int generation = ++heartBeatGeneration;
        // The loop checks both the flag and its own generation before each send; an interrupt
        // during the sleep ends it at once.
        fileTransfer.heartBeatPool().execute(() -> {
            while (heartBeating && generation == heartBeatGeneration) {
                sendHeartBeat();
                try {
                    Thread.sleep(Constant.HEART_BEAT_TIME_INTERNAL);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
    }

    private void sendHeartBeat() {
        // Stamped before the send, so the measured delay includes the send itself.
        lastHeartBeatTime = System.currentTimeMillis();
        sendDelegate().sendHeartbeatCommand(new HeartBeatRequest());
    }

    public void clearHeartBeat() {
        // The loop checks the flag only between sleeps, so one more heartbeat may still go out
        // after this returns.
        heartBeating = false;
    }

    public void sendBusinessCommand(String command) {
        sendDelegate().sendBusinessCommand(command);
    }

    public void sendFile(File file, int taskId, boolean keepSourcePath, String tag, boolean isResend) {
        sendDelegate().sendFile(file, taskId, keepSourcePath, tag, isResend);
    }

    public void addOnSendClientListener(String key, BaseOnSendClientListener listener) {
        sendDelegate().addOnSendClientListener(key, listener);
    }

    public void removeOnSendClientListener(String key) {
        sendDelegate().removeOnSendClientListener(key);
    }

    public ConcurrentHashMap<String, BaseOnSendClientListener> getOnSendClientListener() {
        return sendDelegate().getOnSendClientListener();
    }

    public void clearSendFileInfoMap() {
        sendDelegate().clearSendFileInfoMap();
    }

    public void addOnReceiveClientListeners(String key, BaseOnReceiveClientListener listener) {
        onReceiveClientListeners.put(key, listener);
    }

    public void removeOnReceiveClientListeners(String key) {
        onReceiveClientListeners.remove(key);
    }

    public ConcurrentHashMap<String, BaseOnReceiveClientListener> getOnReceiveClientListeners() {
        return onReceiveClientListeners;
    }

    public void addOnConnectionListener(OnConnectionListener listener) {
        // A listener already in the list is skipped, so adding it twice does not double its
        // callbacks.
        if (!onConnectionListeners.contains(listener)) {
            onConnectionListeners.add(listener);
        }
    }

    public void clearOnConnectionListener() {
        onConnectionListeners.clear();
    }

    public void addOnAuthListener(OnAuthListener listener) {
        if (!onAuthListeners.contains(listener)) {
            onAuthListeners.add(listener);
        }
    }

    public void clearOnAuthListener() {
        onAuthListeners.clear();
    }

    public void addOnHeartBeatListener(OnHeartBeatListener listener) {
        if (!onHeartBeatListeners.contains(listener)) {
            onHeartBeatListeners.add(listener);
        }
    }

    public void removeOnHeartBeatListener(OnHeartBeatListener listener) {
        onHeartBeatListeners.remove(listener);
    }

    public void clearOnHeartBeatListener() {
        onHeartBeatListeners.clear();
    }

    public void pauseSend() {
        // Closes every send controller and forgets it; a later start command builds a new one.
        for (SendFileDataController controller : sendFileDataControllers) {
            controller.close();
        }
        sendFileDataControllers.clear();
    }

    public void pauseReceive() {
        receiveFileDataController.close();
    }

    public void close() {
        clearHeartBeat();
        // Reads the field rather than calling sendDelegate(), so closing a client that never sent
        // anything does not build a delegate just to close it.
        if (sendDelegate != null) {
            sendDelegate.close();
        }
        if (receiveDelegate != null) {
            receiveDelegate.close();
        }
    }

    @Override
    public void receiveAuthAndHandle(AuthResponse response) {
        int code = response.getCode();
        boolean success = code == AuthResponseCode.CODE_SUCCESS;
        if (success) {
            // On success the union uid is stored in the shared Cache before the heartbeat loop
            // starts and before any listener is told.
            Cache.getCache().setUnionUid(response.getData().getUnionUid());
            startHeartBeat();
        }
        // Listeners are called through the transfer's scheduler, not on this thread; on failure
        // they still get the code and its message.
        fileTransfer.getRunnableScheduler().run(() -> {
            for (OnAuthListener listener : onAuthListeners) {
                listener.onAuthResult(success, code, AuthResponseCode.getMsgByCode(code), response.getJson());
            }
        });
    }

    /**
     * The reply carries how busy the receiver is; the data sends waiting for a heartbeat go on.
     */
    @Override
    public void receiveHeartBeatAndHandle(HeartBeatResponse response) {
        // A null value leaves the shared consumed count as it was; otherwise the Long is narrowed
        // to int.
        if (response.getValue() != null) {
            ReceiveLockUtil.gloabalConsumed = response.getValue().intValue();
        }
        // Wakes every thread waiting on the shared heartbeat lock; notifyAll needs the lock held.
        synchronized (ReceiveLockUtil.mHearbeatLock) {
            ReceiveLockUtil.mHearbeatLock.notifyAll();
        }
        // Measured from the latest heartbeat sent: one sent at 1000 ms and answered at 1040 ms
        // gives 40.
        long delay = System.currentTimeMillis() - lastHeartBeatTime;
        for (OnHeartBeatListener listener : onHeartBeatListeners) {
            listener.onHeartBeatResult(delay, response.getSuccess());
        }
    }

    @Override
    public void receiveClientHandleAccept(String fileHash, Boolean accept) {
        // Only a rejection changes anything here: the receive listener stored under that file hash
        // is removed.
        if (!accept) {
            onReceiveClientListeners.remove(fileHash);
        }
    }

    /**
     * Starts sending an accepted file's sections to the receiver's data port.
     */
    @Override
    public void sendClientHandleStartCommand(String fileHash, Integer sendPort) {
        // The hash must match a file the send delegate knows; an unknown hash is logged and
        // nothing starts.
        FileInfo fileInfo = sendDelegate().getSendFileInfo(fileHash);
        if (fileInfo == null) {
            TransferLog.e("sendClientHandleStartCommand: no file for " + fileHash);
            return;
        }
        // Each start gets its own controller aimed at the port the receiver named, so several can
        // exist at once.
        SendFileDataController controller = new SendFileDataController(this, hostAddress, sendPort, this);
        sendFileDataControllers.add(controller);
        controller.start(fileInfo);
    }

    /**
     * Nothing sends the Continue command today, so no file waits for this answer.
     */
    @Override
    public void handleCommandContinue() {
        TransferLog.d("handleCommandContinue.");
    }

    @Override
    public void sendClientStateChange(TransferState transferState) {
        // getOnSendClientListener() builds the send delegate if none exists yet.
        for (BaseOnSendClientListener listener : getOnSendClientListener().values()) {
            listener.onStateChange(transferState);
        }
    }

    @Override
    public void receiveClientStateChange(TransferState transferState) {
        // Every receive listener hears each state change, whatever key it was stored under.
        for (BaseOnReceiveClientListener listener : onReceiveClientListeners.values()) {
            listener.onStateChange(transferState);
        }
    }

    @Override
    public void handleFileSectionReceiveResult(String fileHash, FileSectionInfo sectionInfo, Boolean success) {
        // Section and whole-file results are passed to the receive delegate; if none is set, they
        // are dropped.
        ReceiveCommandClientDelegateImp delegate = receiveDelegate;
        if (delegate != null) {
            delegate.handleFileSectionReceiveResult(fileHash, sectionInfo, success);
        }
    }

    @Override
    public void handleFileReceiveResult(int taskId, String fileHash, Boolean success) {
        ReceiveCommandClientDelegateImp delegate = receiveDelegate;
        if (delegate != null) {
            delegate.handleFileReceiveResult(taskId, fileHash, success);
        }
    }
}
