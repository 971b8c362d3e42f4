package zui.widget;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import zui.platform.R;

/**
 * KeyboardView that shows a {@link ZuiKeyboard}; its keys take the zui key style unless the
 * caller's style gives its own.
 */
public class ZuiKeyboardView extends KeyboardView {

    public ZuiKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, R.style.Widget_Zui_KeyboardView);
    }

    public void setKeyboard(ZuiKeyboard keyboard) {
        super.setKeyboard(keyboard);
    }

    @Override
    public ZuiKeyboard getKeyboard() {
        return (ZuiKeyboard) super.getKeyboard();
    }
}
