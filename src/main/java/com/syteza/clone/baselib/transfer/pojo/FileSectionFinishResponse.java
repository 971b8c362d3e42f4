/*
 * Builds the ReplyFileSectionDone command for one section of a file. The file hash and success
 * flag sit on the command, while the section's start, end and finish indexes are read from the
 * FileSectionInfo into the param object.
 */
package com.syteza.clone.baselib.transfer.pojo;

import com.syteza.clone.baselib.transfer.file.FileSectionInfo;
import com.syteza.clone.baselib.transfer.pojo.base.BaseRequest;
import com.syteza.clone.baselib.transfer.pojo.base.CommandTypeEnum;
import com.syteza.clone.baselib.transfer.pojo.param.FileSectionFinishResponseParam;

/**
 * Tells the sender that one section of a file arrived, so a later resume can skip it.
 */
public class FileSectionFinishResponse extends BaseRequest {
    private String fileHash;
    private Boolean success;
    private FileSectionFinishResponseParam data;

    public FileSectionFinishResponse(String fileHash, FileSectionInfo sectionInfo, Boolean success) {
        setType(CommandTypeEnum.ReplyFileSectionDone.ordinal());
        setM(CommandTypeEnum.ReplyFileSectionDone.name());
        this.fileHash = fileHash;
        this.success = success;
        // sectionInfo must not be null, because its getters are called here after the hash and
        // flag are already set.
        data = new FileSectionFinishResponseParam(sectionInfo.getStartIndex(), sectionInfo.getEndIndex(),
                sectionInfo.getFinishIndex());
    }

    public String getFileHash() {
        return fileHash;
    }

    public Boolean getSuccess() {
        return success;
    }

    public FileSectionFinishResponseParam getData() {
        return data;
    }
}
