package com.syteza.clone.baselib.transfer.client.command.receive;

public interface AcceptController {

    /**
     * 接收发送来的文件
     *
     * @param taskId   taskId
     * @param fileHash 文件唯一标识
     */
    void accept(Integer taskId, String fileHash);

    /**
     * 拒绝接收发送来的文件
     *
     * @param taskId   taskId
     * @param fileHash 文件唯一标识
     */
    void reject(Integer taskId, String fileHash);

}
