/*
 * Extends the platform progress bar so that, when the CommonUtils product-style check passes, it
 * swaps in another indeterminate drawable and fixes its size from a size attribute. Every
 * constructor calls the platform constructor first and then applyStyleAttributes, which reads the
 * size, picks dimensions and hands them to the platform size setters through reflection. When the
 * check fails the attribute is read and nothing else changes.
 */
package zui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import zui.platform.R;
import zui.util.CommonUtils;

public class ProgressBar extends android.widget.ProgressBar {
    public ProgressBar(Context context) {
        super(context);
        applyStyleAttributes(context, null, 0, 0);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyleAttributes(context, attrs, 0, 0);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only this constructor supplies R.style.Widget_Zui_ProgressBar as the default style
        // resource, and only for this attribute lookup; the platform constructor above is not
        // given it.
        applyStyleAttributes(context, attrs, defStyle, R.style.Widget_Zui_ProgressBar);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        applyStyleAttributes(context, attrs, defStyle, defStyleRes);
    }

    private void applyStyleAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, defStyle, defStyleRes);
        // A missing size attribute is treated as normal.
        String idx = a.getString(R.styleable.ProgressBar_size);
        if (idx == null) {
            idx = "normal";
        }
        a.recycle();
        if (CommonUtils.isLegionStyleProduct()) {
            int minWidth = 0;
            int maxWidth = 0;
            int minHeight = 0;
            int maxHeight = 0;
            // The drawable is set before the size is checked, so an unrecognized size value still
            // gets it but returns with the platform's default dimensions.
            setIndeterminateDrawable(context.getDrawable(R.drawable.progressbar_loading_zui_legion));
            if ("small".equals(idx)) {
                // Min and max read the same dimension, so width and height become fixed values
                // rather than ranges; a small bar gets equal min and max width and equal min and
                // max height.
                minWidth = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_small_legion);
                maxWidth = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_small_legion);
                minHeight = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_small_legion);
                maxHeight = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_small_legion);
            } else if ("large".equals(idx)) {
                minWidth = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_large_legion);
                maxWidth = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_large_legion);
                minHeight = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_large_legion);
                maxHeight = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_large_legion);
            } else if (!"normal".equals(idx)) {
                return;
            } else {
                minWidth = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_mid_legion);
                maxWidth = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_mid_legion);
                minHeight = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_mid_legion);
                maxHeight = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_mid_legion);
            }
            applyLegionMinMaxSizes(minWidth, maxWidth, minHeight, maxHeight);
        }
    }

    /**
     * Looks up a public method taking one int on the given class and runs it on this instance; a
     * missing method or an exception inside it is printed and skipped, leaving that dimension
     * unchanged.
     */
    private void invokeIntSetter(Class<?> clazz, String methodName, int value) {
        try {
            Method method = clazz.getMethod(methodName, Integer.TYPE);
            method.setAccessible(true);
            method.invoke(this, Integer.valueOf(value));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    // the size setters are called by reflection on the platform class
    private void applyLegionMinMaxSizes(int minWidth, int maxWidth, int minHeight, int maxHeight) {
        try {
            // Each setter is attempted separately, so one that fails does not stop the others from
            // being applied.
            Class<?> clazz = Class.forName("android.widget.ProgressBar");
            invokeIntSetter(clazz, "setMinWidth", minWidth);
            invokeIntSetter(clazz, "setMaxWidth", maxWidth);
            invokeIntSetter(clazz, "setMinHeight", minHeight);
            invokeIntSetter(clazz, "setMaxHeight", maxHeight);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
