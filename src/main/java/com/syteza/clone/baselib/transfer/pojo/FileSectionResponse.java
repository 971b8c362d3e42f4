/*
 * Builds the FileSection command from a FileInfo, taking its hash and a new list holding its
 * section entries. Because the list is copied, sections added to or removed from the FileInfo
 * afterwards do not change this response, though the entries themselves are shared.
 */
package com.syteza.clone.baselib.transfer.pojo;

import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.pojo.base.BaseRequest;
import com.syteza.clone.baselib.transfer.pojo.base.CommandTypeEnum;
import com.syteza.clone.baselib.transfer.pojo.param.FileSectionRequestParam;

import java.util.ArrayList;

/**
 * The receiver's answer to ContinueRequest: the sections it holds of the file.
 */
public class FileSectionResponse extends BaseRequest {
    private String fileHash;
    private FileSectionRequestParam data;

    public FileSectionResponse(FileInfo fileInfo) {
        setType(CommandTypeEnum.FileSection.ordinal());
        setM(CommandTypeEnum.FileSection.name());
        fileHash = fileInfo.getFileHash();
        data = new FileSectionRequestParam(new ArrayList<>(fileInfo.getFileSectionInfoList()));
    }

    public String getFileHash() {
        return fileHash;
    }

    public FileSectionRequestParam getData() {
        return data;
    }
}
