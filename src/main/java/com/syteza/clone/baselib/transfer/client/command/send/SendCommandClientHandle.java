/*
 * Callbacks that the sending client receives from its command stream: changes in stream state,
 * plus replies to accept, finish, section-finish, continue and custom messages.
 */
package com.syteza.clone.baselib.transfer.client.command.send;

import com.syteza.clone.baselib.transfer.file.FileSectionInfo;

import java.util.List;

public interface SendCommandClientHandle {


    void streamConnectted();

    void streamInterrupted();

    void handleReplyAccept(Integer taskId, String fileHash, Boolean accept, Integer version);


    void handleReplyFinish(Integer taskId, String fileHash, Boolean success);


    void handleReplySectionFinish(String fileHash, FileSectionInfo fileSectionInfo, Boolean success);

    void handleReplyContinueFileInfo(String fileHash, List<FileSectionInfo> fileSectionInfoList);

    void handleCustomReply(String customMessage);

    void streamClose();
}
