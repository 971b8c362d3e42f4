/*
 * Chooses between the failed and the successful item lists by comparing the intent's "title" extra
 * with the failed-tip string. It then passes that list and the title to the views.
 */
package com.syteza.clone.ui.presenters;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.R;
import com.syteza.clone.ui.data.TransferDataCenter;

import java.util.ArrayList;
import java.util.List;

/**
 *  恢复 成功和失败列表
 */
public class TransportSuccessFailedPresenter extends AbstractDataSuccessFailedPresenter {
    private static final String TAG = "TransportSuccessFailedP";

    private List<DataItemInfo> dataItemInfoList;
    private String title;

    public TransportSuccessFailedPresenter(BaseActivity context, IDataSuccessFailedView... views) {
        super(context, views);
    }

    /**
     * 根据标题获取成功或失败列表
     */
    public void getDataList(Intent intent) {
        if (dataItemInfoList == null) {
            dataItemInfoList = new ArrayList<>();
        } else {
            dataItemInfoList.clear();
        }
        Bundle extras = intent.getExtras();
        // A missing title becomes an empty string, which never equals the failed tip, so the
        // success list is shown.
        title = extras.getString("title", "");

        if (title.equals(context.getString(R.string.restore_info_transport_failed_tip))) {
            dataItemInfoList = TransferDataCenter.get().getDataItemInfoFailedList();
        } else {
            dataItemInfoList = TransferDataCenter.get().getDataItemInfoSuccessList();
        }
        mOnDataInit();
    }

    /**
     * 通知视图列表已加载
     */
    private void mOnDataInit() {
        // Any exception from a view is logged and dropped, so getDataList never throws because of
        // it.
        try {
            onDataInit(dataItemInfoList, title);
        } catch (Exception e) {
            Log.d(TAG, "onDataInit: ");
        }

    }
}
