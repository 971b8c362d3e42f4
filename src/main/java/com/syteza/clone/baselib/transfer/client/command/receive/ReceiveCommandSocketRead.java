/*
 * Reads length-prefixed command frames from an accepted socket and dispatches them to a
 * ReceiveCommandClientHandle. The constructor opens the input reader and starts a polling loop on
 * the working command pool. Each frame is a 4-byte length followed by a UTF-8 JSON body, which may
 * end in "###". The body is parsed once to learn its command type, then parsed again into the
 * matching request class. Heartbeats are handled inline and rearm a two-stage watchdog built from
 * two scheduler runnables. Any read failure ends in close(), which releases the stream once and
 * notifies the handle.
 */
package com.syteza.clone.baselib.transfer.client.command.receive;

import com.google.gson.Gson;
import com.syteza.clone.baselib.transfer.CharsetUtil;
import com.syteza.clone.baselib.transfer.Constant;
import com.syteza.clone.baselib.transfer.EncryptDecryptUtils;
import com.syteza.clone.baselib.transfer.PacketUtil;
import com.syteza.clone.baselib.transfer.SocketInputReader;
import com.syteza.clone.baselib.transfer.client.TransferClient;
import com.syteza.clone.baselib.transfer.pojo.AuthRequest;
import com.syteza.clone.baselib.transfer.pojo.ContinueRequest;
import com.syteza.clone.baselib.transfer.pojo.HeartBeatRequest;
import com.syteza.clone.baselib.transfer.pojo.SendFileRequest;
import com.syteza.clone.baselib.transfer.pojo.base.BaseRequest;
import com.syteza.clone.baselib.transfer.pojo.base.CommandTypeEnum;
import com.syteza.clone.baselib.transfer.pojo.param.ContinueRequestParam;
import com.syteza.clone.baselib.transfer.pojo.param.SendFileRequestParam;
import com.syteza.clone.baselib.transfer.utils.TransferLog;

import java.io.IOException;
import java.net.Socket;

/**
 * 接手指令socket的读取类。
 *
 */
public class ReceiveCommandSocketRead {

    /**
     * Receives every decoded command, plus streamInterrupted() and streamClose() notifications.
     */
    private final ReceiveCommandClientHandle handle;
    private final TransferClient client;
    private final Socket socket;
    /**
     * Created by connection() and set to null by close(); the read loop only starts when it is
     * non-null.
     */
    private SocketInputReader stream;
    /**
     * Guarded by synchronized(this) in close(), so only the first close() call releases the stream
     * and notifies the handle.
     */
    private boolean closed;

    /**
     * Reading starts inside the constructor, so a connected socket is already being read once this
     * returns.
     */
    public ReceiveCommandSocketRead(TransferClient client, Socket socket, ReceiveCommandClientHandle handle) {
        this.client = client;
        this.socket = socket;
        this.handle = handle;
        run();
    }

    private void run() {
        // On an IOException this calls close(), leaving stream null, so the check below skips
        // starting the loop.
        connection();
        // read thread
        if (!isConnection() || stream == null) {
            return;
        }
        // The loop holds one pool thread for as long as the socket stays open, because it polls
        // rather than blocking.
        client.getFileTransfer().workingCommandPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!socket.isClosed()) {
                        // When no bytes are ready the loop only sleeps 10 ms and checks again, so
                        // an idle socket costs about 100 wakeups per second.
                        if (stream.ready()) {
                            // 4-byte length header
                            byte[] bodyLenBuffer = stream.readToLength(4);
                            // A null header drops nothing yet; the loop simply tries to read a
                            // header again on the next pass.
                            if (bodyLenBuffer == null) {
                                continue;
                            }
                            int len = PacketUtil.byteToInt(bodyLenBuffer);
                            TransferLog.d("包长度:" + len);
                            // Bodies are limited to 0 to 5242880 bytes (5 MiB). A larger or
                            // negative value means the stream is out of step, so the connection is
                            // closed instead of allocating the buffer.
                            if (len < 0 || len > 5242880) {
                                TransferLog.d("包长度不正常。");
                                close();
                                break;
                            }
                            byte[] data = stream.readToLength(len);
                            String result = CharsetUtil.dataToString(data);
                            TransferLog.d("获取到客户端的信息:" + result);
                            if (result == null) {
                                continue;
                            }
                            // The writer appends "###" to every frame, so for example a body of
                            // `{"type":1}###` becomes `{"type":1}` before parsing.
                            if (result.endsWith("###")) {
                                result = result.substring(0, result.length() - 3);
                            }

                            // Parsing into BaseRequest only reads the type; a body that cannot be
                            // parsed is skipped and the loop continues.
                            BaseRequest request = getCommandType(result);
                            if (request == null) {
                                continue;
                            }
                            analysisReplyMsg(request, result);
                        }
                        Thread.sleep(10);
                    }
                } catch (Exception e) {
                    if (Constant.DEBUG) {
                        e.printStackTrace();
                    }
                    close();
                }
            }
        });
    }

    private void analysisReplyMsg(BaseRequest request, String result) {
        final CommandTypeEnum commandType = CommandTypeEnum.fromValue(request.getType());
        // Heartbeats run on the read thread, so the watchdog is reset before the next frame is
        // read. Other commands go to commandPool, so a slow handler does not stall reading. As a
        // result, those commands may finish in a different order than they arrived.
        if (commandType == CommandTypeEnum.HeartBeat) {
            try {
                analysisReplyMsgByGson(commandType, result);
            } catch (Exception e) {
                if (Constant.DEBUG) {
                    e.printStackTrace();
                }
            }
        } else {
            client.getFileTransfer().commandPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        TransferLog.e("analysisReplyMsg." + commandType + ",result:" + result);
                        analysisReplyMsgByGson(commandType, result);
                    } catch (Exception e) {
                        if (Constant.DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns null both when Gson yields null and when it throws, so callers treat malformed and
     * empty bodies alike.
     */
    private BaseRequest getCommandType(String result) {
        try {
            Gson gson = new Gson();
            BaseRequest request = gson.fromJson(result, BaseRequest.class);
            if (request == null) {
                TransferLog.e("analysisReplyMsg request is null.");
                return null;
            } else {
                TransferLog.d("getCommandType:" + request.getM() + ", type:" + request.getType());
            }
            // 获取到类型。
            return request;
        } catch (Exception e) {
            // not do whatever.
        }
        return null;
    }

    /**
     * Reparses the same JSON into the class that matches the type, because BaseRequest only
     * carries the envelope. An IOException thrown by a handler is caught by the caller.
     */
    private void analysisReplyMsgByGson(CommandTypeEnum cte, String result) throws IOException {
        switch (cte) {
            case SendFile -> {
                SendFileRequestParam param = new Gson().fromJson(result, SendFileRequest.class).getData();
                // The paths and file name arrive encrypted and are decrypted before being handed
                // on. The size, hash, resend flag and command port are passed through unchanged.
                String orgPath = EncryptDecryptUtils.decrypt(param.getOrgPath());
                String fileName = EncryptDecryptUtils.decrypt(param.getFileName());
                String savePath = EncryptDecryptUtils.decrypt(param.getSavePath());
                Long lastModified = param.getLastModified();
                Long createTime = param.getCreateTime();
                handle.handleFileInfoCommand(param.getTaskId(), orgPath, savePath, fileName, param.getFileSize(), lastModified, createTime, param.getFileHash(), param.getResend(), param.getCommandPort());
            }
            case Continue -> {
                ContinueRequestParam param = new Gson().fromJson(result, ContinueRequest.class).getData();
                handle.handleReceiveFileInfoCommand(param.getFileHash());
            }
            case Auth -> {
                AuthRequest authRequest = new Gson().fromJson(result, AuthRequest.class);
                handle.handleReceiveAuthCommand(authRequest);
            }
            case HeartBeat -> {
                HeartBeatRequest request = new Gson().fromJson(result, HeartBeatRequest.class);
                handle.handleReceiveHeartBeatCommand(request);
                // Both pending watchdog stages are cancelled, so a heartbeat that arrives after
                // the interrupted stage has fired also stops the 14 s close.
                if (client.getFileTransfer().getRunnableScheduler().hasCallbacks(socketSoTimeOutRunnable)) {
                    client.getFileTransfer().getRunnableScheduler().removeCallbacks(socketSoTimeOutRunnable);
                }
                if (client.getFileTransfer().getRunnableScheduler().hasCallbacks(socketInterruptedRunnable)) {
                    client.getFileTransfer().getRunnableScheduler().removeCallbacks(socketInterruptedRunnable);
                }
                TransferLog.d("ReceiveCommandSocketRead:analysisReplyMsgByGson:HeartBeat:post:socketSoTimeOutRunnable.");
                // The first stage fires HEART_BEAT_TIME_INTERNAL + 5000 ms after the last
                // heartbeat unless another heartbeat cancels it.
                client.getFileTransfer().getRunnableScheduler().runDelay(socketInterruptedRunnable, Constant.HEART_BEAT_TIME_INTERNAL + 5000L);
            }
            // Types other than the four handled above reach the handle as the raw JSON string.
            default -> handle.handleReceiveBusinessCommand(result);
        }
    }

    /**
     * Socket.isConnected() stays true after the socket is closed, so this shows only that it was
     * connected once.
     */
    private Boolean isConnection() {
        return socket != null && socket.isConnected();
    }

    private void connection() {
        try {
            if (isConnection() && stream == null) {
                stream = new SocketInputReader(socket.getInputStream());
            }
        } catch (IOException e) {
            if (Constant.DEBUG) {
                e.printStackTrace();
            }
            close();
        }
    }

    /**
     * Only the input stream is closed here; closing the socket itself is left to other code.
     */
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        try {
            if (stream != null) {
                stream.close();
            }
            stream = null;
        } catch (IOException e) {
            if (Constant.DEBUG) {
                e.printStackTrace();
            }
        }
        // Called outside the lock, and at most once per instance because of the closed flag.
        handle.streamClose();
    }

    /**
     * Second watchdog stage: closes the reader when no heartbeat arrived within 14 s of the
     * interrupted notice.
     */
    private final Runnable socketSoTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            TransferLog.e("socketSoTimeOutRunnable:doClose.");
            close();
        }
    };

    /**
     * First watchdog stage: tells the handle the stream looks interrupted, then arms the close
     * stage 7000 × 2 = 14000 ms later.
     */
    private final Runnable socketInterruptedRunnable = new Runnable() {
        @Override
        public void run() {
            TransferLog.e("socketInterruptedRunnable:streamInterrupted.");
            client.getFileTransfer().getRunnableScheduler().runDelay(socketSoTimeOutRunnable, 7000L * 2);
            handle.streamInterrupted();
        }
    };
}
