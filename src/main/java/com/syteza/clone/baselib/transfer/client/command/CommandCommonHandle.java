/*
 * Minimal contract for receiving and sending raw command strings.
 */
package com.syteza.clone.baselib.transfer.client.command;

public interface CommandCommonHandle {

    void receiveCommand(String command);

    void sendCommand(String command);

}
