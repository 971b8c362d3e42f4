/*
 * Acts as the sending side's presenter and starts the file transfer with a timed fallback.
 * transportDataItem registers a start callback with IDeviceConnect and posts a delayed message to
 * a handler on the main looper. If the callback runs first, it removes that message and starts the
 * send service. If the delay expires first, the handler sends a PrepareSendFileRequest to the
 * cached server host. The continue-send callback can be registered or cleared separately, and a
 * disconnect drops any pending handler messages.
 */
package com.syteza.clone.ui.presenters;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.mmkv.MMKV;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.TransferManager;
import com.syteza.clone.baselib.transfer.pojo.PrepareSendFileRequest;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.contracts.IDeviceConnect;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.data.DataUtils;
import com.syteza.clone.ui.service.DataSendReceiveRestoreService;

import java.lang.ref.WeakReference;

public class DataSendPresenter extends AbstractDataSendPresenter {
    private static final String TAG = "DataSendPresenter";

    public DataSendPresenter(BaseActivity context, IDataSendView... views) {
        super(context, views);
        // The handler is stored in a static field, so each new presenter replaces the one used by
        // all instances. Its weak reference does not keep the presenter alive.
        sendFileHandler = new SendFileHandle(this);
    }


    @Override
    public void getDataList() {
        onDataInit();
    }


    @Override
    public void transportDataItem() {
        AppGlobal.getInstance().getApi(IDeviceConnect.class)
                .startSendFile(this::realTransportDataItem);
        // For example, if the start callback has not fired within WAIT_DELAY (100 ms),
        // MSG_TYPE_WAIT_SEND_DATA is delivered and handleWaitSendingMsg sends the prepare request.
        sendFileHandler.sendEmptyMessageDelayed(MSG_TYPE_WAIT_SEND_DATA, WAIT_DELAY);
    }

    private void realTransportDataItem() {
        // This cancels the fallback only while it is still pending. If the 100 ms has already
        // passed, the prepare request has already been sent.
        sendFileHandler.removeMessages(MSG_TYPE_WAIT_SEND_DATA);
        DataSendReceiveRestoreService.startActionSend();
    }

    @Override
    public void clearContinueSendFileCallback() {
        // Passing null clears any previously registered continue callback.
        AppGlobal.getInstance().getApi(IDeviceConnect.class)
                .continueSendFile(null);
    }

    @Override
    public void continueSendFileCallback() {
        AppGlobal.getInstance().getApi(IDeviceConnect.class)
                .continueSendFile(this::continueSendFile);
    }

    private void continueSendFile() {
        DataSendReceiveRestoreService.startActionSend();
    }

    @Override
    public void clearWhenDisconnect() {
        if (sendFileHandler != null) {
            ZLog.d(TAG, "clearWhenDisconnect");
            // Passing null removes every pending message and callback, including the 100 ms
            // fallback.
            sendFileHandler.removeCallbacksAndMessages(null);
        }
    }

    private void handleWaitSendingMsg() {
        // The request is sent as its toString form to the host address held in Cache.
        PrepareSendFileRequest request = new PrepareSendFileRequest();
        TransferManager.getTransferManager(context)
                .doSendBusinessCommand(Cache.getCache().getServerHostAddress(), request.toString());
    }


    @Override
    public void markBigDataStatus(String status) {

        DataUtils.getInstance(context).sendAppData(null, "ZLC105",
                new DataUtils.KeyValue("starttime", "" + MMKV.defaultMMKV().getLong("starttime", System.currentTimeMillis())),
                new DataUtils.KeyValue("endtime", "" + System.currentTimeMillis()),
                new DataUtils.KeyValue("status", status)

        );
    }

    public static class SendFileHandle extends Handler {
        private final WeakReference<DataSendPresenter> weakReference;

        public SendFileHandle(DataSendPresenter dataSendPresenter) {
            // Bound to the main looper, so handleWaitSendingMsg always runs on the main thread.
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(dataSendPresenter);
        }

        @Override
        public void handleMessage(Message msg) {
            // The message is dropped if it is a different type or if the presenter has already
            // been garbage-collected.
            if ((msg.what == MSG_TYPE_WAIT_SEND_DATA) && (weakReference.get() != null)) {
                weakReference.get().handleWaitSendingMsg();
            }
        }
    }

    public static SendFileHandle sendFileHandler;
    public static final int MSG_TYPE_WAIT_SEND_DATA = 9;
    public static final long WAIT_DELAY = 100L;
}
