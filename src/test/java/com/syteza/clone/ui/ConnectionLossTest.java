/*
 * Robolectric tests of the data sending screen when the connection breaks or the user stops the
 * transfer. Each test builds the screen through sending(), which marks the device as sender with
 * one document item. The tests then advance the paused main looper by set amounts of virtual time,
 * so that delayed dialogs and timeouts fire at known points. State lives in shared singletons such
 * as Cache and TransferDataCenter, so the after hook resets it through ClearUtil; this lets the
 * second sending() in the first test, and later tests, start from the same point.
 */
package com.syteza.clone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.ui.data.LiveDataBusJava;
import com.syteza.clone.ui.data.TransferDataCenter;
import com.syteza.clone.ui.guide.NewDeviceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import zui.app.MessageDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionLossTest {
    @After
    public void endTheMigration() {
        ClearUtil.doAllResetAndClear(RuntimeEnvironment.getApplication());
    }

    /**
     * Seeds one Docs item holding a single 10-byte file a.txt and builds the activity. It then
     * idles 200 ms so work posted during startup runs before the test acts. The lists are wrapped
     * in ArrayList because List.of gives an immutable list.
     */
    private static DataSendingActivity sending() {
        NewDeviceTest.readyToMigrate();
        Cache.getCache().setIsSender(true);
        DataItemInfo docs = new DataItemInfo("Docs", "", 1, TaskID.BackupTaskID.DOC.getValue(), 0);
        docs.setDataItemFileInfoList(new ArrayList<>(List.of(new DataItemFileInfo(docs.getTaskID(), "/storage/emulated/0/a.txt", 10))));
        TransferDataCenter.get().initDataForSender(new ArrayList<>(List.of(docs)), false);
        DataSendingActivity page = Robolectric.buildActivity(DataSendingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return page;
    }

    /**
     * idleFor moves the looper's virtual clock forward and runs the tasks that come due in that
     * span; no real time passes.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aLostConnectionSavesTheSelectionGoesHomeAndTheNextRunStartsClean() {
        DataSendingActivity page = sending();
        // Clearing the saved selection first means the later contains("a.txt") check shows that
        // the loss handling saved it again.
        Cache.getCache().clearDataItemInfo();
        LiveDataBusJava.get().with("tag_data_send_ui_update", TransferDataCenter.UIData.class)
                .postStickyData(new TransferDataCenter.UIData("1", 5, 5, 10, 0, 1, 50, 1000));
        idle(10);

        // The link drops, comes back 1000 ms later, then drops again. The wait before the loss
        // dialog restarts from the second drop, so no dialog appears 1500 ms after it, but one
        // does by 2100 ms.
        page.onConnectionChange(false, true, 1);
        idle(1000);
        page.onConnectionChange(true, true, 1);
        page.onConnectionChange(false, true, 1);
        idle(1500);
        assertFalse(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        idle(600);
        MessageDialog lost = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(lost.isShowing());
        // Choosing the negative button on the loss dialog ends the run. The page must finish, keep
        // a.txt in the saved selection, and leave the data center with no transfer items.
        lost.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(page.isFinishing());
        assertTrue(Cache.getCache().getDataItemInfoList("dataItemInfoList").contains("a.txt"));
        assertEquals(0, TransferDataCenter.get().getTransferItemCount());

        // A fresh run after the loss must be a new page with the normal sending title, not one
        // left in the lost state.
        DataSendingActivity second = sending();
        assertNotSame(page, second);
        assertEquals(second.getString(R.string.title_data_sending),
                ((TextView) second.findViewById(R.id.page_top_title_tv)).getText().toString());
    }

    @Test
    public void stopAsksTwiceThenTearsDownOffTheMainThread() throws Exception {
        // Back asks once, the negative button there opens a second, different dialog, and its
        // positive button starts the stop.
        DataSendingActivity page = sending();
        page.onBackPressed();
        MessageDialog ask = (MessageDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        MessageDialog confirm = (MessageDialog) ShadowDialog.getLatestDialog();
        assertNotSame(ask, confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // The teardown runs off the main thread, so the loop sleeps real time as well as idling
        // the looper. It gives up after 100 rounds of 50 ms, about 5 seconds.
        for (int i = 0; i < 100 && !page.isFinishing(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(page.isFinishing());
        assertTrue(Cache.getCache().getDataItemInfoList("dataItemInfoList").contains("a.txt"));
    }
}
