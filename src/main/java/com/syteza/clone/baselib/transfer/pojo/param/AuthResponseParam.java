/*
 * Holds the token and unionUid returned after authentication. toString serializes them to JSON
 * through Gson, using the field names as keys.
 */
package com.syteza.clone.baselib.transfer.pojo.param;

import com.google.gson.Gson;

public class AuthResponseParam {
    private String token;
    private String unionUid;

    public AuthResponseParam(String token, String unionUid) {
        this.token = token;
        this.unionUid = unionUid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUnionUid() {
        return unionUid;
    }

    public void setUnionUid(String unionUid) {
        this.unionUid = unionUid;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
