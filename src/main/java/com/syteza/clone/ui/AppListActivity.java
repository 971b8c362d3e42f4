/*
 * Shows one check's file list through AppListAdapter, filled when the presenter calls onDataInit;
 * a selection change reports back to the caller only as RESULT_OK.
 */
package com.syteza.clone.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.adapter.AppListAdapter;
import com.syteza.clone.ui.presenters.AppListPresenter;
import com.syteza.clone.ui.presenters.IAppListView;

import java.util.List;

/**
 * Lists the apps or audio files a check found (extra "taskId") for the user to pick. The picks are
 * kept on the files themselves, which the check screen reads back.
 */
public class AppListActivity extends BaseActivity implements IAppListView, AppListAdapter.ItemClickListener {

    private ListView mListView;
    private AppListAdapter mAdapter;
    private int taskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        // Without the extra the screen lists apps.
        taskId = getIntent().getIntExtra("taskId", TaskID.RetrievalTaskID.APPS.getValue());
        mListView = findViewById(R.id.page_data_check_list);
        // The presenter is not stored here; it reports back through onDataInit.
        new AppListPresenter(this, taskId, this).getDataList();
    }

    @Override
    public void onDataInit(List<DataItemFileInfo> dataItemFileInfoList) {
        mAdapter = new AppListAdapter(this, dataItemFileInfoList, taskId);
        mAdapter.setItemClickListener(this);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void findViewsAndSetTheWorld() {
        // Re-finds the list and reattaches the adapter, which is still null if data has not
        // arrived; setAdapter accepts null.
        mListView = findViewById(R.id.page_data_check_list);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemSelectChanged(boolean isSelected) {
        // Any change, even one undone later, sets RESULT_OK; the caller recomputes the selection
        // from the files.
        setResult(RESULT_OK);
    }

    @Override
    public void updatePageTitle() {
        // AUDIO gets title_video_record; APPS, DOC and any other id get title_application.
        setTitle(getString(taskId == TaskID.RetrievalTaskID.AUDIO.getValue()
                ? R.string.title_video_record : R.string.title_application));
    }

    @Override
    public boolean needHandleConnectionChange() {
        return false;
    }
}
