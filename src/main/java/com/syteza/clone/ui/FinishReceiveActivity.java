/*
 * Shows the summary screen after a receive and restore ends. It reads the source, success and
 * failed lists from TransferDataCenter, derives counts and a total size, and fills three rows plus
 * a size tip. If the source list is null or empty, onCreate cancels the business notification,
 * opens MainActivity with isExceptionHappened and finishes before any view work. The success and
 * failed rows open TransportSuccessFailedActivity; the others row opens OtherUnTransportActivity
 * for request 100, whose reply resets the others count. When Cache reports the OOBE flag, Finish
 * launches the setup action and onDestroy runs ClearUtil.doAllResetAndClear.
 */
package com.syteza.clone.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.data.LiveDataBusJava;
import com.syteza.clone.ui.data.TransferDataCenter;
import com.syteza.clone.ui.guide.MainActivity;
import com.syteza.clone.ui.service.DataSendReceiveRestoreService;

import java.util.ArrayList;
import java.util.List;

public class FinishReceiveActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "FinishReceiveActivity";
    TextView tvResult;
    Button btnFinish;
    /**
     * Count shown on the others row. It starts at 2, checkAppTransportFailedInfo raises it to 3
     * when a failed APPS item has files, and onActivityResult sets it to 2 or 3 from the
     * appExitInStore extra.
     */
    int unTransportInfo = 2;
    List<DataItemInfo> dataItemInfoList = new ArrayList<>();
    List<DataItemInfo> dataItemInfoSuccessList = new ArrayList<>();
    List<DataItemInfo> dataItemInfoFailedList = new ArrayList<>();
    /**
     * Totals that dataCategory computes before initPage writes them into the success and failed
     * rows. Both are reset to 0 at the start of each computation, so calling initPage again does
     * not add to old totals.
     */
    private int allReceiveDataItemCount = 0;
    private int allFailedDataItemCount = 0;

    View viewOtherUnTransport;
    View viewTransportSuccess;
    View viewTransportFailure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_receive);
        // Read here only for the empty check; initPage reads this list again, together with the
        // success and failed lists.
        dataItemInfoList = TransferDataCenter.get().getSourceData();
        //没有数据时（异常情况），回退到首页并做清理
        if(dataItemInfoList==null||dataItemInfoList.size()==0){
            //1.清理通知
            if(DataSendReceiveRestoreService.getService() != null) {
                DataSendReceiveRestoreService.getService().cancelBusinessNotification();
            }
            //2.回到首页
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("isExceptionHappened", true);
            startActivity(intent);
            //FinishReceiveActivity
            finish();
            // Returning here skips initPage, so no view is looked up on this path.
            return;
        }

        LiveDataBusJava.get().with("tag_data_restore_finish", Boolean.class).postValue(false);
        // Paired with keepScreenOn(false) in onDestroy.
        keepScreenOn(true);
        initPage();
        //发送数据结束，将心跳发送停止
        sendKeepAliveBroadcast(false);
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(DataSendReceiveRestoreService.getService() != null) {
            // Runs on every resume, so coming back from the detail screens also updates the
            // notification.
            DataSendReceiveRestoreService.getService().updateBusinessNotification(false);
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent: ");
    }

    private void initPage() {
        dataItemInfoList = TransferDataCenter.get().getSourceData();
        dataItemInfoSuccessList = TransferDataCenter.get().getDataItemInfoSuccessList();
        dataItemInfoFailedList = TransferDataCenter.get().getDataItemInfoFailedList();
        // tvResult must be found before dataCategory runs, because calculateAllSuccessDataSize
        // writes the size tip into it.
        tvResult = findViewById(R.id.tv_change_success_restore_data_tip);
        dataCategory();
        // Must run before the others row text is set below, so a 3 from a failed APPS item is the
        // value that gets shown.
        checkAppTransportFailedInfo();
        viewOtherUnTransport = findViewById(R.id.item_change_success_others);
        viewTransportSuccess = findViewById(R.id.item_change_success_transport_success);
        viewTransportFailure = findViewById(R.id.item_change_success_transport_failed);
        ((ImageView) viewOtherUnTransport.findViewById(R.id.page_data_list_item_app_icon)).setImageResource(R.drawable.ic_icon_un_transport);
        ((TextView) viewOtherUnTransport.findViewById(R.id.page_data_check_list_item_tv_title)).setText(R.string.restore_info_un_others_tip);
        ((TextView) viewOtherUnTransport.findViewById(R.id.page_data_check_list_item_tv_count_size)).setText(String.format(getString(R.string.restore_info_transport_item_count), unTransportInfo));
        ((TextView) viewTransportSuccess.findViewById(R.id.page_data_check_list_item_tv_title)).setText(R.string.restore_info_transport_success_tip);
        ((TextView) viewTransportSuccess.findViewById(R.id.page_data_check_list_item_tv_count_size)).setText(String.format(getString(R.string.restore_info_transport_item_count), allReceiveDataItemCount));
        ((TextView) viewTransportFailure.findViewById(R.id.page_data_check_list_item_tv_title)).setText(R.string.restore_info_transport_failed_tip);
        ((TextView) viewTransportFailure.findViewById(R.id.page_data_check_list_item_tv_count_size)).setText(String.format(getString(R.string.restore_info_transport_item_count), allFailedDataItemCount));
        viewOtherUnTransport.setOnClickListener(this);
        // A row whose list is null or empty gets the disabled icon and background and no click
        // listener, so onClick only receives taps on rows with data; the others row always stays
        // clickable.
        if (dataItemInfoFailedList != null && dataItemInfoFailedList.size() > 0) {
            ((ImageView) viewTransportFailure.findViewById(R.id.page_data_list_item_app_icon)).setImageResource(R.drawable.ic_icon_transport_failed);
            viewTransportFailure.setOnClickListener(this);
        } else {
            ((ImageView) viewTransportFailure.findViewById(R.id.page_data_list_item_app_icon)).setImageResource(R.drawable.ic_icon_transport_failed_un_able);
            viewTransportFailure.setBackgroundResource(R.drawable.ic_new_device_bg_unable);
        }

        if (dataItemInfoSuccessList != null && dataItemInfoSuccessList.size() > 0) {
            ((ImageView) viewTransportSuccess.findViewById(R.id.page_data_list_item_app_icon)).setImageResource(R.drawable.ic_icon_transport_success);
            viewTransportSuccess.setOnClickListener(this);
        } else {
            ((ImageView) viewTransportSuccess.findViewById(R.id.page_data_list_item_app_icon)).setImageResource(R.drawable.ic_icon_transport_success_un_able);
            viewTransportSuccess.setBackgroundResource(R.drawable.ic_new_device_bg_unable);
        }

        btnFinish = findViewById(R.id.page_data_send_btn_finish);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the OOBE flow the setup action is started first; the screen finishes in
                // either case.
                if (Cache.getCache().isFromOOBE()) {
                    gotoOOBENextStep();
                }
                FinishReceiveActivity.this.finish();
            }
        });
    }

    @Override
    public boolean needHandleConnectionChange() {
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Request code 100 is matched in onActivityResult to update the others count.
        if (id == R.id.item_change_success_others) {
            Intent intentOtherUnTransport = new Intent(this, OtherUnTransportActivity.class);
            startActivityForResult(intentOtherUnTransport, 100);
        } else if (id == R.id.item_change_success_transport_success) {
            // The success and failed rows open the same activity and differ only in the title
            // extra.
            Intent intentSuccessActivity = new Intent(FinishReceiveActivity.this, TransportSuccessFailedActivity.class);
            intentSuccessActivity.putExtra("title", getString(R.string.restore_info_transport_success_tip));
            startActivity(intentSuccessActivity);
        } else if (id == R.id.item_change_success_transport_failed) {
            Intent intentFailedActivity = new Intent(FinishReceiveActivity.this, TransportSuccessFailedActivity.class);
            intentFailedActivity.putExtra("title", getString(R.string.restore_info_transport_failed_tip));
            startActivity(intentFailedActivity);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to request 100 updates the count, and data is read directly, so
        // that reply must carry an Intent. For example, appExitInStore true sets 3, while an
        // absent extra defaults to false and sets 2.
        if(resultCode == Activity.RESULT_OK && requestCode == 100){
            boolean isExitInStore = data.getBooleanExtra("appExitInStore",false);
            if(isExitInStore){
                unTransportInfo = 3;
            }else{
                unTransportInfo = 2;
            }
            ((TextView) viewOtherUnTransport.findViewById(R.id.page_data_check_list_item_tv_count_size)).setText(String.format(getString(R.string.restore_info_transport_item_count), unTransportInfo));
        }
    }
    /**
     * 统计成功和失败的数据项数量
     */
    private void dataCategory() {
        calculateAllSuccessDataSize();
        calculateAllFailedDataSize();
    }

    private void calculateAllSuccessDataSize() {
        // With no failed items, item counts and item sizes are summed: success items counting 5
        // and 3 give 8. With any failed item, file lists are used instead: items holding 4 and 2
        // files give 6, and the size becomes the sum of those files. The result is formatted by
        // AppUtils.setFormatSize into the restore_data_tips text.
        long dataSize = 0;
        allReceiveDataItemCount = 0;

        //未检测到失败信息时 将成功的做为总数
        if (dataItemInfoFailedList == null || 0 == dataItemInfoFailedList.size()) {
            for (DataItemInfo model : dataItemInfoSuccessList) {
                dataSize += model.getItemDataSize();
                allReceiveDataItemCount += model.getItemDataCount();
            }
        } else { //检测到失败信息 按实际发送文件数量统计
            for (DataItemInfo model : dataItemInfoSuccessList) {
                //按文件数量统计
                List<DataItemFileInfo> mList = model.getDataItemFileInfoList();
                for (DataItemFileInfo dataItemFileInfo : mList) {
                    dataSize += dataItemFileInfo.getFileSize();
                }
                allReceiveDataItemCount += mList.size();
            }
        }

        tvResult.setText(String.format(getString(R.string.restore_data_tips), AppUtils.setFormatSize(dataSize)));
    }

    private void calculateAllFailedDataSize() {
        // Counts failed files, not items: two failed items holding 1 and 3 files give 4.
        allFailedDataItemCount = 0;
        //按文件数量统计
        for (DataItemInfo model : dataItemInfoFailedList) {
            allFailedDataItemCount += model.getDataItemFileInfoList().size();
        }
    }
    @Override
    protected void findViewsAndSetTheWorld() {
        // Calls initPage a second time. The counters are reset inside the calculation methods, so
        // this rebuilds the same values from TransferDataCenter.
        initPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        keepScreenOn(false);
        // The OOBE cleanup runs on any destroy, not only after Finish. Exceptions are caught and
        // printed so that onDestroy still completes.
        if (Cache.getCache().isFromOOBE()) {
            try {
                ClearUtil.doAllResetAndClear(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void checkAppTransportFailedInfo() {
        // Skipped in the OOBE flow, which leaves the others count at its current value.
        if (Cache.getCache().isFromOOBE()) {
            return;
        }

        List<DataItemInfo> failedList = TransferDataCenter.get().getDataItemInfoFailedList();
        if (failedList == null || failedList.size() == 0) {
            return;
        }
        for (DataItemInfo info : failedList) {
            // Any APPS item with a non-empty file list sets 3. The loop never sets the value back
            // to 2, so the order of items has no effect.
            if (TaskID.RestoreTaskID.APPS.getValue() == info.getTaskID()) {
                List<DataItemFileInfo> infoList = info.getDataItemFileInfoList();
                if (infoList != null) {
                    if (infoList.size() > 0) {
                        unTransportInfo = 3;
                    }
                }
            }
        }
    }

    private void gotoOOBENextStep() {
        Intent it = new Intent();
        // Started by action string alone, so the system resolves the target from whichever app
        // declares that action.
        it.setAction("com.syteza.setupwizard.action.SET_PASSWORD");
        startActivity(it);
    }
}
