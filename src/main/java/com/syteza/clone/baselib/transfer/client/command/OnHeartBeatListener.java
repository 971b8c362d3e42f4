/*
 * Listener that receives the measured heartbeat delay together with a needReback flag.
 */
package com.syteza.clone.baselib.transfer.client.command;

public interface OnHeartBeatListener {

    /**
     * 心跳连接延迟
     */
    void onHeartBeatResult(Long delay, Boolean needReback);

}
