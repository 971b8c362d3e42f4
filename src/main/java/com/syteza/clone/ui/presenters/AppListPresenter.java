/*
 * Loads the file entries for one task id from TransferDataCenter and hands them to the views.
 * getDataList picks the apps, audio or document list by taskId. mOnDataInit then fills in each
 * app's icon when the task is APPS, and calls onDataInit. For any other task id the views receive
 * an empty list.
 */
package com.syteza.clone.ui.presenters;

import android.util.Log;

import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.data.TransferDataCenter;

import java.util.ArrayList;
import java.util.List;

public class AppListPresenter extends AbstractAppListPresenter {

    private static final String TAG = "AppListPresenter";

    /**
     * Set once at construction; it decides both which list is loaded and whether icons are looked
     * up.
     */
    private int taskId;
    private List<DataItemFileInfo> dataItemFileInfoList;

    public AppListPresenter(BaseActivity context, int taskId, IAppListView... views) {
        super(context, views);
        this.taskId = taskId;
    }

    public void getDataList() {
        if (dataItemFileInfoList == null) {
            dataItemFileInfoList = new ArrayList<>();
        } else {
            dataItemFileInfoList.clear();
        }
        if (taskId == TaskID.RetrievalTaskID.APPS.getValue()) {
            dataItemFileInfoList = TransferDataCenter.get().getAppFileInfoList();
        } else if (taskId == TaskID.RetrievalTaskID.AUDIO.getValue()) {
            dataItemFileInfoList = TransferDataCenter.get().getAudioFileInfoList();
        } else if (taskId == TaskID.RetrievalTaskID.DOC.getValue()) {
            dataItemFileInfoList = TransferDataCenter.get().getDocFileList();
        }
        mOnDataInit();
    }

    private void mOnDataInit() {
        try {
            if (taskId == TaskID.RetrievalTaskID.APPS.getValue()) {
                for (DataItemFileInfo dataItemFileInfo : dataItemFileInfoList) {
                    String pkgName = dataItemFileInfo.getAppPkgName();
                    dataItemFileInfo.setAppIcon(AppUtils.getIconFromPackageName(pkgName, context));
                }
            }
            onDataInit(dataItemFileInfoList);
        } catch (Exception e) {
            Log.d(TAG, "onDataInit: ");
        }
    }
}
