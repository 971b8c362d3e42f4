/*
 * Host stand-in for the system starting the transfer service: Robolectric only records a started
 * service, so nothing would run it. With this shadow (a test opts in with @Config), an intent for
 * DataSendReceiveRestoreService reaches the service's one instance at once when started on the main
 * thread, and next on the main thread otherwise, as the system hands it over.
 */
package hostshadows;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.syteza.clone.ui.service.DataSendReceiveRestoreService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceStarts extends ShadowContextImpl {
    private static DataSendReceiveRestoreService service;

    @Resetter
    public static void reset() {
        service = null;
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        if (intent.getComponent() == null
                || !DataSendReceiveRestoreService.class.getName().equals(intent.getComponent().getClassName())) {
            return super.startService(intent);
        }
        Runnable start = () -> {
            if (service == null) {
                service = Robolectric.buildService(DataSendReceiveRestoreService.class).create().get();
            }
            service.onStartCommand(intent, 0, 1);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            new Handler(Looper.getMainLooper()).post(start);
        }
        return intent.getComponent();
    }
}
