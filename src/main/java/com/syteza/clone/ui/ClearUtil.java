package com.syteza.clone.ui;

import android.content.Context;

import com.syteza.clone.baselib.transfer.TransferManager;
import com.syteza.clone.contracts.IDeviceConnect;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.ui.data.LiveDataBusJava;
import com.syteza.clone.ui.data.TransferDataCenter;
import com.syteza.clone.ui.service.DataSendReceiveRestoreService;

/**
 * Ends a migration, so that the next one starts clean. Safe to call off the main thread.
 */
public class ClearUtil {

    /**
     * Stops everything and forgets the migration: connection, hotspot, sockets, the transfer
     * service, the transfer data and the values the event bus would replay.
     */
    public static void doAllResetAndClear(Context context) {
        stopTransferAndHotspot(context);
        DataSendReceiveRestoreService.stopTransportService();
        TransferDataCenter.get().reset();
        LiveDataBusJava.get().clearSticky();
    }

    /**
     * Drops the connection, the hotspot and the sockets; the transfer service and a restore it runs
     * go on.
     */
    public static void stopTransferAndHotspot(Context context) {
        AppGlobal.getInstance().getApi(IDeviceConnect.class).reset();
        WifiManagerService.stopHotspotService();
        TransferManager.getTransferManager(context).shutdown();
    }
}
