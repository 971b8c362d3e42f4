/*
 * Builds the SendFile command from a FileInfo and the sender's command port. The original path,
 * file name and save path go through EncryptDecryptUtils.encrypt before entering the param object.
 * The task id, size, times, hash and resend flag are passed as they are.
 */
package com.syteza.clone.baselib.transfer.pojo;

import com.syteza.clone.baselib.transfer.EncryptDecryptUtils;
import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.pojo.base.BaseRequest;
import com.syteza.clone.baselib.transfer.pojo.base.CommandTypeEnum;
import com.syteza.clone.baselib.transfer.pojo.param.SendFileRequestParam;

/**
 * Offers one file to the receiver, which accepts or rejects it.
 */
public class SendFileRequest extends BaseRequest {
    private SendFileRequestParam data;

    /**
     * fileInfo must not be null; each of its getters is called once, here.
     */
    public SendFileRequest(FileInfo fileInfo, Integer commandPort) {
        setType(CommandTypeEnum.SendFile.ordinal());
        setM(CommandTypeEnum.SendFile.name());
        data = new SendFileRequestParam(fileInfo.getTaskId(),
                EncryptDecryptUtils.encrypt(fileInfo.getOrgPath()),
                EncryptDecryptUtils.encrypt(fileInfo.getFileName()),
                EncryptDecryptUtils.encrypt(fileInfo.getSavePath()),
                fileInfo.getFileSize(), fileInfo.getLastModifiedTime(), fileInfo.getCreateTime(),
                fileInfo.getFileHash(), fileInfo.isResend(), commandPort);
    }

    public SendFileRequestParam getData() {
        return data;
    }
}
