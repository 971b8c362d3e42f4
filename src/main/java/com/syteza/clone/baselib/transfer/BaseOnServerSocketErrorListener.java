/*
 * Callback that reports command socket server errors apart from file socket server errors.
 */
package com.syteza.clone.baselib.transfer;

public abstract class BaseOnServerSocketErrorListener {
    public abstract void onCommandSocketServerError(Exception ex);

    public abstract void onFileSocketServerError(Exception ex);
}
