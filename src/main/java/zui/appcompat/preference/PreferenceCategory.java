/*
 * A category header that reads card style, layout and selectability from styled attributes. When
 * card style is on and CommonUtils.isPadProduct() returns true, it gives each child a background
 * that depends on the child's position. onAttached triggers updateContent, which picks a top,
 * middle, bottom or whole-card drawable for each child and passes it through applyBackground to
 * the matching subclass. onBindViewHolder shows either the summary or the title. When both are
 * hidden, it either shows the divider or, for card style, shrinks the row to the card top padding.
 * The original height is saved in a view tag so that a recycled row can get it back.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.util.PreferenceBase;

public class PreferenceCategory extends androidx.preference.PreferenceCategory {

    /**
     * Kept so that drawables and dimensions can be loaded after construction.
     */
    private Context context;
    private int layoutRes;
    private boolean cardStyle;
    private View itemView;
    private PreferenceBase base = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
        @Override
        public void refreshSelf() {
            notifyChanged();
        }
    });

    public PreferenceCategory(Context context) {
        this(context, null);
    }

    public PreferenceCategory(Context context, AttributeSet attrs) {
        // The two-argument constructor falls back to the preferenceCategoryXStyle theme attribute
        // rather than 0, so inflated categories pick up that theme style.
        this(context, attrs, R.attr.preferenceCategoryXStyle);
    }

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceCategoryX, defStyleAttr, defStyleRes);
        cardStyle = a.getBoolean(R.styleable.PreferenceCategoryX_cardStyle, false);
        // Falls back to preference_category_x when no android:layout is given.
        layoutRes = a.getResourceId(R.styleable.PreferenceCategoryX_android_layout, R.layout.preference_category_x);
        setSelectable(a.getBoolean(R.styleable.PreferenceCategoryX_android_selectable, false));
        a.recycle();
        super.setLayoutResource(layoutRes);
        base.init(context,attrs,defStyleAttr,defStyleRes);
    }

    @Override
    public void setLayoutResource(int layoutResId) {
        this.layoutRes = layoutResId;
        super.setLayoutResource(layoutResId);
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // Backgrounds are assigned when the category is attached. Children added later get none
        // until updateContent is called again.
        updateContent();
    }

    public void updateContent() {
        int count = getPreferenceCount();
        // Nothing happens unless card style is on, there is at least one child and
        // CommonUtils.isPadProduct() is true.
        if (cardStyle && count > 0 && CommonUtils.isPadProduct()) {
            // A lone child gets the whole-card drawable instead of a top or bottom piece.
            if (count == 1) {
                Drawable bg = context.getDrawable(R.drawable.preference_item_card_whole_bg);
                androidx.preference.Preference preference = getPreference(0);
                applyBackground(preference, bg);
            } else {
                for (int i = 0; i < count; i++) {
                    androidx.preference.Preference child = getPreference(i);
                    if (child != null) {
                        // Example with count 3: index 0 gets the top drawable, index 1 the middle
                        // one and index 2 the bottom one. With count 2, only the top and bottom
                        // drawables are used.
                        Drawable bg = context.getDrawable((i == 0) ? R.drawable.preference_item_card_top_bg : (i == count - 1) ? R.drawable.preference_item_card_bottom_bg : R.drawable.preference_item_card_middle_bg);
                        applyBackground(child, bg);
                    }
                }
            }
        }
    }

    private void applyBackground(androidx.preference.Preference preference, Drawable bg) {
        // Each supported subclass has its own setBackGround with no shared type, so the types are
        // tested one by one. Any other Preference is left unchanged.
        if (preference instanceof zui.appcompat.preference.Preference) {
            ((Preference) preference).setBackGround(bg);
        } else if (preference instanceof zui.appcompat.preference.PreferenceWithArrow) {
            ((PreferenceWithArrow) preference).setBackGround(bg);
        } else if (preference instanceof zui.appcompat.preference.SwitchPreference) {
            ((SwitchPreference) preference).setBackGround(bg);
        } else if (preference instanceof zui.appcompat.preference.CheckBoxPreference) {
            ((CheckBoxPreference) preference).setBackGround(bg);
        } else if (preference instanceof zui.appcompat.preference.RadioButtonPreference) {
            ((RadioButtonPreference) preference).setBackGround(bg);
        } else if (preference instanceof zui.appcompat.preference.EditTextPreference) {
            ((EditTextPreference) preference).setBackGround(bg);
        } else if (preference instanceof zui.appcompat.preference.ListPreference) {
            ((ListPreference) preference).setBackGround(bg);
        } else if (preference instanceof zui.appcompat.preference.MultiSelectListPreference) {
            ((MultiSelectListPreference) preference).setBackGround(bg);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView summary = (TextView) holder.findViewById(android.R.id.summary);
        TextView title = (TextView) holder.findViewById(android.R.id.title);

        holder.setDividerAllowedAbove(false);
        holder.setDividerAllowedBelow(false);

        View divider = holder.findViewById(R.id.divider);

        // A recycled row may have been shrunk for an empty card header; restore its own height.
        Object savedHeight = holder.itemView.getTag(R.id.divider);
        if (savedHeight instanceof Integer && holder.itemView.getLayoutParams() != null) {
            ViewGroup.LayoutParams restored = holder.itemView.getLayoutParams();
            restored.height = (Integer) savedHeight;
            holder.itemView.setLayoutParams(restored);
        }

        // A visible summary wins: the title and the divider are hidden, so the header shows only
        // one of its texts.
        if (summary != null && summary.getVisibility() == View.VISIBLE) {
            if (title != null) {
                title.setVisibility(View.GONE);
            }
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        } else if (title != null && title.getVisibility() == View.VISIBLE) {
            if (summary != null) {
                summary.setVisibility(View.GONE);
            }
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        } else {
            // When both texts are hidden, a plain category shows its divider. A card-style
            // category is instead shrunk to preference_card_top_padding high, with its divider
            // hidden.
            if (divider != null) {
                if (!cardStyle) {
                    divider.setVisibility(View.VISIBLE);
                } else {
                    ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                    // The height is saved only once, so a later bind of an already shrunk row
                    // cannot overwrite the original with the reduced value. The restore step above
                    // then brings it back on every bind.
                    if (savedHeight == null) {
                        holder.itemView.setTag(R.id.divider, params.height);
                    }
                    params.height = context.getResources().getDimensionPixelSize(R.dimen.preference_card_top_padding);
                    holder.itemView.setLayoutParams(params);
                    divider.setVisibility(View.GONE);
                }
            }
        }

        // Stored for setActivated, which always passes false for inCard here, unlike the child
        // Preference.
        itemView = holder.itemView;
        base.adjustPaddings(holder.itemView);
    }

    /**
     * Read by a child Preference's setActivated to learn whether that child sits in a card.
     */
    public boolean isCardStyle() {
        return cardStyle;
    }

    public void setActivated(boolean activated) {
        base.setActivated(itemView, activated, false);
    }

    public void setPreferencePadding(int paddingLeft, int paddingRight) {
        base.setPreferencePadding(paddingLeft, paddingRight);
    }

}
