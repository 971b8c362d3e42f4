/*
 * A two-state preference drawn as a radio-button row. Each bind mirrors isChecked() onto the row's
 * android.R.id.button1 view when that view is Checkable, then applies PreferenceBase padding and
 * any stored background. Activation and padding calls go through PreferenceBase, which calls
 * notifyChanged to request a rebind.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.TwoStatePreference;

import zui.platform.R;
import zui.util.PreferenceBase;

public class RadioButtonPreference extends TwoStatePreference {

    private View itemView;
    private Drawable background;
    private PreferenceBase preferenceBase;

    /**
     * All other constructors chain here, so preferenceBase is always created before
     * setupAttributes uses it; the shorter constructors pass 0 for the missing style arguments.
     */
    public RadioButtonPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                RadioButtonPreference.this.notifyChanged();
            }
        });
        setupAttributes(context, attrs, defStyle, defStyleRes);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadioButtonPreference(Context context) {
        this(context, null);
    }

    private void setupAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setLayoutResource(R.layout.preference_appcompat_radiobutton_zui);
        preferenceBase.init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // A null holder leaves itemView at its previous value, and adjustPaddings and the
        // background step then use that value.
        if (holder != null) {
            itemView = holder.itemView;
            if (itemView != null) {
                View compatView = itemView.findViewById(android.R.id.button1);
                if (compatView != null && compatView instanceof Checkable) {
                    ((Checkable) compatView).setChecked(isChecked());
                }
            }
        }
        preferenceBase.adjustPaddings(itemView);

        if (background != null && itemView != null) {
            itemView.setBackground(background);
        }
    }

    public void setActivated(boolean isActivated) {
        // Rows inside a card-style PreferenceCategory are marked transparent; itemView is still
        // null if the row has not been bound yet.
        boolean transparent = getParent() instanceof PreferenceCategory && ((PreferenceCategory) getParent()).isCardStyle();
        preferenceBase.setActivated(itemView, isActivated,transparent);
    }

    public void setBackGround(Drawable background) {
        this.background = background;
        // A null background is stored but not applied, so the current row keeps its background.
        if (itemView == null || background == null) return;
        itemView.setBackground(background);
    }

    public void setPreferencePadding(int left, int right) {
        preferenceBase.setPreferencePadding(left, right);
    }
}
