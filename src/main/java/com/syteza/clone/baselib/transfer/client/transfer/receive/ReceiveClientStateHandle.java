/*
 * Callback that receives a TransferState when the receiving side starts or stops.
 */
package com.syteza.clone.baselib.transfer.client.transfer.receive;

import com.syteza.clone.baselib.transfer.client.transfer.TransferState;

public interface ReceiveClientStateHandle {
    void receiveClientStateChange(TransferState transferState);
}
