package com.syteza.clone.baselib.transfer.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version name, sent to the peer when authenticating.
 */
public class VersionUtils {

    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TransferLog.e("getVerName", e);
            return "";
        }
    }
}
