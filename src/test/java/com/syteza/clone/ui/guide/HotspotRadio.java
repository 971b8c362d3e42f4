package com.syteza.clone.ui.guide;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The radio's part of a local-only hotspot, which the host has not: a request starts one with a
 * fresh SSID and passphrase and reports it on the caller's handler.
 */
@Implements(WifiManager.class)
public class HotspotRadio extends ShadowWifiManager {
    private static int count;
    @RealObject
    private WifiManager realManager;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        count++;
        SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid("AndroidShare_" + (4200 + count))
                .setPassphrase("pass" + (10000 + count), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
        WifiManager.LocalOnlyHotspotReservation reservation = realManager.new LocalOnlyHotspotReservation(config);
        handler.post(() -> callback.onStarted(reservation));
    }
}
