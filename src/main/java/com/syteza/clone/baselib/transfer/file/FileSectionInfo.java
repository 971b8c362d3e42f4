/*
 * Holds one byte range of a file in transfer, how far that range has been sent, and whether it is
 * finished. FileInfo sums these to compute progress, and TransferInfo copies them into its JSON.
 */
package com.syteza.clone.baselib.transfer.file;

import com.google.gson.Gson;

/**
 * 文件分割后的文件片段
 */
public class FileSectionInfo {

    private final Long startIndex;

    /**
     * Inclusive last byte of the range, since FileInfo.getDoneProgress adds 1 to endIndex minus
     * startIndex.
     */
    private final Long endIndex;

    /**
     * Position reached so far. FileInfo.getProgress counts finishIndex minus startIndex as sent
     * bytes.
     */
    private Long finishIndex;

    private Boolean isDone;

    private Integer fileSectionCount;

    private String doneProgress;

    public FileSectionInfo(Long startIndex, Long endIndex, Long finishIndex, Boolean isDone) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.finishIndex = finishIndex;
        this.isDone = isDone;
    }

    /**
     * Leaves isDone null. It must be set before FileInfo.getDoneProgress runs, because that method
     * unboxes it.
     */
    public FileSectionInfo(Long startIndex, Long endIndex, Long finishIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.finishIndex = finishIndex;
    }

    public Long getStartIndex() {
        return startIndex;
    }

    public Long getEndIndex() {
        return endIndex;
    }

    public Long getFinishIndex() {
        return finishIndex;
    }

    public void setFinishIndex(Long finishIndex) {
        this.finishIndex = finishIndex;
    }

    public Boolean isDone() {
        return isDone;
    }

    public void setDone(Boolean done) {
        isDone = done;
    }

    public Integer getFileSectionCount() {
        return fileSectionCount;
    }

    public void setFileSectionCount(Integer fileSectionCount) {
        this.fileSectionCount = fileSectionCount;
    }

    public String getDoneProgress() {
        return doneProgress;
    }

    public void setDoneProgress(String doneProgress) {
        this.doneProgress = doneProgress;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
