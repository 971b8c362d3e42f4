/*
 * Host stand-in for the system's backup service behind BackupManager, which the Robolectric host
 * does not have (its own shadow only covers enabling and restore sessions). The transports it knows
 * are the services that declare "android.backup.TRANSPORT_HOST", named as the service's component;
 * selecting one records it. With no backup host here, a requested backup runs no agent: the
 * observer hears that the transport gave up. Registered for every run in robolectric.properties.
 */
package hostshadows;

import android.app.backup.BackupManager;
import android.app.backup.BackupObserver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBackupManager;

import java.util.List;

@Implements(BackupManager.class)
public class ShadowBackupService extends ShadowBackupManager {
    private static String selectedTransport;

    @Resetter
    public static void reset() {
        ShadowBackupManager.reset();
        selectedTransport = null;
    }

    public static String getSelectedTransport() {
        return selectedTransport;
    }

    @Implementation
    protected String[] listAllTransports() {
        List<ResolveInfo> hosts = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent("android.backup.TRANSPORT_HOST"), 0);
        return hosts.stream().map(host -> new ComponentName(host.serviceInfo.packageName, host.serviceInfo.name)
                .flattenToShortString()).toArray(String[]::new);
    }

    @Implementation
    protected String selectBackupTransport(String transport) {
        String previous = selectedTransport;
        selectedTransport = transport;
        return previous;
    }

    @Implementation
    protected int requestBackup(String[] packages, BackupObserver observer) {
        if (observer != null) {
            observer.backupFinished(BackupManager.ERROR_TRANSPORT_ABORTED);
        }
        return BackupManager.SUCCESS;
    }

    @Implementation
    protected void cancelBackups() {
    }
}
