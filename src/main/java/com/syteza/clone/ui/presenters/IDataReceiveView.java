/*
 * View callbacks for when received data is ready and when restore finishes.
 */
package com.syteza.clone.ui.presenters;

/**
 * @Description 数据接收
 */
public interface IDataReceiveView {
    void onDataInit();

    void onDataRestoreCompleted();
}
