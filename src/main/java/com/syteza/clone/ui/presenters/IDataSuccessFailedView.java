/*
 * View callback that receives a list of data items together with the page title.
 */
package com.syteza.clone.ui.presenters;

import com.syteza.clone.contracts.DataItemInfo;

import java.util.List;

/**
 * @Description 恢复成功失败
 */
public interface IDataSuccessFailedView {

    void onDataInit(List<DataItemInfo> dataItemInfoList, String title);
}
