/*
 * Base presenter whose only event, onStartConnect, is forwarded through callbackUI and forEach to
 * every registered INewDeviceView.
 */
package com.syteza.clone.ui.presenters;

import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.frame.mvp.BasePresenter;

public abstract class AbstractNewDevicePresenter extends BasePresenter<INewDeviceView> {


    public AbstractNewDevicePresenter(BaseActivity context, INewDeviceView... views) {
        super(context, views);
    }


    /**
     * onStartConnect 开始连接
     */
    public void onStartConnect() {
        callbackUI(() ->
                forEach(v -> v.onStartConnect())
        );
    }

}
