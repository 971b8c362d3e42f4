package com.syteza.clone.baselib.transfer.pojo.param;

/**
 * Asks the receiver which sections of a file it already holds.
 */
public class ContinueRequestParam {
    private String fileHash;

    public ContinueRequestParam(String fileHash) {
        this.fileHash = fileHash;
    }

    public String getFileHash() {
        return fileHash;
    }
}
