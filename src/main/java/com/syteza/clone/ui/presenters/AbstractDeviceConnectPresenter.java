/*
 * Base presenter for the connection screen. refreshConnectStatus forwards the integer connect
 * flag, and checkDataComplete forwards a bare notification, to every registered IDeviceConnectView
 * through callbackUI and forEach; the views interpret the flag.
 */
package com.syteza.clone.ui.presenters;

import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.frame.mvp.BasePresenter;

public abstract class AbstractDeviceConnectPresenter extends BasePresenter<IDeviceConnectView> {

    public AbstractDeviceConnectPresenter(BaseActivity context, IDeviceConnectView... views) {
        super(context, views);
    }

    /**
     * refreshConnectStatus 刷新连接状态
     *
     * @param deviceConnectFlag
     */
    public void refreshConnectStatus(int deviceConnectFlag) {
        callbackUI(() ->
                forEach(v -> v.refreshConnectStatus(deviceConnectFlag))
        );
    }

    /**
     * 校验数据是否传输完成
     */
    public void checkDataComplete() {
        callbackUI(() -> forEach(v -> v.checkDataComplete()));
    }

}
