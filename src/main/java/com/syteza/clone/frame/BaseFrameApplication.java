/*
 * Base Application that creates AppGlobal in onCreate before calling the subclass's loadApi to
 * register APIs.
 */
package com.syteza.clone.frame;

import android.app.Application;

/**
 * 基础Application类
 */
public abstract class BaseFrameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppGlobal.create(BaseFrameApplication.this);
        loadApi();
    }

    protected abstract void loadApi();
}
