/*
 * Base presenter for the result screen: onDataInit passes the item list and the total-time string,
 * both unchanged, to every registered IDataSuccessFailedView through callbackUI and forEach.
 */
package com.syteza.clone.ui.presenters;

import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.frame.mvp.BasePresenter;

import java.util.List;

public abstract class AbstractDataSuccessFailedPresenter extends BasePresenter<IDataSuccessFailedView> {


    public AbstractDataSuccessFailedPresenter(BaseActivity context, IDataSuccessFailedView... views) {
        super(context, views);
    }


    /**
     * 初始化数据
     *
     * @param successFailItems successFailItems
     * @param totalTime
     */
    public void onDataInit(List<DataItemInfo> successFailItems, String totalTime) {
        callbackUI(() -> forEach(v -> v.onDataInit(successFailItems, totalTime)));
    }
}
