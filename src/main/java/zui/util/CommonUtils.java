/*
 * Stateless static helpers built on three sources. Framework resources are looked up by name in
 * the "android" package through Resources.getSystem(). System properties are read by reflection on
 * the hidden android.os.SystemProperties. The rest are small view and text measuring helpers. Each
 * by-name resource getter returns its default when the name is null or the identifier resolves to
 * 0. The device checks for pad, PC mode and navigation bar are built from these two lookups.
 */
package zui.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import zui.platform.R;

public class CommonUtils {

    public static boolean getAndroidInternalResBoolean(String resName, boolean defaultValue) {
        if (null != resName) {
            Resources res = Resources.getSystem();
            // getIdentifier returns 0 when no such resource exists, which is why 0 selects the
            // default.
            int id = res.getIdentifier(resName, "bool", "android");
            if (0 != id) {
                return res.getBoolean(id);
            }
        }
        return defaultValue;
    }

    public static int getAndroidInternalResDimen(String resName, int defaultValue) {
        if (null != resName) {
            Resources res = Resources.getSystem();
            int id = res.getIdentifier(resName, "dimen", "android");
            if (0 != id) {
                return res.getDimensionPixelSize(id);
            }
        }
        return defaultValue;
    }

    public static int getAndroidInternalResDimision(String resName, int defaultValue) {
        return getAndroidInternalResDimen(resName, defaultValue);
    }

    public static int getAndroidInternalResId(String resName) {
        if (null != resName) {
            Resources res = Resources.getSystem();
            // Yields 0 both for a null name and for an unknown id name.
            return res.getIdentifier(resName, "id", "android");
        }
        return 0;
    }

    public static int getAndroidInternalResInt(String resName) {
        // Uses -1 as the default, which isHasNavigationBar relies on.
        return getAndroidInternalResInt(resName, -1);
    }

    public static int getAndroidInternalResInt(String resName, int defaultValue) {
        if (null != resName) {
            Resources res = Resources.getSystem();
            int id = res.getIdentifier(resName, "integer", "android");
            if (0 != id) {
                return res.getInteger(id);
            }
        }
        return defaultValue;
    }

    public static String getAndroidInternalResString(String resName) {
        return getAndroidInternalResString(resName, null);
    }

    public static String getAndroidInternalResString(String resName, String defaultValue) {
        if (null != resName) {
            Resources res = Resources.getSystem();
            int id = res.getIdentifier(resName, "string", "android");
            if (0 != id) {
                return res.getString(id);
            }
        }
        return defaultValue;
    }

    public static CharSequence[] getAndroidResStringArray(String resName, CharSequence[] defaultValue) {
        if (null != resName) {
            Resources res = Resources.getSystem();
            int id = res.getIdentifier(resName, "array", "android");
            if (0 != id) {
                return res.getTextArray(id);
            }
        }
        return defaultValue;
    }

    public static float getFloatFromResource(Context context, int resId) {
        float value = 0;
        TypedValue out = new TypedValue();
        // resolveRefs is true, so a float reached through a resource reference still counts. Any
        // other type, such as a dimension or integer, leaves 0.
        context.getResources().getValue(resId, out, true);
        if (out.type == TypedValue.TYPE_FLOAT) {
            value = out.getFloat();
        }

        return value;
    }

    public static String getProductName() {
        return getSystemProperties("ro.product.name");
    }

    public static String getSystemProperties(String storeType){

        // Reflection is used because SystemProperties is not public API. Every reflective failure
        // prints a stack trace and returns null, so callers must handle null. A null storeType
        // makes new String throw NullPointerException, which is not caught.
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        Class loadClass = null;
        try {
            loadClass = classLoader.loadClass("android.os.SystemProperties");
            Method get = loadClass.getMethod("get", String.class);
            get.setAccessible(true);
            // The receiver is ignored because get is static.
            return (String) get.invoke(loadClass, new String(storeType));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getTextViewLineCount(TextView textview, int width, CharSequence text) {

        if (textview != null && text != null) {
            // Measures with the TextView's paint at the given width, not the view's own width,
            // with spacing multiplier 1.0, extra spacing 1.0 and font padding included. A null
            // view or text gives 0.
            StaticLayout staticLayout = new StaticLayout(text, textview.getPaint(), width,
                    Layout.Alignment.ALIGN_NORMAL, 1.0F, 1.0F, true);

            int lines = staticLayout.getLineCount();
            return lines;
        }

        return 0;
    }

    public static boolean isAccessibilityEnabled(Context context) {
        if (context == null) {
            return false;
        }
        AccessibilityManager accessibilityManager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean accessibilityEnabled = accessibilityManager.isEnabled();
        boolean explorationEnabled = accessibilityManager.isTouchExplorationEnabled();
        // Both must be on. For example, an enabled accessibility service without touch exploration
        // gives false.
        return accessibilityEnabled && explorationEnabled;
    }

    public static boolean isHasNavigationBar() {
        // A missing resource gives -1, which is not 2, so the device is treated as having a
        // navigation bar.
        int mInteractionMode = getAndroidInternalResInt("config_navBarInteractionMode");
        //3-buttons is 0;2-buttons is 1;gesture is 2
        return mInteractionMode != 2;
    }

    public static boolean isLegionStyleProduct(){
        if(isPadProduct()){
            return  false;
        }
        getSystemProperties("ro.zui.product.gamephone");
        return false;
    }

    public static boolean isPCMode(){
        String pcModeProp = getSystemProperties("persist.sys.zui.pcmode");
        // A plain substring test: "1" and "10" both count as PC mode, "0" does not, and a null
        // property gives false.
        if (pcModeProp != null && pcModeProp.contains("1")) {
            return true;
        }
        return false;
    }

    public static boolean isPadProduct() {
        String mDeviceTypeProp = getSystemProperties("ro.config.zui.devicetype");
        String mDisplayTypeProp = getSystemProperties("ro.config.lgsi.device.type");
        // Case-sensitive checks. "PAD" anywhere or exactly "DISPLAY" in the first property marks a
        // pad. A lowercase "pad" in the second property forces true whatever the first says.
        boolean isPAD = mDeviceTypeProp != null && (mDeviceTypeProp.contains("PAD") || "DISPLAY".equals(mDeviceTypeProp));
        if (mDisplayTypeProp != null && mDisplayTypeProp.contains("pad")) {
            isPAD = true;
        }

        return isPAD;
    }

    public static boolean isThemedResources(Context context) {
        TypedValue outValue = new TypedValue();
        Boolean isTheme = Boolean.FALSE;
        // True only when the theme resolves the attribute and its data is exactly 1. A theme
        // without the attribute gives false.
        if (context.getTheme().resolveAttribute(R.attr.themeStyle, outValue, true)) {
            if (outValue.data == 1) {
                isTheme = Boolean.TRUE;
            }
        }
        return isTheme;
    }

    public static void setViewHeight(View view, int value) {
        // The view must already have layout params; a null here throws NullPointerException on the
        // next line.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = value;
        view.setLayoutParams(layoutParams);
    }
}
