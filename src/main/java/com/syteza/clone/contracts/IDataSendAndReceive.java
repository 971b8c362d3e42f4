/*
 * Sends a chosen list of items and reports through IDataSendStatus. It also defines four status
 * codes for an item: waiting 0, in progress 1, success 2, failed 3.
 */
package com.syteza.clone.contracts;

import java.util.List;

public interface IDataSendAndReceive {

    void startDataSend(List<DataItemInfo> sendDataItems, IDataSendStatus sendStatusCallback);

    public static final int dataItemOnProcessStatusWait = 0;
    public static final int dataItemOnProcessStatusBeing = 1;
    public static final int dataItemOnProcessStatusSuccess = 2;
    public static final int dataItemOnProcessStatusFailed = 3;

    interface IDataSendStatus {
        void onStart();

        void onProgress(DataSendBean dataSendBean);

        void onSuccess(List<DataItemInfo> items);

        void onFailed(String msg);
    }
}
