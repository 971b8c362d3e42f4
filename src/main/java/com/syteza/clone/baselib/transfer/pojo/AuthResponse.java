package com.syteza.clone.baselib.transfer.pojo;

import com.syteza.clone.baselib.transfer.pojo.base.BaseRequest;
import com.syteza.clone.baselib.transfer.pojo.base.CommandTypeEnum;
import com.syteza.clone.baselib.transfer.pojo.param.AuthResponseParam;

/**
 * The receiver's answer to AuthRequest: an AuthResponseCode, the token and union uid, and on
 * success a JSON text describing the receiving device.
 */
public class AuthResponse extends BaseRequest {
    private int code;
    private AuthResponseParam data;
    private String json;

    public AuthResponse(int code, String token, String unionUid) {
        setType(CommandTypeEnum.Auth.ordinal());
        setM(CommandTypeEnum.Auth.name());
        this.code = code;
        this.data = new AuthResponseParam(token, unionUid);
    }

    public int getCode() {
        return code;
    }

    public AuthResponseParam getData() {
        return data;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
