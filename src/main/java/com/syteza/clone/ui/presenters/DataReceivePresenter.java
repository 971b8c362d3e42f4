/*
 * Acts as the receiving side's presenter: it pulls the list of incoming data items from the
 * IDeviceConnect API, gives items without a drawable a default icon based on their task ID, and
 * seeds TransferDataCenter with that list. It then signals the view through onDataInit. Receiving
 * and restoring are handed off to DataSendReceiveRestoreService, cancellation goes through a new
 * DataCenterManager, and two analytics events are reported through DataUtils.
 */
package com.syteza.clone.ui.presenters;

import com.tencent.mmkv.MMKV;
import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.contracts.DataCenterManager;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.IDeviceConnect;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.R;
import com.syteza.clone.ui.data.DataUtils;
import com.syteza.clone.ui.data.TransferDataCenter;
import com.syteza.clone.ui.service.DataSendReceiveRestoreService;

import java.util.List;

public class DataReceivePresenter extends AbstractDataReceivePresenter {
    private static final String TAG = "DataReceivePresenter";

    public DataReceivePresenter(BaseActivity context, IDataReceiveView... views) {
        super(context, views);
    }
    @Override
    public void getDataList() {
        List<DataItemInfo> infoList = AppGlobal.getInstance().getApi(IDeviceConnect.class).receiveDataList();
        amendDataItemIconInfo(infoList);
        // The receiver data is seeded only once. If source data already exists, a later call keeps
        // it, and a null or empty list leaves it empty. onDataInit runs in every case.
        if(TransferDataCenter.get().getSourceData().isEmpty()){
            if(infoList != null && infoList.size() > 0){
                TransferDataCenter.get().initDataForReceiver(infoList);
            }
        }
        onDataInit();
    }

    @Override
    public void doReceive() {
        DataSendReceiveRestoreService.startActionReceive();
    }

    @Override
    public void doRestore() {
        DataSendReceiveRestoreService.startActionRestore();
    }

    @Override
    public void cancelTasks() {
        // A new DataCenterManager is created for each cancel request; this presenter keeps no
        // reference to it.
        DataCenterManager api = new DataCenterManager();
        api.cancelTasks();
    }

    @Override
    public void markBigDataCount() {
        DataUtils.getInstance(context).sendAppData(null, "ZLC102");
    }

    @Override
    public void markBigDataStatus(String status) {
        // If no "starttime" is stored in the default MMKV, the current time is used, so starttime
        // and endtime come out almost the same.
        DataUtils.getInstance(context).sendAppData(null, "ZLC103",
                new DataUtils.KeyValue("starttime", "" + MMKV.defaultMMKV().getLong("starttime", System.currentTimeMillis())),
                new DataUtils.KeyValue("endtime", "" + System.currentTimeMillis()),
                new DataUtils.KeyValue("status", status)

        );
    }


    /**
     * Changes the items in place and does nothing for a null or empty list. Task IDs that match no
     * branch keep whatever icon they already have.
     */
    private void amendDataItemIconInfo(List<DataItemInfo> dataItemInfoList) {
        if (dataItemInfoList != null && !dataItemInfoList.isEmpty()) {
            for (DataItemInfo dataItemInfo : dataItemInfoList) {
                // Items that already carry a drawable keep it and are never overridden.
                if (dataItemInfo.getIconDrawable() != null) {
                    continue;
                }
                if (dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.CONTACT.getValue()) {
                    dataItemInfo.setIcon(R.mipmap.icon_address_book);
                } else if (dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.CALLLOG.getValue()) {
                    dataItemInfo.setIcon(R.mipmap.icon_call_records);
                } else if (dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.SMS.getValue()) {
                    dataItemInfo.setIcon(R.mipmap.icon_short_message);
                } else if (dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.PHOTO.getValue()) {
                    dataItemInfo.setIcon(R.mipmap.icon_photo_album);
                } else if (dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.AUDIO.getValue()) {
                    dataItemInfo.setIcon(R.mipmap.icon_video_record);
                } else if (dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.DOC.getValue()) {
                    dataItemInfo.setIcon(R.mipmap.icon_document);
                } else if (dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.DESK_CLOCK.getValue()) {
                    dataItemInfo.setIcon(R.mipmap.icon_clock);
                } else if (dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.SETTING.getValue()) {
                    dataItemInfo.setIcon(R.mipmap.icon_system_settings);
                } else if (dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.LAUNCHER.getValue()) {
                    dataItemInfo.setIcon(R.mipmap.icon_launcher_layout);
                } else if (dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.APPS.getValue()) {
                    dataItemInfo.setIcon(R.mipmap.icon_application_apk);
                } else if (dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.LAUNCHER_SDK.getValue()) {
                    dataItemInfo.setIcon(R.mipmap.negative_screen);
                } else if (dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.SYSTEM_UI.getValue()) {
                    dataItemInfo.setIcon(R.mipmap.icon_controller_panel);
                }else if (dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.WeChat.getValue()){
                    // A WeChat item gets the generic APK icon only when AppUtils.getAppVersion
                    // returns -1 for that package. Otherwise its icon is left untouched.
                    if(AppUtils.getAppVersion(context,"com.tencent.mm") == -1){
                        dataItemInfo.setIcon(R.mipmap.icon_application_apk);
                    }
                }
            }
        }
    }
}
