/*
 * Builds a Custom command tagged tag_sender_done that carries a time stamp chosen by the caller.
 * Unlike HeartBeatRequest, the constructor does not read the clock.
 */
package com.syteza.clone.baselib.transfer.pojo;

import com.syteza.clone.baselib.transfer.pojo.base.BaseCustomRequest;
import com.syteza.clone.baselib.transfer.pojo.base.CommandTypeEnum;

/**
 * Tells the receiver that the sender has sent everything.
 */
public class SenderDoneRequest extends BaseCustomRequest {
    public static final String TAG_SENDER_DONE = "tag_sender_done";
    private long timeStamp;

    public SenderDoneRequest(long timeStamp) {
        setType(CommandTypeEnum.Custom.ordinal());
        setM(CommandTypeEnum.Custom.name());
        setTag(TAG_SENDER_DONE);
        this.timeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
