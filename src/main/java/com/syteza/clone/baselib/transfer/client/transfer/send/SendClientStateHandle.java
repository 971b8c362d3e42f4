/*
 * Callback that receives a TransferState when the sending side starts or stops.
 */
package com.syteza.clone.baselib.transfer.client.transfer.send;

import com.syteza.clone.baselib.transfer.client.transfer.TransferState;

public interface SendClientStateHandle {
    void sendClientStateChange(TransferState transferState);
}
