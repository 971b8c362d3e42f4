/*
 * Loads the document file list from TransferDataCenter and passes it to the views through
 * onDataInit.
 */
package com.syteza.clone.ui.presenters;

import android.util.Log;

import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.data.TransferDataCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 文档
 */
public class DocumentPresenter extends AbstractDocumentPresenter {
    private static final String TAG = "DocumentPresenter";
    /**
     * Holds the list returned by TransferDataCenter, not a copy of it.
     */
    private List<DataItemFileInfo> dataItemFileInfoList;

    public DocumentPresenter(BaseActivity context, IDocumentView... views) {
        super(context, views);
    }


    /**
     * 获取文件列表
     */
    public void getDataList() {
        if (dataItemFileInfoList == null) {
            dataItemFileInfoList = new ArrayList<>();
        } else {
            dataItemFileInfoList.clear();
        }
        dataItemFileInfoList = TransferDataCenter.get().getDocFileList();
        mOnDataInit();
    }

    /**
     * 通知视图列表已加载
     */
    private void mOnDataInit() {
        // Any exception from a view is logged and dropped, so loading never throws to the caller.
        try {
            onDataInit(dataItemFileInfoList);
        } catch (Exception e) {
            Log.d(TAG, "onDataInit: ");
        }

    }
}
