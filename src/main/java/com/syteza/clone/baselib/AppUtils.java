/*
 * Shared static helpers built around three kinds of state plus several stateless lookups. Two
 * atomic counters, consumed and produced, are reset by the init methods and raised by the add
 * methods from any thread. A three-value running status moves between init, completed and
 * terminated through plain setters, and a foreground flag is set and read the same way. The
 * remaining methods query the package manager for icons, versions and installed apps, format byte
 * sizes and millisecond durations as text, and round doubles through DecimalFormat with
 * root-locale symbols so the text parses back.
 */
package com.syteza.clone.baselib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AppUtils {

	public static boolean DEBUG_WJL = true;

	public static final int CONNECT_REASON_PERMISSION_DENY = 0;

	public static final int CONNECT_REASON_DEFAULT = -1;

	public static final String PERMISSION_DENY = "connect failed: EACCES (Permission denied)";
	
	public static int WAKELOCK_TIMEOUT = 30 * 1000;

	public static final int RUNING_COMPLETED = 1;

	public static final int RUNING_TEMINATED = 2;

	public static final int RUNNING_INIT = 0;
	
	/**
	 * 30 × 1048576 = 31,457,280.
	 */
	public static long transportRate = 1048576 * 30;

	/**
	 * Changed only through AtomicLong operations, so concurrent callers of the add methods never
	 * lose an increment.
	 */
	private final static AtomicLong mConsumed = new AtomicLong(0);
	private final static AtomicLong mProduced = new AtomicLong(0);

	private static boolean isForgroundOfDataReceiving = true;

	/**
	 * Holds one of RUNNING_INIT, RUNING_COMPLETED or RUNING_TEMINATED; only the three setters
	 * below write it.
	 */
	private static int runningStatus = RUNNING_INIT;

	public static AtomicInteger getHeartBeat = new AtomicInteger(0);

	public static void setRunningForground(boolean isRunningForground) {
		isForgroundOfDataReceiving = isRunningForground;
	}

	public static boolean getRunningForground() {
		return isForgroundOfDataReceiving;
	}

	public static long getConsumed() {
		return mConsumed.get();
	}

	/**
	 * Returns the count after the increment.
	 */
	public static long addConsumed() {
		return mConsumed.incrementAndGet();
	}

	/**
	 * Returns the count from before the add, unlike addConsumed, which returns the new count; a
	 * negative delta lowers the total.
	 */
	public static long addConsumedOf(int delta) {
		return mConsumed.getAndAdd(delta);
	}

	public static long initConsumed() {
		mConsumed.set(0);
		return 0;
	}

	public static long initProduced() {
		mProduced.set(0);
		return 0;
	}

	public static long getProduced() {
		return mProduced.get();
	}

	public static long addProduced() {
		return mProduced.incrementAndGet();
	}

	/**
	 * Like addConsumedOf, returns the value held before delta is added.
	 */
	public static long addProducedOf(int delta) {
		return mProduced.getAndAdd(delta);
	}

	public static int getRunningStatus() {
		return runningStatus;
	}

	public static void initRunningStatus() {
		runningStatus = RUNNING_INIT;
	}

	public static void completeRunningStatus() {
		runningStatus = RUNING_COMPLETED;
	}

	public static void terminiateRunningStatus() {
		runningStatus = RUNING_TEMINATED;
	}

	/**
	 * Returns null when the package is not installed, so callers must handle a missing icon.
	 */
	public static Drawable getIconFromPackageName(String pkgName, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
			return info.loadIcon(pm);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
	
	/**
	 * Reads the icon resource id from this app's own package info; the id stays 0 if the lookup
	 * fails.
	 */
	public static int getAppIcon(Context context){
		int iconId = 0;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageinfo = pm.getPackageInfo(context.getPackageName(), 0);

			iconId = packageinfo.applicationInfo.icon;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return iconId;
	}

	/**
	 * Keeps only packages whose FLAG_SYSTEM bit is clear and loads the label, icon and launch
	 * intent for each; appIntent is null for a package with no launcher activity.
	 */
	public static List<AppInfo> getAppList(Context context) {
		List<AppInfo> mList = new ArrayList<>();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> pacakgeInfoList = pm.getInstalledPackages(0);
		for (PackageInfo pak : pacakgeInfoList) {
			if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				AppInfo appInfo = new AppInfo();
				appInfo.appName = pak.applicationInfo.loadLabel(pm).toString();
				appInfo.pkgName = pak.packageName;
				appInfo.appIcon = pak.applicationInfo.loadIcon(pm);
				appInfo.appIntent = pm.getLaunchIntentForPackage(pak.packageName);
				mList.add(appInfo);
			}
		}
		return mList;
	}

	/**
	 * Divides by 1024 at each step and prints two decimals in the default locale. Every size under
	 * 1 MB prints in KB: 512 gives 0.50KB, and 5242880 gives 5.00MB. Zero or negative sizes give
	 * 0KB.
	 */
	public static String setFormatSize(long size) {
		String appSize = "0KB";
		if (size > 0) {
			double kb = (double)size / 1024;
			if (kb < 1 && kb > 0) {
				return String.format("%.2fKB", kb);
			}
			double mb = kb / 1024;
			if (mb < 1) {
				return String.format("%.2fKB", kb);
			}
			double gb = mb / 1024;
			if (gb < 1) {
				return String.format("%.2fMB", mb);
			}
			double tb = gb / 1024;
			if (tb < 1) {
				return String.format("%.2fGB", gb);
			}
			return String.format("%.2fTB", tb);
		}
		return appSize;
	}

	/**
	 * Uses the same unit choice as setFormatSize, with a space between number and unit; for
	 * example, 1536 gives 1.50 KB.
	 */
	public static String setFormatSizeWithSpace(long size) {
		String appSize = "0 KB";
		if (size > 0) {
			double kb = (double)size / 1024;
			if (kb < 1 && kb > 0) {
				return String.format("%.2f KB", kb);
			}
			double mb = kb / 1024;
			if (mb < 1) {
				return String.format("%.2f KB", kb);
			}
			double gb = mb / 1024;
			if (gb < 1) {
				return String.format("%.2f MB", mb);
			}
			double tb = gb / 1024;
			if (tb < 1) {
				return String.format("%.2f GB", gb);
			}
			return String.format("%.2f TB", tb);
		}
		return appSize;
	}

	/**
	 * Works like setFormatSize, but for MB and GB the number of decimals shrinks as the value
	 * grows: 5242880 gives 5.00MB, 52428800 gives 50.0MB and 524288000 gives 500MB.
	 */
	public static String newFormatSize(long size) {
		String appSize = "0KB";
		if (size > 0) {
			double kb = (double)size / 1024;
			if (kb < 1 && kb > 0) {
				return String.format("%.2fKB", kb);
			}
			double mb = kb / 1024;
			if (mb < 1) {
				return String.format("%.2fKB", kb);
			}
			double gb = mb / 1024;
			if (gb < 1) {
				if(mb<10){
					return String.format("%.2fMB", mb);
				}else if(10<=mb&&mb<100){
					return String.format("%.1fMB", mb);
				}else if(100<=mb&&mb<1000){
					return String.format("%.0fMB", mb);
				}
				// 1000 or more of a unit is shown in the next unit
				return String.format("%.2fGB", gb);
			}
			double tb = gb / 1024;
			if (tb < 1) {
				// The same three precision bands apply to gigabytes.
				if(gb<10){
					return String.format("%.2fGB", gb);
				}else if(10<=gb&&gb<100){
					return String.format("%.1fGB", gb);
				}else if(100<=gb&&gb<1000){
					return String.format("%.0fGB", gb);
				}
				return String.format("%.2fTB", tb);
			}
			// From 1 TB upward, the output always has two decimals.
			return String.format("%.2fTB", tb);
		}
		return appSize;
	}

	/**
	 * Rounds time in milliseconds up to whole minutes and appends sec: 90000 gives 2, 120000 gives
	 * 2, and 0 gives 0, each followed by sec.
	 */
	public static String getFormatDate(long time, String sec) {
		long minutes = time / 60000L;
		return (time % 60000L != 0L ? minutes + 1L : minutes) + sec;
	}

	/**
	 * Uses the same rounding up to whole minutes, with a space before sec.
	 */
	public static String getFormatDateWithSpace(long time, String sec) {
		long minutes = time / 60000L;
		return (time % 60000L != 0L ? minutes + 1L : minutes) + " " + sec;
	}

	/**
	 * Rounds to at most two decimals with DecimalFormat's default half-even mode, then parses the
	 * text back through getDoubleValue. Root-locale symbols keep the separator a dot so parsing
	 * works. For example, 3.14159 becomes 3.14, and null gives 0.
	 */
	public static double format(Double target) {
		double formated = 0;
		if (target == null) {
			formated = 0;
		}else{
			DecimalFormat df = new DecimalFormat("#######.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
			formated = getDoubleValue(df.format(target.doubleValue()));
		}

		return formated;
	}

	public static double getDoubleValue(Object target) {
		return getDoubleValue(target, 0);
	}

	/**
	 * Parses target's text and keeps defValue when target is null or not a number. The result is
	 * then rounded to at most four decimals. Failures are only logged, and ZLog writes them only
	 * when debugging is on.
	 */
	public static double getDoubleValue(Object target, double defValue) {
		double value = defValue;

		try {
			value = Double.parseDouble(target.toString());
		}catch (Exception e) {
			ZLog.e("AppUtils", "getDoubleValue error", e);
		}

		DecimalFormat df = new DecimalFormat("#######.####", DecimalFormatSymbols.getInstance(Locale.ROOT));
		try {
			value = Double.parseDouble(df.format(value));
		}catch (Exception e) {
			ZLog.e("AppUtils", "getDoubleValue error", e);
		}
		return value;
    }

	/**
	 * A NameNotFoundException means the package is not installed; otherwise a non-null PackageInfo
	 * counts as installed.
	 */
	public static boolean hasInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;

		try {
			packageInfo = pm.getPackageInfo(packageName, 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return packageInfo != null;
	}

    /**
     * Returns -1 for a package that is not installed, otherwise the full long version code.
     */
    public static long getAppVersion(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
		return packageInfo.getLongVersionCode();
    }

    /**
     * Returns true only when neither of the two package names below is installed.
     */
    public static boolean isWifiDevice(Context context) {
		String packageName = "com.android.mms";
		boolean hasInstalled = hasInstalled(context, packageName);
		packageName = "com.syteza.mms";
		boolean hasInstalled1 = hasInstalled(context, packageName);
		if (!hasInstalled && !hasInstalled1) {
			return true;
		}
		return false;
    }

	/**
	 * 获取 wifi热点状态
	 *
	 * @param context
	 * @return
	 */
	public static boolean isWifiApOpen(Context context) {
		// Reads the hotspot state through reflection on WifiManager's getWifiApState method and
		// its WIFI_AP_STATE_ENABLED field, and treats equal values as open; any caught reflection
		// failure falls through to false.
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			Method method = wifiManager.getClass().getDeclaredMethod("getWifiApState");
			int state=(int)method.invoke(wifiManager);

			Field field = wifiManager.getClass().getDeclaredField("WIFI_AP_STATE_ENABLED");
			int value=(int)field.get(wifiManager);

			return state==value;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Returns true whatever context is given; the argument is not read.
	 */
	public static boolean supportWeChatBackAndRestore(Context context) {
		return true;
    }

	/**
	 * Plain holder filled by getAppList; its fields are public and can also be reached through the
	 * getters and setters.
	 */
	public static class AppInfo {
		public String appName;
		public String pkgName;
		public Drawable appIcon;
		public Intent appIntent;

        public String getPkgName() {
            return pkgName;
        }

        public void setPkgName(String pkgName) {
            this.pkgName = pkgName;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public Drawable getAppIcon() {
            return appIcon;
        }

        public void setAppIcon(Drawable appIcon) {
            this.appIcon = appIcon;
        }

        public Intent getAppIntent() {
            return appIntent;
        }

        public void setAppIntent(Intent appIntent) {
            this.appIntent = appIntent;
        }
    }
}
