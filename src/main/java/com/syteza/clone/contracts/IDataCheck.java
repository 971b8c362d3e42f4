/*
 * Starts a check of the data that can be cloned and reports through one callback: start, integer
 * progress, the resulting items or a failure message.
 */
package com.syteza.clone.contracts;

import java.util.List;

public interface IDataCheck {
    void startDataCheck(IDataCheckStatusCallbacks iDataCheckStatusCallbacks);


    interface IDataCheckStatusCallbacks {
        void onStart();

        void onProgress(int progress);

        void onSuccess(List<DataItemInfo> items);

        void onFailed(String msg);
    }

}
