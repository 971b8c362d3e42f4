/*
 * Builds the ReplyFileDone command for one file. The success flag sits on the command itself,
 * while the task id and file hash go into the param object. There are no setters, so the values
 * are fixed at construction.
 */
package com.syteza.clone.baselib.transfer.pojo;

import com.syteza.clone.baselib.transfer.pojo.base.BaseRequest;
import com.syteza.clone.baselib.transfer.pojo.base.CommandTypeEnum;
import com.syteza.clone.baselib.transfer.pojo.param.FileFinishResponseParam;

/**
 * Tells the sender that a whole file arrived, or failed.
 */
public class FileFinishResponse extends BaseRequest {
    private Boolean success;
    private FileFinishResponseParam data;

    public FileFinishResponse(Integer taskId, String fileHash, Boolean success) {
        setType(CommandTypeEnum.ReplyFileDone.ordinal());
        setM(CommandTypeEnum.ReplyFileDone.name());
        this.success = success;
        data = new FileFinishResponseParam(taskId, fileHash);
    }

    public Boolean getSuccess() {
        return success;
    }

    public FileFinishResponseParam getData() {
        return data;
    }
}
