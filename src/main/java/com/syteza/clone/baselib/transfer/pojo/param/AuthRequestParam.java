/*
 * Immutable holder of five strings, set once through the constructor and read through getters
 * only; with no setters, changing any value needs a new object, and a null argument is stored as
 * is.
 */
package com.syteza.clone.baselib.transfer.pojo.param;

/**
 * What the sender tells about itself when it authenticates.
 */
public class AuthRequestParam {
    private String clientIp;
    private String uid;
    private String version;
    private String diveceName;
    private String diveceType;

    /**
     * Arguments follow field order; all five are String, so a swap among them compiles unnoticed.
     */
    public AuthRequestParam(String clientIp, String uid, String version, String diveceName, String diveceType) {
        this.clientIp = clientIp;
        this.uid = uid;
        this.version = version;
        this.diveceName = diveceName;
        this.diveceType = diveceType;
    }

    public String getClientIp() {
        return clientIp;
    }

    public String getUid() {
        return uid;
    }

    public String getVersion() {
        return version;
    }

    public String getDiveceName() {
        return diveceName;
    }

    public String getDiveceType() {
        return diveceType;
    }
}
