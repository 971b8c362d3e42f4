/*
 * Robolectric tests of the data check screen, which scans the device for items to move, and of the
 * document picker. The first test seeds the shadow package manager with two fake apps and the
 * media store with one photo, then waits for the scan. It checks each row's status, count and
 * size, opens the app picker from the apps row and finally starts sending. The second test checks
 * that the document picker toggles file selection on the same objects it was given and answers
 * with a result code. The after hook shuts the transfer manager down so its connection does not
 * carry into the next test.
 */
package com.syteza.clone.ui;

import static com.syteza.clone.baselib.transfer.PeerDevice.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.ui.adapter.DataCheckAdapter;
import com.syteza.clone.ui.data.TransferDataCenter;
import com.syteza.clone.ui.guide.NewDeviceTest;

import org.junit.After;
import com.syteza.clone.baselib.transfer.TransferManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataCheckTest {
    @After
    public void dropTheConnection() {
        TransferManager.getTransferManager(RuntimeEnvironment.getApplication()).shutdown();
    }


    /**
     * Writes an APK of size zero bytes, so each app's file length equals size; the two installs
     * add up to 4096 + 1024 = 5120 bytes, checked later. firstInstallTime reuses size only to give
     * each app a distinct value, and nonLocalizedLabel supplies a label without needing resources.
     */
    private static void installApp(String pkg, String label, int size) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), pkg + ".apk");
        Files.write(apk.toPath(), new byte[size]);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.firstInstallTime = size;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static DataItemInfo item(DataCheckAdapter adapter, TaskID type) {
        // Finds the first row whose task id matches. get() throws when no row has that type, so a
        // missing row fails the test.
        return adapter.getData().stream().filter(i -> i.getTaskID() == type.getValue()).findFirst().get();
    }

    @Test
    public void checkListsWhatItFoundAndHandsThePickOn() throws Exception {
        NewDeviceTest.readyToMigrate();
        installApp("com.example.notes", "Notes", 4096);
        installApp("com.example.maps", "Maps", 1024);
        ContentValues photo = new ContentValues();
        // The photo is inserted with raw _data and _size columns; its 2048 bytes are expected back
        // as the photo row's size.
        photo.put("_data", "/storage/emulated/0/DCIM/beach.jpg");
        photo.put("_size", 2048);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        DataCheckActivity page = Robolectric.buildActivity(DataCheckActivity.class).setup().get();
        ListView list = page.findViewById(R.id.page_data_check_list);
        DataCheckAdapter adapter = (DataCheckAdapter) list.getAdapter();
        Button start = page.findViewById(R.id.page_data_send_btn_finish);
        // Start stays disabled until the scan has finished.
        assertFalse(start.isEnabled());
        // Waits for the adapter to report the scan finished, with a limit of 90_000.
        assertTrue(await(adapter::isFinishCheck, 90_000));
        // On the phone: its call log and messages are offered, the storage has room, and the
        // system items fail after their bmgr tries, which the host lacks.
        assertEquals(2, item(adapter, TaskID.RetrievalTaskID.CALLLOG).getItemDataStatus());
        assertEquals(2, item(adapter, TaskID.RetrievalTaskID.SMS).getItemDataStatus());
        assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertEquals(3, item(adapter, TaskID.RetrievalTaskID.SETTING).getItemDataStatus());

        DataItemInfo apps = item(adapter, TaskID.RetrievalTaskID.APPS);
        assertEquals(2, apps.getItemDataStatus());
        // The count matches the two installed apps, and the size is 4096 + 1024 = 5120.
        assertEquals(2, apps.getItemDataCount());
        assertEquals(5120, apps.getItemDataSize());
        assertTrue(start.isEnabled());
        DataItemInfo photos = item(adapter, TaskID.RetrievalTaskID.PHOTO);
        assertEquals(1, photos.getItemDataCount());
        assertEquals(2048, photos.getItemDataSize());
        // The audio row is still listed by name although no audio was seeded.
        assertEquals("Audio", item(adapter, TaskID.RetrievalTaskID.AUDIO).getItemName());

        // Clicking the apps row, found by its index in the adapter data, must start
        // AppListActivity. That same intent then builds the picker, so it sees whatever the check
        // page put in it.
        list.getAdapter().getView(adapter.getData().indexOf(apps), null, list).performClick();
        Intent pick = shadowOf(page).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), pick.getComponent().getClassName());
        AppListActivity appList = Robolectric.buildActivity(AppListActivity.class, pick).setup().get();
        ListView appRows = appList.findViewById(R.id.page_data_check_list);
        // The picker shows one row per installed app; clicking row 1 changes that app's pick.
        assertEquals(2, appRows.getAdapter().getCount());
        appRows.getAdapter().getView(1, null, appRows).performClick();
        // Separately built activities do not pass results to each other here, so the test delivers
        // RESULT_OK to the check page by hand.
        shadowOf(page).receiveResult(pick, android.app.Activity.RESULT_OK, null);

        start.performClick();
        Intent send = shadowOf(page).getNextStartedActivity();
        assertEquals(DataSendingActivity.class.getName(), send.getComponent().getClassName());
        // Once sending starts, the data center holds two transfer items and the check page
        // finishes itself.
        assertEquals(2, TransferDataCenter.get().getTransferItemCount());
        assertTrue(page.isFinishing());
    }

    @Test
    public void documentPickTicksFilesAndAnswersWithItsCode() {
        List<DataItemFileInfo> docs = new ArrayList<>();
        docs.add(new DataItemFileInfo(TaskID.RetrievalTaskID.DOC.getValue(), "/storage/emulated/0/Documents/plan.pdf", 2048));
        docs.add(new DataItemFileInfo(TaskID.RetrievalTaskID.DOC.getValue(), "/storage/emulated/0/Documents/list.txt", 10));
        TransferDataCenter.get().setDocFileList(docs);
        DocumentActivity page = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        ListView rows = page.findViewById(R.id.page_data_check_list);
        // Row 0 is plan.pdf, and its title shows only the file name without the folder path.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("plan.pdf", ((TextView) row.findViewById(R.id.page_data_check_list_item_tv_title)).getText().toString());
        row.findViewById(R.id.page_data_check_list_item_img_select).performClick();
        // list.txt ends up selected without being clicked, so the picker starts with files ticked
        // and the click clears plan.pdf. The flags are read from the same objects passed to
        // setDocFileList.
        assertTrue(!docs.get(0).isSelected() && docs.get(1).isSelected());
        page.onBackPressed();
        // Leaving with back answers with result code 2000 and finishes the page.
        assertEquals(2000, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }
}
