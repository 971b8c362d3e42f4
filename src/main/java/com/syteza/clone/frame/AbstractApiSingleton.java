/*
 * Base for API implementations that ApiContainer builds reflectively through a constructor taking
 * the application Context.
 */
package com.syteza.clone.frame;

import android.content.Context;

/**
 * api抽象
 *
 */
public abstract class AbstractApiSingleton {

    protected final Context appContext;

    public AbstractApiSingleton(Context appContext) {
        this.appContext = appContext;
    }
}
