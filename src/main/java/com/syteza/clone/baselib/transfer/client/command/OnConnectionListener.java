/*
 * Listener notified of each connection result and of a connection that drops after first
 * connecting successfully.
 */
package com.syteza.clone.baselib.transfer.client.command;

public interface OnConnectionListener {

    /**
     * 连接结果,reconnect:是否自动重连
     */
    void onConnection(Boolean result, Boolean reconnect, int autoReconnectCount);


    /**
     * 连接被断开(初始连接成功后，连接被断开)
     */
    void onConnectionInterrupted();

}
