/*
 * Mutable holder for five string fields, each with a getter and a setter that store or return the
 * value with no checks. Every field is null until its setter runs.
 */
package com.syteza.clone.baselib.network;

/**
 * The fields of the download-link request.
 */
public class GetOneKeyInfoRequest {
    /**
     * The underscores in version_code and device_Id carry into the accessor names, so renaming one
     * of these fields also renames its getter and setter.
     */
    private String version_code;
    private String model;
    private String clientId;
    private String device_Id;
    private String sign;

    public String getVersion_code() {
        return version_code;
    }

    public void setVersion_code(String version_code) {
        this.version_code = version_code;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getDevice_Id() {
        return device_Id;
    }

    public void setDevice_Id(String device_Id) {
        this.device_Id = device_Id;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
