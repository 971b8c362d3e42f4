/*
 * Builds the Auth command around the caller's param object, which is stored as given. The type and
 * name come from CommandTypeEnum.Auth's ordinal and name.
 */
package com.syteza.clone.baselib.transfer.pojo;

import com.syteza.clone.baselib.transfer.pojo.base.BaseRequest;
import com.syteza.clone.baselib.transfer.pojo.base.CommandTypeEnum;
import com.syteza.clone.baselib.transfer.pojo.param.AuthRequestParam;

/**
 * The sender's first command after connecting.
 */
public class AuthRequest extends BaseRequest {
    private AuthRequestParam data;

    public AuthRequest(AuthRequestParam data) {
        setType(CommandTypeEnum.Auth.ordinal());
        setM(CommandTypeEnum.Auth.name());
        this.data = data;
    }

    public AuthRequestParam getData() {
        return data;
    }
}
