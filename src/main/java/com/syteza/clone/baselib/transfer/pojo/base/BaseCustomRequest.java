package com.syteza.clone.baselib.transfer.pojo.base;

/**
 * A Custom command; its tag tells the business commands apart.
 */
public class BaseCustomRequest extends BaseRequest {
    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
