/*
 * Callback contract that takes a received heartbeat response and handles it.
 */
package com.syteza.clone.baselib.transfer.client.command;

import com.syteza.clone.baselib.transfer.pojo.HeartBeatResponse;

public interface CommandHeartBeatHandle {

    void receiveHeartBeatAndHandle(HeartBeatResponse response);

}
