/*
 * Renders a soft keyboard that switches between a letter-number layout and a symbol layout, and
 * turns key presses into callbacks or edits on a bound EditText. Touches reach the base
 * KeyboardView, which calls the anonymous action listener: onPress records the pressed key as
 * touchKey, and onKey sends the code to char, case, mode, hide, done or delete handling. Each
 * onDraw first lays the keys out from the current width if that is still pending, lets the base
 * class paint, rebuilds the overlay list for done, shift, delete and mode-change keys, and then
 * paints the overlays and the pressed key on top. letterNumberMode drives both the layout and
 * which codes count as function keys. capsLocked rewrites letter labels and codes in place, so
 * what onKey receives follows the current case.
 */
package zui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zui.platform.R;
import zui.themes.ThemeManager;
import zui.util.CommonUtils;

/**
 * Keyboard view that sets each key's x and width itself and paints colored, rounded overlays over
 * the keys the base class draws; listeners and the EditText are optional and a null one is simply
 * skipped.
 */
public class StandardKeyboardViewX extends ZuiKeyboardView implements IKeyboardViewX{
    /**
     * Sentinel meaning "use the default color". An int color equal to -1 (opaque white in ARGB) is
     * therefore treated as unset and replaced by a default wherever this is checked.
     */
    public static final int INVALID_COLOR = -1;
    private boolean capsLocked = false;
    /**
     * True while the letter-number keyboard is shown; layoutKeys, isFunctionKey and toggleSymbols
     * all branch on it.
     */
    private boolean letterNumberMode = true;
    /**
     * Set by layoutKeys and cleared by updateKeyboardViewSize; onDraw calls layoutKeys only while
     * it is false.
     */
    private boolean layoutReady = false;
    private boolean matchDisplayWidth = false;

    private  Canvas drawCanvas;
    private  Context context;
    private  WindowManager windowManager;
    /**
     * Last size passed to onSizeChanged or chosen by updateKeyboardViewSize; requestSizeChanged
     * replays these values and does nothing while width or height is 0.
     */
    private  int width = 0;
    /**
     * Both widths are screen side minus the start and end margins, worked out once in
     * initDimensions.
     */
    private  int portraitWidth = 0;
    private  int landscapeWidth = 0;
    private  int height = 0;
    private  int oldWidth = 0;
    private  int oldHeight = 0;

    public ZuiKeyboard mKeyboardLetterNumber;
    public ZuiKeyboard mKeyboardSymbols;
    /**
     * Overlay list for special keys, cleared and rebuilt on every onDraw; refreshCapsLockKey also
     * removes and adds shift entries in it between draws.
     */
    public ArrayList<StandardKeyboardViewX.RedrawKey> mReDrawKeys;

    private  int textSize;
    private  int keyGap;
    private  int orientation;
    private  int keyHeight = 0;
    private  int keyPressBgColor;
    private  int keyTextNormalColor;
    private  int keyTextPressColor;
    private  int functionKeyNormalBgColor;
    private  int functionKeyPressBgColor;
    private  int capsLockKeyPressBgColor;
    private  int confirmKeyNormalBgColor;
    private  int confirmKeyPressBgColor;
    private  int confirmTextNormalColor;

    private  int confirmTextPressColor;
    private  float cornerRadius;

    private  Paint paint;
    private  Drawable capsLockPressDrawable;
    private  Drawable capsLockNormalDrawable;
    private  Drawable capsLockIcon;
    private  Drawable deletePressDrawable;
    private  Drawable deleteIcon;
    private  Typeface typeface;
    /**
     * Overlay for the key under the finger: set on press, cleared on ACTION_UP, and drawn after
     * all other overlays.
     */
    private  StandardKeyboardViewX.RedrawKey touchKey;

    private  EditText bindEditText = null;
    private  int editTextMinLength = 0;
    /**
     * Integer.MAX_VALUE means no maximum was set; updateKeyboardViewStatus may then take the limit
     * from the EditText's LengthFilter.
     */
    private  int editTextMaxLength = Integer.MAX_VALUE;

    private  IKeyboardViewX.OnKeyDeletePressListener deleteListener = null;
    private  IKeyboardViewX.OnKeyDonePressListener doneListener = null;
    private  IKeyboardViewX.OnKeyCharPressListener charListener = null;
    private  IKeyboardViewX.OnKeyPressHapticFeedbackListener hapticListener =  null;
    private  IKeyboardViewX.OnKeyPressPlaySoundEffectListener soundListener =  null;

    /**
     * Bridge from the base KeyboardView's callbacks to this view's handlers.
     */
    private  KeyboardView.OnKeyboardActionListener keyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Negative codes are the Keyboard constants SHIFT (-1), MODE_CHANGE (-2), CANCEL (-3),
            // DONE (-4) and DELETE (-5); everything else, including space and the quote and period
            // characters, is sent as a character.
            switch (primaryCode) {
                case 32:
                    commitChar(primaryCode);
                    break;
                case 34:
                case 39:
                case 46:
                    commitChar(primaryCode);
                    break;
                case -1:
                    toggleCase();
                    break;
                case -2:
                    toggleSymbols();
                    break;
                case -3:
                    hideKeyboard();
                    break;
                case -4:
                    handleDone();
                    break;
                case -5:
                    handleDelete();
                    break;
                // Letter codes already match the shown case, because toggleCase shifts them by 32
                // when it changes the labels.
                default:
                    commitChar(primaryCode);
            }
        }

        @Override
        public void onPress(int primaryCode) {
            // Only records the press overlay; the character itself is sent later through onKey.
            onKeyPressed(primaryCode);
        }

        @Override
        public void onRelease(int primaryCode) {
            // Adds the shift overlay again for the current caps state, then asks for a repaint so
            // the press highlight can change.
            refreshCapsLockKey();
            invalidate();
        }

        @Override
        public void onText(CharSequence text) {

        }

        @Override
        public void swipeLeft() {

        }

        @Override
        public void swipeRight() {

        }

        @Override
        public void swipeDown() {

        }

        @Override
        public void swipeUp() {

        }
    };


    public StandardKeyboardViewX(Context context) {
        this(context,null);
    }

    public StandardKeyboardViewX(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    /**
     * initView runs after super so that resources, padding and the base keyboard machinery exist
     * before keyboards are built and set.
     */
    public StandardKeyboardViewX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    /**
     * Paints a rounded rectangle under one key and returns it for label placement. An unset color
     * falls back to the confirm key's normal background, and a radius of 0 or less uses
     * cornerRadius. The rectangle is offset by the padding and grown by 1px on each side: a key at
     * x=10, width 50, with left padding 4 spans 13..65.
     */
    private RectF drawKeyBackground(Canvas canvas, Keyboard.Key key, int color,float radius) {
        if (color != INVALID_COLOR){
            paint.setColor(color);
        }else {
            paint.setColor(confirmKeyNormalBgColor);
        }

        if (radius <= 0){
            radius = cornerRadius;
        }

        RectF rectF = new RectF(key.x + getPaddingLeft() - 1,
                key.y + getPaddingTop() - 1,
                key.x + key.width + getPaddingLeft() + 1,
                key.y + key.height + getPaddingTop() + 1);
        canvas.drawRoundRect(rectF, radius, radius, paint);

        return rectF;
    }

    /**
     * Places keys in five rows by their order in the keyboard's list: 10, 10, 9, 9, then the rest.
     * Only x and width change; y and height come from the keyboard XML. The list must hold at
     * least 38 keys or the fixed-count loops index past its end.
     */
    private void layoutKeys() {
        // With no keys or no width yet there is nothing to place; layoutReady stays false, so the
        // next onDraw tries again.
        if (getKeyboard() == null || getKeyboard().getKeys().size() == 0 || getWidth() == 0) {
            return;
        }

        int keyboardWidth = getWidth();
        // Ten equal keys and nine gaps fill the width. With width 1000 and gap 10:
        // keyWidth=(1000-90)/10=91, and keyX takes the leftover from integer division, here
        // (1000-90-910)/2=0.
        int keyWidth = (keyboardWidth - keyGap * 9) / 10;
        int keyX = (keyboardWidth - (keyGap * 9) - (keyWidth * 10)) / 2;

        int keyCount = 10;
        // Function-key width for rows four and five: half the space left after seven standard keys
        // and eight gaps. For the numbers above, (1000-0-80-637)/2=141.
        int keyX2 = (keyboardWidth - 2 * keyX - keyGap * 8 - (keyWidth * 7)) / 2;
        // keyX3 is the space-bar width in letter mode, whatever is left after two keyX2 keys, two
        // standard keys and four gaps: 1000-0-40-182-282=496. keyX4 is the symbol-mode space
        // width, after two keyX2 keys and two gaps: 1000-0-20-282=698.
        int keyX3 = (keyboardWidth - 2 * keyX - keyGap * 4 - keyWidth * 2 - 2 * keyX2);
        int keyX4 = (keyboardWidth - 2 * keyX - keyGap * 2 - 2 * keyX2);

        List<Keyboard.Key> keys = getKeyboard().getKeys();
        int keyIndex = 0;

        // 第一行按键
        int currentX = keyX;
        // Row one takes indices 0 to 9, starting at keyX and stepping keyWidth+keyGap.
        while (keyIndex < keyCount) {
            Keyboard.Key key = keys.get(keyIndex);
            key.x = currentX;
            key.width = keyWidth;
            currentX += keyGap + keyWidth;
            keyIndex++;
        }

        // 第二行按键
        keyCount += 10;
        // Works out to the same start as keyX, so rows one and two line up.
        currentX = (keyboardWidth - (keyWidth * 10) - (keyGap * 9)) / 2;
        while (keyIndex < keyCount) {
            Keyboard.Key key = keys.get(keyIndex);
            key.x = currentX;
            key.width = keyWidth;
            currentX += keyGap + keyWidth;
            keyIndex++;
        }

        // 第三行按键
        keyCount += 9;
        // Nine keys centred, so the row is indented by half a key plus half a gap:
        // (1000-819-80)/2=50 in the example.
        currentX = (keyboardWidth - (keyWidth * 9) - (keyGap * 8)) / 2;
        while (keyIndex < keyCount) {
            Keyboard.Key key = keys.get(keyIndex);
            key.x = currentX;
            key.width = keyWidth;
            currentX += keyGap + keyWidth;
            keyIndex++;
        }

        // 第四行按键
        keyCount += 9;
        currentX = keyX;
        while (keyIndex < keyCount) {
            Keyboard.Key key = keys.get(keyIndex);
            key.x = currentX;
            // Which codes count as function keys depends on letterNumberMode, so this row's widths
            // differ between the two keyboards.
            if (isFunctionKey(key.codes[0])) {
                key.width = keyX2;
                currentX += keyX2 + keyGap;
            } else {
                key.width = keyWidth;
                currentX += keyWidth + keyGap;
            }
            keyIndex++;
        }

        // 第五行按键
        keyCount = keys.size();
        currentX = keyX;
        while (keyIndex < keyCount) {
            Keyboard.Key key = keys.get(keyIndex);
            key.x = currentX;
            if (isFunctionKey(key.codes[0])) {
                key.width = keyX2;
                currentX += keyX2 + keyGap;
            } else if (isSpaceKey(key.codes[0])) {
                // The space bar takes the width that was kept for it, which differs per mode
                // because the two bottom rows hold different keys.
                if (letterNumberMode) {
                    key.width = keyX3;
                    currentX += keyX3 + keyGap;
                } else {
                    key.width = keyX4;
                    currentX += keyX4 + keyGap;
                }
            } else {
                key.width = keyWidth;
                currentX += keyWidth + keyGap;
            }
            keyIndex++;
        }
        // The keys moved: the nearest-key grid is built again on the next touch.
        ((ZuiKeyboard) getKeyboard()).retComputeNearestNeighbors();
        // Only reached after a full pass, so a layout that exits early is retried on the next
        // draw.
        layoutReady = true;
    }

    /**
     * Order matters: initDimensions loads the colors and sizes the drawing uses, and initKeyboards
     * must run before initPaintAndListeners, which sets the letter keyboard.
     * updateKeyboardViewStatus returns at once here because no EditText is bound during
     * construction.
     */
    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // When an attribute is absent, the minimum reads as 0 and the maximum as Integer.MAX_VALUE.
        TypedArray t = getContext().obtainStyledAttributes(attrs, R.styleable.StandardKeyboardViewX, defStyleAttr, 0);
        this.editTextMinLength = t.getInteger(R.styleable.StandardKeyboardViewX_standard_editTextMinLength,0);
        this.editTextMaxLength = t.getInteger(R.styleable.StandardKeyboardViewX_standard_editTextMaxLength,Integer.MAX_VALUE);
        t.recycle();
        initDimensions();
        initTypeface();
        initKeyboards();
        initPaintAndListeners();
        updateKeyboardViewStatus();
    }

    /**
     * Draws the pressed key last so it covers its own overlay. Unset colors become the press
     * background and press text color, and radius -1 selects cornerRadius.
     */
    private void drawTouchKey(Canvas canvas) {
        if (touchKey != null) {
            RectF rect = drawKeyBackground(canvas, touchKey.key,
                    touchKey.backgroundColor == INVALID_COLOR ? keyPressBgColor : touchKey.backgroundColor,
                    -1f);
            if (touchKey.key.label != null) {
                int color = touchKey.textColor != INVALID_COLOR ? touchKey.textColor : keyTextPressColor;
                drawKeyLabel(canvas, touchKey.key, rect, color);
            }

            // 绘制图标
            if (touchKey.icon != null || touchKey.key.icon != null) {
                Drawable icon = touchKey.icon != null ? touchKey.icon : touchKey.key.icon;
                drawKeyIcon(canvas, touchKey.key, icon);
            }
        }
    }

    /**
     * Draws a key label centred in rect. An unset color uses the normal key text color, and the
     * typeface, anti-aliasing and text size are set again on each call because the shared paint is
     * changed elsewhere.
     */
    private void drawKeyLabel(Canvas canvas, Keyboard.Key key, RectF rect,int color) {
        if (key.label == null) {
            return;
        }
        paint.setTextAlign(Paint.Align.CENTER);
        if (color != INVALID_COLOR){
            paint.setColor(color);
        }else {
            paint.setColor(keyTextNormalColor);
        }
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        // 绘制的时候x传入key的中心即可
        // y要居中，需要加上原点坐标，此时的原点坐标是在rect。centerY位置，再减去文字高度的一半
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // Puts the baseline so the font box is vertically centred. With rect top 0 and bottom 100
        // and font metrics top -40 and bottom 10: y=(100+0-10+40)/2=65, so the box spans 25..75
        // around the centre at 50.
        int y = (int) ((rect.bottom + rect.top - fontMetrics.bottom - fontMetrics.top) / 2);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(key.label.toString(), rect.centerX(), y, paint);
    }

    /**
     * Centres the drawable at its intrinsic size inside the key, with integer halves: a 100px key
     * and a 40px icon give an offset of 30. The space key (code 32) gets no icon from here.
     */
    private void drawKeyIcon(Canvas canvas,Keyboard.Key key,Drawable icon) {
        if (icon == null) {
            return;
        }
        if (key.codes[0] == 32) {
            return;
        }
        int iconWidth = icon.getIntrinsicWidth();
        int iconHeight = icon.getIntrinsicHeight();
        int l = (int)((key.width - iconWidth) / 2);
        int t = (int)((key.height - iconHeight) / 2);
        icon.setBounds(key.x + getPaddingLeft() + l, key.y + getPaddingTop() + t,
                key.x + getPaddingLeft() + l + iconWidth, key.y + getPaddingTop() + t + iconHeight);
        icon.draw(canvas);
    }

    /**
     * Function keys get the wider keyX2 slot in layoutKeys. Shift counts only on the letter
     * keyboard, and '.' only on the symbol keyboard.
     */
    private boolean isFunctionKey(int keyCode) {
        if (letterNumberMode) {
            return keyCode == Keyboard.KEYCODE_DELETE ||
                    keyCode == Keyboard.KEYCODE_DONE ||
                    keyCode == Keyboard.KEYCODE_MODE_CHANGE ||
                    keyCode == Keyboard.KEYCODE_SHIFT;
        }
        return keyCode == Keyboard.KEYCODE_DELETE ||
                keyCode == Keyboard.KEYCODE_DONE ||
                keyCode == Keyboard.KEYCODE_MODE_CHANGE ||
                keyCode == '.';
    }

    /**
     * Matches any label that is a contiguous run of the alphabet after lower-casing, so a single
     * letter in either case passes and a digit or symbol does not.
     */
    private boolean isLetter(String key) {
        String letters = "abcdefghijklmnopqrstuvwxyz";
        return letters.indexOf(key.toLowerCase()) > -1;
    }

    /**
     * Colors and drawables are read once at construction, so a later theme or configuration change
     * does not reload them.
     */
    private void loadColors() {
        keyPressBgColor = context.getColor(R.color.standard_keyboard_view_key_press_bg_color);
        functionKeyPressBgColor = context.getColor(R.color.standard_keyboard_view_function_key_press_bg_color);
        capsLockKeyPressBgColor = context.getColor(R.color.standard_keyboard_view_capslock_key_press_bg_color);
        functionKeyNormalBgColor = context.getColor(R.color.standard_keyboard_view_function_key_normal_bg_color);
        confirmKeyNormalBgColor = context.getColor(R.color.standard_keyboard_view_confirm_key_normal_bg_color);
        confirmKeyPressBgColor = context.getColor(R.color.standard_keyboard_view_confirm_key_press_bg_color);
        keyTextNormalColor = context.getColor(R.color.standard_keyboard_view_key_text_normal_color);
        keyTextPressColor = context.getColor(R.color.standard_keyboard_view_key_text_press_color);
        confirmTextNormalColor = context.getColor(R.color.standard_keyboard_view_confirm_key_text_normal_color);
        confirmTextPressColor = context.getColor(R.color.standard_keyboard_view_confirm_key_text_press_color);

        // 删除键按下的Drawable
        deletePressDrawable = context.getDrawable(R.drawable.keyboardx_view_keyboard_key_delete_press);

        // 大小写键的Drawable
        capsLockPressDrawable = context.getDrawable(R.drawable.standard_keyboard_view_keyboard_key_capslock_press);
        capsLockNormalDrawable = context.getDrawable(R.drawable.standard_keyboard_view_keyboard_key_caps_lock_normal);

        // 大小写图标和删除图标
        capsLockIcon = context.getDrawable(R.drawable.standard_keyboard_view_keyboard_key_caps_lock_icon);
        deleteIcon = context.getDrawable(R.drawable.keyboardx_view_keyboard_key_delete_icon);
    }

    /**
     * Paints the overlays from the last entry to the first. The pressed key is skipped because
     * drawTouchKey paints it last, and drawTouchKey runs even when the list is empty is not the
     * case: both empty and null lists return before it.
     */
    private void drawRedrawKeys(Canvas canvas) {
        if (mReDrawKeys == null) {
            return;
        }
        if (mReDrawKeys.size() == 0) {
            return;
        }
        // 按相反顺序绘制
        for (int i = mReDrawKeys.size() - 1; i >= 0; i--) {
            StandardKeyboardViewX.RedrawKey reDrawKey = mReDrawKeys.get(i);
            // Entries are matched to the touch key by primary code, not identity, so every overlay
            // sharing that code is skipped while it is pressed.
            if (touchKey == null || reDrawKey.key.codes[0] != touchKey.key.codes[0]) {
                if (reDrawKey.key.codes[0] == Keyboard.KEYCODE_SHIFT) {
                    // A shift entry whose key is not in the current keyboard, for example after
                    // switching to symbols, is not drawn.
                    if (!getKeyboard().getKeys().contains(reDrawKey.key)) {
                        continue;
                    }
                }

                // 绘制背景色
                RectF rect = null;
                // An unset background ends up as the confirm key's normal color inside
                // drawKeyBackground.
                if (reDrawKey.backgroundColor != INVALID_COLOR) {
                    rect = drawKeyBackground(canvas, reDrawKey.key, reDrawKey.backgroundColor,-1f);
                }else {
                    rect = drawKeyBackground(canvas, reDrawKey.key, INVALID_COLOR, -1f);
                }

                // 绘制标签
                if (reDrawKey.key.label != null) {
                    if (reDrawKey.textColor != INVALID_COLOR) {
                        drawKeyLabel(canvas, reDrawKey.key, rect, reDrawKey.textColor);
                    }else {
                        drawKeyLabel(canvas, reDrawKey.key, rect, INVALID_COLOR);
                    }
                }

                // 绘制图标
                if (reDrawKey.icon != null || reDrawKey.key.icon != null) {
                    Drawable icon = reDrawKey.icon != null ? reDrawKey.icon : reDrawKey.key.icon;
                    drawKeyIcon(canvas, reDrawKey.key, icon);
                }
            }
        }
        drawTouchKey(canvas);
    }

    private boolean isSpaceKey(int keyCode) {
        return keyCode == 32;
    }

    /**
     * Works out both orientation widths from the current screen. In portrait, widthPixels is the
     * portrait side and heightPixels is used for landscape; for example, 1080x2340 with 24px
     * margins gives portraitWidth 1032 and landscapeWidth 2292. Any other orientation value leaves
     * both at 0.
     */
    private void initDimensions() {
        loadColors();

        textSize = getResources().getDimensionPixelSize(R.dimen.standard_keyboard_view_key_text_size);
        cornerRadius = getResources().getDimension(R.dimen.standard_keyboard_view_key_rectangle_radius_corner);
        keyGap = getResources().getDimensionPixelSize(R.dimen.standard_keyboard_view_keyboard_default_gap);

        int marginStart = getResources().getDimensionPixelSize(R.dimen.keyboardx_content_standard_layout_margin_start);
        int marginEnd = getResources().getDimensionPixelSize(R.dimen.keyboardx_content_standard_layout_margin_end);

        orientation = getResources().getConfiguration().orientation;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscapeWidth = screenHeight - marginStart - marginEnd;
            portraitWidth = screenWidth - marginStart - marginEnd;
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeWidth = screenWidth - marginStart - marginEnd;
            portraitWidth = screenHeight - marginStart - marginEnd;
        }

        keyHeight = getResources().getDimensionPixelSize(R.dimen.standard_keyboard_view_keyboard_key_height);
    }

    /**
     * Turns the code into a one-char string and hands it only to charListener. With no listener
     * the character is dropped, since unlike delete there is no EditText fallback here. Exceptions
     * from the listener are logged and swallowed.
     */
    private void commitChar(int code) {
        try {
            String text = Character.toString((char) code);
            if(charListener != null){
                charListener.onKeyCharPress(text);
            }
        } catch (Exception ex) {
            Log.i("StandardKeyboardView", "onKeyCharPress: get input char happens " + ex.getMessage());
        }
    }

    /**
     * Sans-serif normal is the default, replaced by the theme font when one loads.
     */
    private void initTypeface() {
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        Typeface themeTypeface = getThemeFont();
        if (themeTypeface != null) {
            typeface = themeTypeface;
        }
    }

    /**
     * Builds the press overlay for the first key whose primary code matches. If nothing matches,
     * touchKey keeps its previous value. Codes -3 and default leave both colors unset, so
     * drawTouchKey applies the generic press colors.
     */
    private void onKeyPressed(int primaryCode) {
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for (int i = 0; i < keys.size(); i++) {
            Keyboard.Key key = keys.get(i);
            if (key.codes[0] == primaryCode) {
                StandardKeyboardViewX.RedrawKey reDrawKey = new StandardKeyboardViewX.RedrawKey();
                reDrawKey.key = key;
                reDrawKey.backgroundColor = INVALID_COLOR;
                reDrawKey.textColor = INVALID_COLOR;
                switch (primaryCode) {
                    case -1:
                        reDrawKey.backgroundColor = functionKeyPressBgColor;
                        reDrawKey.icon = capsLockPressDrawable;
                        // Rebuilds the shift overlay with the state as it is before onKey toggles
                        // it.
                        refreshCapsLockKey();
                        break;
                    case -2:
                        reDrawKey.backgroundColor = functionKeyPressBgColor;
                        reDrawKey.textColor = keyTextNormalColor;
                        break;
                    case -3:
                        break;
                    case -4:
                        reDrawKey.backgroundColor = confirmKeyPressBgColor;
                        reDrawKey.textColor = confirmTextPressColor;
                        break;
                    case -5:
                        reDrawKey.backgroundColor = functionKeyPressBgColor;
                        reDrawKey.icon = deletePressDrawable;
                        break;
                    default:
                }
                setTouchKey(reDrawKey);
                break;
            }
        }
    }

    private void initKeyboards() {
        mKeyboardLetterNumber = new ZuiKeyboard(context, R.xml.standard_keyboard_view_letter_number_key);
        mKeyboardSymbols = new ZuiKeyboard(context, R.xml.standard_keyboard_view_symbols_key);
    }

    private void initPaintAndListeners() {
        paint = new Paint();
        setOnKeyboardActionListener(keyboardActionListener);
        setKeyboard(mKeyboardLetterNumber);
    }

    /**
     * A delete listener that returns true has handled the delete. Otherwise a bound EditText gets
     * a single ACTION_DOWN DEL key event, and with neither one the press does nothing.
     */
    private void handleDelete() {
        boolean isProcessed = false;
        if(deleteListener != null){
            isProcessed = deleteListener.onKeyDeletePress();
        }
        if(!isProcessed && bindEditText != null) {
            bindEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        }
    }

    /**
     * Five rows with four gaps between them: keyHeight 100 and gap 10 give 540.
     */
    private int getKeyboardViewHeight() {
        return keyHeight * 5 + keyGap * 4;
    }

    /**
     * Uses the longer side of the real display, so the width is the landscape one whatever the
     * current orientation: 1080x2340 gives 2340 minus the two margins.
     */
    private int getKeyboardViewWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        int screenWidth = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
        int marginStart = getResources().getDimensionPixelSize(R.dimen.keyboardx_content_standard_layout_margin_start);
        int marginEnd = getResources().getDimensionPixelSize(R.dimen.keyboardx_content_standard_layout_margin_end);
        return screenWidth - marginStart - marginEnd;
    }

    /**
     * Returns null, which keeps the default typeface, when the theme reports no font, reports
     * "system", or the file under the theme font directory fails to load.
     */
    private Typeface getThemeFont() {
        String systemFontName = ThemeManager.getInstance(context).getSystemFont();
        String fontPath = "";
        if(systemFontName != null && systemFontName.length() > 0 && !systemFontName.equals("system")) {
            fontPath = "/data/system/theme/fonts/" + systemFontName + ".ttf";
        }
        try {
            if(fontPath.length() > 0) {
                return Typeface.createFromFile(fontPath);
            }
        } catch (Exception e) {
        }
        return null;
    }

    private void handleDone() {
        if(doneListener != null) {
            doneListener.onKeyDonePress();
        }
    }

    /**
     * The mode flag flips before setKeyboard so that the layoutKeys inside it already uses the new
     * mode's function-key set and space width.
     */
    private void toggleSymbols() {
        if (letterNumberMode) {
            letterNumberMode = false;
            setKeyboard(mKeyboardSymbols);
        } else {
            letterNumberMode = true;
            setKeyboard(mKeyboardLetterNumber);
        }
        requestSizeChanged();
    }

    /**
     * Edits labels and codes of the current keyboard's keys in place. ±32 is the ASCII distance
     * between cases ('a'=97, 'A'=65), so a letter's code keeps matching its shown label. It ends
     * by setting the letter-number keyboard again, which reruns layoutKeys.
     */
    private void toggleCase() {
        capsLocked = !capsLocked;
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        if (!capsLocked) {
            for (Keyboard.Key key : keys) {
                if (key.label != null
                        && isLetter(key.label.toString())) {
                    key.label = key.label.toString().toLowerCase();
                    key.codes[0] = key.codes[0] + 32;
                } else if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
                    refreshCapsLockKey();
                }
            }
        } else {
            for (Keyboard.Key key : keys) {
                if (key.label != null
                        && isLetter(key.label.toString())) {
                    key.label = key.label.toString().toUpperCase();
                    key.codes[0] = key.codes[0] - 32;
                } else if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
                    refreshCapsLockKey();
                }
            }
        }
        setKeyboard(mKeyboardLetterNumber);
    }

    /**
     * Runs on every ACTION_DOWN in onTouchEvent, whether or not a key lies under the touch, with
     * sound before haptics.
     */
    private void playKeyFeedback() {
        if(soundListener != null){
            soundListener.onKeyPressPlaySoundEffect();
        }
        if(hapticListener != null){
            hapticListener.onKeyPressHapticFeedback();
        }
    }

    /**
     * Removes every shift overlay, then, only while the letter-number keyboard is current, adds
     * one for the first shift key. It uses the caps-lock press color and drawable when locked, and
     * the function background with the normal caps drawable otherwise.
     */
    private void refreshCapsLockKey() {
        if(mReDrawKeys == null)
            return;
        // 先删除大小写
        Iterator<RedrawKey> iterator = mReDrawKeys.iterator();
        while(iterator.hasNext()){
            RedrawKey redrawKey = iterator.next();
            if(redrawKey.key.codes[0] == Keyboard.KEYCODE_SHIFT){
                iterator.remove();
            }
        }
        if(!getKeyboard().equals(mKeyboardLetterNumber)){
            return;
        }

        int bgColor = functionKeyNormalBgColor;
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        RedrawKey reDrawKey = new RedrawKey();
        for(Keyboard.Key key : keys){
            if(key.codes[0] == Keyboard.KEYCODE_SHIFT){
                reDrawKey.key = key;
                reDrawKey.icon = capsLockNormalDrawable;
                if(capsLocked){
                    bgColor = capsLockKeyPressBgColor;
                    reDrawKey.icon = capsLockPressDrawable;
                }
                reDrawKey.backgroundColor = bgColor;
                mReDrawKeys.add(reDrawKey);
                break;
            }
        }
        invalidate();
    }

    /**
     * Builds the overlays from scratch on each draw: done gets confirm colors, shift gets
     * caps-state colors and icons, delete gets the delete icon, and mode change gets function
     * colors. Other keys get no entry, so the base drawing stays for them.
     */
    private void buildRedrawKeys() {
        if(mReDrawKeys == null){
            mReDrawKeys = new ArrayList<>();
        }else {
            mReDrawKeys.clear();
        }

        // With no keyboard the list stays empty, and drawRedrawKeys then returns before drawing
        // anything.
        if(getKeyboard() == null){
            return;
        }
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for(int i=0;i<keys.size();i++){
            Keyboard.Key key = keys.get(i);
            StandardKeyboardViewX.RedrawKey reDrawKey = null;
            if(key.codes[0] == -4){
                reDrawKey = new StandardKeyboardViewX.RedrawKey();
                reDrawKey.key = key;
                reDrawKey.backgroundColor = confirmKeyNormalBgColor;
                reDrawKey.textColor = confirmTextNormalColor;
            }
            if(key.codes[0] == Keyboard.KEYCODE_SHIFT){
                reDrawKey = new RedrawKey();
                reDrawKey.key = key;
                if(capsLocked) {
                    reDrawKey.backgroundColor = keyPressBgColor;
                    reDrawKey.icon = capsLockPressDrawable;
                }else {
                    reDrawKey.backgroundColor = functionKeyNormalBgColor;
                    reDrawKey.icon = capsLockIcon;
                }
            }
            if(key.codes[0] == Keyboard.KEYCODE_DELETE){
                reDrawKey = new RedrawKey();
                reDrawKey.key = key;
                reDrawKey.backgroundColor = functionKeyNormalBgColor;
                reDrawKey.icon = deleteIcon;
            }
            if(key.codes[0] == Keyboard.KEYCODE_MODE_CHANGE){
                reDrawKey = new RedrawKey();
                reDrawKey.key = key;
                reDrawKey.textColor = keyTextNormalColor;
                reDrawKey.backgroundColor = functionKeyNormalBgColor;
            }
            if(reDrawKey != null){
                mReDrawKeys.add(reDrawKey);
            }
        }
    }

    private void setTouchKey(RedrawKey key) {
        touchKey = key;
    }

    /**
     * GONE also frees the view's layout space, unlike INVISIBLE.
     */
    @Override
    public void hideKeyboard() {
        setVisibility(GONE);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 配置改变时，更新键盘大小
        updateKeyboardViewSize(0,0);
    }

    /**
     * Layout runs before super.onDraw so the base class paints keys at their new positions, and
     * the overlays come after it so they cover those keys.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if(!layoutReady) {
            layoutKeys();
        }

        super.onDraw(canvas);
        drawCanvas = canvas;
        buildRedrawKeys();
        drawRedrawKeys(drawCanvas);
    }

    @Override
    public void onEditTextChanged(CharSequence text) {

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(matchDisplayWidth && CommonUtils.isPCMode()) {
            setMeasuredDimension(getKeyboardViewWidth(), getKeyboardViewHeight());
        }else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        oldWidth = oldw;
        oldHeight = oldh;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                playKeyFeedback();
                break;
            case MotionEvent.ACTION_UP:
                touchKey = null;
                break;
            default:
        }
        return result;
    }

    /**
     * Calls onSizeChanged directly with the cached values instead of waiting for a real resize;
     * before the first real size it does nothing.
     */
    public void requestSizeChanged() {
        if (width != 0 && height != 0) {
            onSizeChanged(width, height, oldWidth, oldHeight);
        }
    }

    @Override
    public void setBindEditText(EditText editText) {
        bindEditText = editText;
    }

    @Override
    public void setEditTextMaxLength(int maxLength) {
        // Negative limits are clamped to 0, then updateKeyboardViewStatus reconciles max against
        // min.
        this.editTextMaxLength = maxLength < 0 ? 0 : maxLength;
        updateKeyboardViewStatus();
    }

    @Override
    public void setEditTextMinLength(int minLength) {
        this.editTextMinLength = minLength < 0 ? 0 : minLength;
        updateKeyboardViewStatus();
    }

    @Override
    public void setIsWidthMatchDisplay(boolean isMatched) {
        // requestLayout makes onMeasure run again, so the PC-mode fixed size takes effect.
        matchDisplayWidth = isMatched;
        requestLayout();
    }

    @Override
    public void setKeyHeight(int height) {

    }

    @Override
    public void setKeyboard(ZuiKeyboard keyboard) {
        super.setKeyboard(keyboard);
        layoutKeys();
    }

    @Override
    public void setOnKeyCharPressListener(IKeyboardViewX.OnKeyCharPressListener listener) {
        charListener = listener;
    }

    @Override
    public void setOnKeyDeletePressListener(IKeyboardViewX.OnKeyDeletePressListener listener) {
        deleteListener = listener;
    }

    @Override
    public void setOnKeyDonePressListener(IKeyboardViewX.OnKeyDonePressListener listener) {
        doneListener = listener;
    }

    @Override
    public void setOnKeyPressHapticFeedbackListener(IKeyboardViewX.OnKeyPressHapticFeedbackListener listener) {
        hapticListener = listener;
    }

    @Override
    public void setOnKeyPressPlaySoundEffectListener(IKeyboardViewX.OnKeyPressPlaySoundEffectListener listener) {
        soundListener = listener;
    }

    @Override
    public void showKeyboard() {
        setVisibility(VISIBLE);
    }

    @Override
    public void updateKeyboardViewSize(int width, int height) {
        layoutReady = false;
        oldWidth = this.width;
        if(width <= 0){
            if(matchDisplayWidth && CommonUtils.isPCMode()){
                this.width = getKeyboardViewWidth();
            }else {
                orientation = getResources().getConfiguration().orientation;

                if(orientation == Configuration.ORIENTATION_PORTRAIT && portraitWidth > 0){
                    this.width = portraitWidth;
                }
                if(orientation == Configuration.ORIENTATION_LANDSCAPE && landscapeWidth > 0){
                    this.width = landscapeWidth;
                }
            }
        }else{
            this.width = width;
        }

        if(height > 0){
            this.height = height;
        }
        // 重新构建缓存key
        mKeyboardLetterNumber.retComputeNearestNeighbors();
        mKeyboardSymbols.retComputeNearestNeighbors();
        requestSizeChanged();
    }

    @Override
    public void updateKeyboardViewStatus() {
        if(bindEditText == null){
            return;
        }

        if(Integer.MAX_VALUE == editTextMaxLength) {
            InputFilter filters[] = bindEditText.getFilters();
            for (InputFilter filter : filters) {
                if (filter instanceof InputFilter.LengthFilter) {
                    InputFilter.LengthFilter lengthFilter = (InputFilter.LengthFilter) filter;
                    editTextMaxLength = lengthFilter.getMax();
                    break;
                }
            }
        }
        if(editTextMaxLength < editTextMinLength){
            editTextMaxLength = editTextMinLength;
        }
    }


    /**
     * Overlay description for one key. Fields never assigned stay 0, which is not INVALID_COLOR,
     * so they are used as the color 0 instead of being replaced by a default.
     */
    static class RedrawKey {
        public Keyboard.Key key;
        public int backgroundColor;
        public int textColor;
        public Drawable icon;
    }
}
