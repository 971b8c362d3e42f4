/*
 * Declares what a keyboard implementation offers: showing and hiding, binding to one EditText with
 * text-length and size settings, and five single-method listener types through which it reports
 * delete, done, character, haptic and sound events. Callers set the listeners and the bound
 * EditText; the implementation decides when to call them.
 */
package zui.widget;

import android.widget.EditText;

/**
 * A keyboard that KeyboardViewX can show, bind to an EditText and listen to.
 */
public interface IKeyboardViewX {

    /**
     * The delete, done and character listeners return a boolean to the keyboard; the haptic and
     * sound listeners return nothing.
     */
    interface OnKeyDeletePressListener {
        boolean onKeyDeletePress();
    }

    interface OnKeyDonePressListener {
        boolean onKeyDonePress();
    }

    interface OnKeyCharPressListener {
        boolean onKeyCharPress(String text);
    }

    interface OnKeyPressHapticFeedbackListener {
        void onKeyPressHapticFeedback();
    }

    interface OnKeyPressPlaySoundEffectListener {
        void onKeyPressPlaySoundEffect();
    }

    void hideKeyboard();

    void showKeyboard();

    void onEditTextChanged(CharSequence text);

    void setBindEditText(EditText editText);

    void setEditTextMaxLength(int maxLength);

    void setEditTextMinLength(int minLength);

    void setIsWidthMatchDisplay(boolean isMatched);

    void setKeyHeight(int height);

    void updateKeyboardViewSize(int width, int height);

    void updateKeyboardViewStatus();

    void setOnKeyDeletePressListener(OnKeyDeletePressListener listener);

    void setOnKeyDonePressListener(OnKeyDonePressListener listener);

    void setOnKeyCharPressListener(OnKeyCharPressListener listener);

    void setOnKeyPressHapticFeedbackListener(OnKeyPressHapticFeedbackListener listener);

    void setOnKeyPressPlaySoundEffectListener(OnKeyPressPlaySoundEffectListener listener);
}
