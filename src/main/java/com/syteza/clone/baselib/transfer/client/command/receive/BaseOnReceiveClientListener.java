/*
 * Base class of optional callbacks for a receiving transfer: file completion, progress and sender
 * socket state changes. Each method has an empty body, so a subclass overrides only the callbacks
 * it needs.
 */
package com.syteza.clone.baselib.transfer.client.command.receive;

import com.syteza.clone.baselib.transfer.client.transfer.TransferState;
import com.syteza.clone.baselib.transfer.file.FileInfo;

import java.io.File;

public abstract class BaseOnReceiveClientListener {

    /**
     * 传输的文件信息
     */
    public void onFinish(FileInfo fileInfo, File file, Boolean success) {
    }

    /**
     * 传输文件的进度
     */
    public void onProgress(FileInfo fileInfo, double schedule) {
    }

    /**
     * 接收传送方socket状态改变
     */
    public void onStateChange(TransferState state) {
    }

}
