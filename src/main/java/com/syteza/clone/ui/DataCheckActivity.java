/*
 * Drives the check screen: the presenter scans each data type and reports through onStart,
 * onProgress, onSuccess or onFailed per task id and through onCompleted at the end, each updating
 * the matching row in dataItemInfoList, which the adapter shows. Rows carry status 1 while
 * scanning, 2 on success and 3 on failure. buildSelection turns the rows into the transfer list,
 * and it decides both whether Start is enabled and what startTransport sends.
 */
package com.syteza.clone.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.IDeviceConnect;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.adapter.DataCheckAdapter;
import com.syteza.clone.ui.data.TransferDataCenter;
import com.syteza.clone.ui.presenters.DataCheckPresenter;
import com.syteza.clone.ui.presenters.IDataCheckView;

import java.util.ArrayList;
import java.util.List;

/**
 * The old device scans its data type by type; once the scan is done the user picks the types (and
 * the apps, audio files and documents) to send, and Start hands the selection to the transfer.
 */
public class DataCheckActivity extends BaseActivity implements IDataCheckView, DataCheckAdapter.ItemClickListener {
    private static final String TAG = "DataCheckActivity";
    /**
     * onActivityResult maps each request code back to its task id.
     */
    private static final int REQUEST_APPS = 201;
    private static final int REQUEST_AUDIO = 202;
    private static final int REQUEST_DOC = 203;

    /**
     * Shared with the adapter; onDataInit refills it in place, so the adapter, findItem and
     * buildSelection all see one list.
     */
    private final List<DataItemInfo> dataItemInfoList = new ArrayList<>();
    private ListView mListView;
    private Button btnStart;
    private DataCheckAdapter mAdapter;
    private DataCheckPresenter dataCheckPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_check);
        initPage();
        dataCheckPresenter = registerPresenter(IDataCheckView.class, new DataCheckPresenter(this, this));
        dataCheckPresenter.getDataList();
        try {
            // A failure to start the scan is logged, so the screen still opens with its rows.
            dataCheckPresenter.beginCheckData();
        } catch (Exception e) {
            ZLog.e(TAG, "beginCheckData failed", e);
        }
    }

    void initPage() {
        mListView = findViewById(R.id.page_data_check_list);
        btnStart = findViewById(R.id.page_data_send_btn_finish);
        btnStart.setOnClickListener(v -> startTransport());
        // On the first run mAdapter is null, so Start begins disabled.
        updateStartButton();
    }

    @Override
    protected void findViewsAndSetTheWorld() {
        // Re-finds the views and rebinds Start's click, then reattaches the current adapter.
        initPage();
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onDataInit(List<DataItemInfo> dataItemInfoList) {
        this.dataItemInfoList.clear();
        this.dataItemInfoList.addAll(dataItemInfoList);
        mAdapter = new DataCheckAdapter(this, this.dataItemInfoList, this);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Linear search returning the first row with the id, or null, as for the -1 from an unknown
     * request code.
     */
    private DataItemInfo findItem(int taskId) {
        for (DataItemInfo item : dataItemInfoList) {
            if (item.getTaskID() == taskId) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void onStart(int taskId) {
        DataItemInfo item = findItem(taskId);
        if (item != null) {
            item.setItemDataStatus(1);
            // A non-null row means onDataInit has run, so mAdapter is set.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onProgress(int taskId, float pro) {
        DataItemInfo item = findItem(taskId);
        if (item != null) {
            item.setItemDataOnProcessRate(pro);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSuccess(int taskId, DataItemInfo dataItemInfo) {
        DataItemInfo item = findItem(taskId);
        // Copies the results into the existing row so its place in the list stays the same; a null
        // result leaves the row unchanged.
        if (item != null && dataItemInfo != null) {
            item.setDataItemFileInfoList(dataItemInfo.getDataItemFileInfoList());
            item.setItemDataCount(dataItemInfo.getItemDataCount());
            item.setItemDataSize(dataItemInfo.getItemDataSize());
            item.setItemDataStatus(2);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFailed(int taskId, String msg) {
        ZLog.d(TAG, "check failed: " + taskId + " " + msg);
        DataItemInfo item = findItem(taskId);
        if (item != null) {
            item.setItemDataStatus(3);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCompleted() {
        // Start can turn on only after this marks the scan finished.
        mAdapter.setFinishCheck(true);
        mAdapter.notifyDataSetChanged();
        updateStartButton();
    }

    @Override
    public void onItemSelectChanged(int position, boolean isChecked) {
        updateStartButton();
    }

    @Override
    public void onAppListSelectChanged() {
        startActivityForResult(new Intent(this, DocumentActivity.class), REQUEST_DOC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored, so even a cancelled return rereads the files; for example 202
        // maps to AUDIO, and any other code maps to -1, which finds no row.
        int taskId = requestCode == REQUEST_APPS ? TaskID.RetrievalTaskID.APPS.getValue()
                : requestCode == REQUEST_AUDIO ? TaskID.RetrievalTaskID.AUDIO.getValue()
                : requestCode == REQUEST_DOC ? TaskID.RetrievalTaskID.DOC.getValue() : -1;
        DataItemInfo item = findItem(taskId);
        if (item != null) {
            // The row stays selected only while at least one of its files is picked.
            item.setSelected(!selectedFiles(item).isEmpty());
            mAdapter.notifyDataSetChanged();
            updateStartButton();
        }
    }

    private static List<DataItemFileInfo> selectedFiles(DataItemInfo item) {
        List<DataItemFileInfo> files = new ArrayList<>();
        for (DataItemFileInfo file : item.getDataItemFileInfoList()) {
            if (file.isSelected()) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * The scanned types the user kept, each with only its picked files; the apps, audio and
     * document counts and sizes follow the picked files.
     */
    private List<DataItemInfo> buildSelection() {
        List<DataItemInfo> selection = new ArrayList<>();
        for (DataItemInfo item : dataItemInfoList) {
            // Skips rows the user unchecked, rows whose scan did not succeed (status not 2) and
            // rows with no size.
            if (!item.isSelected() || item.getItemDataStatus() != 2 || item.getItemDataSize() <= 0) {
                continue;
            }
            List<DataItemFileInfo> files = selectedFiles(item);
            // A kept row with no picked file is dropped too.
            if (files.isEmpty()) {
                continue;
            }
            // A deep clone, so trimming its file list leaves the shown row untouched.
            DataItemInfo chosen = DataItemInfo.deepClone(item);
            chosen.setDataItemFileInfoList(files);
            int taskId = item.getTaskID();
            // For these three types, count and size are recomputed from the picks: files of 3000
            // and 5000 give count 2 and size 8000; other types keep their scanned figures.
            if (taskId == TaskID.RetrievalTaskID.APPS.getValue() || taskId == TaskID.RetrievalTaskID.AUDIO.getValue()
                    || taskId == TaskID.RetrievalTaskID.DOC.getValue()) {
                long size = 0;
                for (DataItemFileInfo file : files) {
                    size += file.getFileSize();
                }
                chosen.setItemDataCount(files.size());
                chosen.setItemDataSize(size);
            }
            selection.add(chosen);
        }
        return selection;
    }

    private void updateStartButton() {
        // Builds the whole selection on each call, so every check-box change costs one pass over
        // all rows and files.
        btnStart.setEnabled(mAdapter != null && mAdapter.isFinishCheck() && !buildSelection().isEmpty());
    }

    private void startTransport() {
        List<DataItemInfo> selection = buildSelection();
        if (selection.isEmpty()) {
            return;
        }
        // The list the data center returns, not the selection, goes to startCloneDevice; finishing
        // afterwards means Back from the sending screen does not return here.
        List<DataItemInfo> resultList = TransferDataCenter.get().initDataForSender(selection, true);
        AppGlobal.getInstance().getApi(IDeviceConnect.class).startCloneDevice(resultList);
        startActivity(new Intent(this, DataSendingActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Cancels the presenter's tasks before the normal back handling closes the screen.
        dataCheckPresenter.cancelTasks();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, including after startTransport's finish.
        dataCheckPresenter.checkAndShutDownService();
        super.onDestroy();
    }

    @Override
    public void updatePageTitle() {
        setTitle(getString(R.string.connect_success_to_select_data));
    }
}
