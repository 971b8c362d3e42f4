/*
 * Carries one file section's transfer state as JSON: the save path, the whole-file hash, a hash
 * for the section, and the section's range, position, section count and progress string. The
 * constructor copies the section fields out of a FileSectionInfo. toString and json2Model convert
 * to and from JSON with Gson, so the field names are the JSON keys on both ends.
 */
package com.syteza.clone.baselib.transfer.pojo;

import com.google.gson.Gson;
import com.syteza.clone.baselib.transfer.file.FileSectionInfo;

public class TransferInfo {

    private String savePath;

    private String fileHash;

    private Long startIndex;

    private Long endIndex;

    private Long finishIndex;

    private Integer fileSectionCount;

    private String doneProgress;

    private String sectionHash;

    /**
     * Values are copied at call time, so later setFinishIndex calls on the FileSectionInfo do not
     * reach this object. The section's isDone flag is not carried over.
     */
    public TransferInfo(String savePath, String fileHash, String sectionHash, FileSectionInfo fileSectionInfo) {
        this.savePath = savePath;
        this.fileHash = fileHash;
        this.startIndex = fileSectionInfo.getStartIndex();
        this.endIndex = fileSectionInfo.getEndIndex();
        this.finishIndex = fileSectionInfo.getFinishIndex();
        this.fileSectionCount = fileSectionInfo.getFileSectionCount();
        this.doneProgress = fileSectionInfo.getDoneProgress();
        this.sectionHash = sectionHash;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public Long getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Long startIndex) {
        this.startIndex = startIndex;
    }

    public Long getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(Long endIndex) {
        this.endIndex = endIndex;
    }

    public Long getFinishIndex() {
        return finishIndex;
    }

    public void setFinishIndex(Long finishIndex) {
        this.finishIndex = finishIndex;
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

    public String getSectionHash() {
        return sectionHash;
    }

    public void setSectionHash(String sectionHash) {
        this.sectionHash = sectionHash;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Gson leaves any field missing from the JSON as null, and malformed input throws
     * JsonSyntaxException.
     */
    public static TransferInfo json2Model(String json) {
        return new Gson().fromJson(json, TransferInfo.class);
    }

}
