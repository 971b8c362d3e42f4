/*
 * View callbacks for data checking: per-item start, progress, success or failure by index,
 * completion, and the initial item list.
 */
package com.syteza.clone.ui.presenters;

import com.syteza.clone.contracts.DataItemInfo;

import java.util.List;

/**
 * @Description 数据校验接口
 */
public interface IDataCheckView {
    void onStart(int index);

    void onProgress(int index, float pro);

    void onSuccess(int index, DataItemInfo dataItemInfo);
    void onFailed(int index, String msg);

    void onCompleted();
    void onDataInit(List<DataItemInfo> dataItemInfoList);
}
