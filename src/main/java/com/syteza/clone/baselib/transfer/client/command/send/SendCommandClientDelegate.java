/*
 * Contract for the client that sends files and commands over a command socket: it connects,
 * records files by hash, carries business, heartbeat and auth messages, and keeps send listeners
 * keyed by string.
 */
package com.syteza.clone.baselib.transfer.client.command.send;

import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.pojo.AuthRequest;
import com.syteza.clone.baselib.transfer.pojo.HeartBeatRequest;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public interface SendCommandClientDelegate {

    void connection();

    /**
     * The arguments go into the file's send record, and a file whose hash is still pending is
     * ignored by the implementation.
     */
    void sendFile(File selectedFile, int taskId, boolean resend, String clientMid, boolean noPackedFileLength);

    void sendBusinessCommand(String customMessage);

    void sendHeartbeatCommand(HeartBeatRequest request);

    void sendAuthCommand(AuthRequest request);

    FileInfo getSendFileInfo(String fileHash);

    void continueSend(String fileHash);

    void addOnSendClientListener(String key, BaseOnSendClientListener onSendClientListener);

    void removeOnSendClientListener(String key);

    ConcurrentHashMap<String, BaseOnSendClientListener> getOnSendClientListener();

    void clearSendFileInfoMap();

    void close();
}
