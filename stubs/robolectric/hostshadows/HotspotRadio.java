/*
 * Host stand-in for the phone's Wi-Fi radio, which the Robolectric host has not: a local-only
 * hotspot request starts one with a fresh SSID and passphrase and reports it on the caller's
 * handler. Registered for every run in robolectric.properties.
 */
package hostshadows;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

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
