/*
 * Extends the framework switch so that style attributes for thumb alignment and thumb padding
 * reach the framework's private fields through reflection, and adds vibration when the checked
 * state changes. Every constructor ends in initAttributes. It reads the attributes, then writes
 * them with applyThumbAlignment, and only at the end creates the VibrationHelper. Both setChecked
 * overloads depend on that helper and on the view being attached to a window, so changes made
 * before either holds produce no vibration.
 */
package zui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import java.lang.reflect.Field;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.util.VibrationHelper;

public class Switch extends android.widget.Switch {

    private VibrationHelper vibrationHelper;
    private boolean forceVibration;

    private boolean leftAligned;
    private boolean rightAligned;

    private int thumbPaddingLeft;
    private int thumbPaddingRight;

    /**
     * Passes no default style resource, while the two- and three-argument constructors fall back
     * to Widget_Zui_CompoundButton_Switch.
     */
    public Switch(Context context) {
        super(context);
        initAttributes(context, null, 0, 0);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, R.style.Widget_Zui_CompoundButton_Switch);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, R.style.Widget_Zui_CompoundButton_Switch);
    }

    public Switch(Context context, AttributeSet attrs,
                  int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only values that differ from the defaults (false or 0) are written, so the framework's own
     * values stay otherwise. getDeclaredField throws rather than returning null, so a missing
     * field jumps to the log and skips every later field.
     */
    private void applyThumbAlignment() {
        try {
            Field field = null;
            // the hidden fields live in the framework Switch superclass
            Class clazz = android.widget.Switch.class;
            if (leftAligned) {
                field = clazz.
                        getDeclaredField("mThumbAlignTrackLeft");
                if (field != null) {
                    field.setAccessible(true);
                    field.set(this, true);
                }
            }
            if (rightAligned) {
                field = clazz.
                        getDeclaredField("mThumbAlignTrackRight");
                if (field != null) {
                    field.setAccessible(true);
                    field.set(this, true);
                }
            }
            if (thumbPaddingLeft != 0) {
                field = clazz.
                        getDeclaredField("mThumbPaddingLeft");
                if (field != null) {
                    field.setAccessible(true);
                    field.set(this, thumbPaddingLeft);
                }
            }
            if (thumbPaddingRight != 0) {
                field = clazz.
                        getDeclaredField("mThumbPaddingRight");
                if (field != null) {
                    field.setAccessible(true);
                    field.set(this, thumbPaddingRight);
                }
            }
        } catch (IllegalAccessException e) {
            Log.e("switch", "getInternalVariant:get exception:" + e.getMessage());
        } catch (NoSuchFieldException e) {
            Log.e("switch", "getInternalVariant:get exception:" + e.getMessage());
        }
    }

    private void initAttributes(Context context, AttributeSet attrs,
                                int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.Switch, defStyleAttr, defStyleRes);
        leftAligned = a.getBoolean(R.styleable.Switch_LeftAligned, false);
        rightAligned = a.getBoolean(R.styleable.Switch_rightAligned, false);
        thumbPaddingLeft = a.getDimensionPixelSize(R.styleable.Switch_ThumbPaddingLeft, 0);
        thumbPaddingRight = a.getDimensionPixelSize(R.styleable.Switch_ThumbPaddingRight, 0);
        a.recycle();

        applyThumbAlignment();

        if (CommonUtils.isLegionStyleProduct()) {
            setThumbDrawable(context.getDrawable(R.drawable.switch_thumb_zui_anim_legion));
        }

        vibrationHelper = new VibrationHelper(context);
    }

    @Override
    public void setChecked(boolean checked) {
        // Read before super.setChecked, since afterwards isChecked already returns the new value
        // and no change could be detected.
        final boolean oldValue = this.isChecked();
        super.setChecked(checked);

        // vibrationHelper is still null for any setChecked call that arrives before initAttributes
        // finishes.
        if (vibrationHelper == null || !isAttachedToWindow())
            return;

        // vibrate on a user press, or always when forced
        if (checked != oldValue && (this.isPressed() || this.forceVibration)) {
            vibrationHelper.startVibrationOrFail(2,
                    31, 31, 15, 15, 100, 100, -1, true);
        } else {
            Log.d("switch", "not vibrated! isPressed()=" + this.isPressed());
        }
    }

    /**
     * Vibrates whenever isNeedVibrate is true, even if the state did not change, and ignores both
     * pressed state and forceVibration.
     */
    public void setChecked(boolean checked, boolean isNeedVibrate) {
        super.setChecked(checked);

        if (isNeedVibrate) {
            if (vibrationHelper == null || !isAttachedToWindow()) {
                return;
            }
            vibrationHelper.startVibrationOrFail(2,
                    31, 31, 15, 15, 100, 100, -1, true);
        }
    }

    /**
     * While true, programmatic calls to setChecked(boolean) that change the state vibrate without
     * a press.
     */
    public void setForceVibration(boolean force) {
        this.forceVibration = force;
    }
}
