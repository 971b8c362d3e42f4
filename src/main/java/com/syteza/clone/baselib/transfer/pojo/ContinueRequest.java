package com.syteza.clone.baselib.transfer.pojo;

import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.pojo.base.BaseRequest;
import com.syteza.clone.baselib.transfer.pojo.base.CommandTypeEnum;
import com.syteza.clone.baselib.transfer.pojo.param.ContinueRequestParam;

/**
 * Asks for the sections of a file the receiver holds, to go on sending it.
 */
public class ContinueRequest extends BaseRequest {
    private ContinueRequestParam data;

    public ContinueRequest(FileInfo fileInfo) {
        setType(CommandTypeEnum.Continue.ordinal());
        setM(CommandTypeEnum.Continue.name());
        data = new ContinueRequestParam(fileInfo.getFileHash());
    }

    public ContinueRequestParam getData() {
        return data;
    }
}
