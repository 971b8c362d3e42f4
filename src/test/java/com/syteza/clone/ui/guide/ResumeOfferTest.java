/*
 * Robolectric tests of what DeviceConnectActivity does once the link is reported up: it either
 * offers to resume a saved transfer or goes straight to the data check. connected saves a cached
 * selection while the union id is "old_new", then switches the cache to the id given. It opens the
 * activity as the old device and reports connection state 1. The tests then inspect the offered
 * dialog or the started activity. The @After hook shuts down the shared TransferManager so a link
 * left by one test does not reach the next.
 */
package com.syteza.clone.ui.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.google.gson.Gson;
import com.syteza.clone.R;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.ui.DataCheckActivity;
import com.syteza.clone.ui.DataSendingActivity;
import com.syteza.clone.ui.data.TransferDataCenter;

import org.junit.After;
import com.syteza.clone.baselib.transfer.TransferManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import zui.app.MessageDialog;

@RunWith(RobolectricTestRunner.class)
public class ResumeOfferTest {
    @After
    public void dropTheConnection() {
        TransferManager.getTransferManager(RuntimeEnvironment.getApplication()).shutdown();
    }


    /**
     * Saves a Docs item with two files, one marked received and complete. Because the id then
     * changes to unionUidNow, the saved list matches the current pair only when unionUidNow is
     * "old_new".
     */
    private DeviceConnectActivity connected(String unionUidNow) {
        NewDeviceTest.readyToMigrate();
        DataItemInfo docs = new DataItemInfo("Docs", "", 2, TaskID.BackupTaskID.DOC.getValue(), 0);
        DataItemFileInfo done = new DataItemFileInfo(docs.getTaskID(), "/storage/emulated/0/a.txt", 10);
        done.setProgress(1);
        done.setReceivedDone(true);
        docs.setDataItemFileInfoList(List.of(done, new DataItemFileInfo(docs.getTaskID(), "/storage/emulated/0/b.txt", 20)));
        // Order matters: the list is saved while "old_new" is current and only then is the id
        // replaced, which is how the other-pair case is produced.
        Cache.getCache().setUnionUid("old_new");
        Cache.getCache().saveDataItemInfoList("dataItemInfoList", new Gson().toJson(List.of(docs)));
        Cache.getCache().setUnionUid(unionUidNow);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceConnectActivity.class)
                .putExtra("key_new_device", false).putExtra("key_wifi_content", "AndroidShare_1_and_local_hotspot_pass10001");
        DeviceConnectActivity page = Robolectric.buildActivity(DeviceConnectActivity.class, intent).setup().get();
        // Drops starts recorded during setup, so the queue shows only what the connection report
        // triggers.
        shadowOf(page).clearNextStartedActivities();
        // Reports state 1 directly instead of waiting for a real peer. The 100 ms idle lets posted
        // work show the dialog or start the next screen.
        page.refreshConnectStatus(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return page;
    }

    @Test
    public void aSavedSelectionOfTheSamePairIsOfferedForResume() {
        DeviceConnectActivity page = connected("old_new");
        MessageDialog offer = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The positive button is identified as the resume action by its resource text.
        assertEquals(page.getString(R.string.resume_broken_transfer), offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(page).getNextStartedActivity();
        // Intents without a component are skipped, because the connect page may also start
        // implicit intents.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(page).getNextStartedActivity();
        }
        assertEquals(DataSendingActivity.class.getName(), next.getComponent().getClassName());
        // Resuming loads both saved files into TransferDataCenter, the finished one included, so
        // the count is 2.
        assertEquals(2, TransferDataCenter.get().getTransferItemCount());
    }

    @Test
    public void anotherPairGoesStraightToTheCheck() {
        DeviceConnectActivity page = connected("old_other");
        Intent next = shadowOf(page).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(page).getNextStartedActivity();
        }
        assertEquals(DataCheckActivity.class.getName(), next.getComponent().getClassName());
        // A configuration change after moving on must not start the check again, so every
        // remaining start must have no component.
        page.onConfigurationChanged(new Configuration(page.getResources().getConfiguration()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (Intent again; (again = shadowOf(page).getNextStartedActivity()) != null; ) {
            assertNull(again.getComponent());
        }
    }
}
