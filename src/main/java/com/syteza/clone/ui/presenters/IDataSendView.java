/*
 * View callbacks for sending: setup, per-item progress and result by index, and overall
 * completion.
 */
package com.syteza.clone.ui.presenters;

/**
 * @Description 数据发送
 */
public interface IDataSendView {
    void onComplete();
    void onDataInit();

    void onProgress(int index, String value, double pro);

    void onSuccess(int index, String message, boolean checkResult);
}
