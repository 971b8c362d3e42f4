/*
 * Builds a switch preference whose switch is driven directly, by touch or by key events forwarded
 * through onKey, while row clicks only log. Toggles reach onCheckedChanged, which asks the change
 * listener, keeps a cached checked value, stores accepted values and then tells an optional
 * external listener. A focus flag set through onKey decides whether confirm keys flip the switch
 * or fire the preference click listener, and it picks the focus drawable shown behind the switch.
 */
package zui.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.util.PreferenceBase;

public class SwitchPreferenceX extends android.preference.SwitchPreference
        implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "SwitchPreferenceX";

    private Drawable backGround;
    /**
     * Set through setSwitchListener; called after every switch callback that is not refused.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    /**
     * Seeded from isChecked() in onCreateView and onBindView, and updated in onCheckedChanged. onKey
     * toggles relative to this value.
     */
    private boolean checked;
    /**
     * Changed only by updateFocus, and only while a switch is cached.
     */
    private boolean focused;
    /**
     * Loaded once per instance; updateFocus sets its state and shows the drawable that state
     * selects.
     */
    private Drawable focusBackground;
    private View itemView;
    private PreferenceBase preferenceBase;
    private Switch switchWidget;

    public SwitchPreferenceX(Context context) {
        super(context);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        this.loadAttributes(context, null, 0, 0);
    }

    public SwitchPreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });

        this.loadAttributes(context, attrs, 0, 0);
    }

    public SwitchPreferenceX(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        this.loadAttributes(context, attrs, defStyle, 0);
    }

    public SwitchPreferenceX(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        this.loadAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        preferenceBase.init(context, attrs, defStyleAttr, defStyleRes);
        focusBackground = context.getDrawable(R.drawable.button_focus_not_press_background_zui);
    }

    private void updateFocus(boolean active) {
        if (switchWidget != null) {
            // The same drawable is reused on each call; its state decides what getCurrent returns.
            // Active adds focused, enabled and accelerated to window-focused, and inactive keeps
            // window-focused only.
            Drawable drawable = focusBackground;
            if (active) {
                drawable.setState(new int[]{android.R.attr.state_window_focused, android.R.attr.state_focused, android.R.attr.state_enabled, android.R.attr.state_accelerated});
            } else {
                drawable.setState(new int[]{android.R.attr.state_window_focused});
            }
            switchWidget.setBackground(focusBackground.getCurrent());
            switchWidget.invalidate();
            // With no switch cached nothing changes, the focused flag included.
            focused = active;
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View widgetFrame = view.findViewById(CommonUtils.getAndroidInternalResId("switch_widget"));
        if (widgetFrame instanceof Switch) {
            switchWidget = (Switch) widgetFrame;
            // Replaces any listener the superclass left on the switch, so toggles pass through
            // onCheckedChanged.
            switchWidget.setOnCheckedChangeListener(this);
        }
        // The bound switch shows the stored value, which code may have set since.
        checked = isChecked();
        if ((backGround != null) && (itemView != null)) {
            itemView.setBackground(backGround);
        }

        preferenceBase.onBindView(view);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores only a value that differs from the cached one and that the change listener takes.
        // A refused value puts the switch back and skips the external listener, which is otherwise
        // told on every callback, repeats included.
        if (checked != isChecked) {
            if (!callChangeListener(isChecked)) {
                buttonView.setChecked(checked);
                return;
            }
            checked = isChecked;
            // The cache is updated first, so any callback this call triggers finds the values
            // equal and is not stored again.
            setChecked(isChecked);
        }
        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(buttonView, isChecked);
        }
    }

    @Override
    protected void onClick() {
        // Overrides the row click so tapping the row does not toggle; the switch itself is made
        // clickable in onCreateView.
        Log.d(TAG, "onClick is called");
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        itemView = super.onCreateView(parent);
        // The cast expects a platform Switch under that internal id; a missing view leaves
        // switchWidget null and skips seeding.
        switchWidget = (Switch) itemView.findViewById(CommonUtils.getAndroidInternalResId("switch_widget"));
        if (switchWidget != null) {
            switchWidget.setClickable(true);
            // Seeds both the cache and the switch from the stored value, so the first callback
            // compares against the real state.
            boolean isSwitchChecked = checked = isChecked();
            switchWidget.setChecked(isSwitchChecked);
        }

        // Helper setup runs before its padding adjustment.
        preferenceBase.onCreateView(itemView);
        preferenceBase.adjustPaddings(itemView);
        return itemView;
    }

    /**
     * Acts on any action except ACTION_UP. Example: checked false, focused true, code 66 sets the
     * switch to true, and onCheckedChanged then asks the change listener before storing it.
     */
    public void onKey(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                // Codes 62 and 66 flip the switch when focused and otherwise fire the click
                // listener; focused with no switch, or unfocused with no listener, does nothing.
                case 62:
                case 66:
                    if (focused) {
                        Switch sw = switchWidget;
                        if (sw != null) {
                            sw.setChecked(!checked);
                            break;
                        }
                    } else if (getOnPreferenceClickListener() != null) {
                        getOnPreferenceClickListener().onPreferenceClick(this);
                        break;
                    }
                    break;
                // Codes 19, 20 and 21 clear focus and 22 sets it, taking the focus drawable off or
                // putting it on the switch.
                case 19:
                case 20:
                case 21:
                    updateFocus(false);
                    break;
                case 22:
                    updateFocus(true);
                    break;
                // Code 23 returns instead of breaking but has the same outcome as 62 and 66.
                case 23:
                    if (focused) {
                        Switch sw2 = switchWidget;
                        if (sw2 != null) {
                            sw2.setChecked(!checked);
                            return;
                        }
                        return;
                    } else if (getOnPreferenceClickListener() != null) {
                        getOnPreferenceClickListener().onPreferenceClick(this);
                        return;
                    } else {
                        return;
                    }
            }
        }
    }

    public void setActivated(boolean activated) {
        boolean isCardStyle = false;
        if (getParent() instanceof PreferenceCategory) {
            isCardStyle = ((PreferenceCategory) getParent()).isCardStyle();
        }
        preferenceBase.setActivated(itemView, activated, isCardStyle);
    }

    public void setBackGround(Drawable bg) {
        this.backGround = bg;
        if (itemView != null && bg != null) {
            itemView.setBackground(bg);
        }
    }

    public void setPreferencePadding(int paddingStart, int paddingEnd) {
        preferenceBase.setPreferencePadding(paddingStart, paddingEnd);
    }

    /**
     * Only one listener is held; a new call replaces it and null removes it.
     */
    public void setSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }
}
