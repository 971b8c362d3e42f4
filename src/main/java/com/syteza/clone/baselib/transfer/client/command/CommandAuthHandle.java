/*
 * Callback contract for passing a received authentication response to its handler.
 */
package com.syteza.clone.baselib.transfer.client.command;

import com.syteza.clone.baselib.transfer.pojo.AuthResponse;

public interface CommandAuthHandle {

    void receiveAuthAndHandle(AuthResponse response);

}
