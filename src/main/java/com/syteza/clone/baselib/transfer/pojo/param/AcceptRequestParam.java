/*
 * Reply parameters for an offered file: the task and file hash it concerns, whether the receiver
 * accepts it, and the port to send on. toString serializes it with Gson.
 */
package com.syteza.clone.baselib.transfer.pojo.param;

import com.google.gson.Gson;

public class AcceptRequestParam {
    /**
     * Fields are boxed and may be null, and default Gson omits null fields from toString.
     */
    private Integer taskId;
    private String fileHash;
    private Boolean isAccept;
    private Integer sendPort;

    public AcceptRequestParam(Integer taskId, String fileHash, Boolean isAccept, Integer sendPort) {
        this.taskId = taskId;
        this.fileHash = fileHash;
        this.isAccept = isAccept;
        this.sendPort = sendPort;
    }

    public Integer getTaskId() {
        return taskId;
    }

    public void setTaskId(Integer taskId) {
        this.taskId = taskId;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    /**
     * Gson keys on field names, so the JSON key is isAccept even though these accessors drop the
     * prefix.
     */
    public Boolean getAccept() {
        return isAccept;
    }

    public void setAccept(Boolean accept) {
        isAccept = accept;
    }

    public Integer getSendPort() {
        return sendPort;
    }

    public void setSendPort(Integer sendPort) {
        this.sendPort = sendPort;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
