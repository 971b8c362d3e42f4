/*
 * Drives the receiving device's screen through receiving and then restoring transferred data, and
 * hands off to FinishReceiveActivity when restore completes. The shared TransferDataCenter
 * singleton holds the source item list, cached header figures and the receive-complete and
 * all-complete flags. onCreate, onNewIntent and findViewsAndSetTheWorld rebuild the screen from
 * that state, while LiveDataBusJava observers update list rows and the header as events arrive.
 * Back presses open stop-or-background dialogs, and confirming a stop runs TerminateTask to tear
 * the transfer down off the main thread. A local broadcast can ask for a credential check, whose
 * outcome is written to the MMKV key "allow_install_app".
 */
package com.syteza.clone.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mmkv.MMKV;
import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.IDeviceConnect;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.frame.MessageDialogUtil;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.adapter.DataReceiveAdapter;
import com.syteza.clone.ui.data.LiveDataBusJava;
import com.syteza.clone.ui.data.TransferDataCenter;
import com.syteza.clone.ui.guide.MainActivity;
import com.syteza.clone.ui.guide.NewDeviceActivity;
import com.syteza.clone.ui.multilanguage.DataItemBaseInfo;
import com.syteza.clone.ui.presenters.DataReceivePresenter;
import com.syteza.clone.ui.presenters.IDataReceiveView;
import com.syteza.clone.ui.service.DataSendReceiveRestoreService;

import java.lang.ref.WeakReference;
import java.util.List;

import zui.app.MessageDialog;
import zui.app.ProgressDialogX;
import zui.widget.ProgressBar;

public class DataReceiveActivity extends BaseActivity implements IDataReceiveView {

    private static final String TAG = "DataReceiveActivity";

    private ListView mListView;
    private TextView tvTopTitle;
    private TextView tvRate;
    private TextView tvNeededTime;

    private TextView tvItemCountInfo;
    private TextView tvItemSizeInfo;

    private TextView tvSelectedInfo;
    private ProgressBar progressBar;
    private View inflateProgress;
    private View viewRateFinishLayout;
    private View viewRateLayout;

    /**
     * Matches the result of the credential-confirmation activity started by appRestoreReceiver, so
     * onActivityResult only handles that launch.
     */
    private static final int REQUEST_CODE = 19880205;
    private TextView donotLeaveTipTv;

    /**
     * Cleared when restore starts and set when it completes; onPause passes its negation to the
     * service notification, so the flag's initial false already counts as "not finished".
     */
    private boolean isRestoreFinished;

    /**
     * Saved-state key; onCreate finishes at once when the saved value is true, so a recreated
     * activity does not rebuild a screen whose receive phase already ended.
     */
    private final String keyIsFinished = "isFinished";

    private DataReceiveAdapter mAdapter;
    private DataReceivePresenter dataReceivePresenter;
    /**
     * Set only in onReceiveComplete; it is what onSaveInstanceState stores and what onRestart
     * checks before closing the connection-failure dialog.
     */
    private boolean isFinishReceived;

    // ============ DIALOG ================
    private MessageDialog dialogStopTransportOrRunInBg;
    // ========否确认终端传输=====
    private MessageDialog dialogWhetherStopTransport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBoolean(keyIsFinished, false)) {
            finish();
            return;
        }

        keepScreenOn(true);
        setContentView(R.layout.activity_datareceive);
        initPage();

        // The presenter must exist before the observers are registered, because onReceiveComplete,
        // which the finish observer can reach, calls dataReceivePresenter.markBigDataStatus.
        dataReceivePresenter = registerPresenter(IDataReceiveView.class, new DataReceivePresenter(this, this));

        dataReceivePresenter.getDataList();
        registerObserver();

        // If receiving and restoring have both completed, go straight to the completion path;
        // otherwise record the start time under "starttime" and let the presenter mark the
        // big-data count.
        if (TransferDataCenter.get().isComplete()) {
            onDataRestoreCompleted();
        } else {
            MMKV.defaultMMKV().putLong("starttime", System.currentTimeMillis());
            dataReceivePresenter.markBigDataCount();
        }
    }


    private void registerObserver() {

        // Item state events update one row; the adapter check covers events arriving before
        // onDataInit or findViewsAndSetTheWorld has created the adapter.
        LiveDataBusJava.get().with("tag_data_receive_item_state_change", DataItemInfo.class).observerSticky(this, true, (Observer<DataItemInfo>) info -> {
            if (mAdapter != null) {
                mAdapter.updateItemData(info);
                ZLog.d(TAG, "TAG_DATA_RECEIVE_ITEM_STATE_CHANGE:updateItemData:" + info.getTaskID() + ":" + info.getItemDataStatus());
            }
        });

        // Per-file progress events are only logged; row progress comes from the restore progress
        // observer further down.
        LiveDataBusJava.get().with("tag_data_receive_item_progress_change", DataItemFileInfo.class).observerSticky(this, true, new Observer<DataItemFileInfo>() {
            @Override
            public void onChanged(DataItemFileInfo info) {
                ZLog.d(TAG, "TAG_DATA_RECEIVE_ITEM_PROGRESS_CHANGE:info:" + info);
            }
        });

        // Forwards every header figure from the cached UI data to updateUi, which clamps the size
        // and may recompute the percentage.
        LiveDataBusJava.get().with("tag_data_receive_ui_update", TransferDataCenter.UIData.class).observerSticky(this, true, new Observer<TransferDataCenter.UIData>() {
            @Override
            public void onChanged(TransferDataCenter.UIData uiData) {
                ZLog.d(TAG, "TAG_DATA_RECEIVE_ITEM_UI_CHANGE:uiData:" + uiData);
                updateUi(uiData.transportRateMStr, uiData.transportRateM, uiData.lastAllTransferredDataItemSize,
                        uiData.allTransferredDataItemSize, uiData.allDataItemSize, uiData.allTransferredDataItemCount,
                        uiData.allDataItemCount, uiData.itemProgress, uiData.needTime);
            }
        });

        // Receive-finished events carry the total size and elapsed time used for the
        // finished-state text.
        LiveDataBusJava.get().with("tag_data_receive_finish", TransferDataCenter.UIData.class).observerSticky(this, true, new Observer<TransferDataCenter.UIData>() {
            @Override
            public void onChanged(TransferDataCenter.UIData uiData) {
                ZLog.d(TAG, "TAG_DATA_RECEIVE_FINISH:uiData:" + uiData);
                onReceiveComplete(uiData.allTransferredDataItemSize, uiData.useTime);
            }
        });

        // A restore start switches the header into the restoring state before the row for the
        // started item is updated.
        LiveDataBusJava.get().with("tag_data_restore_item_start", DataItemInfo.class).observerSticky(this, true, (Observer<DataItemInfo>) info -> {

                onDataRestoreStart(DataItemBaseInfo.getDataItemNameByCode(info.getTaskID()));

                if (mAdapter != null) {
                    mAdapter.updateItemData(info);
                    ZLog.d(TAG, "TAG_DATA_RESTORE_ITEM_START:updateItemData:" + info.getTaskID() + ":" + info.getItemDataStatus());
                }
            });

        LiveDataBusJava.get().with("tag_data_restore_item_state_change", DataItemInfo.class).observerSticky(this, true, (Observer<DataItemInfo>) info -> {
                if (mAdapter != null) {
                    mAdapter.updateItemData(info);
                    ZLog.d(TAG, "TAG_DATA_RESTORE_ITEM_STATE_CHANGE:updateItemData:" + info.getTaskID() + ":" + info.getItemDataStatus());
                }
            });
        // True takes the completion path, which opens the result page; false only closes this
        // screen. This is the only observer registered with false as its second argument.
        LiveDataBusJava.get().with("tag_data_restore_finish", Boolean.class).observerSticky(this, false, (Observer<Boolean>) isUnbind -> {
                    if (isUnbind) {
                        onDataRestoreCompleted();
                    } else {
                        finish();
                    }
            });
        // Restore progress events refresh a row and are skipped when either the info or the
        // adapter is null.
        LiveDataBusJava.get().with("tag_data_restore_item_state_progress", DataItemInfo.class).observerSticky(this, true, new Observer<DataItemInfo>() {
            @Override
            public void onChanged(DataItemInfo info) {
                ZLog.d(TAG, "TAG_DATA_RESTORE_PROGRESS:info:" + info);
                if (info != null && mAdapter != null) {
                    mAdapter.updateItemData(info);
                }
            }
        });
        // Resets the install flag to -2 before listening; the other values it takes here are 0 on
        // an OK result or when no confirmation activity exists, and 1 on any other result.
        MMKV.defaultMMKV().putInt("allow_install_app", -2);
        LocalBroadcastManager.getInstance(this).registerReceiver(appRestoreReceiver, new IntentFilter("com.syteza.clone.allow_install_app"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists whether receiving finished so onCreate can detect it after recreation.
        outState.putBoolean(keyIsFinished, isFinishReceived);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With no source items there is nothing to show, so the screen closes; otherwise a
        // completed receive with cached figures is redrawn in its finished state.
        if (TransferDataCenter.get().getSourceData() == null
                        || TransferDataCenter.get().getSourceData().isEmpty()) {
            ZLog.d(TAG, "onNewIntent:getSourceData empty, just finish.");
            finish();
        } else {
            final boolean isReceiveComplete = TransferDataCenter.get().isReceiveComplete();
            final TransferDataCenter.UIData receiverCacheUIData = TransferDataCenter.get().getReceiverCacheUIData();
            if (isReceiveComplete && receiverCacheUIData != null) {
                onReceiveComplete(receiverCacheUIData.allTransferredDataItemSize, receiverCacheUIData.useTime);
            }
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG,"onRestart: " + isFinishReceived);
        // Once receiving has finished, a connection-failure dialog left open while the screen was
        // stopped no longer applies.
        if (isFinishReceived) {
            closeFailDialog();
        }
    }

    private void closeFailDialog() {
        if (mConnectFailDialog != null) {
            if (mConnectFailDialog.isShowing()) {
                mConnectFailDialog.dismiss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the app as in the foreground and removes the service notification while this
        // screen is visible.
        AppUtils.setRunningForground(true);
        Log.d("Morganqrs", "The Activity put to forground");
        ZLog.d(TAG, "onResume");
        if (DataSendReceiveRestoreService.getService() != null) {
            DataSendReceiveRestoreService.getService().cancelBusinessNotification();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Morganqrs", "The Activity put to background");
        AppUtils.setRunningForground(false);
        ZLog.d(TAG, "onPause");
        if (DataSendReceiveRestoreService.getService() !=null) {
            // Passes true while restore is unfinished, which also holds before any restore event
            // has arrived.
            DataSendReceiveRestoreService.getService().updateBusinessNotification(!isRestoreFinished);
        }
    }

    @Override
    public void onDataInit() {
        List<DataItemInfo> dataItemList = TransferDataCenter.get().getSourceData();
        // A null or empty item list means there is nothing to receive: the notification is
        // cancelled, MainActivity is opened with "isExceptionHappened", and the return keeps the
        // adapter from being built.
        if (dataItemList == null || dataItemList.size() == 0) {
            if (DataSendReceiveRestoreService.getService() != null) {
                DataSendReceiveRestoreService.getService().cancelBusinessNotification();
            }

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("isExceptionHappened", true);
            startActivity(intent);
            finish();
            return;
        }

        mAdapter = new DataReceiveAdapter(this, TransferDataCenter.get().getSourceData());
        mListView.setAdapter(mAdapter);
        // A completed receive is redrawn from the cached figures; otherwise progress is reset, and
        // a new receive is started only when no transfer is already running, so re-initialising
        // does not start a second one.
        if (TransferDataCenter.get().isReceiveComplete()) {
            TransferDataCenter.UIData receiverCacheUIData = TransferDataCenter.get().getReceiverCacheUIData();
            if (receiverCacheUIData != null) {
                onReceiveComplete(receiverCacheUIData.allTransferredDataItemSize, receiverCacheUIData.useTime);
            }
        } else {
            progressBar.setProgress(0);
            tvTopTitle.setText(getString(R.string.title_data_receiving));
            if (!TransferDataCenter.get().isInTransfer()) {
                dataReceivePresenter.doReceive();
                AppGlobal.getInstance().getApi(IDeviceConnect.class).onPrepareReceiveFile();
            }
        }
    }

    /**
     * 接收完成后更新 UI，并进入恢复阶段
     */
    public void onReceiveComplete(long allTransferredDataItemSize, long useTime) {
        tvTopTitle.setText(getString(R.string.title_data_receive_finished));
        viewRateLayout.setVisibility(View.GONE);
        donotLeaveTipTv.setVisibility((View.GONE));
        tvSelectedInfo.setText(String.format(getString(R.string.title_data_receive_size_finished),
                AppUtils.setFormatSize((long) (allTransferredDataItemSize)),
                //计算传输用时
                AppUtils.getFormatDate(useTime, getResources().getString(R.string.title_data_sent_use_time_minute))));

        viewRateFinishLayout.setVisibility(View.VISIBLE);
        // Recorded before the dialogs are dismissed; it feeds both onSaveInstanceState and
        // onRestart.
        isFinishReceived = true;
        closeFailDialog();
        // Stop and background prompts no longer apply once every item has arrived.
        if (dialogWhetherStopTransport != null) {
            dialogWhetherStopTransport.dismiss();
        }
        if (dialogStopTransportOrRunInBg != null) {
            dialogStopTransportOrRunInBg.dismiss();
        }
        progressBar.setProgress(100);

        // "1" is the status marked on completion, whereas TerminateTask marks "0" when the user
        // stops.
        dataReceivePresenter.markBigDataStatus("1");
        // Receiving flows straight into the restoring state, which hides the count and size panel
        // and shows the restoring text.
        onDataRestoreStart("");
    }

    /**
     * Hides the count and size panel but keeps its space (INVISIBLE), and shows the
     * finished-receive title with the restoring message.
     */
    public void onDataRestoreStart(String name) {
        isRestoreFinished = false;
        inflateProgress.setVisibility(View.INVISIBLE);
        tvTopTitle.setText(getString(R.string.title_data_receive_finished));
        tvSelectedInfo.setText(getString(R.string.title_data_be_restoring));
    }

    @Override
    public void onDataRestoreCompleted() {
        isRestoreFinished = true;
        closeFailDialog();
        mAdapter.notifyDataSetChanged();
        viewRateLayout.setVisibility(View.GONE);
        inflateProgress.setVisibility(View.INVISIBLE);
        tvSelectedInfo.setVisibility(View.INVISIBLE);
        tvTopTitle.setText(getString(R.string.title_data_restore_finished));
        goToResultPage();
    }

    //初始化页面数据
    private void updateUi(String transportRateStr,
                          double transportRate, long lastTransferredSize, long transferredSize, long allDataSize,
                          int transferredCount, int allDataCount, int itemProgress, long needTime) {
        // debug: use the consumed size for testing big data
        if(AppUtils.DEBUG_WJL && AppUtils.getConsumed() > 0){
            transferredSize = lastTransferredSize + AppUtils.getConsumed();
        }

        //double protect
        if (transferredSize >= allDataSize){
            ZLog.d(TAG, "allTransferredDataItemSize over allDataItemSize:" + transferredSize);
            transferredSize = allDataSize;
        }
        //传输速率 传输数据大小 传送时间
        tvRate.setText( String.format(getString(R.string.title_data_selected_rate), transportRateStr));
        ZLog.d("Receiving-Rate:",String.format(getString(R.string.title_data_selected_rate), transportRateStr));

        //update title & time
        tvTopTitle.setText( String.format(getString(R.string.title_data_receive_size),
                AppUtils.newFormatSize(transferredSize))
        );

        tvNeededTime.setText( String.format(getString(R.string.title_data_selected_size_last_time), AppUtils.getFormatDate(needTime,getResources().getString(R.string.title_data_sent_use_time_minute))));

        // Renders counts as transferred and total, each followed by the item suffix, such as 3 of
        // 10 items.
        tvItemCountInfo.setText(transferredCount + getString(R.string.item) + "/" + allDataCount + getString(R.string.item));
        tvItemSizeInfo.setText(AppUtils.setFormatSize(transferredSize) + "/" +
                AppUtils.setFormatSize(allDataSize));

        //更新进度
        if (AppUtils.DEBUG_WJL) {
            // In debug builds the bar percentage is recomputed from the clamped size: 250 of 1,000
            // gives 25. With both sizes 0, 0.0/0 is NaN and the cast to int gives 0.
            itemProgress = (int) ((double)transferredSize/allDataSize*100);
        }
        // Outside debug builds the percentage comes unchanged from the sender of the UI data.
        progressBar.setProgress(itemProgress);
    }

    /**
     * Opens the result screen and finishes this one, so back does not return here.
     */
    private void goToResultPage() {
        Log.d("FinishReceiveActivity","goToResultPage: ");
        Intent intent = new Intent(this, FinishReceiveActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean needHandleConnectionChange() {
        // Connection changes are reported as needing handling only while receiving is incomplete;
        // once restore has started, a disconnect is not treated as a failure here.
        return !TransferDataCenter.get().isReceiveComplete();
    }

    @Override
    public boolean needHandleConnectionInterrupted() {
        // Same rule as needHandleConnectionChange, applied to interrupted connections.
        return !TransferDataCenter.get().isReceiveComplete();
    }

    @Override
    protected void findViewsAndSetTheWorld() {
        initPage();
        mAdapter = new DataReceiveAdapter(this, TransferDataCenter.get().getSourceData());
        mListView.setAdapter(mAdapter);

        boolean isComplete = TransferDataCenter.get().isComplete();
        if (isComplete) {
            onDataRestoreCompleted();
        } else {
            TransferDataCenter.UIData receiverCacheUIData = TransferDataCenter.get().getReceiverCacheUIData();
            if (TransferDataCenter.get().isReceiveComplete()) {
                if (receiverCacheUIData != null) {
                    onReceiveComplete(receiverCacheUIData.allTransferredDataItemSize, receiverCacheUIData.useTime);
                }
            } else {
                if (receiverCacheUIData != null) {
                    updateUi(receiverCacheUIData.transportRateMStr,
                            receiverCacheUIData.transportRateM,
                            receiverCacheUIData.lastAllTransferredDataItemSize,
                            receiverCacheUIData.allTransferredDataItemSize,
                            receiverCacheUIData.allDataItemSize,
                            receiverCacheUIData.allTransferredDataItemCount, receiverCacheUIData.allDataItemCount,
                            receiverCacheUIData.itemProgress, receiverCacheUIData.needTime);
                }
            }
        }

        // An open dialog is dismissed and popped again, so the new dialog is built against the
        // rebuilt activity views.
        if (dialogWhetherStopTransport != null && dialogWhetherStopTransport.isShowing()) {
            dialogWhetherStopTransport.dismiss();
            popTipsWhetherStopTransport();
        }
        if (dialogStopTransportOrRunInBg != null && dialogStopTransportOrRunInBg.isShowing()) {
            dialogStopTransportOrRunInBg.dismiss();
            popTipsStopOrRunInBackground();
        }
    }

    /**
     * Looks up the fixed views, then inflates both header stubs and resolves the rate,
     * finished-info, count and size views from the inflated layouts.
     */
    void initPage() {
        //真实数据展示
        mListView = (ListView)findViewById(R.id.page_data_check_list);
        // This first bar is hidden a few lines below; the field is then reassigned to the bar
        // inside the inflated progress layout, which is the one updateUi and onReceiveComplete
        // drive.
        progressBar = (ProgressBar) findViewById(R.id.page_top_title_img);
        tvTopTitle = (TextView) findViewById(R.id.page_top_title_tv);

        ViewStub vsRate_resume_info = (ViewStub)this.findViewById(R.id.page_top_layout_rate_resume_info);
        ViewStub vsRate_progress_info = (ViewStub)this.findViewById(R.id.page_top_layout_rate_progress_info);

        //rate & clock
        progressBar.setVisibility(View.GONE);
        View inflateRate = vsRate_resume_info.inflate();
        viewRateLayout = inflateRate.findViewById(R.id.page_top_layout_rate_info);
        tvRate = (TextView)viewRateLayout.findViewById(R.id.page_top_layout_rate_info_tvRate);
        tvNeededTime = (TextView) viewRateLayout.findViewById(R.id.page_top_layout_rate_info_tvClock);
        viewRateLayout.setVisibility(View.VISIBLE);
        //finish rate & time
        viewRateFinishLayout = inflateRate.findViewById(R.id.page_top_layout_rate_info_selected_layout);
        tvSelectedInfo = (TextView) viewRateFinishLayout.findViewById(R.id.page_top_layout_tv_resume_info);
        // The finished-info layout stays hidden until onReceiveComplete shows it and hides the
        // rate layout.
        viewRateFinishLayout.setVisibility(View.GONE);

        //progress & size
        inflateProgress = vsRate_progress_info.inflate();
        tvItemCountInfo = (TextView) inflateProgress.findViewById(R.id.page_top_layout_rate_progress_info_tvCount);
        tvItemSizeInfo = (TextView) inflateProgress.findViewById(R.id.page_top_layout_rate_progress_info_tvSize);
        progressBar = (ProgressBar) inflateProgress.findViewById(R.id.page_top_layout_rate_progressBar_info);
        inflateProgress.setVisibility(View.VISIBLE);
        donotLeaveTipTv = findViewById(R.id.donot_leave_tip);
        // Runs in onCreate before registerObserver, which matters because the restore-start
        // observer looks up item names through DataItemBaseInfo.
        DataItemBaseInfo.initData(this);
    }

    @Override
    public void onBackPressed() {
        // When everything is complete, back just closes the screen; during a transfer, an OOBE
        // session gets a direct stop confirmation and any other session gets the
        // stop-or-background choice.
        boolean isComplete = TransferDataCenter.get().isComplete();
        if (isComplete) {
            goBackToAppHomePage();
        } else if (Cache.getCache().isFromOOBE()) {
            popTipsWhetherStopTransportFromOOBE();
        } else {
            popTipsStopOrRunInBackground();
        }
    }

    // =====================DIALOG TYPE==========================

    private final DialogInterface.OnClickListener stopTransportOrRunInBackground = (dialog, which) -> {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            popTipsWhetherStopTransport();
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            //run in background
            moveTaskToBack(true);
        }
    };

    private void popTipsStopOrRunInBackground() {
        dialogStopTransportOrRunInBg = MessageDialogUtil.showMessageDialog(this, -1,
                R.string.tip_stop_transport_or_runInBackground, Gravity.NO_GRAVITY,
                R.string.stop_transport,R.string.run_in_background, stopTransportOrRunInBackground, stopTransportOrRunInBackground);
        if (dialogStopTransportOrRunInBg != null) {
            // The dialog may come back null, hence the check before colouring the stop button red.
            dialogStopTransportOrRunInBg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor(R.color.red));
        }
    }

    private final DialogInterface.OnClickListener whetherStopTransport = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // In these dialogs the positive button carries the "sure" label, so only confirming
            // starts the teardown; cancel does nothing.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                //stop transport
                TerminateTask task= new TerminateTask(DataReceiveActivity.this);
                task.execute();

                // Sent right after the task is started, while the teardown itself is still running
                // in the background.
                sendKeepAliveBroadcast(false);
            }
        }
    };

    private void popTipsWhetherStopTransport() {
        dialogWhetherStopTransport = MessageDialogUtil.showMessageDialog(this, -1,
                R.string.tip_whether_stop_transport, Gravity.NO_GRAVITY,
                R.string.cancel, R.string.sure, whetherStopTransport, whetherStopTransport);
    }

    //===================MODIFY TIP FROM OOBE===========================

    private void popTipsWhetherStopTransportFromOOBE() {
        // Shares the field and listener with popTipsWhetherStopTransport and differs only in its
        // message text.
        dialogWhetherStopTransport = MessageDialogUtil.showMessageDialog(this, -1,
                R.string.tip_whether_stop_transport_from_oobe, Gravity.NO_GRAVITY,
                R.string.cancel, R.string.sure, whetherStopTransport, whetherStopTransport);
    }

    private void goBackToAppHomePage() {
                finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        keepScreenOn(false);

        // Undoes the receiver registration from registerObserver and restores the install flag to
        // its initial -2.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appRestoreReceiver);
        MMKV.defaultMMKV().putInt("allow_install_app", -2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            Log.d(TAG,"onActivityResult: " + resultCode);
            // Any result other than RESULT_OK, including a cancel, stores 1.
            if (resultCode == Activity.RESULT_OK) {
                MMKV.defaultMMKV().putInt("allow_install_app", 0);
            } else {
                MMKV.defaultMMKV().putInt("allow_install_app", 1);
            }
        }
    }

    private final BroadcastReceiver appRestoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ZLog.d(TAG, "onReceive: " + action);
            // The credential check runs only if some activity resolves the confirmation action;
            // otherwise 0 is stored directly, the same value an OK result gives.
            if ("com.syteza.clone.allow_install_app".equals(action)) {
                Intent kidSpaceIntent = new Intent("android.action.learningmode.CONFIRM_CREDENTIAL");
                if (getPackageManager().resolveActivity(kidSpaceIntent, 0) != null) {
                    kidSpaceIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.install_tips));
                    try {
                        // Launching is wrapped because starting the activity can still throw after
                        // it resolved; the brightness call runs whether or not the launch
                        // succeeded.
                        startActivityForResult(kidSpaceIntent, REQUEST_CODE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    setBrightnessAndDelay(false);
                } else {
                    MMKV.defaultMMKV().putInt("allow_install_app", 0);
                }
            }
        }
    };


    /**
     * Stops a transfer in three steps: onPreExecute shows a blocking progress dialog on the UI
     * thread, doInBackground tears down the connection and services, and onPostExecute dismisses
     * the dialog and finishes the activity. A weak reference keeps the task from holding the
     * activity alive.
     */
    private static class TerminateTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<DataReceiveActivity> activityReference;
        private ProgressDialogX dialogX;

        // only retain a weak reference to the activity
        private TerminateTask(DataReceiveActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final DataReceiveActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                // Marks the big-data status "0", the counterpart of the "1" set on a completed
                // receive.
                activity.dataReceivePresenter.markBigDataStatus("0");
                if (dialogX == null) {
                    dialogX = new ProgressDialogX(activity);
                    dialogX.setProgressStyle(0);
                    dialogX.setMessage(com.syteza.clone.frame.R.string.terminating_replacement_process);
                    dialogX.setCanceledOnTouchOutside(false);
                    // Returning true consumes every key, back included, so the user cannot dismiss
                    // the dialog mid-teardown.
                    dialogX.setOnKeyListener((dialog, keyCode, event) -> true);
                }
                if (!dialogX.isShowing()) {
                    dialogX.show();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final DataReceiveActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                // The user-exit flag is set before the connection reset, hotspot stop and
                // transport-service stop that follow.
                TransferDataCenter.get().setExitByUser(true);
                // 停止接收
                AppGlobal.getInstance().getApi(IDeviceConnect.class).reset();
                WifiManagerService.stopHotspotService();
                DataSendReceiveRestoreService.stopTransportService();
                // The reference is read again because the preceding stop calls may take long
                // enough for the activity to be collected or finishing.
                final DataReceiveActivity activity2 = activityReference.get();
                if (activity2 != null && !activity2.isFinishing()) {
                    activity2.dataReceivePresenter.cancelTasks();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog is dismissed even if the activity is already gone, since the task holds
            // its own reference to it.
            if (dialogX != null) {
                dialogX.dismiss();
            }
            // may take time to get the activity, so check null again
            final DataReceiveActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @Override
    public void onConnectionChanged_reConnect() {
        // Only a receiving device in an OOBE session is sent back to NewDeviceActivity with
        // "DueToDisconnection"; in every case this screen then finishes.
        if (Cache.getCache().isFromOOBE() && !Cache.getCache().isSender()) {
            // Connect failed, and re-connect failed.  Go back to NewDeviceActivity.
            Intent intent = new Intent(this, NewDeviceActivity.class);
            intent.putExtra("DueToDisconnection", true);
            startActivity(intent);
        }
        finish();
    }
}
