/*
 * Hosts an on-screen keyboard inside an inflated layout with a title row, a content area holding
 * either a standard or a number keyboard child, and a bottom spacer, and routes that child's key
 * presses into a bound EditText. Construction reads the styled attributes, inflates the layout,
 * loads the show and hide animations and the system sound and haptic settings, then sets margins
 * and spacer height from display rotation, navigation bar and tablet checks. Each key press is
 * first offered to an optional external listener and otherwise falls back to built-in insert,
 * delete, vibration or click sound. A TextWatcher on the bound EditText truncates text to the
 * maximum length and forwards every change to the active keyboard child.
 */
package zui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.util.VibrationHelper;

/**
 * 软件虚拟键盘（标准键盘，数字键盘）
 * 集成的view分别为：顶部布局、内容层（标准键盘，数字键盘）、底部布局、标准键盘、数字键盘
 */
public class KeyboardViewX extends LinearLayout {
    /**
     * Kept from the constructor argument because inflation, resource lookups and animation loading
     * all read it; initAttributes assigns it before any of those run.
     */
    private Context context;

    //主要布局对象
    private LinearLayout rootLayout;    // 键盘布局
    private RelativeLayout topLayout;   // 顶部布局，显示标题
    private RelativeLayout contentLayout;   // 内容层
    private RelativeLayout bottomLayout; //底部留白布局
    /**
     * The currently active keyboard child, found by id in the inflated layout according to
     * keyboardType; it is null if the layout has no child with that id, and most calls on it check
     * for that first.
     */
    private IKeyboardViewX keyboardView;
    /**
     * Collapse button in the title row; clicking it starts the hide animation through
     * hideKeyboard.
     */
    private ImageView puckerView;

    //动画
    private Animation showAnimation;
    /**
     * Both animations are loaded in initAnimations, whose listeners tie visibility to them:
     * VISIBLE as the show animation starts, GONE once the hide animation ends.
     */
    private Animation hideAnimation;

    //fields
    private boolean soundEffectsEnabled;    // 点击有提示音
    /**
     * Like soundEffectsEnabled, this is a copy of the system setting read in loadSystemSettings;
     * the matching keyPress flag must also be true for the default feedback to run.
     */
    private boolean hapticFeedbackEnabled;  // 点击virbrator
    private WindowManager windowManager;
    private AudioManager audioManager;
    private VibrationHelper vibrationHelper;
    /**
     * Target of inserts and deletes; setBindEditText replaces it and moves the text watcher along
     * with it.
     */
    private EditText editText;

    //键盘最小输入和最大输入
    private int editTextMaxLength;
    /**
     * Both limits are passed to the keyboard child, and the maximum is also enforced here by
     * truncation in handleTextChanged; Integer.MAX_VALUE as maximum means no truncation, and
     * updateKeyboardState raises the maximum to the minimum when it is smaller.
     */
    private int editTextMinLength;

    //可配置变量
    private int keyboardType;    // 键盘类型
    /**
     * Ends up false unless the attribute is set, because initAttributes uses false as its
     * attribute default after the constructor's true.
     */
    private boolean showPucker;     // 收起按钮是否显示
    private boolean showTitle;  //是否显示标题布局
    private boolean keyPressVibrationEnabled;   // 按键是否振动
    private boolean keyPressPlaySoundEnabled;   // 按键是否有声音
    /**
     * Key height in pixels; 0 means the keyboard child keeps its own height, since only positive
     * values are pushed to it.
     */
    private int keyHeight;
    /**
     * When true, the child is told to match the display width, and in PC mode onLayout widens this
     * view to nearly the longer display side.
     */
    private boolean widthMatchDisplay;

    //固定值
    public final static int KEYBOARD_VIEW_TYPE_NORMAL = 0;  //标准键盘
    /**
     * Any type other than this value selects the standard keyboard child during the lookup by id.
     */
    public final static int KEYBOARD_VIEW_TYPE_NUMBER = 1;  //数字键盘

    public final static int DEFAULT_DURATION = 30;

    /**
     * External callbacks set through the public setters; each one is consulted before, or instead
     * of, the built-in behaviour in the matching on... handler below.
     */
    private OnKeyDeletePressListener deletePressListener;
    private OnKeyDonePressListener donePressListener;
    private OnKeyCharPressListener charPressListener;
    private OnKeyPressHapticFeedbackListener hapticFeedbackListener;
    private OnKeyPressPlaySoundEffectListener soundEffectListener;

    /**
     * Interface definition for a callback to be invoked when a key is pressed.
     *
     *点击删除按钮响应的事件，如果返回true则回调函数中不会调用默认的delete操作
     */
    public interface OnKeyDeletePressListener {
        boolean onKeyDeletePress();
    }

    /**
     * Interface definition for a callback to be invoked when a key is pressed.
     * 点击确认按键响应的接口
     */
    public interface OnKeyDonePressListener {
        void onKeyDonePress();
    }

    /**
     * Interface definition for a callback to be invoked when a key is pressed ,
     * except Done key、Hide key、Delete key.
     *点击键盘字符按键,以及符号按键等不是“确认”、"取消"、"删除"的按键
     */
    public interface OnKeyCharPressListener {
        /**
         * Return true to consume the key; false lets this view insert it into the bound EditText.
         */
        boolean onKeyCharPress(String key);
    }

    /**
     * Interface definition when of key's haptic feedback.
     *点击有振动响应的接口
     */
    public interface OnKeyPressHapticFeedbackListener {
        /**
         * Called when press a key's haptic feedbacks
         */
        void OnKeyPressHapticFeedback();
    }

    /**
     * Interface definition when of key's play sound effect.
     *点击有提示音响应的接口
     */
    public interface OnKeyPressPlaySoundEffectListener {
        /**
         * When set, it replaces the default key click sound rather than playing alongside it; the
         * haptic listener works the same way for vibration.
         */
        void OnKeyPressPlaySoundEffect();
    }

    public KeyboardViewX(Context context) {
        this(context, null);
    }

    public KeyboardViewX(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Field defaults are set first and are all overwritten by initAttributes with its own
     * attribute defaults; that call also builds the views, so everything the layout code reads is
     * assigned inside it before setupViews.
     */
    public KeyboardViewX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        keyboardType = KEYBOARD_VIEW_TYPE_NORMAL;
        editTextMinLength = 0;
        editTextMaxLength = (Integer.MAX_VALUE);
        showPucker = true;
        showTitle = true;
        keyPressVibrationEnabled = true;
        keyPressPlaySoundEnabled = true;
        keyHeight = 0;
        widthMatchDisplay = false;

        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * 设置进出动画
     */
    private void initAnimations() {
        // Visibility follows the animations rather than being set by showKeyboard or hideKeyboard:
        // the show listener makes the view VISIBLE as the slide-in starts, and the hide listener
        // sets GONE only after the slide-out finishes, so the view stays drawn while it animates
        // away.
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.keyboardx_view_anim_in);  // 上滑显示
        showAnimation.setAnimationListener(new Animation.AnimationListener () {

            @Override
            public void onAnimationStart(Animation animation) {
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.keyboardx_view_anim_out);  // 下划消失
        hideAnimation.setAnimationListener(new Animation.AnimationListener () {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(GONE);
            }
        });
    }

    /**
     * 根据键盘类型，存放对应键盘
     * @param type 键盘类型（标准键盘、数字键盘）
     */
    private void switchKeyboardView(int type) {
        // Only a real type change hides the previously active child; passing the current type just
        // looks the child up again and reapplies its settings.
        if (keyboardType != type) {
            keyboardType = type;
            if (keyboardView != null) {
                keyboardView.hideKeyboard();
            }
        }
        // Same lookup as in inflateLayout, so the newly selected child gets the same width mode
        // and positive key height as at inflation.
        keyboardView = (IKeyboardViewX) findViewById(keyboardType == KEYBOARD_VIEW_TYPE_NUMBER ? R.id.number_keyboard_view : R.id.standard_keyboard_view);
        if (keyboardView != null) {
            keyboardView.setIsWidthMatchDisplay(widthMatchDisplay);
            if (keyHeight > 0) {
                keyboardView.setKeyHeight(keyHeight);
            }
        }
        // Attaches the listeners and the bound EditText to the newly selected child; without this
        // its key presses would not reach this view's handlers.
        bindKeyboardListeners();
    }

    /**
     * 根据屏幕方向和导航栏，调整键盘布局边距。
     */
    private void updateRootLayoutMargins(int rotation, boolean hasNavigation, boolean isTablet) {
        // Tablets keep the layout's own margins; portrait rotations change nothing, though the
        // params are still set back on the layout.
        if (rootLayout == null || isTablet) {
            return;
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
        if (layoutParams == null) {
            return;
        }
        switch (rotation) {
            case Surface.ROTATION_0: // vertical
            case Surface.ROTATION_180:
                break;
            // ROTATION_270 always gets the end margin and then falls into the ROTATION_90 branch,
            // which adds the end margin only without a navigation bar; in both landscape rotations
            // the standard keyboard also gets a bottom margin. Example: ROTATION_90 with a
            // navigation bar and the number keyboard leaves the margins as they were.
            case Surface.ROTATION_270:
                layoutParams.setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.keyboardx_root_layout_margin_end));
                if (keyboardType == KEYBOARD_VIEW_TYPE_NORMAL) {
                    layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.keyboardx_root_layout_margin_bottom);
                }
                // fall through
            case Surface.ROTATION_90: // horizontal
                if (!hasNavigation) {
                    layoutParams.setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.keyboardx_root_layout_margin_end));
                }
                if (keyboardType == KEYBOARD_VIEW_TYPE_NORMAL) {
                    layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.keyboardx_root_layout_margin_bottom);
                }
                break;
        }
        rootLayout.setLayoutParams(layoutParams);
        return;
    }

    /**
     * 键盘参数初始化。
     * @param context 上下文
     * @param defStyleAttr 默认属性
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Context and system services are stored first because setupViews and updateLayout use
        // them; windowManager in particular must exist before updateNavigationLayout reads the
        // rotation.
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        vibrationHelper = new VibrationHelper(context);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.KeyboardViewX, defStyleAttr, 0);
        // keyboardType is read here, before setupViews, so that inflateLayout picks the matching
        // keyboard child.
        keyboardType = a.getInteger(R.styleable.KeyboardViewX_keyboard_type, KEYBOARD_VIEW_TYPE_NORMAL);
        editTextMinLength = a.getInteger(R.styleable.KeyboardViewX_keyboard_editTextMinLength, 0);
        editTextMaxLength = a.getInteger(R.styleable.KeyboardViewX_keyboard_editTextMaxLength, Integer.MAX_VALUE);
        showPucker = a.getBoolean(R.styleable.KeyboardViewX_keyboard_showPucker, false);
        keyPressVibrationEnabled = a.getBoolean(R.styleable.KeyboardViewX_keyboard_keyPressVibration, true);
        keyPressPlaySoundEnabled = a.getBoolean(R.styleable.KeyboardViewX_keyboard_keyPressPlaySound, true);
        keyHeight = a.getDimensionPixelSize(R.styleable.KeyboardViewX_keyboard_keyHeight, 0);
        widthMatchDisplay = a.getBoolean(R.styleable.KeyboardViewX_keyboard_widthMatchDisplay, false);
        showTitle = a.getBoolean(R.styleable.KeyboardViewX_keyboard_showKeyboardTitle, true);
        // recycle hands the TypedArray back to the framework, so no attribute may be read after
        // this line.
        a.recycle();

        //初始化
        setupViews();
        // Order matters: the views exist after setupViews, the system feedback flags are then
        // loaded, and updateLayout finally sizes the layouts, pushes the length limits to the
        // child and shows it.
        loadSystemSettings();
        updateLayout();
    }

    /**
     * 处理输入框内容发生变化的事，内容过长时截取有效长度。
     */
    private void handleTextChanged(CharSequence s) {
        // Example: with editTextMaxLength 6, typing a seventh character into "123456" gives length
        // 7, so the text is cut back to "123456" with the cursor at 6; the setText call re-enters
        // this method through the watcher with the shorter text.
        int length = s.length();
        if (length > editTextMaxLength) {
            editText.setText(s.subSequence(0, editTextMaxLength));
            editText.setSelection(editTextMaxLength);
        }
        // The child is notified of every change the watcher sees, including changes not made
        // through its keys.
        if (keyboardView != null) {
            keyboardView.onEditTextChanged(s);
        }
    }

    /**
     * 底部布局高度设置。
     * @param hasNavigation 是否存在虚拟导航栏
     * @param rotation 键盘是否横屏
     * @param isTablet pad类型的键盘为不做任何修改
     */
    private void updateBottomLayout(boolean hasNavigation, int rotation, boolean isTablet) {
        // The spacer starts hidden and becomes visible only when there is no navigation bar;
        // tablets then keep the layout's height, and only portrait rotations set the
        // no-navigation-bar height, so landscape keeps whatever height it had. Example: a phone
        // without a navigation bar at ROTATION_0 shows the spacer at the dimen height, while one
        // with a navigation bar leaves it GONE.
        if (bottomLayout == null) {
            return;
        }
        // hide by default
        bottomLayout.setVisibility(GONE);
        if (hasNavigation) {
            return;
        }
        bottomLayout.setVisibility(VISIBLE);
        if (isTablet) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
        if (layoutParams == null) {
            return;
        }
        switch (rotation) {
            case Surface.ROTATION_0: // vertical
            case Surface.ROTATION_180:
                layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.keyboardx_bottom_layout_height_no_navigation_bar);
                bottomLayout.setLayoutParams(layoutParams);
                break;
        }
    }

    /**
     * 分发按键点击的字符或者通过EditText插入字符。
     * @param key 需要插入的字符
     * @return 点击字符是否插入成功
     */
    private boolean dispatchCharPress(String key) {
        // The external listener gets the key first; only when it is absent or returns false is the
        // key written into the EditText, and the result goes back to the child as whether the key
        // was handled.
        if (charPressListener != null) {
            if (charPressListener.onKeyCharPress(key)) {
                return true;
            }
        }
        if (insertText(key)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when there is no helper, which makes performHapticKey fall back to the view's
     * own haptic feedback; the arguments are passed to the helper unchanged.
     */
    private boolean performVibration(boolean vibrateFlag) {
        return vibrationHelper == null ? false : vibrationHelper.startVibrationOrFail(2, 41, 41, 30, 30, -1, vibrateFlag);
    }

    private void setupViews() {
        //主界面布局
        inflateLayout();
        //动画的初始化
        initAnimations();
    }

    /**
     * 按键插入text。
     * @param text 要插入的字符
     * @return 插入字符是否成功
     */
    private boolean insertText(String text) {
        // A selection is replaced first; otherwise the text goes in at the cursor. Example: "abc"
        // with the cursor at 1 and key "X" becomes "aXbc".
        if (replaceSelectedText(text)) {
            return true;
        }
        return insertTextAtCursor(text);
    }

    /**
     * 布局加载，不需要做自定义xml加载处理。
     */
    private void inflateLayout(){
        // Inflating with attachToRoot true makes the layout's views children of this view, so
        // findViewById on this view finds them; a failed lookup leaves the field null and the
        // checks below skip it.
        LayoutInflater.from(context).inflate(R.layout.keyboardx_view, this, true);
        rootLayout = (LinearLayout) findViewById(R.id.keyboardx_layout);
        topLayout = (RelativeLayout) findViewById(R.id.keyboardx_top_layout);
        contentLayout = (RelativeLayout) findViewById(R.id.keyboardx_content_layout);
        bottomLayout = (RelativeLayout) findViewById(R.id.keyboardx_bottom_layout);
        puckerView = (ImageView) findViewById(R.id.keyboardx_view_pucker);
        if (puckerView != null) {
            // Tapping the collapse button runs the same animated hide as the public hideKeyboard.
            puckerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPuckerClick();
                }
            });
        }
        // Picks the child by the keyboardType read from attributes; when no view has that id, no
        // listeners are bound.
        keyboardView = (IKeyboardViewX) findViewById(keyboardType == KEYBOARD_VIEW_TYPE_NUMBER ? R.id.number_keyboard_view : R.id.standard_keyboard_view);
        if (keyboardView != null) {
            keyboardView.setIsWidthMatchDisplay(widthMatchDisplay);
            if (keyHeight > 0) {
                keyboardView.setKeyHeight(keyHeight);
            }
        }
        bindKeyboardListeners();
    }

    /**
     * 字符替换
     * @param str 要替换的文字
     * @return 替换是否成功
     */
    private boolean replaceSelectedText(String str) {
        // Works only with a bound EditText that has an active selection; otherwise it returns
        // false so callers can fall back to another action.
        if (editText == null || editText.getText() == null) {
            // nothing to delete
            return false;
        } else if (!editText.hasSelection()) {
            //not selected
            return false;
        } else {
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();
            // Example: "abcdef" with selection 1..3 replaced by "X" becomes "aXdef", and the
            // cursor then moves to the end of the whole text, position 5, not just after the
            // inserted text; an empty replacement deletes the selection.
            editText.getText().replace(start, end, str);
            editText.setSelection(editText.getText() != null ? editText.getText().length() : 0);
            return true;
        }
    }

    private void bindKeyboardListeners() {
        if (keyboardView == null) {
            // nothing to do
            return;
        }
        // Adapts the child's own listener interfaces to this view's handlers, which consult the
        // external listeners before the default behaviour; calling this again sets fresh adapters
        // on the current child.
        keyboardView.setOnKeyDeletePressListener(new IKeyboardViewX.OnKeyDeletePressListener() {
            @Override
            public boolean onKeyDeletePress() {
                return onDeletePress();
            }
        });
        keyboardView.setOnKeyDonePressListener(new IKeyboardViewX.OnKeyDonePressListener() {
            @Override
            public boolean onKeyDonePress() {
                return onDonePress();
            }
        });
        keyboardView.setOnKeyCharPressListener(new IKeyboardViewX.OnKeyCharPressListener() {
            @Override
            public boolean onKeyCharPress(String key) {
                return dispatchCharPress(key);
            }
        });
        keyboardView.setOnKeyPressHapticFeedbackListener(new IKeyboardViewX.OnKeyPressHapticFeedbackListener() {
            @Override
            public void onKeyPressHapticFeedback() {
                onHapticFeedback();
            }
        });
        keyboardView.setOnKeyPressPlaySoundEffectListener(new IKeyboardViewX.OnKeyPressPlaySoundEffectListener() {
            @Override
            public void onKeyPressPlaySoundEffect() {
                onSoundEffect();
            }
        });
        // The child also gets the current EditText, which is still null during construction;
        // setBindEditText passes the real one later.
        keyboardView.setBindEditText(editText);
    }

    /**
     * 在之前鼠标定位位置插入字符。
     * @param text 需要插入的字符
     * @return 插入是否成功
     */
    private boolean insertTextAtCursor(String text) {
        // A null or empty key is not inserted and reports false; the insert position is the
        // selection start, which is the cursor here because insertText has already handled a
        // selection.
        if (editText == null || TextUtils.isEmpty(text)) {
            return false;
        }
        int selStart = editText.getSelectionStart();
        Editable editable = editText.getText();
        if (editable == null) {
            return false;
        }
        editable.insert(selStart, text);
        return true;
    }

    private void loadSystemSettings() {
        // The system settings are read only during initialisation; a missing value counts as
        // disabled because the default passed is 0.
        soundEffectsEnabled = Settings.System.getInt(context.getContentResolver(),
                Settings.System.SOUND_EFFECTS_ENABLED, 0) != 0;
        hapticFeedbackEnabled = Settings.System.getInt(context.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;

    }

    /**
     * 隐藏键盘
     */
    private void onPuckerClick() {
        hideKeyboard();
    }

    /**
     * 若回调中未处理，执行删除操作。
     */
    private boolean onDeletePress() {
        // Returns true when the external listener consumed the key or the default deletion removed
        // a selection; otherwise the key reports as unhandled.
        if (deletePressListener != null) {
            if (deletePressListener.onKeyDeletePress()) {
                return true;
            }
        }
        if (deleteChar()) {
            return true;
        }
        return false;
    }

    private boolean onDonePress() {
        // Only forwards to the external listener; the value returned to the child is false whether
        // or not a listener is set.
        if (donePressListener != null) {
            donePressListener.onKeyDonePress();
            return false;
        }
        return false;
    }

    private void onHapticFeedback() {
        // An external listener replaces the built-in vibration instead of running together with
        // it.
        if (hapticFeedbackListener != null) {
            hapticFeedbackListener.OnKeyPressHapticFeedback();
        } else {
            performHapticKey();
        }
    }

    /**
     * 点击提示音播放。
     */
    private void onSoundEffect() {
        // Same rule as for haptics: a set listener means playKeySound is never called.
        if (soundEffectListener != null) {
            soundEffectListener.OnKeyPressPlaySoundEffect();
        } else {
            playKeySound();
        }
    }

    /**
     * Deletes by replacing the selection with an empty string, so it succeeds only while text is
     * selected.
     */
    private boolean deleteChar() {
        return replaceSelectedText("");
    }

    private boolean performHapticKey() {
        // Both this view's flag and the system haptic setting must be on. For password input types
        // the vibration helper is tried first; if it is missing or fails, the view's haptic is
        // used with flags that ignore the view and global settings, since the system setting was
        // already checked above.
        if (!keyPressVibrationEnabled || !hapticFeedbackEnabled) {
            return false;
        }
        if (editText != null) {
            int inputType = editText.getInputType();
            if (inputType == android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || inputType == android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                if (performVibration(false)) {
                    return true;
                }
            }
        }
        return performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    private boolean playKeySound() {
        // Needs both this view's sound flag and the system sound-effects setting; returns true
        // once the click sound has been requested.
        if (!keyPressPlaySoundEnabled || !soundEffectsEnabled) {
            return false;
        }
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
        return true;
    }

    /**
     * 更新导航栏相关布局和键盘状态
     */
    private void updateLayout() {
        // Called at initialisation, when binding an EditText, changing the pucker setting and
        // switching keyboard type; each call also shows the keyboard child through
        // updateKeyboardState.
        updateNavigationLayout();
        updateKeyboardState();
    }

    private void updateNavigationLayout() {
        // Navigation bar, rotation and tablet state are read fresh on each call, so the margins
        // and spacer match the display at the time of the call.
        final boolean hasNavigationBar = CommonUtils.isHasNavigationBar();
        final int rotation = windowManager.getDefaultDisplay().getRotation();
        final boolean isTabletProduct = CommonUtils.isPadProduct();
        updateRootLayoutMargins(rotation, hasNavigationBar, isTabletProduct);
        updateTopLayout();
        updateBottomLayout(hasNavigationBar, rotation, isTabletProduct);
    }

    /**
     * 当编辑框最大输入长度小于最小值时，需要做输入框重设最小设置;
     * 若键盘不为空，设置键盘输入长度；
     * 若图钉不为空，按照配置，设置图钉是否显示。
     */
    private void updateKeyboardState() {
        // The maximum is raised to the minimum, never the minimum lowered. Example: min 4 and max
        // 2 give max 4; setEditTextMaxLength(-5) stores 0, which a minimum of 4 then raises to 4.
        if (editTextMaxLength < editTextMinLength) {
            editTextMaxLength = editTextMinLength;
        }
        if (keyboardView != null) {
            keyboardView.setEditTextMinLength(editTextMinLength);
            keyboardView.setEditTextMaxLength(editTextMaxLength);
            // The child's showKeyboard runs on every call, including calls from the length
            // setters.
            keyboardView.showKeyboard();
        }
        if (puckerView != null) {
            puckerView.setVisibility(showPucker ? VISIBLE : GONE);
        }
    }

    /**
     * 根据配置，是否显示标题，是否显示图钉，设置标题栏显示布局
     */
    private void updateTopLayout() {
        // With the title hidden the pucker setting is not applied here; with the title shown,
        // hiding the pucker also centers the title layout's content.
        if (topLayout == null) {
            return;
        }
        if (!showTitle) {
            topLayout.setVisibility(GONE);
            return;
        }
        if (showPucker) {
            puckerView.setVisibility(VISIBLE);
        } else {
            puckerView.setVisibility(GONE);
            topLayout.setGravity(Gravity.CENTER);
        }
    }

    public boolean getWidthMatchDisplay() {
        return widthMatchDisplay;
    }

    /**
     * Runs only while the view is visible; the view becomes GONE when the hide animation ends, so
     * getVisibility still reports VISIBLE while it plays.
     */
    public void hideKeyboard() {
        if (getVisibility() == View.VISIBLE && hideAnimation != null) {
            startAnimation(hideAnimation);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDetachedFromWindow() {
        // After detaching, truncation and child notifications stop; the editText reference is
        // kept, and only setBindEditText adds the watcher again.
        super.onDetachedFromWindow();
        if (editText != null) {
            editText.removeTextChangedListener(textWatcher);
        }
    }

    /**
     * 在PC模式下，设置键盘布局宽度，或者布局重写。
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // In PC mode with widthMatchDisplay on, the target width is the longer real display side
        // minus 20 px. Example: a 1920x1080 display gives 1900; a current width of 1600 differs by
        // 300 and is resized, while 1850 differs by 50 and is left alone. The zero-width check and
        // the 200 px threshold stop small differences, or a not yet measured view, from starting
        // another layout pass.
        super.onLayout(changed, l, t, r, b);

        if (widthMatchDisplay && CommonUtils.isPCMode()) {
            int widthNow = getWidth();
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(dm);
            int widthNeed = Math.max(dm.heightPixels, dm.widthPixels) - 20;
            if (widthNow != 0 && Math.abs(widthNeed - widthNow) > 200) { // 宽度差超过阈值时才重设
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = widthNeed;
                setLayoutParams(params);
                requestLayout();
            }
        }
    }

    /**
     * 移除键盘。
     */
    public void removeKeyboard() {
        // Hides only the keyboard child; this view's own visibility and animations are left as
        // they are, unlike with hideKeyboard.
        if (keyboardView != null) {
            keyboardView.hideKeyboard();
        }
    }

    /**
     * 设置编辑框显示，则重新设置软键盘布局
     */
    public void setBindEditText(EditText editText) {
        // The watcher moves from the old EditText to the new one; removing before adding keeps it
        // registered once when the same EditText is bound again. Turning off show-on-focus keeps
        // the system soft keyboard from opening over this one, and passing null unbinds.
        if (this.editText != null) {
            this.editText.removeTextChangedListener(textWatcher);
        }
        this.editText = editText;
        if (this.editText != null) {
            this.editText.setShowSoftInputOnFocus(false);
            this.editText.removeTextChangedListener(textWatcher);
            this.editText.addTextChangedListener(textWatcher);
        }
        if (keyboardView != null) {
            keyboardView.setBindEditText(editText);
        }
        updateLayout();
    }

    /**
     * 设置允许输入的最大值
     * @param maxLength 最大值
     */
    public void setEditTextMaxLength(int maxLength) {
        // Negative values become 0. Example: max 0 with min 0 makes handleTextChanged clear any
        // typed text.
        this.editTextMaxLength = maxLength < 0 ? 0 : maxLength;
        updateKeyboardState();
    }

    /**
     * 设置允许输入的最小值
     */
    public void setEditTextMinLength(int minLength) {
        this.editTextMinLength = minLength < 0 ? 0 : minLength;
        updateKeyboardState();
    }

    /**
     * Runs the full updateLayout so both the title row and the pucker visibility follow the new
     * value.
     */
    public void setImageViewPuckerShow(boolean isShow) {
        this.showPucker = isShow;
        updateLayout();
    }

    /**
     * 设置键盘高度，小于等于0时不做修改。
     */
    public void setKeyHeight(int height) {
        if (height <= 0) {
            return;
        }
        // The stored height is also reapplied to the new child whenever the keyboard type
        // switches.
        keyHeight = height;
        keyboardView.setKeyHeight(height);
    }

    /**
     * 设置键盘是否有提示音。
     * @param enable 是否播放提示音
     */
    public void setKeyPressPlaySoundEnabled(boolean enable) {
        // Takes effect on the next key press; the system sound setting must still be on for a
        // click to play.
        this.keyPressPlaySoundEnabled = enable;
    }

    /**
     * 设置键盘按键是是否震动。
     * @param enable 是否震动
     */
    public void setKeyPressVibrationEnabled(boolean enable) {
        // Takes effect on the next key press; the system haptic setting is still required as well.
        this.keyPressVibrationEnabled = enable;
    }

    /**
     * 设置键盘类型。
     * @param keyboardType 键盘类型
     */
    public void setKeyboardType(int keyboardType) {
        // The switch must come before updateLayout, since the margins and length limits are then
        // applied for the new type and to the newly selected child.
        switchKeyboardView(keyboardType);
        updateLayout();
    }

    /**
     * 设置键盘是否可见
     */
    public void setKeyboardVisible(boolean visible) {
        // Changes visibility directly, without the slide animations and without showing the
        // keyboard child.
        setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnKeyCharPressListener(OnKeyCharPressListener charPressListener) {
        this.charPressListener = charPressListener;
    }

    public void setOnKeyDeletePressListener(OnKeyDeletePressListener deletePressListener) {
        this.deletePressListener = deletePressListener;
    }

    public void setOnKeyDonePressListener(OnKeyDonePressListener donePressListener) {
        this.donePressListener = donePressListener;
    }

    /**
     * Register a callback to be invoked when key press's HapticFeedback
     * will be invoked.
     * 设置振动回调。
     * @param listener The callback.
     */
    public void setOnKeyPressHapticFeedbackListener(OnKeyPressHapticFeedbackListener listener) {
        hapticFeedbackListener = listener;
    }

    /**
     * Register a callback to be invoked when key press's play sound effect
     * callback will be invoked.
     * 设置播放提示音回调。
     * @param listener The callback.
     */
    public void setOnKeyPressPlaySoundEffectListener(OnKeyPressPlaySoundEffectListener listener) {
        soundEffectListener = listener;
    }

    /**
     *  user can set keyboard width follow ui width
     *  设置键盘宽度是否匹配屏幕
     */
    public void setWidthMatchDisplay(boolean widthMatchDisplay) {
        // requestLayout lets onLayout check the PC-mode width again with the new flag.
        this.widthMatchDisplay = widthMatchDisplay;
        if (keyboardView != null) {
            keyboardView.setIsWidthMatchDisplay(widthMatchDisplay);
        }
        requestLayout();
    }

    /**
     * 键盘显示：设置内容层布局、键盘显示
     */
    public void showKeyboard() {
        // An already visible view needs nothing; otherwise the view becomes VISIBLE only when the
        // show animation starts, through the listener set in initAnimations.
        if (getVisibility() == View.VISIBLE) {
            return;
        }
        if (contentLayout != null) {
            contentLayout.setVisibility(View.VISIBLE);
        }
        if (keyboardView != null) {
            keyboardView.showKeyboard();
        }
        if (showAnimation != null) {
            startAnimation(showAnimation);
        }
    }

    /**
     *  设置键盘的长宽。
     */
    public void updateKeyboardViewSize(int w, int h) {
        // Passes the size straight to the active child; this view's own layout params are not
        // changed.
        keyboardView.updateKeyboardViewSize(w, h);
    }

    /**
     * TextWatcher for notify source data set changed.
     * 编辑框改变回调。
     */
    private final TextWatcher textWatcher = new TextWatcher() {

        // Only onTextChanged is used, so truncation happens during the change notification; the
        // other two callbacks do nothing.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            handleTextChanged(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

}
