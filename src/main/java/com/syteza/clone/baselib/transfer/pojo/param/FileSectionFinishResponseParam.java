/*
 * Holds three boxed indexes of one file section, start, end and finish, set once by the
 * constructor and then only read; it checks neither null nor their order.
 */
package com.syteza.clone.baselib.transfer.pojo.param;

public class FileSectionFinishResponseParam {
    private Long startIndex;
    private Long endIndex;
    private Long finishIndex;

    public FileSectionFinishResponseParam(Long startIndex, Long endIndex, Long finishIndex) {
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
}
