/*
 * Robolectric tests for the sending side, where OldDeviceActivity gets the new device's hotspot
 * key from a scanned QR code or from a manual choice. The first test delivers results straight
 * into the scanner's private callback and checks that only a well-formed key opens
 * DeviceConnectActivity. The second fakes a Wi-Fi scan and opens the manual dialogs through a
 * clickable span. It then checks the password gate and the key built from the chosen SSID and
 * typed password. Both tests start with NewDeviceTest.readyToMigrate so consent and permissions
 * are in place.
 */
package com.syteza.clone.ui.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.syteza.clone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import zui.app.ActionDialog;
import zui.app.MessageDialog;

@RunWith(RobolectricTestRunner.class)
public class OldDeviceTest {
    /**
     * SSID, separator, password: the manual test below expects its built key in this same form.
     */
    private static final String KEY = "AndroidShare_4201" + "_and_local_hotspot_" + "pass10001";

    @Test
    public void scannedKeyOpensTheConnectScreen() throws Exception {
        NewDeviceTest.readyToMigrate();
        OldDeviceActivity page = Robolectric.buildActivity(OldDeviceActivity.class).setup().get();
        BarcodeView camera = ((CustomBarcodeView) page.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        // BarcodeView keeps its decode callback in a private field, and reading it by reflection
        // lets the test deliver results without a camera or a real decode.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(camera)).barcodeResult(
                new BarcodeResult(new Result("some other code", null, null, BarcodeFormat.QR_CODE), null));
        // A QR text that is not a hotspot key must leave the page open.
        assertFalse(page.isFinishing());
        ((BarcodeCallback) callback.get(camera)).barcodeResult(
                new BarcodeResult(new Result(KEY, null, null, BarcodeFormat.QR_CODE), null));
        // The key's extras carry the scanned text unchanged, and key_wifi_user_input marks it as
        // not typed.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(DeviceConnectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(KEY, next.getStringExtra("key_wifi_content"));
        assertFalse(next.getBooleanExtra("key_wifi_user_input", true));
        assertTrue(page.isFinishing());
    }

    /**
     * Minimal scan result with only SSID and a strong level of -50 dBm filled in.
     */
    private static ScanResult hotspot(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = -50;
        return result;
    }

    @Test
    public void manualConnectListsHotspotsAndChecksThePassword() {
        NewDeviceTest.readyToMigrate();
        OldDeviceActivity page = Robolectric.buildActivity(OldDeviceActivity.class).setup().get();
        WifiManager wifi = page.getApplicationContext().getSystemService(WifiManager.class);
        // Only the AndroidShare_ network should be offered from these two, which the count of 1
        // below checks.
        shadowOf(wifi).setScanResults(List.of(hotspot("HomeNet"), hotspot("AndroidShare_77")));
        TextView manual = page.findViewById(R.id.tv_scan_fail);
        Spanned text = (Spanned) manual.getText();
        // The manual entry is a ClickableSpan inside the scan-failure text rather than a button,
        // so the first span is clicked directly.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(manual);
        // Advances the main looper six seconds so delayed work, including showing the list dialog,
        // has run before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ActionDialog list = (ActionDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, list.getListView().getAdapter().getCount());
        shadowOf(list.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        MessageDialog password = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals("AndroidShare_77", password.getTitleView().getText().toString());
        password.getEditor().setText("short");
        // "short" (five characters) keeps the positive button disabled, while "longenough1"
        // (eleven) enables it; the exact minimum length is not fixed by this test.
        assertFalse(password.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        password.getEditor().setText("longenough1");
        assertTrue(password.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent next = shadowOf(page).getNextStartedActivity();
        // Other starts and component-less intents may come first, so the queue is drained until
        // DeviceConnectActivity appears. If it never does, next ends null and the next line
        // throws.
        while (next != null && !DeviceConnectActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
            next = shadowOf(page).getNextStartedActivity();
        }
        // The key joins the chosen SSID and the typed password the same way a scanned key does,
        // and the extra flags it as user input.
        assertEquals("AndroidShare_77_and_local_hotspot_longenough1", next.getStringExtra("key_wifi_content"));
        assertTrue(next.getBooleanExtra("key_wifi_user_input", false));
    }
}
