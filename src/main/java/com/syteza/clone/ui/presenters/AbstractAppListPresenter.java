/*
 * Base presenter for a list of file entries: onDataInit hands callbackUI a lambda that passes the
 * same list object, unchanged, to every registered IAppListView through forEach.
 */
package com.syteza.clone.ui.presenters;

import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.frame.mvp.BasePresenter;

import java.util.List;

public abstract class AbstractAppListPresenter extends BasePresenter<IAppListView> {

    public AbstractAppListPresenter(BaseActivity context, IAppListView... views) {
        super(context, views);
    }


    /**
     * 初始化数据
     *
     * @param dataItemFileInfoList dataItemFileInfoList
     */
    public void onDataInit(List<DataItemFileInfo> dataItemFileInfoList) {
        callbackUI(() -> forEach(v -> v.onDataInit(dataItemFileInfoList)));
    }
}
