/*
 * Checks the receiver's finish screen against the results kept in the TransferDataCenter
 * singleton. One test feeds in one received file and one failed file and expects them split into
 * separate rows. The other empties the data and expects the screen to send the user back to
 * MainActivity.
 */
package com.syteza.clone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.utils.SHA256Util;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.ui.data.TransferDataCenter;
import com.syteza.clone.ui.guide.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    /**
     * Reads the count text of a finish-screen row; both rows format it with
     * restore_info_transport_item_count.
     */
    private static String count(View row) {
        return ((TextView) row.findViewById(R.id.page_data_check_list_item_tv_count_size)).getText().toString();
    }

    @Test
    public void finishScreenSplitsWhatArrivedFromWhatFailed() {
        DataItemInfo docs = new DataItemInfo("Docs", "", 0, TaskID.BackupTaskID.DOC.getValue(), 0);
        List<DataItemFileInfo> files = new ArrayList<>();
        files.add(new DataItemFileInfo(docs.getTaskID(), "/storage/emulated/0/a.txt", 1000));
        files.add(new DataItemFileInfo(docs.getTaskID(), "/storage/emulated/0/b.txt", 2000));
        docs.setDataItemFileInfoList(files);
        // The item lists two files of 1000 and 2000 bytes, so its count and size are set to 2 and
        // 3000 to match.
        docs.setItemDataCount(2);
        docs.setItemDataSize(3000);
        TransferDataCenter center = TransferDataCenter.get();
        center.initDataForReceiver(new ArrayList<>(List.of(docs)));
        // Files are named by the SHA-256 of their path, both in the FileInfo for the received file
        // a and in the failure report for b.
        String a = SHA256Util.getStringSHA256("/storage/emulated/0/a.txt");
        center.onReceiveFinish(new FileInfo(docs.getTaskID(), "/storage/emulated/0/a.txt", "/storage/emulated/0/", "a.txt",
                1000L, 0L, 0L, a, false), new File("/storage/emulated/0/a.txt"), true);
        // A successful receive must set the first file's progress to exactly 1, since the delta is
        // 0.
        assertEquals(1, files.get(0).getProgress(), 0);
        center.onReceiveFailed(docs.getTaskID(), SHA256Util.getStringSHA256("/storage/emulated/0/b.txt"));
        center.onRestoreCompleted();
        // Advances the main looper 100 ms so work posted by onRestoreCompleted runs before the
        // screen is built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        FinishReceiveActivity finish = Robolectric.buildActivity(FinishReceiveActivity.class).setup().get();
        // One file arrived and one failed, so each row must read the count format filled with 1.
        assertEquals(finish.getString(R.string.restore_info_transport_item_count, 1),
                count(finish.findViewById(R.id.item_change_success_transport_success)));
        assertEquals(finish.getString(R.string.restore_info_transport_item_count, 1),
                count(finish.findViewById(R.id.item_change_success_transport_failed)));

        // Tapping the failed row opens the failed-items list, which must hold one row and carry
        // the failed-tip title.
        finish.findViewById(R.id.item_change_success_transport_failed).performClick();
        Intent failed = shadowOf(finish).getNextStartedActivity();
        TransportSuccessFailedActivity list = Robolectric.buildActivity(TransportSuccessFailedActivity.class, failed).setup().get();
        ListView rows = list.findViewById(R.id.page_data_check_list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(finish.getString(R.string.restore_info_transport_failed_tip), list.getTitle().toString());
    }

    @Test
    public void finishScreenWithoutDataGoesBackToTheStart() {
        // With the center reset there is no result to show; the finish screen must start
        // MainActivity with isExceptionHappened set and finish itself.
        TransferDataCenter.get().reset();
        FinishReceiveActivity finish = Robolectric.buildActivity(FinishReceiveActivity.class).setup().get();
        Intent next = shadowOf(finish).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isExceptionHappened", false));
        assertTrue(finish.isFinishing());
    }
}
