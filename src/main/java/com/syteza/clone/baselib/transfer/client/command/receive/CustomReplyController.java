package com.syteza.clone.baselib.transfer.client.command.receive;

public interface CustomReplyController {

    /**
     * 回复发送方自定义发送来的指令
     *
     * @param tag     tag
     * @param message 内容
     */
    void reply(String tag, String message);

}
