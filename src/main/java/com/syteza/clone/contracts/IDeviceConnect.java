/*
 * Contract for linking two devices and moving clone data. One side starts a server on a port and
 * the other connects by ip and port; files are then sent, received, resumed or listed. Most steps
 * signal completion through a Runnable, and reconnect reports through a boolean callback.
 */
package com.syteza.clone.contracts;

import java.util.List;

public interface IDeviceConnect {
    void startCloneDevice(List<DataItemInfo> items);

    public void startServer(Runnable finishCallback,int serverPort);

    public void reset();

    public void reconnect(ReconnectCallback callback);

    public void connect(Runnable finishCallback,String ip,int serverPort);

    public void registerActivityLifecycle();

    public void onPrepareReceiveFile();

    public void startSendFile(Runnable finishCallback);

    public void waitForOldDeviceCheckData(Runnable finishCallback);

    public void continueSendFile(Runnable finishCallback);

    public void getFileListAndProcess(Runnable finishCallback);

    public interface ReconnectCallback{
        public void onConnect(boolean success);
    }

    public List<DataItemInfo> receiveDataList();

}
