package com.syteza.clone.baselib.transfer.pojo.base;

/**
 * 精简 Type，意义同 m，但类型为枚举型，方便判断
 */
public enum CommandTypeEnum {
    Auth, // Client 鉴定请求
    HeartBeat, //心跳
    SendFile, // 文件发送请求
    Accept, // 发送接收文件回复
    Continue, // 从上次暂停的地方继续发送
    FileSection,
    ReplyFileDone,//对方接收完整文件后回复
    ReplyFileSectionDone,//对方接收完成一个文件片段后回复
    Custom;

    /**
     * The ordinal is the value carried in messages, so new constants must go at the end. An
     * unknown value returns null.
     */
    public static CommandTypeEnum fromValue(int value) {
        for (CommandTypeEnum type : CommandTypeEnum.values()) {
            if (type.ordinal() == value) {
                return type;
            }
        }
        return null;
    }
}
