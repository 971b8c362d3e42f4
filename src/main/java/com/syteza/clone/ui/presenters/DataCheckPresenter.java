/*
 * Builds the list of data types offered for backup, scans those types, and relays scan events to
 * the views while watching free storage. getDataList must run before beginCheckData, because the
 * scan's task list is derived from dataItemInfoList. During the scan, a single-thread scheduler
 * polls free space and raises a low-space dialog. Each listener callback is packed into a Message
 * for DataItemCheckHandle, which unpacks it and calls the matching base-class notifier.
 * onCompleted stops the poller and, when every listed item succeeded, clears the dialogs for the
 * context.
 */
package com.syteza.clone.ui.presenters;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;

import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.Utilities;
import com.syteza.clone.baselib.thread.ZuiCloneThreadFactory;
import com.syteza.clone.baselib.transfer.Constant;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.contracts.DataCenterManager;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.common.IJobExecuteListener;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.contracts.exception.DuplicateTaskException;
import com.syteza.clone.contracts.exception.UnSupportedTaskTypeException;
import com.syteza.clone.frame.MessageDialogUtil;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.DataCheckActivity;
import com.syteza.clone.ui.R;
import com.syteza.clone.ui.data.DataUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import zui.app.MessageDialog;

public class DataCheckPresenter extends AbstractDataCheckPresenter {

    private static final String TAG = "DataCheckPresenter";
    /**
     * Holds the presenter only weakly, so queued messages do not keep the presenter alive.
     */
    private final DataItemCheckHandle dataItemCheckHandle = new DataItemCheckHandle(this);
    /**
     * Rebuilt by getDataList; its order is the on-screen order. The task ids of its entries decide
     * which types beginCheckData scans. onSuccess marks entries with status 2, and onCompleted
     * counts those marks.
     */
    private List<DataItemInfo> dataItemInfoList;
    /**
     * Kept so the poller can tell whether its dialog is still showing, and does not open another
     * one at each check.
     */
    private MessageDialog lowSpaceDialog;
    /**
     * Created by each beginCheckData call and set back to null by checkAndShutDownService.
     */
    private ScheduledExecutorService scheduled;

    public DataCheckPresenter(BaseActivity context, IDataCheckView... views) {
        super(context, views);
    }

    /**
     * 获取检索项数据信息
     */
    public void getDataList() {

        // Clearing keeps entries from piling up when getDataList is called again.
        if (dataItemInfoList == null) {
            dataItemInfoList = new ArrayList<>();
        } else {
            dataItemInfoList.clear();
        }
        // Contacts, photos, audio, documents and apps are always listed. So the list has at least
        // five entries, and thirteen when every condition below holds.
        dataItemInfoList.add(new DataItemInfo(context.getString(R.string.title_address_book), "", 0, TaskID.RetrievalTaskID.CONTACT.getValue(), R.mipmap.icon_address_book));
        // Call logs and SMS are offered only when AppUtils reports this device is not a Wi-Fi
        // device and the flag in Cache is also false.
        if (!AppUtils.isWifiDevice(context) && !Cache.getCache().isWifiDevice()) {
            dataItemInfoList.add(new DataItemInfo(context.getString(R.string.title_call_Records), "", 0, TaskID.RetrievalTaskID.CALLLOG.getValue(), R.mipmap.icon_call_records));
            dataItemInfoList.add(new DataItemInfo(context.getString(R.string.title_short_message), "", 0, TaskID.RetrievalTaskID.SMS.getValue(), R.mipmap.icon_short_message));
        }
        // Backup permission for this package gates WeChat and every system item below: clock,
        // settings, launcher layout, negative screen and control panel.
        boolean systemUser = Utilities.hasBackupPermission(context, context.getPackageName());
        // WeChat also needs its package installed, the ignore flag in Cache unset, and AppUtils'
        // support check to pass. Its row carries the installed app's icon as well as a mipmap
        // resource.
        if (systemUser && AppUtils.hasInstalled(context, "com.tencent.mm") && !Cache.getCache().isIgnoreBackupWeChat() && AppUtils.supportWeChatBackAndRestore(context)) {
            dataItemInfoList.add(new DataItemInfo(context.getString(R.string.title_wechat), context.getString(R.string.title_wechat_desc), 0, TaskID.RetrievalTaskID.WeChat.getValue(), R.mipmap.icon_application_apk, AppUtils.getIconFromPackageName("com.tencent.mm", context)));
        }
        dataItemInfoList.add(new DataItemInfo(context.getString(R.string.title_photo_album), context.getString(R.string.title_photo_album_desc), 0, TaskID.RetrievalTaskID.PHOTO.getValue(), R.mipmap.icon_photo_album));
        dataItemInfoList.add(new DataItemInfo(context.getString(R.string.title_video_record), "", 0, TaskID.RetrievalTaskID.AUDIO.getValue(), R.mipmap.icon_video_record));
        dataItemInfoList.add(new DataItemInfo(context.getString(R.string.title_document), "", 0, TaskID.RetrievalTaskID.DOC.getValue(), R.mipmap.icon_document));
        if (systemUser) {
            dataItemInfoList.add(new DataItemInfo(context.getString(R.string.title_clock), context.getString(R.string.title_clock_desc), 0, TaskID.RetrievalTaskID.DESK_CLOCK.getValue(), R.mipmap.icon_clock));
            dataItemInfoList.add(new DataItemInfo(context.getString(R.string.title_system_settings), context.getString(R.string.title_system_settings_desc), 0, TaskID.RetrievalTaskID.SETTING.getValue(), R.mipmap.icon_system_settings));
            // Launcher layout is listed only when this device's tablet flag equals the one in
            // Cache, that is, both tablets or both not.
            if (Utilities.isTabletDevice(context) == Cache.getCache().isTabletDevice()) {
                dataItemInfoList.add(new DataItemInfo(context.getString(R.string.title_launcher_layout), "", 0, TaskID.RetrievalTaskID.LAUNCHER.getValue(), R.mipmap.icon_launcher_layout));
            }
            dataItemInfoList.add(new DataItemInfo(context.getString(R.string.title_negative_screen), context.getString(R.string.title_negative_screen_desc), 0, TaskID.RetrievalTaskID.LAUNCHER_SDK.getValue(), R.mipmap.negative_screen));
            dataItemInfoList.add(new DataItemInfo(context.getString(R.string.title_controller_panel), context.getString(R.string.title_controller_panel_desc), 0, TaskID.RetrievalTaskID.SYSTEM_UI.getValue(), R.mipmap.icon_controller_panel));
        }
        dataItemInfoList.add(new DataItemInfo(context.getString(R.string.title_application), "", 0, TaskID.RetrievalTaskID.APPS.getValue(), R.mipmap.icon_application_apk));

        mOnDataInit();
    }

    /**
     * An exception from onDataInit is logged with its message instead of escaping getDataList.
     */
    private void mOnDataInit() {
        try {
            onDataInit(dataItemInfoList);
        } catch (Exception e) {
            Log.d(TAG, "onDataInit: " + e.getMessage());
        }
    }

    /**
     * beginCheckData 开始检索备份数据
     */
    public void beginCheckData() throws UnSupportedTaskTypeException, DuplicateTaskException {
        DataCenterManager dataCenterManager = new DataCenterManager();
        // Each call makes a new poller; checkAndShutDownService stops it when the scan completes.
        scheduled = Executors.newScheduledThreadPool(1, new ZuiCloneThreadFactory("check_storage"));
        // The first check runs after 100 ms, then one every 5000 ms. A 12 s scan, for example,
        // gets checks near 0.1 s, 5.1 s and 10.1 s.
        scheduled.scheduleAtFixedRate(() -> {
            long freeSpace = Utilities.checkLeftSpace();
            Log.d(TAG, "available freeSpace " + freeSpace + " " + Formatter.formatFileSize(context, freeSpace));
            // The dialog is raised only when the context is the check activity, since the cast and
            // runOnUiThread below need that Activity.
            if (freeSpace <= Constant.MIN_LEFT_SPACE_BUFFER && context instanceof DataCheckActivity) {
                DataCheckActivity activity = (DataCheckActivity) context;
                Log.d(TAG, "检测到空间不足");
                activity.runOnUiThread(() -> {
                    //显示对话框的方法必须要在主线程中进行
                    if (lowSpaceDialog == null || !lowSpaceDialog.isShowing()) {
                        // Showing only when no dialog exists or the last one was dismissed stops a
                        // new dialog stacking up at each five-second check while space stays low.
                        lowSpaceDialog = MessageDialogUtil.showOneButtonMessageDialog(
                                activity, R.string.backup_no_space, -1, 0
                                , com.syteza.clone.frame.R.string.known, null
                        );
                        // Touches outside the dialog do not cancel it.
                        lowSpaceDialog.setCanceledOnTouchOutside(false);
                        lowSpaceDialog.setCancelableOnOrientation(false);
                    }
                });
            }
        }, 100, 5000, TimeUnit.MILLISECONDS);
        // Each callback becomes a Message for the main-looper handler, so views are reached on the
        // main thread whichever thread the callback runs on.
        // Only the types listed on the check screen are scanned.
        TaskID[] listedTypes = dataItemInfoList.stream()
                .map(item -> TaskID.BackupTaskID.values()[item.getTaskID() - 1]).toArray(TaskID[]::new);
        // An entry with task id N selects BackupTaskID.values()[N - 1], so id 1 picks the first
        // constant. This relies on the retrieval ids starting at 1 and following the BackupTaskID
        // order.
        dataCenterManager.retrieve(context, new IJobExecuteListener() {
            @Override
            public void onStart(TaskID taskID) {
                Bundle bundle = new Bundle();
                // The task id goes under the "taskId" key, which the handler reads back.
                bundle.putInt("taskId", taskID.getValue());
                Message msg = Message.obtain();
                msg.setData(bundle);
                // arg1 carries the event kind, which the handler branches on.
                msg.arg1 = DataCheckPresenter.HandlerStatus.DATA_ITEM_ON_START;
                dataItemCheckHandle.sendMessage(msg);
            }

            @Override
            public void onProgress(TaskID taskID, float progress) {
                Bundle bundle = new Bundle();
                bundle.putInt("taskId", taskID.getValue());
                bundle.putFloat("progress", progress);
                Message msg = Message.obtain();
                msg.setData(bundle);
                msg.arg1 = HandlerStatus.DATA_ITEM_ON_PROGRESS;
                dataItemCheckHandle.sendMessage(msg);
            }

            @Override
            public void onSuccess(TaskID taskID, DataItemInfo dataItemInfo) {
                //本次数据的备份任务已经完成

                dataItemInfoList.stream().filter(item -> item.getTaskID() == taskID.getValue()).findFirst().ifPresent(item -> item.setItemDataStatus(2));
                // The matching entry is marked with status 2 before the message is queued, so
                // onCompleted can count it even while the view update is still pending.
                Bundle bundle = new Bundle();
                bundle.putInt("taskId", taskID.getValue());
                // Stored as Serializable; the handler casts it back to DataItemInfo.
                bundle.putSerializable("dataItemInfo", dataItemInfo);
                Message msg = Message.obtain();
                msg.setData(bundle);
                msg.arg1 = HandlerStatus.DATA_ITEM_ON_SUCCESS;
                dataItemCheckHandle.sendMessage(msg);
            }

            @Override
            public void onFailed(TaskID taskID, String errMsg, DataItemInfo dataItemInfo) {
                // The failing DataItemInfo is not forwarded, and the entry keeps its status, so
                // onCompleted does not count it as a success.
                Bundle bundle = new Bundle();
                bundle.putInt("taskId", taskID.getValue());
                bundle.putString("errMsg", errMsg);
                Message msg = Message.obtain();
                msg.setData(bundle);
                msg.arg1 = HandlerStatus.DATA_ITEM_ON_FAILED;
                dataItemCheckHandle.sendMessage(msg);
            }

            @Override
            public void onCompleted() {
                Message msg = Message.obtain();
                msg.arg1 = HandlerStatus.DATA_ITEM_ON_COMPLETE;
                dataItemCheckHandle.sendMessage(msg);
                Log.d(TAG, "onCompleted: ");
                // Stops the free-space poller, so no low-space dialog appears after the scan ends.
                checkAndShutDownService();
                // Dialogs are cleared only if every listed entry reached status 2. With 7 of 8
                // succeeding, for example, any open dialog stays.
                if (dataItemInfoList.stream().filter(item -> item.getItemDataStatus() == 2).count() == dataItemInfoList.size()) {
                    MessageDialogUtil.clearDialogForContext(context);
                }
            }
        }, listedTypes);
    }

    /**
     * cancelTasks 取消正在执行的任务
     */
    public void cancelTasks() {
        // A fresh manager is created here just to issue the cancel request.
        DataCenterManager dataCenterManager = new DataCenterManager();
        dataCenterManager.cancelTasks();
    }

    public void markBigDataCount() {
        // Reports an event through DataUtils with null data and a fixed event string.
        DataUtils.getInstance(context).sendAppData(null, "ZLC104");
    }

    public void checkAndShutDownService() {
        // The null check and reset make a second call do nothing; a later beginCheckData creates a
        // new scheduler.
        if (scheduled != null) {
            try {
                // shutdownNow tries to interrupt a check that is running and discards any pending
                // one.
                scheduled.shutdownNow();
                scheduled = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Event codes that the listener stores in Message.arg1 and that DataItemCheckHandle matches
     * on; each value must stay distinct.
     */
    interface HandlerStatus {
        int DATA_ITEM_ON_START = 0;
        int DATA_ITEM_ON_PROGRESS = 1;
        int DATA_ITEM_ON_SUCCESS = 2;
        int DATA_ITEM_ON_FAILED = 3;
        int DATA_ITEM_ON_COMPLETE = 4;
    }

    /**
     * Turns Messages back into calls on the presenter's base-class notifiers, which pass them on
     * to the views.
     */
    private static class DataItemCheckHandle extends Handler {

        private final WeakReference<DataCheckPresenter> weakReference;

        public DataItemCheckHandle(DataCheckPresenter presenter) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            // A code outside HandlerStatus matches no branch, and the message is ignored.
            if (msg.arg1 == HandlerStatus.DATA_ITEM_ON_START) {
                int taskId = msg.getData().getInt("taskId");
                weakReference.get().onStart(taskId);
            } else if (msg.arg1 == HandlerStatus.DATA_ITEM_ON_PROGRESS) {
                Bundle bundle = msg.getData();
                int taskId = bundle.getInt("taskId");
                float progress = bundle.getFloat("progress");
                weakReference.get().onProgress(taskId, progress);
            } else if (msg.arg1 == HandlerStatus.DATA_ITEM_ON_SUCCESS) {
                Bundle bundle = msg.getData();
                int taskId = bundle.getInt("taskId");
                // Bundle.getSerializable returns Object, so the cast restores the type that
                // onSuccess stored.
                DataItemInfo dataItemInfo = (DataItemInfo) bundle.getSerializable("dataItemInfo");
                weakReference.get().onSuccess(taskId, dataItemInfo);
            } else if (msg.arg1 == HandlerStatus.DATA_ITEM_ON_FAILED) {
                Bundle bundle = msg.getData();
                int taskId = bundle.getInt("taskId");
                String errMsg = bundle.getString("errMsg");
                weakReference.get().onFailed(taskId, errMsg);
            } else if (msg.arg1 == HandlerStatus.DATA_ITEM_ON_COMPLETE) {
                weakReference.get().onCompleted();
                // After completion, any messages still queued on this handler are removed, so no
                // late updates reach the views.
                weakReference.get().dataItemCheckHandle.removeCallbacksAndMessages(null);
            }
        }
    }
}
