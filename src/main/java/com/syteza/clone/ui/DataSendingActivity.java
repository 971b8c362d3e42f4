/*
 * Drives the sender's transfer-progress page. It builds the views and asks DataSendPresenter for
 * the item list, then subscribes to four LiveDataBusJava channels: item state, file progress,
 * periodic UI snapshots and a finish event. Snapshots go to updateUi, which fills the rate, size,
 * count and progress views. The finish event, or the cached sender snapshot when
 * TransferDataCenter already reports completion, goes to onSendComplete, which switches to the
 * finished layout and sets isFinished. That flag then decides what back, pause, restart and
 * reconnect do. Stopping runs through two chained dialogs and then TerminateTask, which tears down
 * the connection off the main thread and closes the page.
 */
package com.syteza.clone.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.IDeviceConnect;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.frame.MessageDialogUtil;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.adapter.DataSendAdapter;
import com.syteza.clone.ui.data.LiveDataBusJava;
import com.syteza.clone.ui.data.TransferDataCenter;
import com.syteza.clone.ui.multilanguage.DataItemBaseInfo;
import com.syteza.clone.ui.presenters.DataSendPresenter;
import com.syteza.clone.ui.presenters.IDataSendView;
import com.syteza.clone.ui.service.DataSendReceiveRestoreService;

import java.lang.ref.WeakReference;

import zui.app.MessageDialog;
import zui.app.ProgressDialogX;
import zui.widget.ListViewX;
import zui.widget.ProgressBar;

public class DataSendingActivity extends BaseActivity implements IDataSendView {

    private static final String TAG = "DataSendingActivity";
    private DataSendPresenter dataSendPresenter;

    private DataSendAdapter mAdapter;

    /**
     * Set to true only in onSendComplete. It is saved in the instance state, and it switches back
     * from "stop or run in background" to "leave", and the notification from running to done.
     */
    private boolean isFinished;
    private ListViewX mListView;
    private ProgressBar progressBar;
    private TextView tvSelectedInfo, tvRate, tvItemCountInfo,
            tvItemSizeInfo, tvNeededTime, donotLeaveTipTv, tvTopTitle;
    private Button btnFinish;
    private View viewRateFinishLayout, viewRateLayout;

    /**
     * Spinner shown from onCreate until the first tag_data_send_ui_update snapshot dismisses it.
     * onResume reads whether it is still showing.
     */
    private ProgressDialogX mWaitingProcessDialog;
    /**
     * Both stop dialogs are kept in fields so findViewsAndSetTheWorld can show them again on
     * rebuilt views and onSendComplete can close them.
     */
    private MessageDialog dialogWhetherStopTransport;
    private MessageDialog dialogStopTransportOrRunInBg;
    /**传输时用户选择大于20G数据的提示*/
    private final long SEND_DATA_SIZE_TIP_VALUE = (long) 1024 * 1024 * 1024 * 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page saved after completion is closed at once, because onSendComplete already cleared
        // the item data in TransferDataCenter and there is nothing left to show.
        if ((savedInstanceState != null) && savedInstanceState.getBoolean("isFinished", false)) {
            finish();
            return;
        }

        keepScreenOn(true);

        setContentView(R.layout.activity_datasending);
        initPage();

        // The presenter is registered before the observers, and the item-state observer checks
        // mAdapter for null. The adapter only exists once onDataInit has run.
        dataSendPresenter = registerPresenter(IDataSendView.class, new DataSendPresenter(this, this));
        dataSendPresenter.getDataList();
        registerObserver();

        // The spinner is shown only while the window is alive. It is never dismissed on a timer,
        // only by a snapshot or by onDestroy.
        if (isDestroyed()==false && isFinishing()==false) {
            mWaitingProcessDialog = new ProgressDialogX(this);
            mWaitingProcessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mWaitingProcessDialog.setMessage(com.syteza.clone.frame.R.string.connect_send_data);
            mWaitingProcessDialog.show();
        }
        // If sending already completed while no page was showing, the cached snapshot is rendered
        // as the finished state without waiting for a finish event.
        if (TransferDataCenter.get().isComplete()) {//传输完成
            TransferDataCenter.UIData senderCacheUIData = TransferDataCenter.get().getSenderCacheUIData();
            if (senderCacheUIData != null) {//缓存 直达发送数据
                onSendComplete(senderCacheUIData.allDataItemSize, senderCacheUIData.useTime, senderCacheUIData.allTransferredDataItemCount, senderCacheUIData.allDataItemCount);
            }
        }
        //用户选择的传输数据大于SEND_DATA_SIZE_TIP_VALUE时弹出对话框提示
        if (TransferDataCenter.get().getTotalSendingDataSize() > SEND_DATA_SIZE_TIP_VALUE) {
            // The threshold is 1024*1024*1024*20 = 21,474,836,480 bytes. The cast on the first
            // factor makes the product long arithmetic, which int could not hold past 2^31.
            Toast.makeText(this, R.string.large_data_size_tip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each string key must equal the tag the sending side posts under, or that observer never
     * fires. All four are registered with this activity as the lifecycle owner.
     */
    private void registerObserver() {
        LiveDataBusJava.get().with("tag_data_send_item_state_change", DataItemInfo.class).observerSticky(this, true, new Observer<DataItemInfo>() {
            @Override
            public void onChanged(DataItemInfo dataItemInfo) {
                if (mAdapter != null) {
                    mAdapter.updateItemData(dataItemInfo);
                    ZLog.d(TAG, "TAG_DATA_SEND_ITEM_STATE_CHANGE:updateItemData:" + dataItemInfo.getTaskID()+":"+dataItemInfo.getItemDataStatus());
                }
            }
        });
        // Per-file progress is only logged; list rows change only through item-state events.
        LiveDataBusJava.get().with("tag_data_send_item_progress_change", DataItemFileInfo.class).observerSticky(this, true, new Observer<DataItemFileInfo>() {
            @Override
            public void onChanged(DataItemFileInfo dataItemFileInfo) {
                ZLog.d(TAG, "TAG_DATA_SEND_ITEM_PROGRESS_CHANGE:info:" + dataItemFileInfo);
            }
        });
        LiveDataBusJava.get().with("tag_data_send_ui_update", TransferDataCenter.UIData.class).observerSticky(this, true, new Observer<TransferDataCenter.UIData>() {
            @Override
            public void onChanged(TransferDataCenter.UIData uiData) {
                ZLog.d(TAG, "TAG_DATA_SEND_ITEM_UI_CHANGE:uiData:" + uiData);
                if (mWaitingProcessDialog != null && mWaitingProcessDialog.isShowing()) {
                    mWaitingProcessDialog.dismiss();
                }

                // All eight figures come from the same snapshot, so rate, time, counts and bar
                // stay consistent with each other.
                updateUi(uiData.transportRateMStr, uiData.lastAllTransferredDataItemSize, uiData.allTransferredDataItemSize, uiData.allDataItemSize, uiData.allTransferredDataItemCount, uiData.allDataItemCount, uiData.itemProgress, uiData.needTime);
            }
        });
        LiveDataBusJava.get().with("tag_data_send_finish", TransferDataCenter.UIData.class).observerSticky(this, true, new Observer<TransferDataCenter.UIData>() {
            @Override
            public void onChanged(TransferDataCenter.UIData uiData) {
                ZLog.d(TAG, "TAG_DATA_SEND_FINISH:uiData:" + uiData);
                // The finish event and the cached-snapshot paths all end in the same
                // onSendComplete, so its teardown can run more than once.
                onSendComplete(uiData.allDataItemSize, uiData.useTime, uiData.allTransferredDataItemCount, uiData.allDataItemCount);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to close a recreated page that had already finished.
        outState.putBoolean("isFinished", isFinished);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without source data there is no list to show, so the reused page closes instead of
        // updating.
        if (TransferDataCenter.get().getSourceData() == null || TransferDataCenter.get().getSourceData().isEmpty()) {//数据为空，关闭页面
            ZLog.d(TAG, "onNewIntent:getSourceData empty, just finish.");
            finish();
            return;
        }
        if (TransferDataCenter.get().isComplete()) {
            TransferDataCenter.UIData senderCacheUIData = TransferDataCenter.get().getSenderCacheUIData();
            if (senderCacheUIData != null) {
                onSendComplete(senderCacheUIData.allDataItemSize, senderCacheUIData.useTime, senderCacheUIData.allTransferredDataItemCount, senderCacheUIData.allDataItemCount);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart: " + isFinished);
        if (isFinished) {
            // mConnectFailDialog is inherited from BaseActivity. Once finished, a connection-lost
            // dialog raised while the page was stopped is closed on return.
            if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
                mConnectFailDialog.dismiss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZLog.d(TAG, "onResume");

        // The service is looked up on each call and may be absent, so every use is null-checked.
        if (DataSendReceiveRestoreService.getService() != null) {
            DataSendReceiveRestoreService.getService().cancelBusinessNotification();
        }
        if (mWaitingProcessDialog != null && mWaitingProcessDialog.isShowing()) {
            // Runs only while still waiting for the first snapshot.
            setBrightnessAndDelay(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ZLog.d(TAG, "onPause");
        if (DataSendReceiveRestoreService.getService() != null) {
            // Passes true while sending is still running and false once isFinished is set.
            DataSendReceiveRestoreService.getService().updateBusinessNotification(!isFinished);
        }
    }

    /**
     * Runs after the content is rebuilt: it re-finds the views, re-attaches the existing adapter
     * and replays the cached snapshot, as the finished layout when isFinished or as running
     * figures otherwise.
     */
    @Override
    protected void findViewsAndSetTheWorld() {
        initPage();
        mListView.setAdapter(mAdapter);
        TransferDataCenter.UIData senderCacheUIData = TransferDataCenter.get().getSenderCacheUIData();
        if (isFinished) {
            if (senderCacheUIData != null) {
                onSendComplete(senderCacheUIData.allDataItemSize, senderCacheUIData.useTime, senderCacheUIData.allTransferredDataItemCount, senderCacheUIData.allDataItemCount);
            }
        } else if (senderCacheUIData != null) {
            updateUi(senderCacheUIData.transportRateMStr, senderCacheUIData.lastAllTransferredDataItemSize, senderCacheUIData.allTransferredDataItemSize, senderCacheUIData.allDataItemSize, senderCacheUIData.allTransferredDataItemCount, senderCacheUIData.allDataItemCount, senderCacheUIData.itemProgress, senderCacheUIData.needTime);
        }
        //重建页面时重新弹出正在显示的两个Dialog
        if (dialogWhetherStopTransport != null && dialogWhetherStopTransport.isShowing()) {
            // Dismissing and then re-showing builds a new dialog on the rebuilt window; the
            // popTips method stores the new instance back into the field.
            dialogWhetherStopTransport.dismiss();
            popTipsWhetherStopTransport();
        }
        if (dialogStopTransportOrRunInBg != null && dialogStopTransportOrRunInBg.isShowing()) {
            dialogStopTransportOrRunInBg.dismiss();
            popTipsStopOrRunInBackground();
        }
    }

    /**
     * The generic presenter callbacks are left empty; transfer progress reaches this page through
     * the LiveDataBusJava channels instead.
     */
    @Override
    public void onSuccess(int statusCode, String message, boolean enableLog) {

    }

    @Override
    public void onProgress(int currDone, String currDoneStr, double percentage) {

    }

    @Override
    public void onComplete() {

    }

    /**
     * The adapter wraps TransferDataCenter's source list. transportDataItem then resumes items not
     * yet handled, and continueSendFileCallback installs the file-send listener, which
     * onSendComplete later removes.
     */
    @Override
    public void onDataInit() {
        tvTopTitle.setText(getString(R.string.title_data_sending));
        mAdapter = new DataSendAdapter(this, TransferDataCenter.get().getSourceData());
        mListView.setAdapter(mAdapter);

        progressBar.setProgress(0);

        dataSendPresenter.transportDataItem();//处理还没处理完的数据
        dataSendPresenter.continueSendFileCallback();//文件传输监听处理
    }

    /**
     * Each call needs a freshly set content view. An inflated ViewStub is replaced in the layout,
     * so a second inflate on the same views would find no stub.
     */
    void initPage() {
        mListView = findViewById(R.id.page_data_check_list);
        btnFinish = (Button) findViewById(R.id.page_data_send_btn_finish);

        ProgressBar page_top_title_img = (ProgressBar) findViewById(R.id.page_top_title_img);
        tvTopTitle = (TextView) findViewById(R.id.page_top_title_tv);
        ViewStub stub = (ViewStub) findViewById(R.id.page_top_layout_rate_resume_info);
        ViewStub stub2 = (ViewStub) findViewById(R.id.page_top_layout_rate_progress_info);

        // The finish button is made visible by onSendComplete. It releases the keep-screen-on flag
        // before asking to leave.
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keepScreenOn(false);
                popTipsShowFinishWarning();
            }
        });

        page_top_title_img.setVisibility(View.GONE);

        // The rate stub holds two blocks: the live rate and remaining-time block shown now, and
        // the completion summary shown by onSendComplete.
        View inflate = stub.inflate();
        viewRateLayout = inflate.findViewById(R.id.page_top_layout_rate_info);
        tvRate = viewRateLayout.findViewById(R.id.page_top_layout_rate_info_tvRate);
        tvNeededTime = viewRateLayout.findViewById(R.id.page_top_layout_rate_info_tvClock);
        viewRateLayout.setVisibility(View.VISIBLE);
        viewRateFinishLayout = inflate.findViewById(R.id.page_top_layout_rate_info_selected_layout);
        tvSelectedInfo = viewRateFinishLayout.findViewById(R.id.page_top_layout_tv_resume_info);
        viewRateFinishLayout.setVisibility(View.GONE);

        View inflate2 = stub2.inflate();
        tvItemCountInfo = inflate2.findViewById(R.id.page_top_layout_rate_progress_info_tvCount);
        tvItemSizeInfo = inflate2.findViewById(R.id.page_top_layout_rate_progress_info_tvSize);
        progressBar = inflate2.findViewById(R.id.page_top_layout_rate_progressBar_info);
        inflate2.setVisibility(View.VISIBLE);

        donotLeaveTipTv = findViewById(R.id.donot_leave_tip);

        DataItemBaseInfo.initData(this);
    }

    /**
     * Formats one snapshot into the views. The sent size is capped at the total, so a snapshot
     * reporting 5,300 MB sent of 5,200 MB shows 5,200 MB / 5,200 MB.
     */
    private void updateUi(String transportRateMStr, long lastAllTransferredDataItemSize, long allTransferredDataItemSize, long allDataItemSize, int allTransferredDataItemCount, int allDataItemCount, int itemProgress, long needTime) {

        // When AppUtils.DEBUG_WJL is set and addProduced returns a positive value, the sent size
        // becomes the last reported total plus AppUtils.getProduced().
        if (AppUtils.DEBUG_WJL) {
            long p = AppUtils.addProduced();
            if (p > 0) {
                allTransferredDataItemSize = lastAllTransferredDataItemSize + AppUtils.getProduced();
            }
        }

        //已传输大小不超过总大小
        if (allTransferredDataItemSize >= allDataItemSize) {
            ZLog.d(TAG, "allTransferredDataItemSize over allDataItemSize:" + allTransferredDataItemSize);
            allTransferredDataItemSize = allDataItemSize;
        }

        tvRate.setText(String.format(getString(R.string.title_data_selected_rate), transportRateMStr));

        ZLog.d("Sending-Rate:", String.format(getString(R.string.title_data_selected_rate), transportRateMStr));

        tvTopTitle.setText(String.format(getString(R.string.title_data_sent_size), AppUtils.newFormatSize(allTransferredDataItemSize)));
        tvNeededTime.setText(String.format(getString(R.string.title_data_selected_size_last_time), AppUtils.getFormatDate(needTime, getResources().getString(R.string.title_data_sent_use_time_minute))));
        // Counts are shown as sent/total with the item word after each number, for example 12 and
        // 40 give "12" + item + "/40" + item.
        tvItemCountInfo.setText(allTransferredDataItemCount + getString(R.string.item) + "/" + allDataItemCount + getString(R.string.item));
        tvItemSizeInfo.setText(AppUtils.setFormatSize(allTransferredDataItemSize) + "/" + AppUtils.setFormatSize(allDataItemSize));

        // After completion the bar is forced to 100 whatever itemProgress says.
        if (TransferDataCenter.get().isComplete()) { //传输完成
            progressBar.setProgress(100);
        } else {
            progressBar.setProgress(itemProgress);
        }
    }

    /**
     * Switches to the finished layout and performs the end-of-send teardown. It is reached from
     * onCreate, onNewIntent, findViewsAndSetTheWorld and the finish event, so each step must
     * tolerate repeating.
     */
    public void onSendComplete(long allDataItemSize, long useTime, int allTransferredDataItemCount, int allDataItemCount) {
        tvTopTitle.setText(getString(R.string.title_data_sent_finished));
        btnFinish.setVisibility(View.VISIBLE);
        viewRateLayout.setVisibility(View.GONE);
        donotLeaveTipTv.setVisibility(View.GONE);
        // Summary text built from the total size and elapsed time. The size counter shows
        // total/total because everything counts as sent.
        tvSelectedInfo.setText(String.format(getString(R.string.title_data_sent_size), " "+AppUtils.setFormatSizeWithSpace(allDataItemSize)) + "， " +
                getString(R.string.title_data_sent_use_time)+" "+AppUtils.getFormatDateWithSpace(useTime, getResources().getString(R.string.title_data_sent_use_time_minute)));
        tvItemSizeInfo.setText(AppUtils.setFormatSize(allDataItemSize) + "/" + AppUtils.setFormatSize(allDataItemSize));
        viewRateFinishLayout.setVisibility(View.VISIBLE);
        isFinished = true;

        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }
        progressBar.setProgress(100);
        tvItemCountInfo.setText(allTransferredDataItemCount + getString(R.string.item) + "/" + allDataItemCount + getString(R.string.item));

        // Neither stop dialog applies once sending is done, so both are closed.
        if (dialogWhetherStopTransport != null) {
            dialogWhetherStopTransport.dismiss();
        }
        if (dialogStopTransportOrRunInBg != null) {
            dialogStopTransportOrRunInBg.dismiss();
        }
        // Completion clears the item data, removes the file-send listener and marks status "1"
        // (TerminateTask marks "0"), then stops the keep-alive broadcast.
        TransferDataCenter.get().clearDataItemInfo();
        dataSendPresenter.clearContinueSendFileCallback();
        dataSendPresenter.markBigDataStatus("1");
        sendKeepAliveBroadcast(false);
    }

    @Override
    public boolean needHandleConnectionChange() {
        // Connection changes are only handled while sending is incomplete. After completion a drop
        // is expected and shows no dialog.
        return !TransferDataCenter.get().isComplete();
    }

    @Override
    public boolean needHandleConnectionInterrupted() {
        //结束的时候，后台传输完成，应该不会出现掉线的弹框
        return !TransferDataCenter.get().isComplete();
    }

    @Override
    protected void handleDisConnectionBeforeShowDialog() {
        // Runs before the base class shows the disconnect dialog. The presenter may still be null
        // if the disconnect arrives before onCreate registered it.
        if (dataSendPresenter != null) {
            dataSendPresenter.clearWhenDisconnect();
        }
    }

    @Override
    public void onBackPressed() {

        // Finished: discard the item data and ask to leave. Running: offer to stop or keep sending
        // in the background.
        if (isFinished) {
            TransferDataCenter.get().clearDataItemInfo();
            popTipsShowFinishWarning();
        } else {
            popTipsStopOrRunInBackground();
        }
    }

    private void popTipsShowFinishWarning() {
        // The single button resets everything through goBackToAppHomePage. The dialog reference is
        // not kept because it is not re-shown on rebuild.
        MessageDialogUtil.showOneButtonMessageDialog(DataSendingActivity.this, R.string.data_check_popTips_title, R.string.data_send_finish_tip, 0, R.string.data_check_popTips_NegativeButton_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goBackToAppHomePage();
            }
        });
    }

    /**
     * no: 询问是否停止传输；
     * yes: 后台继续传输
     */
    private void popTipsStopOrRunInBackground() {
        // Both buttons share one listener, which tells them apart by the which value.
        dialogStopTransportOrRunInBg = MessageDialogUtil.showMessageDialog(DataSendingActivity.this, -1, R.string.tip_stop_transport_or_runInBackground, 0, R.string.stop_transport, R.string.run_in_background, stopTransportOrRunInBackground, stopTransportOrRunInBackground);
        // The result is null-checked before tinting the stop button red.
        if (dialogStopTransportOrRunInBg != null)
            dialogStopTransportOrRunInBg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor(R.color.red));
    }

    /**
     * no: 取消
     * yes: 停止传输
     */
    private void popTipsWhetherStopTransport() {
        // The confirmation text depends on Cache's isNewDeviceFromOOBE flag.
        boolean isOOBE = Cache.getCache().isNewDeviceFromOOBE();
        int whetherStopString = isOOBE ? R.string.tip_whether_stop_transport_oobe_old : R.string.tip_whether_stop_transport;
        dialogWhetherStopTransport = MessageDialogUtil.showMessageDialog(DataSendingActivity.this, -1, whetherStopString, 0, R.string.cancel, R.string.sure, whetherStopTransport, whetherStopTransport);

    }

    /**
     * All transfer state is reset through ClearUtil before the page closes.
     */
    private void goBackToAppHomePage() {
        ClearUtil.doAllResetAndClear(DataSendingActivity.this);
        finish();
    }

    /**
     * Same teardown as TerminateTask, but on the main thread. An unfinished send keeps its items
     * via saveDataItemInfoList, while a finished one discards them.
     */
    @Override
    public void onConnectionChanged_reConnect() {
        AppGlobal.getInstance().getApi(IDeviceConnect.class).reset();
        WifiManagerService.stopHotspotService();
        DataSendReceiveRestoreService.stopTransportService();
        if (isFinished) {
            TransferDataCenter.get().clearDataItemInfo();
        } else {
            TransferDataCenter.get().saveDataItemInfoList();
        }
        goBackToAppHomePage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the spinner so it is not left attached to a destroyed window.
        if (mWaitingProcessDialog != null && mWaitingProcessDialog.isShowing()) {
            mWaitingProcessDialog.dismiss();
        }
        keepScreenOn(false);
    }

    private final DialogInterface.OnClickListener stopTransportOrRunInBackground = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Negative (stop) asks for a second confirmation. Positive sends the whole task to the
            // back without finishing, so sending continues.
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                popTipsWhetherStopTransport();
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                moveTaskToBack(true);
            }
        }
    };

    private final DialogInterface.OnClickListener whetherStopTransport = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the confirm button starts TerminateTask; cancel just closes the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                new TerminateTask(DataSendingActivity.this).execute();
                sendKeepAliveBroadcast(false);
            }
        }
    };

    /**
     * Holds the activity through a WeakReference so the pending task does not keep a destroyed
     * page alive. Each phase re-reads the reference and stops if the page is gone or finishing.
     */
    private static class TerminateTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<DataSendingActivity> activityReference;
        private ProgressDialogX dialogX;

        private TerminateTask(DataSendingActivity context) {
            this.activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DataSendingActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Marks the stopped status "0", the counterpart of "1" set in onSendComplete.
            activity.dataSendPresenter.markBigDataStatus("0");
            if (dialogX == null) {
                dialogX = new ProgressDialogX(activity);
                dialogX.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialogX.setMessage(com.syteza.clone.frame.R.string.terminating_replacement_process);
                dialogX.setCanceledOnTouchOutside(false);
                // The key listener consumes every key, including back, and outside touches are
                // ignored, so the spinner stays up until onPostExecute.
                dialogX.setOnKeyListener((dialog, keyCode, event) -> true);
            }
            if (!dialogX.isShowing()) {
                dialogX.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The slow teardown runs first and always, even if the page has gone meanwhile.
            AppGlobal.getInstance().getApi(IDeviceConnect.class).reset();
            WifiManagerService.stopHotspotService();
            DataSendReceiveRestoreService.stopTransportService();
            {
                // The page is read again after the teardown. If it is gone by then, the item list
                // is neither saved nor cleared, and the reset below is skipped.
                DataSendingActivity activity = activityReference.get();
                if (activity == null || activity.isFinishing()) {
                    return null;
                }
                if (activity.isFinished) {
                    TransferDataCenter.get().clearDataItemInfo();
                } else {
                    TransferDataCenter.get().saveDataItemInfoList();
                }
            }
            {
                DataSendingActivity activity = activityReference.get();
                if (activity == null || activity.isFinishing()) {
                    return null;
                }
                ClearUtil.doAllResetAndClear(activity);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // dialogX stays null when onPreExecute returned early, hence the check. It is
            // dismissed before testing whether the page still exists.
            if (dialogX != null) {
                dialogX.dismiss();
            }
            DataSendingActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.finish();
        }
    }
}
