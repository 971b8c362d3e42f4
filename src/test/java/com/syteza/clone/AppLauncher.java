/*
 * Robolectric test class whose launch test prepares a phone-like host, resolves this package's
 * launcher activity, follows up to five chained activity starts and draws the last activity, with
 * any dialog still showing, into a PNG. likeAPhone is public and static so the transfer and
 * data-module tests can call it first and get the same storage, providers, messaging package and
 * BACKUP permission. It has to run before any code that reads shared storage or queries those
 * authorities.
 */
package com.syteza.clone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import hostproviders.CallLogProvider;
import hostproviders.ContactsProvider;
import hostproviders.MediaProvider;
import hostproviders.TelephonyProvider;

/**
 * The app's start in its host: opens the manifest's launcher activity as a tap on its icon would,
 * follows the screens it starts, and writes what shows to target/screenshots/launch.png.
 * Run: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Sets the host up as the phone the app is made for, for the start and the tests alike: its
     * shared storage mounted at the path the app reads (/storage/emulated/0 on this machine), its
     * own providers (stubs/hostproviders), its messaging app, and BACKUP, which the app holds as a
     * system app. The host's other stand-ins (stubs/robolectric) are in effect through
     * robolectric.properties.
     */
    public static void likeAPhone() {
        Application app = RuntimeEnvironment.getApplication();
        // The folder is named after the current user id, and it is registered as external storage
        // in the mounted state, so Environment reports a usable shared-storage root at that path.
        File shared = ShadowEnvironment.addExternalDir("/storage/emulated/" + UserHandle.myUserId());
        ShadowEnvironment.setExternalStorageDirectory(shared.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each row pairs a provider class with the authority it answers; TelephonyProvider appears
        // three times, once each for sms, mms and mms-sms.
        Object[][] providers = {{CallLogProvider.class, CallLog.AUTHORITY}, {ContactsProvider.class, ContactsContract.AUTHORITY},
                {MediaProvider.class, MediaStore.AUTHORITY}, {TelephonyProvider.class, "sms"}, {TelephonyProvider.class, "mms"},
                {TelephonyProvider.class, "mms-sms"}};
        for (Object[] provider : providers) {
            // Only the authority is filled in; create registers the built provider under it so
            // content URIs with that authority resolve to it.
            ProviderInfo info = new ProviderInfo();
            info.authority = (String) provider[1];
            Robolectric.buildContentProvider(((Class<?>) provider[0]).asSubclass(ContentProvider.class)).create(info);
        }
        // Registers a package under the messaging package name, with an apk path in the privileged
        // system app folder and the system flag set.
        PackageInfo messaging = new PackageInfo();
        messaging.packageName = "com.android.mms";
        messaging.applicationInfo = new ApplicationInfo();
        messaging.applicationInfo.packageName = messaging.packageName;
        messaging.applicationInfo.sourceDir = "/system/priv-app/Mms/Mms.apk";
        messaging.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(messaging);
        shadowOf(app).grantPermissions(Manifest.permission.BACKUP);
    }

    @Test
    public void launch() throws Exception {
        likeAPhone();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; if the manifest declares no launcher activity the list is empty
        // and get(0) throws, failing the test here.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // NEW_TASK matches a start from outside any activity, as a tap on the home screen would
        // be.
        Intent intent = launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = null;
        // Each hop builds and fully sets up the activity the intent names, runs 700 ms of the main
        // looper's posted work, then takes the next activity that one started. The loop stops when
        // none was started or after five hops, so a cycle of starts cannot run forever; activity
        // ends as the last one opened.
        for (int hops = 0; intent != null && hops < 5; hops++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("opened: " + type.getName());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // Only the most recently created dialog is checked, and it is printed and drawn only while
        // still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("showing dialog: " + dialog.getClass().getName());
        }
        File out = new File("target/screenshots/launch.png");
        // Creates target/screenshots when missing; PNG is lossless, so the quality argument of 100
        // does not change the output.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screenshot(activity.getWindow().getDecorView(), dialog).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    private static Bitmap screenshot(View screen, Dialog dialog) {
        // The bitmap takes the decor view's laid-out size, so the activity must be set up before
        // this is called.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Dims the screen under the dialog with black at alpha 96 of 255.
            canvas.drawColor(Color.argb(96, 0, 0, 0));
            canvas.save();
            // Centers the dialog horizontally and puts its bottom edge on the screen's bottom
            // edge; e.g. a 1080x1920 screen and a 1000x600 dialog place it at x=40, y=1320.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, screen.getHeight() - window.getHeight());
            window.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
