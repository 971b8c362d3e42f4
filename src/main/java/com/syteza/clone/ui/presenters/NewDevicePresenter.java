/*
 * Starts the IDeviceConnect server and forwards its callback to the views as onStartConnect. It
 * also manages one progress dialog shown while the hotspot is being created.
 */
package com.syteza.clone.ui.presenters;

import android.view.View;

import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.contracts.IDeviceConnect;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.R;

import zui.app.ProgressDialogX;

public class NewDevicePresenter extends AbstractNewDevicePresenter {
    private static final String TAG = "NewDevicePresenter";
    private ProgressDialogX progressDialogX;

    public NewDevicePresenter(BaseActivity context, INewDeviceView... views) {
        super(context, views);
    }

    /**
     * 1.创建服务端
     * 2.等待客户端连接
     */
    public void createServer() {
        // Passes 8000 with a callback that relays to the views' onStartConnect.
        AppGlobal.getInstance().getApi(IDeviceConnect.class).startServer(() -> {
            onStartConnect();
        }, 8000);
    }

    public void showCreateHotspot() {
        // Skips the dialog when the activity is finishing or destroyed, since a dialog needs a
        // live window.
        if (context.isFinishing() || context.isDestroyed()) {
            return;
        }

        // Prevents a second dialog while one is already showing.
        if (progressDialogX != null && progressDialogX.isShowing()) {
            return;
        }
        progressDialogX = new ProgressDialogX(context);
        progressDialogX.setProgressStyle(0);
        progressDialogX.setMessage(R.string.wifi_notification_message);
        progressDialogX.show();
        //OOBE界面隐藏NavigationBar
        if (Cache.getCache().isFromOOBE()) {
            // Set after show() so the flags reach the shown window; the navigation bar stays
            // hidden in sticky immersive mode.
            progressDialogX.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Does nothing when no dialog exists or it is already closed.
     */
    public void dismiss() {
        if (progressDialogX != null && progressDialogX.isShowing()) {
            progressDialogX.dismiss();
        }
    }
}
