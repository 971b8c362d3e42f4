/*
 * Builds the Accept command. Its type is the ordinal of CommandTypeEnum.Accept, so reordering that
 * enum changes the number sent. The task id, file hash, accept flag and data port go into one
 * param object.
 */
package com.syteza.clone.baselib.transfer.pojo;

import com.syteza.clone.baselib.transfer.pojo.base.BaseRequest;
import com.syteza.clone.baselib.transfer.pojo.base.CommandTypeEnum;
import com.syteza.clone.baselib.transfer.pojo.param.AcceptRequestParam;

/**
 * The receiver's answer to SendFileRequest, with the port that takes the file's data.
 */
public class AcceptResponse extends BaseRequest {
    private AcceptRequestParam data;

    public AcceptResponse(Integer taskId, String fileHash, Boolean accept, Integer sendPort) {
        setType(CommandTypeEnum.Accept.ordinal());
        setM(CommandTypeEnum.Accept.name());
        data = new AcceptRequestParam(taskId, fileHash, accept, sendPort);
    }

    public AcceptRequestParam getData() {
        return data;
    }
}
