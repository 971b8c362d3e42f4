/*
 * Callbacks for the outcome of one received file section and of a whole received file.
 */
package com.syteza.clone.baselib.transfer.client.transfer.receive;

import com.syteza.clone.baselib.transfer.file.FileSectionInfo;

public interface ReceiveFileHandle {
    void handleFileSectionReceiveResult(String taskId, FileSectionInfo sectionInfo, Boolean success);

    void handleFileReceiveResult(int taskId, String fileHash, Boolean success);
}
