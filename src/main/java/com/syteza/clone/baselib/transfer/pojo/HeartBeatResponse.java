package com.syteza.clone.baselib.transfer.pojo;

import com.syteza.clone.baselib.transfer.pojo.base.BaseRequest;
import com.syteza.clone.baselib.transfer.pojo.base.CommandTypeEnum;

/**
 * The receiver's answer to a heartbeat; value is its running receive task count (or a time).
 */
public class HeartBeatResponse extends BaseRequest {
    private Boolean success;
    private Long value;

    public HeartBeatResponse(Boolean success, Long value) {
        setType(CommandTypeEnum.HeartBeat.ordinal());
        setM(CommandTypeEnum.HeartBeat.name());
        this.success = success;
        this.value = value;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Long getValue() {
        return value;
    }
}
