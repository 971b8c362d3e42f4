/*
 * Extends the framework switch preference with the same helper-driven padding, activation and
 * background handling as the other rows here, and asks the switch to vibrate whenever the checked
 * state is set. onBindView caches the bound switch only if it is a zui.widget.Switch, and
 * setChecked relies on that cache.
 */
package zui.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import zui.util.PreferenceBase;
import zui.widget.Switch;

public class SwitchPreference extends android.preference.SwitchPreference {

    private Drawable backGround;
    private View itemView;
    private PreferenceBase preferenceBase;
    private Switch switchWidget;

    public SwitchPreference(Context context) {
        super(context);
        // The callback lets the helper request a rebind of this row through notifyChanged.
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        preferenceBase.init(context, null, 0, 0);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        preferenceBase.init(context, attrs, 0, 0);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        preferenceBase.init(context, attrs, defStyle, 0);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        preferenceBase.init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View widget_frame = view.findViewById(android.R.id.switch_widget);
        if(widget_frame != null) {
            // A switch of another class is ignored, leaving any earlier cached switch in place.
            if (widget_frame instanceof Switch) {
                switchWidget = (Switch) widget_frame;
            }
        }
        // The background goes on the last created view, not necessarily the one being bound.
        if((backGround != null) && (itemView != null)) {
            itemView.setBackground(backGround);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        itemView = super.onCreateView(parent);
        preferenceBase.adjustPaddings(itemView);
        return itemView;
    }

    public void setActivated(boolean activated) {
        boolean isCardStyle = false;
        if (getParent() instanceof PreferenceCategory) {
            isCardStyle = ((PreferenceCategory)getParent()).isCardStyle();
        }
        preferenceBase.setActivated(itemView,activated, isCardStyle);
    }

    public void setBackGround(Drawable bg) {
        this.backGround = bg;
        if(itemView != null && bg != null) {
            itemView.setBackground(bg);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Before the first bind no switch is cached, so the state changes without the vibration
        // flag.
        if(switchWidget != null) {
            switchWidget.setForceVibration(true);
        }
        super.setChecked(checked);
    }

    public void setPreferencePadding(int paddingStart,int paddingEnd) {
        preferenceBase.setPreferencePadding(paddingStart,paddingEnd);
    }
}
