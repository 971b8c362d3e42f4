package com.syteza.clone.baselib.transfer.pojo;

import com.syteza.clone.baselib.transfer.pojo.base.BaseRequest;
import com.syteza.clone.baselib.transfer.pojo.base.CommandTypeEnum;

/**
 * Sent by the sender while connected; the receiver answers each one.
 */
public class HeartBeatRequest extends BaseRequest {
    private long time;

    public HeartBeatRequest() {
        setType(CommandTypeEnum.HeartBeat.ordinal());
        setM(CommandTypeEnum.HeartBeat.name());
        time = System.currentTimeMillis();
    }

    public long getTime() {
        return time;
    }
}
