/*
 * Maps the numeric results of an authentication attempt to readable messages.
 */
package com.syteza.clone.baselib.transfer.pojo.param;

import java.util.HashMap;

public class AuthResponseCode {
    public static final int CODE_SUCCESS = 1;
    public static final int CODE_ALREADY_HAS_CLIENT = 2;
    public static final int CODE_VERSION_NOT_MATCH = 3;
    public static final int CODE_OTHER = 4;

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final HashMap<Integer, String> codeMsgMap = new HashMap<>();
    static {
        codeMsgMap.put(CODE_SUCCESS, "auth success.");
        codeMsgMap.put(CODE_ALREADY_HAS_CLIENT, "already connect to another devices.");
        codeMsgMap.put(CODE_VERSION_NOT_MATCH, "app version not match.");
        codeMsgMap.put(CODE_OTHER, "other error.");
    }

    /**
     * Returns null for any code outside 1 to 4, because HashMap.get finds no entry.
     */
    public static String getMsgByCode(int code) {
        return codeMsgMap.get(code);
    }
}
