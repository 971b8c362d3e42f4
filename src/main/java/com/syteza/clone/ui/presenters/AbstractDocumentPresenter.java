/*
 * Base presenter for a document list: onDataInit hands the given list of file entries, unchanged,
 * to every registered IDocumentView through callbackUI and forEach.
 */
package com.syteza.clone.ui.presenters;

import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.frame.mvp.BasePresenter;

import java.util.List;

public abstract class AbstractDocumentPresenter extends BasePresenter<IDocumentView> {

    public AbstractDocumentPresenter(BaseActivity context, IDocumentView... views) {
        super(context, views);
    }

    /**
     * 初始化数据
     *
     * @param dataItemFileInfoList dataItemFileInfoList
     */
    public void onDataInit(List<DataItemFileInfo> dataItemFileInfoList) {
        callbackUI(() -> forEach(v -> v.onDataInit(dataItemFileInfoList)));
    }
}
