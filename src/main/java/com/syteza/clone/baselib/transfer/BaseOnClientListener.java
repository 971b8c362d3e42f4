package com.syteza.clone.baselib.transfer;

import com.syteza.clone.baselib.transfer.client.TransferClient;
import com.syteza.clone.baselib.transfer.client.command.receive.AcceptController;
import com.syteza.clone.baselib.transfer.client.command.receive.CustomReplyController;
import com.syteza.clone.baselib.transfer.file.FileInfo;

public abstract class BaseOnClientListener {

    /**
     * @param client client, use this client to send some command
     * @param info file info
     * @param acceptController acceptController
     */
    public abstract void onReceiveFileInfo(TransferClient client, FileInfo info, AcceptController acceptController);

    public abstract void onReceiveBusinessCommand(String command, CustomReplyController customReplyController);
}
