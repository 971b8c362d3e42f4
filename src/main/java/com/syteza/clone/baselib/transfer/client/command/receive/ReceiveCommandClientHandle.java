/*
 * Declares callbacks a receiving client implements for incoming commands: file metadata,
 * authentication, heartbeat, free-form business text, file identification by hash, and two stream
 * end notifications.
 */
package com.syteza.clone.baselib.transfer.client.command.receive;

import com.syteza.clone.baselib.transfer.pojo.AuthRequest;
import com.syteza.clone.baselib.transfer.pojo.HeartBeatRequest;

import java.io.IOException;

public interface ReceiveCommandClientHandle {
    //client-handle
    void handleFileInfoCommand(Integer id, String name, String path, String mimeType, Long size,
                               Long lastModified, Long offset, String fileHash, Boolean isGroupFile, Integer commandPort) throws IOException;

    void handleReceiveAuthCommand(AuthRequest authRequest);

    void handleReceiveHeartBeatCommand(HeartBeatRequest heartBeatRequest);

    void handleReceiveBusinessCommand(String addition);

    /**
     * Receives only the file hash, whereas handleFileInfoCommand receives the full metadata and
     * may throw IOException.
     */
    void handleReceiveFileInfoCommand(String fileHash);

    void streamClose();

    void streamInterrupted();
}
