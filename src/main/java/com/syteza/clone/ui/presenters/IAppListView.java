/*
 * View callback that receives the loaded list of file items.
 */
package com.syteza.clone.ui.presenters;

import com.syteza.clone.contracts.DataItemFileInfo;

import java.util.List;

public interface IAppListView {
    void onDataInit(List<DataItemFileInfo> dataItemFileInfoList);
}
