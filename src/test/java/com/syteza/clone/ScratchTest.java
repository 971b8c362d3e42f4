package com.syteza.clone;
import android.app.Activity;
import android.os.Environment;
import com.tencent.mmkv.MMKV;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test public void t() throws Exception {
        MMKV.defaultMMKV().putBoolean("user_agree_status", true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] names = {"ui.guide.NewDeviceActivity","ui.guide.OldDeviceActivity","ui.guide.DeviceConnectActivity","ui.DataCheckActivity","ui.DataSendingActivity","ui.DataReceiveActivity","ui.FinishReceiveActivity","ui.TransportSuccessFailedActivity","ui.DocumentActivity","ui.AppListActivity","ui.guide.InstallAppActivity"};
        for (String n : names) {
            try {
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName("com.syteza.clone." + n);
                Robolectric.buildActivity(c).setup();
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
                System.out.println("SMOKE OK " + n);
            } catch (Throwable e) {
                System.out.println("SMOKE FAIL " + n + " " + e);
                e.printStackTrace(System.out);
            }
        }
    }
}
