/*
 * Builds a Custom command, tagged tag_file_send_failed, that names a failed file by task id and
 * hash. Unlike the response classes, these fields sit on the command itself rather than in a param
 * object, and they have no setters.
 */
package com.syteza.clone.baselib.transfer.pojo;

import com.syteza.clone.baselib.transfer.pojo.base.BaseCustomRequest;
import com.syteza.clone.baselib.transfer.pojo.base.CommandTypeEnum;

/**
 * Tells the receiver that a file of a task will not come.
 */
public class FileSendFailedRequest extends BaseCustomRequest {
    public static final String TAG_FILE_SEND_FAILED = "tag_file_send_failed";
    private int taskId;
    private String fileHash;

    public FileSendFailedRequest(int taskId, String fileHash) {
        setType(CommandTypeEnum.Custom.ordinal());
        setM(CommandTypeEnum.Custom.name());
        setTag(TAG_FILE_SEND_FAILED);
        this.taskId = taskId;
        this.fileHash = fileHash;
    }

    public int getTaskId() {
        return taskId;
    }

    public String getFileHash() {
        return fileHash;
    }
}
