/*
 * View callback that receives the loaded list of document file items.
 */
package com.syteza.clone.ui.presenters;

import com.syteza.clone.contracts.DataItemFileInfo;

import java.util.List;

/**
 * @Description 文档
 */
public interface IDocumentView {

    void onDataInit(List<DataItemFileInfo> dataItemFileInfoList);
}
