/*
 * Routes an entry intent to the right screen without showing any UI of its own. It reads the
 * integer from_source extra, records in the shared Cache whether the flow came from setup (OOBE),
 * and starts MainActivity or NewDeviceActivity. When setup is entered again, it wipes earlier
 * state first. onCreate calls finish right after dispatching.
 */
package com.syteza.clone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.ui.ClearUtil;
import com.syteza.clone.ui.UIHelper;
import com.syteza.clone.ui.guide.MainActivity;
import com.syteza.clone.ui.guide.NewDeviceActivity;

public class DispatchActivity extends Activity {
    private static final String TAG = "DispatchActivity";
    private static final String FROM_SOURCE = "from_source";
    private static final int FROM_SETTINGS = 0;
    private static final int FROM_OOBE = 1;
    private static final int FROM_INVALID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
        finish();
    }

    private void handle(Intent intent) {
        AppGlobal.getInstance().setFromDispatch(true);
        ZLog.d(TAG, "handle: " + this);
        if (intent != null) {
            Intent toStart = new Intent();
            // A missing extra yields -1, so an intent without from_source falls to the default
            // branch and opens MainActivity, as the settings path does.
            int fromSource = intent.getIntExtra(FROM_SOURCE, FROM_INVALID);
            if (fromSource == FROM_SETTINGS) {
                // Leaving an earlier OOBE session through settings also clears the dispatch flag
                // set at the top of handle.
                if (Cache.getCache().isFromOOBE()) {
                    Log.i(TAG, "reset dispatch");
                    AppGlobal.getInstance().setFromDispatch(false);
                }
                Cache.getCache().setFromOOBE(false);
                toStart.setClass(DispatchActivity.this, MainActivity.class);
            } else if (fromSource == FROM_OOBE) {
                Cache.getCache().setFromOOBE(true);
                toStart.setClass(DispatchActivity.this, NewDeviceActivity.class);
                // The setup path opens as the receiving side, so the sender flag is cleared.
                Cache.getCache().setIsSender(false);
            } else {
                ZLog.w(TAG, "from invalid " + fromSource); // default
                Cache.getCache().setFromOOBE(false);
                toStart.setClass(DispatchActivity.this, MainActivity.class);
            }
            if (fromSource == FROM_OOBE) {
                if (UIHelper.hasEnteredFromOOBE()) {
                    ZLog.d(TAG, "clear all");
                    ClearUtil.doAllResetAndClear(this);
                }
            }
            startActivity(toStart);
        }
    }
}
