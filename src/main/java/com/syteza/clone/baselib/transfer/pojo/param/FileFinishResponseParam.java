/*
 * Pairs a task id with a file hash, both set once by the constructor and then only read; either
 * may be null.
 */
package com.syteza.clone.baselib.transfer.pojo.param;

public class FileFinishResponseParam {
    private Integer taskId;
    private String fileHash;

    public FileFinishResponseParam(Integer taskId, String fileHash) {
        this.taskId = taskId;
        this.fileHash = fileHash;
    }

    public Integer getTaskId() {
        return taskId;
    }

    public String getFileHash() {
        return fileHash;
    }
}
