/*
 * Callback that subclasses implement to receive a custom reply string.
 */
package com.syteza.clone.baselib.transfer;

public abstract class BaseOnServerListener {
    public abstract void onReceiveCustomReply(String response);
}
