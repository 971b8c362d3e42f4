/*
 * Subclass of NumberPicker that shares one zero-padding formatter and adds a listener overload
 * whose callback receives this subclass instead of the base NumberPicker type.
 */
package zui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.Locale;

/**
 * NumberPicker whose value listener receives this class; it adds a three-digit formatter to the
 * two-digit one NumberPicker has.
 */
public class NumberPickerX extends NumberPicker {

    public interface OnValueChangeListener {
        void onValueChange(NumberPickerX picker, int oldVal, int newVal);
    }

    /**
     * Pads to at least three digits with the default locale, e.g. 7 becomes "007", 42 becomes
     * "042" and 1234 stays "1234"; one instance serves every caller.
     */
    private static final Formatter THREE_DIGIT_FORMATTER =
            value -> String.format(Locale.getDefault(), "%03d", value);

    public NumberPickerX(Context context) {
        super(context);
    }

    public NumberPickerX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPickerX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static Formatter getThreeDigitFormatter() {
        return THREE_DIGIT_FORMATTER;
    }

    /**
     * Wraps the listener in a base-class listener that passes this picker, not the base callback's
     * picker argument; a null listener clears the base listener.
     */
    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        super.setOnValueChangedListener(listener == null ? null
                : (picker, oldVal, newVal) -> listener.onValueChange(this, oldVal, newVal));
    }
}
