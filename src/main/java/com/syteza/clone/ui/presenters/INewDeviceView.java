/*
 * View callback that NewDevicePresenter fires from its server-start callback.
 */
package com.syteza.clone.ui.presenters;

public interface INewDeviceView {
    void onStartConnect();
}
