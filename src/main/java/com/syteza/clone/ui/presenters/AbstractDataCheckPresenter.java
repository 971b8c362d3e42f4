package com.syteza.clone.ui.presenters;

import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.frame.mvp.BasePresenter;

import java.util.List;

/**
 * Fans retrieval events out to every attached IDataCheckView through callbackUI. It keeps no state
 * of its own; every method only forwards its arguments.
 */
public abstract class AbstractDataCheckPresenter extends BasePresenter<IDataCheckView> {

    public AbstractDataCheckPresenter(BaseActivity context, IDataCheckView... views) {
        super(context, views);
    }

    /**
     * 初始化数据
     *
     * @param dataItemInfoList dataItemInfoList
     */
    public void onDataInit(List<DataItemInfo> dataItemInfoList) {
        callbackUI(() -> forEach(v -> v.onDataInit(dataItemInfoList)));
    }

    /**
     * onStart dataItem 开始检索
     *
     * @param taskId
     */
    public void onStart(int taskId) {
        // taskId carries TaskID.getValue(), the same number DataCheckPresenter stores in each
        // DataItemInfo, so views can match events to items.
        callbackUI(() -> forEach(v -> v.onStart(taskId)));
    }

    /**
     * onProgress dataItem 检索中
     *
     * @param taskId
     * @param progress
     */
    public void onProgress(final int taskId, final float progress) {
        callbackUI(() -> forEach(v -> v.onProgress(taskId, progress)));
    }

    /**
     * onSuccess  dataItem 检索成功
     *
     * @param taskId
     * @param dataItemInfo
     */
    public void onSuccess(int taskId, DataItemInfo dataItemInfo) {
        callbackUI(() -> forEach(v -> v.onSuccess(taskId, dataItemInfo)));
    }

    /**
     * onFailed  dataItem 检索失败
     *
     * @param taskId
     * @param errMsg
     */
    public void onFailed(final int taskId, final String errMsg) {
        callbackUI(() -> forEach(v -> v.onFailed(taskId, errMsg)));
    }

    /**
     * onCompleted 检索完成
     */
    public void onCompleted() {
        callbackUI(() -> forEach(v -> v.onCompleted()));
    }
}
