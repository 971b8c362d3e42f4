package zui.widget;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * KeyboardView that shows a {@link ZuiKeyboard}.
 */
public class ZuiKeyboardView extends KeyboardView {

    public ZuiKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeyboard(ZuiKeyboard keyboard) {
        super.setKeyboard(keyboard);
    }

    @Override
    public ZuiKeyboard getKeyboard() {
        return (ZuiKeyboard) super.getKeyboard();
    }
}
