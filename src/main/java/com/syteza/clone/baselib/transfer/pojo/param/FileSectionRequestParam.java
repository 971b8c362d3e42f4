package com.syteza.clone.baselib.transfer.pojo.param;

import com.syteza.clone.baselib.transfer.file.FileSectionInfo;

import java.util.List;

/**
 * The sections of a file the receiver holds, with how far each got.
 */
public class FileSectionRequestParam {
    private List<FileSectionInfo> sections;

    public FileSectionRequestParam(List<FileSectionInfo> sections) {
        this.sections = sections;
    }

    public List<FileSectionInfo> getSections() {
        return sections;
    }
}
