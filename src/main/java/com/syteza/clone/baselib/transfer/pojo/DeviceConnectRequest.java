/*
 * Builds a Custom command marked by the tag tag_device_connect. The constructor does not set the
 * ip, which stays null until setIp is called.
 */
package com.syteza.clone.baselib.transfer.pojo;

import com.syteza.clone.baselib.transfer.pojo.base.BaseCustomRequest;
import com.syteza.clone.baselib.transfer.pojo.base.CommandTypeEnum;

/**
 * The sender's handshake after authenticating, naming its own address.
 */
public class DeviceConnectRequest extends BaseCustomRequest {
    public static final String TAG_DEVICE_CONNECT = "tag_device_connect";
    private String ip;

    public DeviceConnectRequest() {
        setType(CommandTypeEnum.Custom.ordinal());
        setM(CommandTypeEnum.Custom.name());
        setTag(TAG_DEVICE_CONNECT);
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
