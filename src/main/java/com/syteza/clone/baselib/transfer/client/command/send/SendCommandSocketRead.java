/*
 * Receives command replies from the server on an already connected socket and routes them to the
 * send-side handlers. The constructor opens the input reader and starts a polling loop on the
 * working command pool. Each frame is a length prefix followed by a JSON body that may end in
 * "###". The body is first parsed as a BaseRequest only to learn its type, then parsed again into
 * the matching response class and passed to SendCommandClientHandle, CommandAuthHandle or
 * CommandHeartBeatHandle. A failure in the loop ends it through close(), which tells the handle
 * the stream is gone.
 */
package com.syteza.clone.baselib.transfer.client.command.send;

import com.google.gson.Gson;
import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.transfer.CharsetUtil;
import com.syteza.clone.baselib.transfer.Constant;
import com.syteza.clone.baselib.transfer.PacketUtil;
import com.syteza.clone.baselib.transfer.SocketInputReader;
import com.syteza.clone.baselib.transfer.client.TransferClient;
import com.syteza.clone.baselib.transfer.client.command.CommandAuthHandle;
import com.syteza.clone.baselib.transfer.client.command.CommandHeartBeatHandle;
import com.syteza.clone.baselib.transfer.file.FileSectionInfo;
import com.syteza.clone.baselib.transfer.pojo.AcceptResponse;
import com.syteza.clone.baselib.transfer.pojo.AuthResponse;
import com.syteza.clone.baselib.transfer.pojo.FileFinishResponse;
import com.syteza.clone.baselib.transfer.pojo.FileSectionFinishResponse;
import com.syteza.clone.baselib.transfer.pojo.FileSectionResponse;
import com.syteza.clone.baselib.transfer.pojo.HeartBeatResponse;
import com.syteza.clone.baselib.transfer.pojo.base.BaseRequest;
import com.syteza.clone.baselib.transfer.pojo.base.CommandTypeEnum;
import com.syteza.clone.baselib.transfer.pojo.param.AcceptRequestParam;
import com.syteza.clone.baselib.transfer.pojo.param.FileFinishResponseParam;
import com.syteza.clone.baselib.transfer.pojo.param.FileSectionFinishResponseParam;
import com.syteza.clone.baselib.transfer.pojo.param.FileSectionRequestParam;
import com.syteza.clone.baselib.transfer.utils.TransferLog;

import java.io.IOException;
import java.net.Socket;

public class SendCommandSocketRead {

    private final TransferClient client;

    private final Socket socket;

    private final CommandAuthHandle authHandle;
    private final CommandHeartBeatHandle heartBeatHandle;
    private final SendCommandClientHandle handle;

    /**
     * Created lazily by connection() and set back to null by close(); the loop does not re-check
     * it, so a close() from elsewhere shows up in the loop as an exception that ends it.
     */
    private SocketInputReader stream;

    public SendCommandSocketRead(TransferClient client, Socket socket, SendCommandClientHandle handle, CommandAuthHandle authHandle, CommandHeartBeatHandle heartBeatHandle) {
        this.client = client;
        this.socket = socket;
        this.handle = handle;
        this.authHandle = authHandle;
        this.heartBeatHandle = heartBeatHandle;

        // Reading starts inside the constructor, so the socket must already be connected when this
        // object is built; otherwise no loop is started and nothing tries again later.
        run();
    }

    private void run() {
        connection();
        if (isConnection() && stream != null) {
            // The loop runs on the working command pool so the constructor returns at once; it
            // lasts until the socket is closed or an exception escapes.
            client.getFileTransfer().workingCommandPool().execute(new Runnable() {
                @Override
                public void run() {
                    byte[] length;
                    int dataLen;
                    String data;
                    BaseRequest commandTypeParam;
                    try {
                        while (!socket.isClosed()) {
                            // Reads only when ready() reports data; otherwise the pass falls
                            // straight through to the 10 ms sleep.
                            if (stream.ready()) {
                                length = stream.readToLength(4);
                                // A null length skips to the next pass without the 10 ms sleep.
                                if (length == null) {
                                    continue;
                                }
                                dataLen = PacketUtil.byteToInt(length);
                                TransferLog.d("包长度:" + dataLen);
                                // Lengths above 5242880 bytes (5 × 1024 × 1024) are logged and
                                // their body is not read, so the stream cannot stay in step and
                                // the connection is closed.
                                if (dataLen > 5242880) {
                                    TransferLog.d("包长度不正常。");
                                    throw new IOException("frame length " + dataLen);
                                }
                                // The body is read as exactly dataLen bytes; for example, a prefix
                                // decoding to 42 reads the 42 bytes that follow, leaving the
                                // stream at the next prefix.
                                byte[] dataByte = stream.readToLength(dataLen);
                                data = CharsetUtil.dataToString(dataByte);
                                TransferLog.d("获取到服务端的信息:" + data);
                                if (data == null) {
                                    continue;
                                }
                                // The marker is stripped before JSON parsing; bodies without it
                                // are parsed as they are.
                                if (data.endsWith("###")) {
                                    data = data.substring(0, data.length() - 3);
                                }
                                // A body that does not parse gives null and is dropped, and the
                                // loop goes on with the next frame.
                                commandTypeParam = getCommandType(data);
                                if (commandTypeParam != null) {
                                    analysisReplyMsg(commandTypeParam, data);
                                }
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
    }

    /**
     * Heartbeat replies are handled inline on the reader thread, in arrival order and without
     * queuing on the command pool; every other type is handed to the command pool so a slow
     * handler does not stall reading. Handler exceptions are swallowed on both paths and do not
     * end the loop.
     */
    private void analysisReplyMsg(BaseRequest request, String data) {
        CommandTypeEnum cte = CommandTypeEnum.fromValue(request.getType());
        if (cte == CommandTypeEnum.HeartBeat) {
            try {
                analysisReplyMsgByGson(cte, data);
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
                        TransferLog.e("analysisReplyMsgByGson:in:commandPool:");
                        analysisReplyMsgByGson(cte, data);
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
     * Parses only the common fields to learn the type, with a new Gson per call; returns null both
     * when Gson throws and when it yields null, so the caller only has to check for null.
     */
    private BaseRequest getCommandType(String json) {
        try {
            Gson gson = new Gson();
            BaseRequest request = gson.fromJson(json, BaseRequest.class);
            if (request == null) {
                TransferLog.e("analysisReplyMsg request is null.");
                return null;
            }
            TransferLog.d("getCommandType:" + request.getM() + ", type:" + request.getType());
            return request;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the JSON a second time into the class that matches cte and calls the matching
     * handler. After the handler returns, AppUtils.getHeartBeat is set to 0 for any other reply
     * and incremented for a heartbeat, so it counts heartbeat replies since the last other reply:
     * heartbeat, heartbeat, Accept, heartbeat leaves it at 1. If parsing or the handler throws,
     * the counter is left unchanged.
     */
    private void analysisReplyMsgByGson(CommandTypeEnum cte, String json) {
        TransferLog.e("analysisReplyMsgByGson:in." + cte);
        switch (cte) {
            case Accept:
                Gson acceptResponse = new Gson();
                AcceptRequestParam acceptRequestParam = acceptResponse.fromJson(json, AcceptResponse.class).getData();
                TransferLog.e("analysisReplyMsgByGson:handleReplyAccept.");
                handle.handleReplyAccept(acceptRequestParam.getTaskId(), acceptRequestParam.getFileHash(), acceptRequestParam.getAccept(), acceptRequestParam.getSendPort());
                break;
            case FileSection:
                Gson fileSectionResponse = new Gson();
                FileSectionResponse response = fileSectionResponse.fromJson(json, FileSectionResponse.class);
                FileSectionRequestParam requestParam = response.getData();
                // The file hash here comes from the response envelope, whereas Accept and
                // ReplyFileDone take it from the data part.
                handle.handleReplyContinueFileInfo(response.getFileHash(), requestParam.getSections());
                break;
            case ReplyFileDone:
                Gson fileResponse = new Gson();
                FileFinishResponse finishResponse = fileResponse.fromJson(json, FileFinishResponse.class);
                FileFinishResponseParam responseParam = finishResponse.getData();
                handle.handleReplyFinish(responseParam.getTaskId(), responseParam.getFileHash(), finishResponse.getSuccess());
                break;
            case ReplyFileSectionDone:
                Gson fileSectionFinish = new Gson();
                FileSectionFinishResponse sectionFinishResponse = fileSectionFinish.fromJson(json, FileSectionFinishResponse.class);
                FileSectionFinishResponseParam sectionFinishResponseParam = sectionFinishResponse.getData();
                FileSectionInfo sectionInfo = new FileSectionInfo(sectionFinishResponseParam.getStartIndex(),
                        sectionFinishResponseParam.getEndIndex(),
                        sectionFinishResponseParam.getFinishIndex());
                handle.handleReplySectionFinish(sectionFinishResponse.getFileHash(), sectionInfo, sectionFinishResponse.getSuccess());
                break;
            case Custom:
                // Custom replies get the raw JSON, with the "###" marker already removed, and the
                // handler does its own parsing.
                handle.handleCustomReply(json);
                break;
            case Auth:
                Gson authGson = new Gson();
                AuthResponse authResponse = authGson.fromJson(json, AuthResponse.class);
                authHandle.receiveAuthAndHandle(authResponse);
                break;
            case HeartBeat:
                Gson gson = new Gson();
                HeartBeatResponse heartBeatResponse = gson.fromJson(json, HeartBeatResponse.class);
                heartBeatHandle.receiveHeartBeatAndHandle(heartBeatResponse);
                break;
            // Types without a case are ignored, but they still reset the heartbeat counter below.
            default:
                break;
        }
        if (cte != CommandTypeEnum.HeartBeat) {
            AppUtils.getHeartBeat.set(0);
        }else{
            AppUtils.getHeartBeat.incrementAndGet();
        }
    }

    /**
     * Socket.isConnected() reports whether the socket was ever connected, so this stays true after
     * the socket is closed; the read loop therefore checks isClosed() on its own.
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
     * Closes and forgets the input reader, then calls streamClose() even when closing threw. It is
     * reached from connection() on failure and from the read loop's catch block.
     */
    public void close() {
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
        handle.streamClose();
    }
}
