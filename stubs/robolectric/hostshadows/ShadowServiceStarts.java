/*
 * Host stand-in for the system running the app's own services: Robolectric only records a started
 * or bound service, so nothing would run it. With this shadow an intent started for one of the
 * app's services (the transfer service, the hotspot service) reaches that service's one instance,
 * made on the first start or bind, at once when started on the main thread and next on the main
 * thread otherwise; a bind hands the connection the service's binder; a stop destroys it, so the
 * next start makes a new one. Registered for every run in robolectric.properties.
 */
package hostshadows;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceStarts extends ShadowContextImpl {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Resetter
    public static void reset() {
        services.clear();
    }

    private static boolean own(Intent intent) {
        return intent.getComponent() != null
                && RuntimeEnvironment.getApplication().getPackageName().equals(intent.getComponent().getPackageName());
    }

    private static Service service(Intent intent) {
        return services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }).get();
    }

    private static void onMainThread(Runnable run) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName started = super.startService(intent);
        if (own(intent)) {
            onMainThread(() -> service(intent).onStartCommand(intent, 0, 1));
        }
        return started;
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (!own(intent)) {
            return super.bindService(intent, connection, flags);
        }
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), service(intent).onBind(intent)));
        return true;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        ServiceController<? extends Service> running = own(intent) ? services.remove(intent.getComponent().getClassName()) : null;
        if (running != null) {
            onMainThread(running::destroy);
        }
        return super.stopService(intent) || running != null;
    }
}
