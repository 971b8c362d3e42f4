/*
 * Listener told the outcome of connection authentication, with a code, a message and the raw
 * response.
 */
package com.syteza.clone.baselib.transfer.client.command;

public interface OnAuthListener {

    /**
     * 连接鉴权后的结果
     */
    void onAuthResult(Boolean result, int code, String codeMsg , String authResponse);

}
