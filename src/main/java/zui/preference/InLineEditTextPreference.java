/*
 * Opens the preference's editor when a confirm key is first pressed.
 */
package zui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * Edit-text preference that a list row can drive from the keyboard: the confirm keys open its
 * editor.
 */
public class InLineEditTextPreference extends android.preference.EditTextPreference {

    public InLineEditTextPreference(Context context) {
        super(context);
    }

    public InLineEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InLineEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onKey(KeyEvent event) {
        // Only the first ACTION_DOWN counts, so a held key (repeat count above 0) or an ACTION_UP
        // does not reopen the editor. Enter and D-pad center are the only confirm keys.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
            onClick();
        }
    }
}
