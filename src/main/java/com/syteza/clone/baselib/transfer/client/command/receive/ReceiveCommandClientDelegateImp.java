/*
 * Serves the receiving side of one command connection. The constructor takes an already accepted
 * socket. When that socket is connected, it builds a reader and a writer around it with this
 * object as their callback; otherwise it closes at once. Incoming commands arrive through the
 * ReceiveCommandClientHandle methods: file info is cached by hash in receiveFileInfoMap,
 * authentication and heartbeats are answered through the writer, and file and business events go
 * to the transfer's client listeners on its runnable scheduler. The app answers through the
 * accept, reject and reply methods. Connection listeners hear of connects, closes, interruptions
 * and recoveries.
 */
package com.syteza.clone.baselib.transfer.client.command.receive;

import android.text.TextUtils;

import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.BaseOnClientListener;
import com.syteza.clone.baselib.transfer.Constant;
import com.syteza.clone.baselib.transfer.client.TransferClient;
import com.syteza.clone.baselib.transfer.client.command.CommandClientHandle;
import com.syteza.clone.baselib.transfer.client.command.OnConnectionListener;
import com.syteza.clone.baselib.transfer.client.transfer.ReceiveLockUtil;
import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.file.FileSectionInfo;
import com.syteza.clone.baselib.transfer.pojo.AuthRequest;
import com.syteza.clone.baselib.transfer.pojo.AuthResponse;
import com.syteza.clone.baselib.transfer.pojo.HeartBeatRequest;
import com.syteza.clone.baselib.transfer.pojo.HeartBeatResponse;
import com.syteza.clone.baselib.transfer.pojo.param.AuthRequestParam;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.baselib.transfer.utils.TransferLog;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveCommandClientDelegateImp implements ReceiveCommandClientDelegate,
        ReceiveCommandClientHandle, AcceptController, CustomReplyController {

    /**
     * Owning transfer client, which supplies the scheduler, the thread pools, the client listeners
     * and the stored command port.
     */
    private final TransferClient client;
    /**
     * Told of every accept or reject decision before the answer is written to the sender.
     */
    private final CommandClientHandle handle;

    //指令socket连接
    private java.net.Socket socket;
    //指令socket读取流
    private ReceiveCommandSocketRead socketRead;
    //指令socket写入流
    private ReceiveCommandSocketWrite socketWrite;
    //接收的文件信息
    private final ConcurrentHashMap<String, FileInfo> receiveFileInfoMap = new ConcurrentHashMap<>();
    //连接监听
    private final List<OnConnectionListener> onConnectionListeners;
    //标识 连接被断开
    private boolean connectInterrupted;

    /**
     * Connects immediately, so by the time this returns either the reader and writer exist or
     * close() has already run and scheduled a failure notice. The listener list is kept by
     * reference, so later add and remove calls change the caller's list too.
     */
    public ReceiveCommandClientDelegateImp(TransferClient client, Socket socket, List<OnConnectionListener> onConnectionListeners, CommandClientHandle handle) {
        this.client = client;
        this.socket = socket;
        this.onConnectionListeners = onConnectionListeners;
        this.handle = handle;
        connection();
    }

    /**
     * The reader and writer wrap the same socket. On success, listeners get onConnection with
     * result true, reconnect false and a count of -1, posted through the runnable scheduler.
     */
    private void connection() {
        if (socket != null && socket.isConnected()) {
            socketRead = new ReceiveCommandSocketRead(client, socket, this);
            socketWrite = new ReceiveCommandSocketWrite(client, socket, this);
            client.getFileTransfer().getRunnableScheduler().run(new Runnable() {
                @Override
                public void run() {
                    for (OnConnectionListener onConnectionListener : onConnectionListeners) {
                        onConnectionListener.onConnection(true, false , -1);
                    }
                }
            });
        } else {
            // A null or unconnected socket goes straight to close(), so listeners receive a failed
            // result instead of a success.
            close();
        }
    }

    /**
     * Always hands the write to the command pool, so the caller never waits on the socket; if no
     * writer was created, the result is dropped without notice.
     */
    @Override
    public void handleFileReceiveResult(int taskId, String fileHash, boolean success) {
        client.getFileTransfer().commandPool().execute(new Runnable() {
            @Override
            public void run() {
                if (socketWrite != null) {
                    socketWrite.receiveFileFinish(taskId, fileHash, success);
                }
            }
        });
    }

    /**
     * Same pattern as the file result: the write runs on the command pool and is skipped when
     * there is no writer.
     */
    @Override
    public void handleFileSectionReceiveResult(String fileHash, FileSectionInfo fileSectionInfo, boolean success) {
        client.getFileTransfer().commandPool().execute(new Runnable() {
            @Override
            public void run() {
                if (socketWrite != null) {
                    socketWrite.receiveFileSectionFinish(fileHash, fileSectionInfo, success);
                }
            }
        });
    }

    /**
     * Returns null for an unknown hash, including a hash removed by reject() or cleared by
     * close().
     */
    @Override
    public FileInfo getReceiveFileInfo(String fileHash) {
        return receiveFileInfoMap.get(fileHash);
    }

    /**
     * Re-sends the cached file info for this hash through handleReceiveFileInfoCommand; nothing is
     * sent while there is no writer.
     */
    @Override
    public void continueReceive(String fileHash) {
        if (receiveFileInfoMap != null && socketWrite != null) {
            handleReceiveFileInfoCommand(fileHash);
        }
    }

    /**
     * Changes the same list that every connection notification loop in this class iterates.
     */
    public void addOnConnectionListener(OnConnectionListener listener) {
        onConnectionListeners.add(listener);
    }

    public void removeOnConnectionListener(OnConnectionListener listener) {
        onConnectionListeners.remove(listener);
    }

    /**
     * Can run more than once: a later call finds socket null and skips the close, but still
     * schedules another failed-connection notice to listeners.
     */
    @Override
    public void close() {
        // A failure to close is printed only when Constant.DEBUG is set; the state below is reset
        // either way.
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
                if (Constant.DEBUG) {
                    e.printStackTrace();
                }
            }
        }

        // With the socket null, streamInterrupted() returns early from now on.
        socket = null;

        client.getFileTransfer().getRunnableScheduler().run(new Runnable() {
            @Override
            public void run() {
                for (OnConnectionListener onConnectionListener : onConnectionListeners) {
                    onConnectionListener.onConnection(false, false , -1);
                }
            }
        });
        // Dropping every cached file info makes later lookups, continueReceive calls and file-info
        // reports return nothing.
        receiveFileInfoMap.clear();
        // Clearing the flag stops a later heartbeat from announcing a recovery.
        connectInterrupted = false;
    }

    @Override
    public void handleFileInfoCommand(Integer id, String name, String path, String mimeType, Long size, Long lastModified,
                                      Long offset, String fileHash, Boolean isGroupFile, Integer commandPort) {
        // id must be non-null because it is unboxed here. A null lastModified or offset is stored
        // as 0L.
        FileInfo fileInfo = new FileInfo(id.intValue(), name, path, mimeType, size,
                Long.valueOf(lastModified == null ? 0L : lastModified.longValue()),
                Long.valueOf(offset != null ? offset.longValue() : 0L), fileHash, isGroupFile);
        TransferLog.d("handleFileInfoCommand:fileInfo:" + fileInfo);

        // A repeated fileHash replaces the earlier entry, so only the latest file info per hash is
        // kept.
        receiveFileInfoMap.put(fileHash, fileInfo);
        // The sender's command port is stored on the client before any listener hears about the
        // file.
        client.setCommandPort(commandPort);
        // Listeners run on the runnable scheduler and receive this delegate, which implements
        // AcceptController, so they can answer the offered file.
        client.getFileTransfer().getRunnableScheduler().run(new Runnable() {
            @Override
            public void run() {
                for (BaseOnClientListener listener : client.getFileTransfer().getOnClientListeners()) {
                    listener.onReceiveFileInfo(client, fileInfo, ReceiveCommandClientDelegateImp.this);
                }
            }
        });
    }

    @Override
    public void handleReceiveFileInfoCommand(String fileHash) {
        // Sends nothing unless the hash is cached and the writer exists.
        if (receiveFileInfoMap != null && receiveFileInfoMap.get(fileHash) != null && socketWrite != null) {
            socketWrite.sendFileReceiveInfo(receiveFileInfoMap.get(fileHash));
            // The section list is cleared after sending, so the next report for this hash starts
            // from an empty list.
            receiveFileInfoMap.get(fileHash).getFileSectionInfoList().clear();
        }
    }

    @Override
    public void handleReceiveAuthCommand(AuthRequest authRequest) {
        // Without a writer the request is ignored and no response is sent.
        if (socketWrite != null) {
            final AuthRequestParam authRequestParam = authRequest.getData();
            // The request's clientIp value serves as the token.
            String token = authRequestParam.getClientIp();
            String uid = Cache.getCache().getUid();
            String remoteUid = authRequestParam.getUid();
            // unionUid joins the remote uid and the local uid with an underscore; a remote "a" and
            // a local "b" give "a_b".
            String unionUid = remoteUid + "_" + uid;
            authRequestParam.getVersion();

            // The remote device name and type are cached before any response is built, whatever
            // the outcome.
            Cache.getCache().setRemoteDeviceName(authRequestParam.getDiveceName());
            Cache.getCache().setRemoteDeviceType(authRequestParam.getDiveceType());

            TransferLog.d("对端设备名：" + (authRequestParam.getDiveceName() == null ? "NULL" : authRequestParam.getDiveceName()));
            TransferLog.d("对端设备类型：" + (authRequestParam.getDiveceType() != null ? authRequestParam.getDiveceType() : "NULL"));

            AuthResponse authResponse = null;
            TransferLog.d("handleReceiveAuthCommand:unionUid:" + unionUid);
            // When no token is stored, or Constant.ONE_TO_ONE is false, every request is treated
            // as a first connection: the token is stored, and code 1 is returned with the local
            // device details as JSON.
            if (Cache.getCache().getToken() == null || !Constant.ONE_TO_ONE) {
                //第一次请求
                TransferLog.d("handleReceiveAuthCommand:CODE_SUCCESS");
                Cache.getCache().setToken(token);

                authResponse = new AuthResponse(1,token,unionUid);
                JSONObject jsonObject = new JSONObject();
                put(jsonObject);
                authResponse.setJson(jsonObject.toString());
            } else if (!Cache.getCache().getToken().equals(token)) {
                //已有token校验失败
                TransferLog.d("handleReceiveAuthCommand:CODE_ALREADY_HAS_CLIENT");
                // While ONE_TO_ONE is true, a token different from the stored one gets code 2,
                // logged as already having a client, with no JSON attached.
                authResponse = new AuthResponse(2,token,unionUid);
            } else if (token.equals(Cache.getCache().getToken())) {
                //重连
                TransferLog.d("handleReceiveAuthCommand:CODE_SUCCESS:reconnect");
                // A repeat of the stored token counts as a reconnect and gets the same code 1
                // response with device JSON as a first request.
                authResponse = new AuthResponse(1,token,unionUid);

                JSONObject jsonObject = new JSONObject();
                put(jsonObject);
                authResponse.setJson(jsonObject.toString());
            }
            // If no branch built a response, nothing is written and the case is only logged as an
            // error.
            if (authResponse != null) {
                socketWrite.writeResponse(authResponse.toString());
            } else {
                TransferLog.e("handleReceiveAuthCommand:response is null.");
            }
        }

    }

    /**
     * Fills the auth response JSON with local device facts from Cache. Each key has its own try,
     * so one failing put does not drop the others. deviceName and deviceType are added only when
     * non-empty, so receivers must treat them as optional.
     */
    private void put(JSONObject jsonObject) {
        try {
            jsonObject.put("isWifiDevice", Cache.getCache().isWifiDevice());
        } catch (JSONException e) {
            ZLog.e("ReceiveCommandClientDelegateImp", "jsonObject.put isPad fail", e);
        }
        try {
            jsonObject.put("isTabletDevice", Cache.getCache().isTabletDevice());
        } catch (JSONException e) {
            ZLog.e("ReceiveCommandClientDelegateImp", "jsonObject.put isTabletDevice fail", e);
        }
        try {
            jsonObject.put("weChatVersion", Cache.getCache().getWeChatVersion());
        } catch (JSONException e) {
            ZLog.e("ReceiveCommandClientDelegateImp", "jsonObject.put weChatVersion fail", e);
        }
        try {
            //新设备可用剩余空间
            jsonObject.put("leftSpace", Cache.getCache().getLeftSpace());
        } catch (JSONException e) {
            ZLog.e("ReceiveCommandClientDelegateImp", "jsonObject.put leftSpace fail", e);
        }
        try {
            jsonObject.put("newDeviceFromOOBE", Cache.getCache().isFromOOBE());
        } catch (JSONException e) {
            ZLog.e("ReceiveCommandClientDelegateImp", "jsonObject.put newDeviceFromOOBE fail", e);
        }
        try {
            if (!TextUtils.isEmpty(Cache.getCache().getDeviceName())) {
                jsonObject.put("deviceName", Cache.getCache().getDeviceName());
            }
        } catch (JSONException e) {
            ZLog.e("ReceiveCommandClientDelegateImp", "jsonObject.put deviceName fail", e);
        }

        try {
            if (!TextUtils.isEmpty(Cache.getCache().getDeviceType())) {
                jsonObject.put("deviceType", Cache.getCache().getDeviceType());
            }
        } catch (JSONException e) {
            ZLog.e("ReceiveCommandClientDelegateImp", "jsonObject.put deviceType fail", e);
        }

    }

    @Override
    public void handleReceiveHeartBeatCommand(HeartBeatRequest heartBeatRequest) {
        TransferLog.d("handleReceiveHeartBeatCommand:request:" + heartBeatRequest);

        // The response is written before any recovery notice below, and only while a writer
        // exists.
        if (socketWrite != null) {
            // When AppUtils.DEBUG_WJL is set, the second response field carries
            // ReceiveLockUtil.getTaskCount() instead of the current time in milliseconds.
            if (AppUtils.DEBUG_WJL) {
                HeartBeatResponse heartBeatResponse = new HeartBeatResponse(true, (long) ReceiveLockUtil.getTaskCount());
                socketWrite.writeResponse(heartBeatResponse.toString());
                TransferLog.d("handleReceiveHeartBeatCommand:response:" + heartBeatResponse);
            } else {
                HeartBeatResponse heartBeatResponse = new HeartBeatResponse(true, System.currentTimeMillis());
                socketWrite.writeResponse(heartBeatResponse.toString());
                TransferLog.d("handleReceiveHeartBeatCommand:response:" + heartBeatResponse);
            }

        }

        //连接中断后又收到心跳，通知连接已恢复
        if(connectInterrupted){
            // The flag is cleared first, so only the first heartbeat after an interruption posts
            // onConnection with result true, reconnect false and a count of -1.
            connectInterrupted=false;
            if (client!=null&&onConnectionListeners!=null) {
                client.getFileTransfer().getRunnableScheduler().run(new Runnable() {
                    @Override
                    public void run() {
                        for (OnConnectionListener onConnectionListener : onConnectionListeners) {
                            onConnectionListener.onConnection(true, false , -1);
                        }
                    }
                });
            }
        }
    }

    /**
     * Passes the raw request string unchanged to every client listener on the scheduler, together
     * with this object, which implements CustomReplyController.
     */
    @Override
    public void handleReceiveBusinessCommand(String request) {
        client.getFileTransfer().getRunnableScheduler().run(new Runnable() {
            @Override
            public void run() {
                for (BaseOnClientListener listener : client.getFileTransfer().getOnClientListeners()) {
                    listener.onReceiveBusinessCommand(request, ReceiveCommandClientDelegateImp.this);
                }
            }
        });
    }

    /**
     * End of stream is treated as a full close: cached files are cleared and listeners are told
     * the connection failed.
     */
    @Override
    public void streamClose() {
        close();
    }

    @Override
    public void streamInterrupted() {
        // Once close() has set socket to null, interruption notices are ignored.
        if(socket==null){
            return;
        }
        // Marks the connection as interrupted so the next heartbeat can report a recovery.
        // Listeners are called on the current thread rather than through the scheduler, and null
        // entries are skipped.
        connectInterrupted = true;
        if(onConnectionListeners!=null){
            for (OnConnectionListener onConnectionListener : onConnectionListeners) {
                if(onConnectionListener!=null){
                    onConnectionListener.onConnectionInterrupted();
                }
            }
        }
    }

    /**
     * The handle records the decision before the writer sends it. Unlike reject, the write runs on
     * the calling thread and the file info stays cached.
     */
    @Override
    public void accept(Integer taskId, String fileHash) {
        handle.receiveClientHandleAccept(fileHash, true);
        if (socketWrite != null) {
            socketWrite.receiveAcceptOrReject(taskId, fileHash, true);
        }
    }

    @Override
    public void reject(Integer taskId, String fileHash) {
        handle.receiveClientHandleAccept(fileHash, false);
        // With the cached info removed, later getReceiveFileInfo and continueReceive calls for
        // this hash find nothing.
        receiveFileInfoMap.remove(fileHash);

        // On the main thread the socket write moves to the command pool, since Android disallows
        // network I/O there; on other threads it runs inline.
        if (client.getFileTransfer().isMainThread()) {
            client.getFileTransfer().commandPool().execute(new Runnable() {
                @Override
                public void run() {
                    if (socketWrite != null) {
                        socketWrite.receiveAcceptOrReject(taskId, fileHash, false);
                    }
                }
            });
        } else {
            if (socketWrite != null) {
                socketWrite.receiveAcceptOrReject(taskId, fileHash, false);
            }
        }

    }

    @Override
    public void reply(String tag, String message) {
        // Same thread rule as reject: the write goes to the pool on the main thread, runs inline
        // elsewhere, and is skipped when there is no writer.
        if (client.getFileTransfer().isMainThread()) {
            client.getFileTransfer().commandPool().execute(new Runnable() {
                @Override
                public void run() {
                    if (socketWrite != null) {
                        socketWrite.writeCustomResponse(tag, message);
                    }
                }
            });
        } else {
            if (socketWrite != null) {
                socketWrite.writeCustomResponse(tag, message);
            }
        }
    }

}
