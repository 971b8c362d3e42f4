/*
 * Static helpers for permission checks, a private preferences file, screen-size classification,
 * free storage, path containment and a display name for the device. isInsideReceiveFolders builds
 * on isInsideFolder and compares canonical paths against shared storage and the parent of the
 * cache save path. Both screen methods use the same diagonal computation, and all the preference
 * helpers open one file through getPrefs.
 */
package com.syteza.clone.baselib;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.syteza.clone.baselib.transfer.utils.Cache;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public final class Utilities {
	public static boolean hasBackupPermission(Context context, String pkg) {
		return context.getPackageManager().checkPermission(Manifest.permission.BACKUP, pkg) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Checks the permission against this app's own package.
	 */
	public static boolean hasPermission(Context context, String permission) {
		PackageManager packageManager = context.getPackageManager();
		return (packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
	}

	public static final String SHARED_PREFERENCES_KEY = "com.syteza.clone.prefs";

	/**
	 * Goes through the application context, so every caller opens the same file whatever context
	 * it holds.
	 */
	private static SharedPreferences getPrefs(Context context){
		return context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
	}

	/**
	 * apply() updates memory at once and writes to disk in the background.
	 */
	public static void putInt(Context context, String key, int value){
		getPrefs(context).edit().putInt(key, value).apply();
	}

	/**
	 * Returns 0 for a missing key, so a stored 0 and an absent key look the same.
	 */
	public static int getInt(Context context, String key){
		return getPrefs(context).getInt(key,0);
	}

	public static boolean checkSDKVersionSupport(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	/**
	 * Computes the diagonal in inches from pixels over dots per inch on each axis. For example,
	 * 1200 by 1920 pixels at 240 dpi gives 5 and 8 inches, and sqrt(25 + 64) ≈ 9.43; any diagonal
	 * of 7 or more counts as a tablet.
	 */
	public static boolean isTabletDevice(Context context) {

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		int mWidthPixels = displayMetrics.widthPixels;
		int mHeighPixels = displayMetrics.heightPixels;
		double x = Math.pow(mWidthPixels / displayMetrics.xdpi, 2);
		double y = Math.pow(mHeighPixels / displayMetrics.ydpi, 2);
		double screenInches = Math.sqrt(x + y);
		if (screenInches >= 7) {
			return true;
		}
		return false;
	}

	public static boolean isLandscapeOrTabletDevice(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		int mWidthPixels = displayMetrics.widthPixels;
		int mHeighPixels = displayMetrics.heightPixels;
		// A landscape or square screen returns true before the size check.
		if (mWidthPixels >= mHeighPixels) {
			return true;
		}

		double x = Math.pow(mWidthPixels / displayMetrics.xdpi, 2);
		double y = Math.pow(mHeighPixels / displayMetrics.ydpi, 2);
		double screenInches = Math.sqrt(x + y);
		if (screenInches >= 7) {
			return true;
		}
		return false;
	}

	/**
	 * 检测SD卡剩余空间，返回值单位为字节
	 */
	public static long checkLeftSpace() {
		// Returns the free bytes of external storage, or -1 when it is not mounted.
		String sdcard = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdcard)) {
			File path = Environment.getExternalStorageDirectory();
			return path.getFreeSpace();
		}
		return -1;
	}

	/**
	 * Whether a received file stays inside the folders a sender may name: the shared storage, or
	 * the app's own folder, which holds the save folder (its cache) and its files.
	 */
	public static boolean isInsideReceiveFolders(File file) {
		// A folder that is null, such as a missing parent, is skipped rather than compared.
		for (File folder : new File[]{Environment.getExternalStorageDirectory(),
				new File(Cache.getCache().getSaveFilePath()).getParentFile()}) {
			if (folder != null && isInsideFolder(folder.getPath(), file)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both paths are made canonical, which resolves .. segments and symbolic links. A trailing
	 * separator is added to the base so /sdcard/app does not match /sdcard/app2/x, and the folder
	 * does not count as inside itself. Any IOException gives false, and a null folderPath is
	 * treated as the empty path.
	 */
	public static boolean isInsideFolder(String folderPath, File file) {
		try {
			String base = new File(folderPath == null ? "" : folderPath).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Tries three system properties in a fixed order through reflection on SystemProperties.get
	 * with an empty default and returns the first non-empty value; Build.MODEL is the fallback
	 * when all three are empty or reflection fails.
	 */
	public static  String getDeviceName() {
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method method = clazz.getMethod("get",
                    new Class<?>[]{String.class, String.class});
			String propName = "ro.zuk.product.market";
			String zukProp = (String) method.invoke(null, propName, "");
			if (!TextUtils.isEmpty(zukProp)) {
				return zukProp;
			}

			propName = "ro.config.marketing_name";
			zukProp = (String) method.invoke(null, propName, "");
			if (!TextUtils.isEmpty(zukProp)) {
				return zukProp;
			}

			propName = "ro.product.marketname";
			zukProp = (String) method.invoke(null, propName, "");
			if (!TextUtils.isEmpty(zukProp)) {
				return zukProp;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return Build.MODEL;
	}
}
