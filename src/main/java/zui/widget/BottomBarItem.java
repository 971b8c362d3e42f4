/*
 * Builds one bottom-bar tab from an icon and a label, inflating a vertical or horizontal layout
 * under a context whose font scale is capped at fontMaxScale. The focused field holds the item's
 * selection. Touches routed through handleTouch, clicks on the inner container and setFocused all
 * end in setFocuseState, which updates that field and notifies the OnSelectedListener.
 * updatePressedState and setEnabled repaint the icon's drawable state and the label color through
 * resolveTextColor. Selection and press visuals are ignored while the view is disabled or
 * enableSelect(false) is in effect.
 */
package zui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import zui.platform.R;
import zui.util.CommonUtils;

public class BottomBarItem extends LinearLayout implements View.OnTouchListener {
    public static final int BOTTOM_BAR_ITEM_STATUS_NOT_SELECTED = 0;
    public static final int BOTTOM_BAR_ITEM_STATUS_PRE_SELECT = BOTTOM_BAR_ITEM_STATUS_NOT_SELECTED + 1;
    public static final int BOTTOM_BAR_ITEM_STATUS_SELECTED = BOTTOM_BAR_ITEM_STATUS_PRE_SELECT + 1;

    private boolean focused;
    private boolean horizontal;
    private boolean moved;
    private boolean pressing;
    /**
     * Selectability is captured at touch down, so a later enableSelect call cannot complete a
     * press that began while selection was off.
     */
    private boolean wasSelectDisabled;
    private boolean selectable = true;

    private Context themedContext;

    private String text;
    private String contentDescription;
    private ColorStateList textColor;
    private Drawable imageDrawable;

    private float maxFontScale;

    private android.widget.TextView textView;

    private int textDisabledColor;

    private ImageView imageView;
    private LinearLayout container;

    private final Rect visibleRect = new Rect();
    private OnSelectedListener selectedListener;

    public BottomBarItem(Context context) {
        this(context, null);
    }

    public BottomBarItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBarItem(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.Theme_Zui);
    }

    public BottomBarItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BottomBarItem, defStyleAttr, defStyleRes);
        imageDrawable = ta.getDrawable(R.styleable.BottomBarItem_android_src);
        text = ta.getString(R.styleable.BottomBarItem_android_text);
        contentDescription = ta.getString(R.styleable.BottomBarItem_android_contentDescription);
        textColor = ta.getColorStateList(R.styleable.BottomBarItem_android_textColor);
        int textSize = ta.getDimensionPixelSize(R.styleable.BottomBarItem_android_textSize, 0);
        focused = ta.getBoolean(R.styleable.BottomBarItem_android_state_focused, false);
        maxFontScale = ta.getFloat(R.styleable.BottomBarItem_fontMaxScale, 1.5f);
        ta.recycle();

        ta = context.obtainStyledAttributes(attrs, R.styleable.Theme_Zui, defStyleAttr, 0);
        horizontal = ta.getBoolean(R.styleable.Theme_Zui_isHorizontal, false);
        ta.recycle();

        // The configuration copy caps fontScale; for example, a system scale of 2.0 with the
        // default maximum of 1.5 becomes 1.5. Inflation and the default text dimensions go through
        // this context, so they follow the capped scale.
        Configuration configuration = new Configuration(getResources().getConfiguration());
        if (configuration.fontScale > maxFontScale) {
            configuration.fontScale = maxFontScale;
        }
        themedContext = context.createConfigurationContext(configuration);

        // Inflation must come before applyTextSize and setText because both use textView; text and
        // imageDrawable are already read, so the first updatePressedState and the size choice see
        // them.
        inflateLayout(themedContext);
        applyTextSize(textSize);

        if (text != null) {
            setText(text);
        }

        if (imageDrawable != null) {
            imageView.setImageDrawable(imageDrawable);
            imageView.setContentDescription(contentDescription);
        }

        updateVisibility();
    }

    /**
     * Resolves the text color for the given selected and enabled state.
     */
    private int resolveTextColor(boolean selected, boolean enabled) {
        // A disabled state takes precedence over selection; a selected item gets the list's
        // state_focused color, and an unselected one gets its default color.
        int textColorInt = 0;

        if (!enabled) {
            textColorInt = textDisabledColor;
        } else if (textColor != null) {
            if (selected) {
                textColorInt = textColor.getColorForState(new int[] {
                    android.R.attr.state_focused
                }, 0);
            } else {
                textColorInt = textColor.getDefaultColor();
            }
        } else {
            // Reached only when no color list is available, for example after setTextColor(null).
            Log.e("BottomBarItem", "mTextColor is null!");
            textColorInt = themedContext.getResources().getColor(android.R.color.white);
        }
        return textColorInt;
    }

    private void applyTextSize(int textSize) {
        // Without an explicit size, a label with no icon uses the larger default dimension. Sizes
        // are applied in pixels so TextView does not scale them again.
        if (textSize == 0) {
            final int defaultSizeId;

            if (imageDrawable == null) {
                defaultSizeId = R.dimen.bottom_bar_item_text_size_large;
            } else {
                defaultSizeId = R.dimen.bottom_bar_item_text_size;
            }
            textSize = themedContext.getResources().getDimensionPixelSize(defaultSizeId);
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private void inflateLayout(Context context) {
        LayoutInflater li = null;

        if (horizontal || CommonUtils.isPadProduct()) {
            li = LayoutInflater.from(context);
            li.inflate(R.layout.bottom_bar_item_horizontal, this, true);
        } else {
            li = LayoutInflater.from(context);
            li.inflate(R.layout.bottom_bar_item, this, true);
        }

        imageView = (ImageView) findViewById(R.id.bottombar_item_image);
        textView = (android.widget.TextView) findViewById(R.id.bottombar_item_text);

        if (textColor == null) {
            textColor = textView.getTextColors();
        }
        textDisabledColor = getResources().getColor(R.color.bottom_tabbar_item_text_disabled);

        container = (LinearLayout) findViewById(R.id.bottombar_item_container);
        // onTouch returns false, so the container's own click handling still runs; a click selects
        // the item and then shows whatever focused state resulted.
        container.setOnTouchListener(this);

        container.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View paramView) {
                setFocuseState(true);
                updatePressedState(focused);
            }
        });

        updatePressedState(focused);
    }

    private void updatePressedState(boolean pressed) {
        // Press visuals stay unchanged while the view is disabled or selection is turned off.
        if (isEnabled() && selectable) {
            if (imageDrawable != null) {
                if (pressed) {
                    imageDrawable.setState(new int[] {
                        android.R.attr.state_pressed
                    });
                } else {
                    imageDrawable.setState(new int[] {
                        android.R.attr.state_enabled
                    });
                }
                // getCurrent yields the drawable chosen for the new state, such as a
                // StateListDrawable's pressed child.
                imageView.setImageDrawable(imageDrawable.getCurrent());
            }

            if (text != null) {
                textView.setTextColor(resolveTextColor(pressed, true));
            }
            invalidate();
        }
    }

    private void updateVisibility() {
        // An empty label is hidden here, whereas setText(String) hides only a null one.
        if (text == null || text.length() == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }

        if (imageDrawable == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private void setFocuseState(boolean selected) {
        // The listener is notified on every accepted call, even when the value does not change.
        if (isEnabled() && selectable) {
            focused = selected;
            if (selectedListener != null) {
                selectedListener.onSelected(this, selected);
            }
        }
    }

    void cancelPress() {
        // Setting moved stops the pending ACTION_UP from selecting the item; the press look is
        // reverted unless the item is already focused.
        moved = true;
        if (!focused) {
            updatePressedState(false);
        }
    }

    /**
     * Returns true for down, move, up, cancel and outside actions, and false for any other action.
     * When imageBounds is given, it is tested against view-local coordinates; otherwise the view's
     * on-screen visible rectangle is tested against raw screen coordinates.
     */
    boolean handleTouch(View v, MotionEvent event, Rect imageBounds) {
        boolean h = false;
        boolean boundsChanged = true;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            moved = false;
            pressing = true;
            wasSelectDisabled = !selectable;

            updatePressedState(true);
            v.playSoundEffect(SoundEffectConstants.CLICK);
            h = true;
            break;
        case MotionEvent.ACTION_MOVE:
            if (imageBounds == null) {
                getGlobalVisibleRect(visibleRect);
                boundsChanged = visibleRect.contains((int) event.getRawX(), (int) event.getRawY());
            } else {
                boundsChanged = imageBounds.contains((int) event.getX(), (int) event.getY());
            }
            // boundsChanged is true while the pointer is still inside. Once the pointer leaves,
            // moved stays set for the rest of the gesture, so coming back inside does not allow
            // selection on release.
            if (!boundsChanged) {
                moved = true;
                pressing = false;
                // A focused item keeps its selected look, and an item whose selection was off at
                // touch down was never repainted as pressed.
                if (focused || wasSelectDisabled) {
                    h = true;
                } else {
                    updatePressedState(false);
                    h = true;
                }
            } else {
                h = true;
            }
            break;
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_CANCEL:
            pressing = false;
            if (focused || wasSelectDisabled) {
                h = true;
            } else {
                updatePressedState(false);
                h = true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            // Selection happens only for an unmoved, still-pressing touch on an unfocused item
            // that was selectable at down; releasing on an already focused item changes nothing.
            if (!moved && !focused && pressing && !wasSelectDisabled) {
                setFocuseState(true);
            }
            pressing = false;
            h = true;
            break;
        default:
            break;
        }
        return h;
    }
    
    public void enableSelect(boolean val){
    	selectable = val;
    }

    /**
     * @return the drawable shown as the item image
     */
    public Drawable getImageResource() {
        return imageDrawable;
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public ColorStateList getTextColor() {
        return textColor;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    @Override
    public boolean isSelected() {
        // Selection is read from the image view, not from this layout; with no image view, the
        // item reports itself as unselected.
        if (imageView != null) {
            return imageView.isSelected();
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // imageView and textView stay null until inflateLayout runs in the constructor. An
        // enabled, focused item forces the pressed state; otherwise the image view's own drawable
        // state, which reflects its enabled flag, is applied.
        if (imageView != null) {
            imageView.setEnabled(enabled);
            if (imageDrawable != null) {
                if (enabled && focused) {
                    imageDrawable.setState(new int[] {
                        android.R.attr.state_pressed
                    });
                } else {
                    imageDrawable.setState(imageView.getDrawableState());
                }
                imageView.setImageDrawable(imageDrawable.getCurrent());
            }
        }

        if (textView != null) {
            textView.setTextColor(resolveTextColor(focused, enabled));
            textView.setEnabled(enabled);
        }
        invalidate();
    }

    public void setFocused(boolean selected) {
        // The look is updated first, then focused is set and the listener notified; both steps do
        // nothing while the view is disabled or not selectable.
        updatePressedState(selected);
        setFocuseState(selected);
    }

    public void setImageResource(Drawable image) {
        if (image != null) {
            imageDrawable = image;
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(imageDrawable);
        } else {
            // A null image hides the view but keeps the previous imageDrawable, which press
            // updates still repaint.
            imageView.setVisibility(View.GONE);
        }
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        selectedListener = listener;
    }

    @Override
    public void setSelected(boolean selected) {
        if (imageView != null) {
            imageView.setSelected(selected);
            invalidate();
        }
    }

    public void setText(int resid) {
        // Resource text does not set the text field, so press updates recolor the label only if a
        // string label was set earlier.
        if (resid != 0) {
            textView.setText(resid);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    public void setText(String text) {
        this.text = text;
        if (text != null) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    public void setTextColor(ColorStateList color) {
        textColor = color;

        textView.setTextColor(resolveTextColor(focused, textView.isEnabled()));
    }

    public void setTextDisabledColor(int color) {
        // Only stored here; it shows the next time a color is resolved for a disabled label, as in
        // setEnabled(false).
        textDisabledColor = color;
    }

    public void setTextSize(int size) {
        // A size of 0 restores the default, chosen by whether an icon is currently set.
        applyTextSize(size);
    }

    public static interface OnSelectedListener {
        public void onSelected(BottomBarItem v, boolean focused);
    }
}
