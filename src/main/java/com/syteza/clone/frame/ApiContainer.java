/*
 * Lazily creates and caches one instance of a given AbstractApiSingleton subclass per container,
 * in a volatile field. getInstance builds it directly when called on the main looper thread. From
 * any other thread it submits the creation to Executors.MAIN_EXECUTOR and blocks on get() until
 * the task finishes. newInstance needs a public constructor taking a single Context; on any
 * failure it logs and yields null, which getInstance returns and retries on the next call.
 */
package com.syteza.clone.frame;

import android.content.Context;
import android.os.Looper;

import com.syteza.clone.baselib.Executors;
import com.syteza.clone.baselib.ZLog;

import java.util.concurrent.ExecutionException;

/**
 * api创建工具
 *
 */
public class ApiContainer {
    private static final String TAG = "ApiContainer";

    private final Context appContext;
    private final Class<? extends AbstractApiSingleton> apiProvider;
    private volatile AbstractApiSingleton apiInstance;

    public ApiContainer(Context appContext, Class<? extends AbstractApiSingleton> apiProvider) {
        this.appContext = appContext;
        this.apiProvider = apiProvider;
    }

    public AbstractApiSingleton getInstance() {
        if (this.apiInstance == null) {
            Looper myLooper = Looper.myLooper();
            Looper mainLooper = Looper.getMainLooper();
            boolean equals = myLooper == mainLooper;
            if (equals) {
                this.apiInstance = newInstance(this.apiProvider);
            } else {
                try {
                    // 在主线程上创建实例并等待完成
                    Executors.MAIN_EXECUTOR
                            .submit(() -> {
                                // Checked again inside the task because an earlier submitted task
                                // may already have filled the field before this one runs.
                                if (apiInstance == null) {
                                    apiInstance = newInstance(apiProvider);
                                }
                                return apiInstance;
                            }).get();
                } catch (ExecutionException | InterruptedException e) {
                    // A failed or interrupted wait is only logged, so the method may return null
                    // here.
                    ZLog.e(TAG, e.getMessage());
                }
            }
        }
        return this.apiInstance;
    }

    private AbstractApiSingleton newInstance(Class<?> clazz) {
        AbstractApiSingleton instance = null;
        try {
            instance = (AbstractApiSingleton) clazz
                    .getConstructor(Context.class)
                    .newInstance(this.appContext);
        } catch (Exception e) {
            ZLog.e(TAG, e.getMessage());
        }
        return instance;
    }
}
