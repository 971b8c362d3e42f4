/*
 * Send-side callback base: every hook has an empty body, so a subclass overrides only the events
 * it needs, from acceptance and progress to finish and state changes.
 */
package com.syteza.clone.baselib.transfer.client.command.send;

import com.syteza.clone.baselib.transfer.client.transfer.TransferState;
import com.syteza.clone.baselib.transfer.file.FileInfo;

public abstract class BaseOnSendClientListener {
    public void onAccept(Integer taskId, String fileHash, boolean result) {}
    public void onProgress(FileInfo fileInfo, double progress) {}
    public void onFinish(int taskId, String fileHash, boolean result) {}
    public void onSenderGetReceiveFinish(int taskId, String fileHash, boolean success) {}
    public void onStateChange(TransferState state) {}
}
