/*
 * Operations the receive-side command client offers. It reports file and section receive results
 * back to the sender, asks the sender to continue the section loop, looks up received file info by
 * hash, and closes the connection.
 */
package com.syteza.clone.baselib.transfer.client.command.receive;

import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.file.FileSectionInfo;

public interface ReceiveCommandClientDelegate {
    /**
     * 根据客户端接收到的文件信息回复发送端文件信息
     */
    void handleFileReceiveResult(int taskId, String fileInfo, boolean success);

    /**
     * 根据客户端接收到的文件分片信息回复发送端分片接收相关信息
     */
    void handleFileSectionReceiveResult(String fileHash, FileSectionInfo fileSectionInfo, boolean result);

    /**
     * 客户端回复发送端可以接收文件信息继续分片循环
     */
    void continueReceive(String fileHash);

    /**
     * 获取接收的文件信息
     */
    FileInfo getReceiveFileInfo(String fileHash);

    /**
     * 关闭连接
     */
    void close();

}
