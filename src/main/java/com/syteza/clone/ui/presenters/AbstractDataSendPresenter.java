/*
 * Base presenter for the sending side. Each transfer event is passed on through callbackUI and
 * forEach to every registered IDataSendView, with its arguments unchanged. The abstract methods
 * are where a subclass lists the data, starts the transfer, sets or clears the resume-send
 * callback and cleans up after a disconnect.
 */
package com.syteza.clone.ui.presenters;

import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.frame.mvp.BasePresenter;

public abstract class AbstractDataSendPresenter extends BasePresenter<IDataSendView> {


    public AbstractDataSendPresenter(BaseActivity context, IDataSendView... views) {
        super(context, views);
    }

    /**
     * 初始化数据
     */
    public void onDataInit() {
        callbackUI(() -> forEach(v -> v.onDataInit()));
    }

    /**
     * onProgress 数据传输中
     *
     * @param taskId
     * @param dataItemPath
     * @param progress
     */
    public void onProgress(final int taskId, final String dataItemPath, final double progress) {
        // The task id and item path travel together, so a view can tell which file within a task
        // the progress value belongs to.
        callbackUI(() -> forEach(v -> v.onProgress(taskId, dataItemPath, progress)));
    }

    /**
     * onSuccess 数据传输 完成
     *
     * @param taskId
     * @param dataItemPath
     * @param success
     */
    public void onSuccess(final int taskId, final String dataItemPath, boolean success) {
        callbackUI(() -> forEach(v -> v.onSuccess(taskId, dataItemPath, success)));
    }

    /**
     * onComplete   数据传输完成（该类型数据都传输完成）
     */
    public void onComplete() {
        callbackUI(() -> forEach(v -> v.onComplete()));
    }

    public abstract void getDataList();

    public abstract void transportDataItem();

    public abstract void clearContinueSendFileCallback();

    public abstract void continueSendFileCallback();

    public abstract void clearWhenDisconnect();

    public abstract void markBigDataStatus(String status);
}
