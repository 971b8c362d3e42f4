/*
 * A switch preference using ZUI layouts and zui.widget.Switch. Binding tags the switch with this
 * preference, drops the icon margin when the icon is hidden, and applies PreferenceBase padding
 * and any stored background. With accessibility on, it also adds collection info to the title's
 * accessibility node. Both setChecked overloads use the tag to request forced vibration only when
 * the switch still belongs to this preference, then delegate to the androidx state change.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;

import androidx.preference.PreferenceViewHolder;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.util.PreferenceBase;
import zui.widget.Switch;

public class SwitchPreference extends androidx.preference.SwitchPreference {

    private View itemView;
    private Drawable background;
    private Switch switchWidget;
    private PreferenceBase preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
        @Override
        public void refreshSelf() {
            SwitchPreference.this.notifyChanged();
        }
    });

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.setupAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setupAttributes(context, attrs, defStyleAttr, 0);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupAttributes(context, attrs, 0, 0);
    }

    public SwitchPreference(Context context) {
        super(context);
        this.setupAttributes(context, null, 0, 0);
    }

    private void setupAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setLayoutResource(R.layout.preference_appcompat_zui);
        setWidgetLayoutResource(R.layout.preference_widget_switch_zui);
        preferenceBase.init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View compatView = holder.findViewById(android.R.id.icon);
        // The cast below requires the icon's parent to use LinearLayout.LayoutParams; any other
        // type throws ClassCastException.
        if (compatView != null && compatView.getVisibility() != View.VISIBLE) {
            // 图标不可见时去掉其结束边距
            LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) compatView.getLayoutParams();
            iconLayoutParams.setMarginEnd(0);
            compatView.setLayoutParams(iconLayoutParams);
        }
        itemView = holder.itemView;
        if (itemView != null) {
            View tmp = itemView.findViewById(android.R.id.switch_widget);
            // A switch of any other class leaves switchWidget null, which turns off the vibration
            // request in setChecked.
            switchWidget = tmp instanceof Switch ? (Switch) tmp : null;
            if (switchWidget != null) {
                // The tag marks ownership. If the recycled view is later bound to another
                // preference, that preference overwrites the tag, and this one's setChecked checks
                // fail.
                switchWidget.setTag(this);
            }
        }
        preferenceBase.adjustPaddings(itemView);

        if (background != null && itemView != null) {
            itemView.setBackground(background);
        }
        // Checked at bind time, so turning on accessibility affects only rows bound afterwards; a
        // fresh delegate is set on each bind.
        if (CommonUtils.isAccessibilityEnabled(getContext())) {
            compatView = holder.findViewById(android.R.id.title);
            if (compatView != null) {
                compatView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        // Reports the title as a collection of 0 rows and 1 column, not
                        // hierarchical, with selection mode 0 (none).
                        AccessibilityNodeInfo.CollectionInfo collectionInfo = AccessibilityNodeInfo.CollectionInfo.obtain(0, 1, false,
                                0);
                        info.setCollectionInfo(collectionInfo);
                    }
                });
            }
        }
    }

    public void setActivated(boolean isActivated) {
        // Rows inside a card-style PreferenceCategory are marked transparent; itemView is null
        // before the first bind.
        boolean transparent = getParent() instanceof PreferenceCategory && ((PreferenceCategory) getParent()).isCardStyle();
        preferenceBase.setActivated(itemView, isActivated, transparent);
    }

    /**
     * A null background is stored but not applied, so the current row keeps its existing
     * background.
     */
    public void setBackGround(Drawable background) {
        this.background = background;
        if (itemView == null || background == null) return;
        itemView.setBackground(background);
    }

    @Override
    public void setChecked(boolean checked) {
        // Every plain setChecked call requests forced vibration before the state change, provided
        // the cached switch still carries this preference as its tag.
        if (switchWidget != null && switchWidget.getTag() == this) {
            switchWidget.setForceVibration(true);
        }
        super.setChecked(checked);
    }

    /**
     * Like setChecked, but the vibration request is made only when vibration is true; false makes
     * no setForceVibration call at all.
     */
    public void setChecked(boolean checked, boolean vibration) {
        if (switchWidget != null && switchWidget.getTag() == this) {
            if (vibration) {
                switchWidget.setForceVibration(true);
            }
        }
        super.setChecked(checked);
    }

    public void setPreferencePadding(int left, int right) {
        preferenceBase.setPreferencePadding(left, right);
    }

}
