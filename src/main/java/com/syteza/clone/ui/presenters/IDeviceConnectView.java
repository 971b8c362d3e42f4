/*
 * View callbacks for the connection status value and for finished data checking.
 */
package com.syteza.clone.ui.presenters;

public interface IDeviceConnectView {
    void refreshConnectStatus(int connect);

    void checkDataComplete();
}
