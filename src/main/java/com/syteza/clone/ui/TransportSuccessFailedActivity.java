/*
 * Shows a list of data items after a transfer, either as the success page or the failed page. The
 * presenter reads the launching intent and calls onDataInit with the items and a page title. From
 * that title the activity decides whether this is the success page and keeps the matching string
 * id, so updatePageTitle can set the title again later. findViewsAndSetTheWorld looks up the list
 * view again and reattaches the existing adapter.
 */
package com.syteza.clone.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ListView;

import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.adapter.DataTransportSuccessAdapter;
import com.syteza.clone.ui.presenters.IDataSuccessFailedView;
import com.syteza.clone.ui.presenters.TransportSuccessFailedPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Description : 传输成功/失败页面
 */
public class TransportSuccessFailedActivity extends BaseActivity implements IDataSuccessFailedView {
    //列表
    ListView mListView;
    //列表数据适配器
    DataTransportSuccessAdapter mAdapter;
    //使用presenter中介调度数据获取等业务逻辑
    TransportSuccessFailedPresenter dataReceivePresenter;
    List<DataItemInfo> dataItemInfoList = new ArrayList<>(); //列表数据
    /**
     * This stays 0 until onDataInit runs, and updatePageTitle skips while it is 0.
     */
    int titleResId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transport_success);
        // The list view is looked up before the presenter is asked for data, because onDataInit
        // sets the adapter on mListView.
        initPage();
        dataReceivePresenter = registerPresenter(IDataSuccessFailedView.class, new TransportSuccessFailedPresenter(this, this));
        dataReceivePresenter.getDataList(getIntent());
    }

    @Override
    public void onDataInit(List<DataItemInfo> dataItemInfos, String pageTitle) {
        dataItemInfoList = dataItemInfos;
        setTitle(pageTitle);
        // The mode comes from comparing the title with the success string, so any other title, in
        // any locale, is treated as the failed page.
        boolean isTransportSuccessPage = pageTitle.equals(getString(R.string.restore_info_transport_success_tip));
        mAdapter = new DataTransportSuccessAdapter(this, dataItemInfos, isTransportSuccessPage);
        mListView.setAdapter(mAdapter);
        if (isTransportSuccessPage) {
            titleResId = R.string.restore_info_transport_success_tip;
        } else {
            titleResId = R.string.restore_info_transport_failed_tip;
        }
    }

    @Override
    protected void findViewsAndSetTheWorld() {
        initPage();
        // If data has not arrived yet, mAdapter is still null and the list is left without an
        // adapter.
        mListView.setAdapter(mAdapter);
    }

    void initPage() {
        mListView = (ListView) findViewById(R.id.page_data_check_list);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d("onBackPressed", "onBackPressed: ");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("onBackPressed", "onKeyDown: ");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void updatePageTitle() {
        if (titleResId != 0) {
            setTitle(getString(titleResId));
        }
    }

    @Override
    public boolean needHandleConnectionChange() {
        return false;
    }
}
