/*
 * Runnable carrying a name; its run() only logs that name through TransferLog, so subclasses
 * supply their work by overriding it.
 */
package com.syteza.clone.baselib.transfer;

import com.syteza.clone.baselib.transfer.utils.TransferLog;

public abstract class BaseRunnableWithName implements Runnable {
    private final String name;

    public BaseRunnableWithName(String name) {
        this.name = name;
    }

    @Override
    public void run() {
        TransferLog.d("RunnableWithName:" + this.name);
    }
}
