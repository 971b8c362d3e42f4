/*
 * Callbacks for recording a file's accept decision, sending a task start command, and continuing
 * command handling.
 */
package com.syteza.clone.baselib.transfer.client.command;

public interface CommandClientHandle {

    void receiveClientHandleAccept(String fileHash, Boolean accept);

    void sendClientHandleStartCommand(String fileHash, Integer taskId);

    void handleCommandContinue();

}
