/*
 * Builds the custom command that announces an upcoming file send, identified by a fixed tag.
 */
package com.syteza.clone.baselib.transfer.pojo;

import com.google.gson.Gson;
import com.syteza.clone.baselib.transfer.pojo.base.BaseCustomRequest;
import com.syteza.clone.baselib.transfer.pojo.base.CommandTypeEnum;

/**
 * 准备发送文件的自定义请求
 */
public class PrepareSendFileRequest extends BaseCustomRequest {

    public static final String TAG_PREPARE_SEND_FILE_REQUEST = "tag_prepare_send_file";

    public PrepareSendFileRequest() {
        // type is Custom's ordinal, 8, which CommandTypeEnum.fromValue maps back to Custom.
        setType(CommandTypeEnum.Custom.ordinal());
        setM(CommandTypeEnum.Custom.name());
        setTag(TAG_PREPARE_SEND_FILE_REQUEST);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
