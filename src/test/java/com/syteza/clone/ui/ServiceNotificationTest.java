/*
 * Follows where the service's ongoing notification leads as the service moves from receiving to
 * restoring to sending. After each step the test reads the intent inside the notification's
 * content PendingIntent. The After method clears the migration state the test leaves behind.
 */
package com.syteza.clone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.ui.data.TransferDataCenter;
import com.syteza.clone.ui.service.DataSendReceiveRestoreService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationTest {
    @After
    public void endTheMigration() {
        ClearUtil.doAllResetAndClear(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the intent saved in the content PendingIntent of the notification posted under id
     * 666; if no such notification is showing, the call fails.
     */
    private static Intent opens() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(666);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void theNotificationReopensReceivingThenTheFinishScreenOnceRestored() throws Exception {
        DataItemInfo docs = new DataItemInfo("Docs", "", 1, TaskID.BackupTaskID.DOC.getValue(), 0);
        docs.setDataItemFileInfoList(new ArrayList<>(List.of(new DataItemFileInfo(docs.getTaskID(), "/storage/emulated/0/a.txt", 10))));
        TransferDataCenter.get().initDataForReceiver(new ArrayList<>(List.of(docs)));
        DataSendReceiveRestoreService service = Robolectric.buildService(DataSendReceiveRestoreService.class,
                new Intent(DataSendReceiveRestoreService.ACTION_RECEIVE)).create().startCommand(0, 1).get();
        service.updateBusinessNotification(true);
        assertEquals(DataReceiveActivity.class.getName(), opens().getComponent().getClassName());

        service.onStartCommand(new Intent(DataSendReceiveRestoreService.ACTION_RESTORE), 0, 2);
        // Polls up to 100 times, about 5 s in all, until the notification points at the finish
        // screen. Each round sleeps 50 ms of real time for work on other threads and advances the
        // main looper 50 ms for posted work.
        for (int i = 0; i < 100 && !opens().getComponent().getClassName().equals(FinishReceiveActivity.class.getName()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Intent finish = opens();
        assertEquals(FinishReceiveActivity.class.getName(), finish.getComponent().getClassName());
        // The finish intent the notification opens must carry isFromService set to true.
        assertTrue(finish.getBooleanExtra("isFromService", false));

        // After a reset, an ACTION_SEND start must switch the notification to the sending screen.
        TransferDataCenter.get().reset();
        service.onStartCommand(new Intent(DataSendReceiveRestoreService.ACTION_SEND), 0, 3);
        service.updateBusinessNotification(true);
        assertEquals(DataSendingActivity.class.getName(), opens().getComponent().getClassName());
        service.cancelBusinessNotification();
        // Cancelling must leave the notification manager with no notifications at all.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).size());
        service.onDestroy();
    }
}
