/*
 * Host stand-in for the installer's answer: Robolectric's PackageInstaller session tells its status
 * receiver of a commit without the EXTRA_STATUS that the platform's installer always sends, so no
 * caller could read the outcome. This session answers as the installer does after a good install:
 * STATUS_SUCCESS with the session's id. Registered for every run in robolectric.properties.
 */
package hostshadows;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallSession extends ShadowPackageInstaller.ShadowSession {

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        Intent status = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        try {
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}
