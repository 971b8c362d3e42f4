/*
 * Reads the zui category attributes once, in the constructor: card style, layout and whether the
 * category can be selected.
 */
package zui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import zui.platform.R;

/**
 * Framework preference category with the zui layout and an optional card style.
 */
public class PreferenceCategory extends android.preference.PreferenceCategory {

    /**
     * Fixed at construction; Preference.setActivated reads it through isCardStyle to choose
     * card-style activation.
     */
    private final boolean cardStyle;

    public PreferenceCategory(Context context) {
        this(context, null);
    }

    public PreferenceCategory(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceCategoryXStyle);
    }

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceCategoryX, defStyleAttr, defStyleRes);
        cardStyle = a.getBoolean(R.styleable.PreferenceCategoryX_cardStyle, false);
        // Defaults apply when an attribute is absent: preference_category_x for the layout, and
        // not selectable on the next line.
        setLayoutResource(a.getResourceId(R.styleable.PreferenceCategoryX_android_layout, R.layout.preference_category_x));
        setSelectable(a.getBoolean(R.styleable.PreferenceCategoryX_android_selectable, false));
        // Recycled only after every attribute has been read, since the TypedArray may not be read
        // after recycle.
        a.recycle();
    }

    public boolean isCardStyle() {
        return cardStyle;
    }
}
