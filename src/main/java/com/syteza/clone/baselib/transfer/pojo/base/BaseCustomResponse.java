package com.syteza.clone.baselib.transfer.pojo.base;

/**
 * The receiver's reply to a Custom command: the command's tag and a message.
 */
public class BaseCustomResponse extends BaseCustomRequest {
    private String msg;

    public BaseCustomResponse(String tag, String msg) {
        setType(CommandTypeEnum.Custom.ordinal());
        setM(CommandTypeEnum.Custom.name());
        setTag(tag);
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
