/*
 * Base presenter for the receiving side. onDataInit and onDataRestoreCompleted send a bare
 * notification to every registered IDataReceiveView through callbackUI and forEach. The abstract
 * methods leave listing, receiving, restoring, cancelling and recording counts or status to the
 * subclass.
 */
package com.syteza.clone.ui.presenters;

import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.frame.mvp.BasePresenter;

public abstract class AbstractDataReceivePresenter extends BasePresenter<IDataReceiveView> {


    public AbstractDataReceivePresenter(BaseActivity context, IDataReceiveView... views) {
        super(context, views);
    }

    /**
     * 初始化数据
     */
    public void onDataInit() {
        callbackUI(() -> forEach(v -> v.onDataInit()));
    }

    /**
     * 数据恢复完成
     */
    public void onDataRestoreCompleted() {
        callbackUI(() -> forEach(v -> v.onDataRestoreCompleted()));
    }

    public abstract void getDataList();

    public abstract void doReceive();

    public abstract void doRestore();

    public abstract void cancelTasks();

    public abstract void markBigDataCount();

    public abstract void markBigDataStatus(String status);
}
