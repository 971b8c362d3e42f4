/*
 * Carries ten boxed values set once by the constructor and then only read, so any of them may be
 * null and a changed offer needs a new object.
 */
package com.syteza.clone.baselib.transfer.pojo.param;

/**
 * One file offered to the receiver. The paths and the name travel encrypted.
 */
public class SendFileRequestParam {
    private Integer taskId;
    private String orgPath;
    private String fileName;
    private String savePath;
    private Long fileSize;
    private Long lastModified;
    private Long createTime;
    private String fileHash;
    private Boolean resend;
    /**
     * commandPort is an Integer, so an absent port is null rather than 0.
     */
    private Integer commandPort;

    /**
     * Arguments follow field order; fileSize, lastModified and createTime are all Long, and
     * orgPath, fileName, savePath and fileHash are all String, so a swap among them compiles
     * unnoticed.
     */
    public SendFileRequestParam(Integer taskId, String orgPath, String fileName, String savePath, Long fileSize,
                                Long lastModified, Long createTime, String fileHash, Boolean resend, Integer commandPort) {
        this.taskId = taskId;
        this.orgPath = orgPath;
        this.fileName = fileName;
        this.savePath = savePath;
        this.fileSize = fileSize;
        this.lastModified = lastModified;
        this.createTime = createTime;
        this.fileHash = fileHash;
        this.resend = resend;
        this.commandPort = commandPort;
    }

    public Integer getTaskId() {
        return taskId;
    }

    public String getOrgPath() {
        return orgPath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSavePath() {
        return savePath;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public String getFileHash() {
        return fileHash;
    }

    public Boolean getResend() {
        return resend;
    }

    public Integer getCommandPort() {
        return commandPort;
    }
}
