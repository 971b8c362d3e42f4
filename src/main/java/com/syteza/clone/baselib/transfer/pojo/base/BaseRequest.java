package com.syteza.clone.baselib.transfer.pojo.base;

import com.google.gson.Gson;

/**
 * Envelope of every command frame: the CommandTypeEnum ordinal as type and its name as m. Readers
 * parse a frame into this class first to learn its type.
 */
public class BaseRequest {
    private int type;
    private String m;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    /**
     * The JSON text that goes on the wire.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
