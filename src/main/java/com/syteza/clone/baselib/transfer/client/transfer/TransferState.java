/*
 * Two-value state, started or stopped, passed to the send and receive state handlers.
 */
package com.syteza.clone.baselib.transfer.client.transfer;

public enum TransferState {
    STARTED,
    STOPPED;

}
