/*
 * Robolectric tests for the receiving side of a migration. readyToMigrate puts the emulated app
 * into a usable state: consent is recorded, the runtime permissions the flow uses are granted and
 * location is switched on. The test then opens NewDeviceActivity and checks that it starts
 * WifiManagerService. It decodes the QR image with ZXing, compares the text with the SSID and
 * password labels, and waits for a TCP listener on loopback. The other guide tests also call
 * readyToMigrate before building their activities, and this test resets app state in a finally
 * block.
 */
package com.syteza.clone.ui.guide;

import static com.syteza.clone.baselib.transfer.PeerDevice.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syteza.clone.AppLauncher;
import com.syteza.clone.R;
import com.syteza.clone.ui.ClearUtil;
import com.syteza.clone.ui.WifiManagerService;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

/**
 * Native graphics mode gives the generated QR bitmap real pixel data, which decodeQr has to read
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewDeviceTest {

    /**
     * Copies the bitmap into the centre of a white canvas that is 40 pixels larger on every side,
     * so the reader always finds a quiet zone around the code. For example, a 300x300 bitmap
     * becomes a 380x380 pixel array. If no code is found, decode throws, and that fails the
     * calling test.
     */
    static String decodeQr(android.graphics.Bitmap bitmap) throws Exception {
        int margin = 40;
        int width = bitmap.getWidth() + 2 * margin;
        int height = bitmap.getHeight() + 2 * margin;
        int[] pixels = new int[width * height];
        // Opaque white background, so the added margin reads as quiet zone.
        Arrays.fill(pixels, 0xffffffff);
        // Offset margin*width+margin is the index of row 40, column 40. The stride is the full
        // padded width, so each source row lands inside its padded row.
        bitmap.getPixels(pixels, margin * width + margin, width, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                Map.of(DecodeHintType.TRY_HARDER, true)).getText();
    }

    /** The phone (AppLauncher.likeAPhone), where the user has agreed and granted what the app asks. */
    public static void readyToMigrate() {
        Application app = RuntimeEnvironment.getApplication();
        AppLauncher.likeAPhone();
        MMKV.defaultMMKV().putBoolean("user_agree_status", true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting ACCESS_FINE_LOCATION does not by itself turn location on, so the shadow
        // LocationManager is switched on separately.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    @Test
    public void newDeviceShowsTheHotspotKeyAndServes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        readyToMigrate();
        try {
            NewDeviceActivity page = Robolectric.buildActivity(NewDeviceActivity.class).setup().get();
            // getNextStartedService pops the first recorded service start, so WifiManagerService
            // must be the first service the activity started during setup.
            assertEquals(WifiManagerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            ImageView qr = page.findViewById(R.id.iv_qr);
            // The QR image need not exist when setup returns, so the check is retried through
            // await with a 10_000 limit before the drawable is read.
            assertTrue(await(() -> qr.getDrawable() != null, 10_000));
            String ssid = ((TextView) page.findViewById(R.id.tv_wifi_ssid)).getText().toString();
            String psk = ((TextView) page.findViewById(R.id.tv_wifi_psk)).getText().toString();
            assertTrue(ssid, ssid.startsWith("AndroidShare_"));
            // The QR text must be exactly the SSID, then WifiManagerService.KEY_PRE, then the
            // password shown on screen, so a scanning device can rebuild both fields from the code
            // alone.
            assertEquals(ssid + WifiManagerService.KEY_PRE + psk, decodeQr(((BitmapDrawable) qr.getDrawable()).getBitmap()));
            assertTrue(await(() -> {
                // Opening and closing the socket is the whole check. A successful connect means
                // something listens on loopback port 10998, and a refused connect throws and
                // counts as not yet.
                try (Socket socket = new Socket("127.0.0.1", 10998)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }, 10_000));
        } finally {
            // Runs even when an assertion fails, so state created by this test does not carry into
            // later tests in the same run.
            ClearUtil.doAllResetAndClear(app);
        }
    }
}
