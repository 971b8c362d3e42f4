/*
 * Checks how the install page and the unmigrated-apps page use two outside look-ups, a download
 * link and an app-market entry, by serving them from a local ServiceStub. Each test first writes
 * the stub's properties through startStub, which points both service URL system properties at the
 * stub. It then builds an activity and polls with PeerDevice.await for the result that arrives
 * later. stopStub stops the stub and clears the properties after each test. The QR test decodes
 * the drawn code back to text with ZXing, and the market test also drives the install broadcast
 * and a configuration change.
 */
package com.syteza.clone.ui;

import static com.syteza.clone.baselib.transfer.PeerDevice.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.ui.data.TransferDataCenter;
import com.syteza.clone.ui.guide.InstallAppActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import servicestub.ServiceStub;

/**
 * The download-link and app-market look-ups against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutsideServicesTest {
    /**
     * The link the stub serves for this model in the QR test and for another model in the toast
     * test; the QR test compares the decoded text with it exactly.
     */
    private static final String LINK = "https://download.service.example/clone/latest.apk";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by startStub and stopped by stopStub after each test, so each test calls startStub
     * before it ends.
     */
    private ServiceStub stub;

    /**
     * Writes the given properties text into the test's temporary folder and copies the icon in as
     * notes.png, the name the market test's icon entry uses, with the key file beside it. It then
     * starts the stub on that file and points both URL properties at the stub's base URL before
     * any activity is built.
     */
    private void startStub(String data) throws Exception {
        File file = folder.newFile("services.properties");
        Files.write(file.toPath(), data.getBytes());
        Files.copy(new File("stubs/servicestub/app_icon.png").toPath(), new File(folder.getRoot(), "notes.png").toPath());
        Files.copy(new File("stubs/servicestub/rsa_private_key.pem").toPath(), new File(folder.getRoot(), "rsa_private_key.pem").toPath());
        stub = new ServiceStub(0, file);
        System.setProperty("clone.onekey.url", stub.getBaseUrl());
        System.setProperty("clone.appmarket.url", stub.getBaseUrl());
    }

    @After
    public void stopStub() {
        // Clearing both properties keeps later tests from seeing this stub's URL.
        stub.stop();
        System.clearProperty("clone.onekey.url");
        System.clearProperty("clone.appmarket.url");
    }

    /**
     * Pastes the QR bitmap into the middle of a larger all-white pixel array, leaving a 40-pixel
     * quiet zone on every side, and decodes it. For a 200 by 200 bitmap the array is 280 by 280,
     * with a row stride of 280, and the first copied pixel lands at index 40 * 280 + 40 = 11240.
     * TRY_HARDER makes the reader search harder, and a failed decode throws and fails the test.
     */
    private static String decodeQr(Bitmap bitmap) throws Exception {
        int margin = 40;
        int width = bitmap.getWidth() + 2 * margin;
        int height = bitmap.getHeight() + 2 * margin;
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, 0xffffffff);
        bitmap.getPixels(pixels, margin * width + margin, width, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                java.util.Map.of(com.google.zxing.DecodeHintType.TRY_HARDER, true)).getText();
    }

    @Test
    public void installPageShowsTheLinkAsAQrCode() throws Exception {
        // The entry is keyed by Build.MODEL, the model this run reports, so the page finds a link;
        // the toast test keys its entry to another model to find none.
        startStub("link." + android.os.Build.MODEL + "=" + LINK + "\n");
        InstallAppActivity page = Robolectric.buildActivity(InstallAppActivity.class).setup().get();
        ImageView qr = page.findViewById(R.id.iv_qr);
        // The link arrives after the page is set up, so the test polls up to 20 s for the QR
        // drawable before reading it.
        assertTrue(await(() -> qr.getDrawable() != null, 20_000));
        assertEquals(LINK, decodeQr(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_logo).getVisibility());
    }

    @Test
    public void installPageToastsWhenTheServerHasNoLink() throws Exception {
        // Only another model has a link, so the look-up for this device comes back empty and the
        // page is expected to show the download-address failure toast.
        startStub("link.another-model=" + LINK + "\n");
        Robolectric.buildActivity(InstallAppActivity.class).setup();
        assertTrue(await(() -> ShadowToast.getLatestToast() != null, 20_000));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.request_app_download_address_fail),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void marketListsTheFailedAppsItHasUntilTheyAreInstalled() throws Exception {
        // Only com.example.notes has md5 and icon entries, so of the two failed apps the page is
        // expected to list just that one.
        startStub("app.com.example.notes.md5=3b5d5c3712955042212316173ccf37be\napp.com.example.notes.icon=notes.png\n");
        DataItemInfo apps = new DataItemInfo("Apps", "", 3, TaskID.RestoreTaskID.APPS.getValue(), 0);
        List<DataItemFileInfo> files = new ArrayList<>();
        for (String pkg : new String[] {"com.example.notes", "com.example.gone"}) {
            DataItemFileInfo file = new DataItemFileInfo(apps.getTaskID(), "/data/000001_" + pkg + ".apk", 10);
            file.setAppPkgName(pkg);
            // substring(12) drops the 12-character prefix "com.example.", so the labels are
            // "notes" and "gone"; the first is checked on the row.
            file.setAppLabel(pkg.substring(12));
            files.add(file);
        }
        apps.setDataItemFileInfoList(files);
        // The TransferDataCenter singleton is shared, so the page built next reads this item from
        // its failed list.
        TransferDataCenter.get().getDataItemInfoFailedList().add(apps);

        OtherUnTransportActivity page = Robolectric.buildActivity(OtherUnTransportActivity.class).setup().get();
        ListView list = page.findViewById(R.id.unmigrated_list);
        assertTrue(await(() -> list.getAdapter() != null, 20_000));
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("notes", ((TextView) row.findViewById(R.id.appNameTv)).getText().toString());
        // The icon address is the stub's base URL plus /icons/ and the file name from the icon
        // entry, notes.png here, and it is set on the same file info object the test created.
        assertEquals(stub.getBaseUrl() + "/icons/notes.png", files.get(0).getIconAddressInAppMarket());

        // The download button is expected to open the market with an ACTION_VIEW intent whose
        // leapp URI carries the package in its packagename query parameter.
        row.findViewById(R.id.downloadBtn).performClick();
        Intent market = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("leapp", market.getData().getScheme());
        assertEquals("com.example.notes", market.getData().getQueryParameter("packagename"));

        // The package is installed in the shadow package manager and ACTION_PACKAGE_ADDED is sent
        // for it; the page must then drop the row and hide the whole app section once the list is
        // empty.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.notes";
        shadowOf(page.getPackageManager()).installPackage(installed);
        page.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        assertTrue(await(() -> list.getAdapter().getCount() == 0, 5_000));
        assertEquals(View.GONE, page.findViewById(R.id.app_layout).getVisibility());

        // Collapsed by a tap, the section stays collapsed when its views are rebuilt.
        page.findViewById(R.id.view_app).performClick();
        // The configuration passed is a copy of the current one, so only the rebuild of views is
        // exercised; the list is looked up again by id afterwards.
        page.onConfigurationChanged(new android.content.res.Configuration(page.getResources().getConfiguration()));
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_app_desc).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.unmigrated_list).getVisibility());
    }
}
