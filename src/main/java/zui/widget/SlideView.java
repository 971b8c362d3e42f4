package zui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.IntProperty;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.util.Resources;

/**
 *
 * The element in listview which can slide left and slide right.
 * slide left:show delete button, slide right:show check box.
 * we usually use it for editting and deleting operation.
 */
public class SlideView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "SlideView";

    /* NORMAL: slide view is normal*/
    public static final int SLIDE_STATUS_OFF = 0;
    /* SLIDING1: starts to slide */
    public static final int SLIDE_STATUS_START_SCROLL = 1;
    /* DELETE_OPENED: slide view has opened, show delete option or some others */
    public static final int SLIDE_STATUS_ON = 2;

    /**
     * Static, and every constructor overwrites it, so all instances share the value read by the
     * last one built. It is -1 when the theme lacks the attribute. initResources copies it into
     * checkMarginShown.
     */
    private static int defaultPaddingStart;

    /**
     * Animatable start margin of the check box, driven by startEditModeAnimation. The side it
     * writes follows the layout direction, as setCheckMargin does.
     */
    private static Property<SlideView, Integer> checkPaddingProperty =
        new IntProperty<SlideView>("CheckPadding") {
            @Override
            public Integer get(SlideView object) {
                return object.checkPadding;
            }

            @Override
            public void setValue(SlideView object, int value) {
                // Stored before the layout change so get() and the animator listener's end check
                // see the latest margin.
                object.checkPadding = value;
                ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) object.checkBox.getLayoutParams();
                // In RTL the start edge is the right one, so the right margin moves the box.
                if (object.getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                    lp.rightMargin = value;
                } else {
                    lp.leftMargin = value;
                }
                object.checkBox.setLayoutParams(lp);
            }
        };

    /**
     * Animatable overshoot of the content view past the open menu. startLeftSlidingFinishAnimation
     * runs it back to 0.
     */
    private static Property<SlideView, Integer> leftSlidingProperty =
        new IntProperty<SlideView>("LeftSliding") {
            @Override
            public Integer get(SlideView object) {
                return object.leftSlideOffset;
            }

            @Override
            public void setValue(SlideView object, int value) {
                object.leftSlideOffset = value;
                // Translation, not scroll, so the content layout's scroll can stay at menuWidth
                // while the row is pulled further.
                object.contentView.setTranslationX(value);
            }
        };

    /**
     * One of the SLIDE_STATUS_* values. Only updateSlidingStatus changes it, and it also notifies
     * the slide listener.
     */
    private int slidingStatus = SLIDE_STATUS_OFF;
    /**
     * -1 until setViewPosition is called. It is passed unchanged to the checked-change listener.
     */
    private int viewPosition = -1;
    /**
     * Reused by handleSlideOutItemClick so a hit test allocates nothing.
     */
    private final Rect visibleRect = new Rect();

    /**
     * applyParams replaces these only with values other than -1.
     */
    private int bgColor = Color.WHITE;
    private int bgPressedColor = Color.WHITE;
    private int focusedColor = Color.WHITE;

    private Context context;
    private Scroller scroller;
    private LinearLayout contentLayout;
    private View contentView;
    private ImageView dividerView;
    private View spaceTopView;
    private View spaceBottomView;
    private TextView titleView;
    private RelativeLayout titleContainer;
    private CheckBox checkBox;

    private Drawable dividerDrawable;
    private Drawable selector;

    private OnSlideListener slideListener;
    private OnViewPressedListener pressedListener;
    private OnViewCheckedChangeListener checkedChangeListener;
    private OnClickListener slideOutClickListener;

    /**
     * Width of the revealed delete area in pixels. A drag clamps scroll x to it, and release snaps
     * to it or to 0.
     */
    private int menuWidth;

    /**
     * Position of the previous touch event, so ACTION_MOVE works with the delta since that event.
     */
    private int lastX;
    private int lastY;

    /**
     * Scroll distances past which a drag counts as sliding: scroll above leftSlideThreshold or
     * below -rightSlideThreshold.
     */
    private int leftSlideThreshold;
    private int rightSlideThreshold;

    /* checkbox is shown */
    private boolean checkShown;
    private boolean checked;
    /**
     * While set, setPressed leaves the background alone but still updates the divider and notifies
     * the pressed listener.
     */
    private boolean pressUiLocked;

    /* view cannot slide */
    private boolean viewFixed;

    private final long animationDuration = 1500;

    private int contentHeight;
    private final float referenceHeight = 1920f;

    private int leftSpaceWidth;
    /**
     * Defaults only; initResources replaces them from resources.
     */
    private float bounceDistance = 30f;
    private int bounceRushTime = 240;
    private int bounceBackTime = 260;
    private float bounceFactor = 4f;

    /**
     * Start margins of the check box when hidden and when shown. initResources overwrites both
     * from a dimen and from the theme's list item start padding.
     */
    private int checkMarginHidden = -90;
    private int checkMarginShown = 48;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by every edit mode animation of this view.
     */
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // From here on showCheckItem applies margins directly again.
            editModeAnimating = false;
            // The box is hidden only when the animation ended at the hidden margin; after entering
            // edit mode it stays visible.
            if (checkPadding == checkMarginHidden) {
                checkBox.setVisibility(GONE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };

    /**
     * Current start margin of the check box as written by checkPaddingProperty.
     */
    private int checkPadding = 0;
    private boolean editModeAnimating = false;
    /**
     * Current translation X of the content view in pixels. A drag never leaves it above 0.
     */
    private int leftSlideOffset = 0;

    /**
     * construct a slide view
     *
     * @param context
     */
    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    /**
     * The theme's list item start padding is read before initView, because initResources uses it
     * as the shown check box margin.
     */
    public SlideView(Context context, AttributeSet attrs, SlideViewParams params) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, new int[]{android.R.attr.listPreferredItemPaddingStart});
        defaultPaddingStart = typedArray.getDimensionPixelOffset(0, -1);
        typedArray.recycle();
        initView(params);
    }

    /**
     * Must run after defaultPaddingStart is read, since checkMarginShown is taken from it.
     */
    private void initResources() {
        bounceDistance =
            context.getResources().getDimensionPixelSize(R.dimen.listview_x_bounce_left_distance);
        bounceRushTime =
            context.getResources().getInteger(R.integer.config_list_bounce_left_rush_time);
        bounceBackTime =
            context.getResources().getInteger(R.integer.config_list_bounce_left_back_time);
        Resources resources = new Resources();
        resources.setRealObject(context.getResources());
        bounceFactor = resources.getFloat(R.dimen.listview_x_slide_bounce_factor);
        checkMarginHidden =
            context.getResources().getDimensionPixelSize(R.dimen.listview_x_check_margin);
        checkMarginShown = defaultPaddingStart;
    }

    /**
     * update the status of slideview slide. the status is determined by the input scroller mScrollX.
     * <br><b>Note:</b><br>
     * if the new status differs from the current status, the status change interface will be called.
     *
     * @param slideOffset SlideView position x
     */
    private void updateSlidingStatus(int slideOffset) {
        // Offset at or above menuWidth is ON, past either threshold is START_SCROLL, otherwise
        // OFF. Example with menuWidth 200 and both thresholds 20: 200 gives ON, 150 or -30 gives
        // START_SCROLL, 10 gives OFF. The listener fires only when the status changes, so
        // per-frame calls from computeScroll stay quiet.
        int status = SLIDE_STATUS_OFF;
        if (slideOffset >= menuWidth) {
            status = SLIDE_STATUS_ON;
        } else if (slideOffset > leftSlideThreshold || slideOffset < -rightSlideThreshold) {
            status = SLIDE_STATUS_START_SCROLL;
        } else {
            status = SLIDE_STATUS_OFF;
        }
        if (status != slidingStatus) {
            slidingStatus = status;
            if (slideListener != null) {
                slideListener.onSlide(this, slidingStatus);
            }
        }
    }

    /**
     * scroll to dest fastly
     *
     * @param x dest x
     * @param y dest y
     */
    private void scrollContentTo(int x, int y) {
        // Zero duration makes the next computeScroll land on the target at once; invalidate
        // triggers that call.
        final int startX = contentLayout.getScrollX();
        final int dx = x - startX;
        scroller.startScroll(startX, 0, dx, 0, 0);
        invalidate();
    }

    /**
     * init view
     */
    private void initView(SlideViewParams params) {
        // Order matters: the layout must be inflated before findViewById, and the default title
        // set before applyParams so params text can replace it.
        context = getContext();
        scroller = new Scroller(context);
        setOrientation(HORIZONTAL);
        // Without params, as from XML, the list's own row layout is used.
        inflate(context, params != null ? params.getLayoutResource() : R.layout.slide_view_merge, this);
        contentLayout = (LinearLayout) findViewById(R.id.slideview_content);
        spaceTopView = findViewById(R.id.slideview_space_top);
        spaceBottomView = findViewById(R.id.slideview_space_bottom);
        dividerView = (ImageView) findViewById(R.id.divider);
        titleView = (TextView) findViewById(R.id.slideview_title);
        // Framework "delete" string as the default title; applyParams replaces it when the params
        // text is not null.
        titleView.setText(CommonUtils.getAndroidInternalResString("delete", "delete"));
        // The delete hit area in handleSlideOutItemClick is the title's parent, not the text
        // itself.
        titleContainer = (RelativeLayout) titleView.getParent();
        checkBox = (CheckBox) findViewById(R.id.slideview_check);
        // Check changes come back here and are forwarded together with viewPosition.
        checkBox.setOnCheckedChangeListener(this);
        applyParams(params);
        focusedColor = context.getResources()
                .getColor(R.color.list_item_background_focused_not_pressed_zui);
        initResources();
    }

    /**
     * scroll to dest slowly
     *
     * @param destX dest x
     * @param destY dest y
     */
    private void smoothScrollContentTo(int destX, int destY) {
        int scrollX = contentLayout.getScrollX();
        int delta = destX - scrollX;
        scroller.startScroll(
                scrollX, 0, delta, 0,
                Math.abs(delta) * 2); // 2 milliseconds per pixel
        invalidate();
    }

    /**
     * change view's params of delete title
     *
     * @param params slideview params class
     */
    private void applyParams(SlideViewParams params) {
        // Null params keep every current value.
        if (params != null) {
            // set width
            menuWidth = params.getWidth();
            leftSpaceWidth = params.getLeftSpaceWidth();
            // set title
            CharSequence text = params.getText();
            if (text != null) {
                titleView.setText(text);
            }
            // set selector
            selector = params.getSelector();
            // set bgColor
            if (params.getBgColor() != -1) {
                bgColor = params.getBgColor();
                setBackgroundColor(bgColor);
            }
            if (params.getBgPressedColor() != -1) {
                bgPressedColor = params.getBgPressedColor();
            }
            leftSlideThreshold = params.getLeftSlideThreshold();
            rightSlideThreshold = params.getRightSlideThreshold();

            boolean showText = params.getShowText();
            // The title is hidden unless showText is set, and it defaults to false.
            titleView.setVisibility(showText ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Non-animated counterpart of checkPaddingProperty: it sets the start-side margin and the
     * visibility in one step.
     */
    private void setCheckMargin(boolean enable) {
        int margin = enable ? checkMarginShown : checkMarginHidden;
        ViewGroup.MarginLayoutParams lp =
            (ViewGroup.MarginLayoutParams) checkBox.getLayoutParams();
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            lp.rightMargin = margin;
        } else {
            lp.leftMargin = margin;
        }
        checkBox.setLayoutParams(lp);
        checkBox.setVisibility(enable ? VISIBLE : GONE);
    }

    @Override
    public void computeScroll() {
        // Scroller only computes positions. Each frame copies the current x to the content layout,
        // re-evaluates the status and posts another invalidate until the scroll ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            updateSlidingStatus(scroller.getCurrX());
            postInvalidate();
        }
    }

    /**
     * get the background drawable for the pressed or normal state
     *
     * @param pressed whether the pressed background is wanted
     * @return a translucent color drawable or the selector's current drawable,
     *         null for an opaque color or when there is no selector
     */
    public Drawable getBackgroundDrawable(boolean pressed) {
        if (pressed) {
            if (bgPressedColor != -1) {
                ColorDrawable drawable = new ColorDrawable(bgPressedColor);
                // Only translucent colors yield a drawable. Example: 0x80FFFFFF returns one,
                // 0xFFFFFFFF returns null.
                if (drawable.getAlpha() == 255) {
                    return null;
                }
                return drawable;
            }
            if (selector == null) {
                return null;
            }
            // Changes the state of the shared selector, so anything else drawing it is affected
            // too.
            selector.setState(getDrawableState());
        } else {
            if (bgColor != -1) {
                ColorDrawable drawable = new ColorDrawable(bgColor);
                if (drawable.getAlpha() == 255) {
                    return null;
                }
                return drawable;
            }
            if (selector == null) {
                return null;
            }
            selector.setState(new int[0]);
        }
        return selector.getCurrent();
    }

    /**
     * view whether show check box and mCheckBox is on the left or right of view.
     *
     * @return the left or right point of check box
     */
    public int getCheckedRegion() {
        // isShown also needs every ancestor to be visible.
        if (checkBox.isShown()) {
            int checkboxWidth = checkBox.getWidth();
            return getLayoutDirection() == LAYOUT_DIRECTION_RTL ? checkBox.getLeft() :
                checkBox.getRight();
        }
        return 0;
    }

    /**
     * @return content view
     */
    public View getContentView() {
        return contentView;
    }

    /**
     * whether has full-size divider on under of item.
     *
     * @return divider height
     */
    public int getDividerHeight() {
        return dividerView.getLayoutParams().height;
    }

    /**
     * get current slideview status
     *
     * @return current slideview status
     */
    public int getSlidingStatus() {
        return slidingStatus;
    }

    /**
     * get the position of view
     *
     * @return the position of view
     */
    public int getViewPosition() {
        return viewPosition;
    }

    /**
     * simulate clicking on the delete option<br/>
     * when this method is called,
     * setOnSlideOutItemClickListener method must be called at list.
     *
     * @param x x-coordinate of down point
     * @param y y-coordinate of down point
     * @return whether delete option is clicked.
     */
    public boolean handleSlideOutItemClick(int x, int y) {
        // x and y are compared in global coordinates, the same space as getGlobalVisibleRect. A
        // hit returns true even without a listener.
        boolean rtn = false;
        titleContainer.getGlobalVisibleRect(visibleRect);
        if (visibleRect.contains(x, y)) {
            rtn = true;
            if (slideOutClickListener != null) {
                slideOutClickListener.onClick(titleView);
            }
        }
        return rtn;
    }

    /**
     * whether use slide to delete is processing
     *
     * @return true ----sliding , false ----not sliding
     */
    public boolean isSliding() {
        return slidingStatus != SLIDE_STATUS_OFF;
    }

    /**
     * get slideview check status
     *
     * @return slideview check status
     */
    public boolean isViewChecked() {
        // A hidden check box always reports unchecked, whatever its own state.
        return checkShown ? checkBox.isChecked() : false;
    }

    /**
     * whether  view can slide
     *
     * @return whether listitem can slide
     */
    public boolean isViewFixed() {
        return viewFixed;
    }

    public void lockPressUI(boolean lock) {
        pressUiLocked = lock;
    }

    /**
     * set checked
     *
     * @param buttonView SlideView
     * @param isChecked  setChecked or not
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The listener receives the check box as the view, not this SlideView.
        checked = isChecked;
        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedChange(buttonView, viewPosition, isChecked);
        }
    }

    /**
     * simulate slideview touch event
     *
     * @param ev MotionEvent
     * @return true ---- consume event , false----- not consume event
     */
    public boolean onRequireTouchEvent(MotionEvent ev) {
        // The caller feeds touch events here; the return value tells whether this row consumed the
        // event.
        boolean processed = false;
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // Scroll before this event; ACTION_UP reads it again after its own changes.
        int scrollX = contentLayout.getScrollX();

        if (viewFixed) {
            return false;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // if it is scrolling, stop it.
                if (!scroller.isFinished()) {
                    // Stops a running snap so the drag starts from where the content is now.
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Any overshoot translation is always animated back to 0 on release.
                startLeftSlidingFinishAnimation();
                // The row opens only if scrolled more than three quarters of menuWidth. Example
                // with menuWidth 200: 160 snaps to 200 and 140 snaps to 0. Negative scroll always
                // snaps to 0.
                int targetX = (int) (scrollX - menuWidth * 0.75 > 0 ? menuWidth : 0);
                final int lastScrollX = contentLayout.getScrollX();
                // Negative scroll means the row was pulled into the left space. It jumps to the
                // target at once and the bounce replays that distance through translation.
                if (lastScrollX < 0) {
                    scrollContentTo(targetX, 0);
                    startBounceAnimation(-lastScrollX);
                } else {
                    smoothScrollContentTo(targetX, 0);
                }
                // The status follows the snap target, not the current scroll, so the listener sees
                // the final state at once.
                updateSlidingStatus(targetX);
                if (targetX <= menuWidth) {
                    processed = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = x - lastX;
                int deltaY = y - lastY;
                // Only mostly horizontal moves count: |dx| must be at least twice |dy|. Example:
                // dx 10 with dy 4 is accepted, with dy 6 it is ignored.
                if (Math.abs(deltaX) >= Math.abs(deltaY) * 2) {
                    // Scroll moves opposite to the finger: dragging left raises scroll x and
                    // reveals the menu.
                    int newScrollX = scrollX - deltaX;
                    if (deltaX != 0) {
                        // Once fully open, a further left drag does not scroll but translates the
                        // content. A right drag first undoes that overshoot back to 0 before
                        // scrolling resumes.
                        if (scrollX == menuWidth
                                && (leftSlideOffset < 0 || leftSlideOffset == 0 && deltaX < 0)) {
                            // Left moves stop once the offset reaches -2 * menuWidth; right moves
                            // always apply.
                            if (leftSlideOffset > -menuWidth * 2 || deltaX > 0) {
                                // Half the finger speed with integer division. Example: dx -7
                                // moves -3, and dx -1 moves 0.
                                leftSlideOffset += (deltaX / 2);
                                if (leftSlideOffset > 0) {
                                    leftSlideOffset = 0;
                                }
                                contentView.setTranslationX(leftSlideOffset);
                            }
                            lastX = x;
                            lastY = y;
                            break;
                        }

                        // Scroll stays within [-leftSpaceWidth, menuWidth]. Example with 200 and
                        // 60: 250 becomes 200, and -80 becomes -60.
                        if (newScrollX > menuWidth) {
                            newScrollX = menuWidth;
                        } else if (newScrollX < -leftSpaceWidth) {
                            newScrollX = -leftSpaceWidth;
                        }
                        scrollTo(newScrollX, 0);
                        updateSlidingStatus(newScrollX);
                        // Consumed only once the scroll is past a threshold.
                        processed = newScrollX > leftSlideThreshold
                                || newScrollX < -rightSlideThreshold ? true : false;
                    }
                }
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return processed;
    }

    /**
     * remove children view
     */
    public void removeContentView() {
        if (contentView != null) {
            contentLayout.removeView(contentView);
            contentView = null;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // All scrolling, including from computeScroll, moves the content layout, not this view, so
        // this view's own background stays in place.
        contentLayout.scrollTo(x, y);
    }

    /**
     * content view is the sliding item
     *
     * @param view sliding item
     */
    public void setContentView(View view) {
        // Setting the same view again is a no-op, so it is not removed and re-added.
        if (contentView == view) {
            return;
        }
        if (contentView != null) {
            contentLayout.removeView(contentView);
        }
        contentView = view;
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = contentView != null
                ? contentView.getLayoutParams() : null;
        // Views without layout params fill the content layout both ways.
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // A view can have only one parent, so it is detached from any previous one first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Index 0 puts the content before the content layout's other children.
        contentLayout.addView(view, 0, lp);
    }

    /**
     * set mDivierView.
     *
     * @param drawable mDivierView's drawable
     */
    public void setDivider(Drawable drawable) {
        // Identity check, so setting the same drawable again does not re-read its height.
        if (drawable == dividerDrawable) {
            return;
        }

        dividerDrawable = drawable;
        if (dividerDrawable != null) {
            dividerView.setImageDrawable(drawable);
            // A non-positive intrinsic height leaves the current divider height as it is.
            setDividerHeight(dividerDrawable.getIntrinsicHeight());
            dividerView.setVisibility(VISIBLE);
        } else {
            dividerView.setVisibility(GONE);
        }
    }

    /**
     * set divider height.
     *
     * @param height divider height,0 means no full-size divider on under of item
     */
    public void setDividerHeight(int height) {
        // Non-positive heights are ignored, and the current height stays.
        if (height <= 0) {
            return;
        }
        ViewGroup.LayoutParams lp = dividerView.getLayoutParams();
        lp.height = height;
        dividerView.setLayoutParams(lp);
    }

    /**
     * set divider pressed status.
     *
     * @param pressed pressed
     */
    public void setDividerState(boolean pressed) {
        // No pressed divider while the row is slid; releasing always restores the enabled state.
        if (pressed && slidingStatus != SLIDE_STATUS_OFF) {
            return;
        }
        if (dividerDrawable != null) {
            if (pressed) {
                dividerDrawable.setState(new int[]{android.R.attr.state_pressed});
            } else {
                dividerDrawable.setState(new int[]{android.R.attr.state_enabled});
            }
            // Shows the drawable for the current state rather than the stateful one.
            dividerView.setImageDrawable(dividerDrawable.getCurrent());
        }
    }

    /**
     * set focused ui
     *
     * @param focused boolean
     */
    public void setFocused(boolean focused) {
        if (focused) {
            if (bgPressedColor == -1) {
                if (selector != null) {
                    selector.setState(new int[]{android.R.attr.state_window_focused,
                            android.R.attr.state_focused,
                            android.R.attr.state_enabled,
                            android.R.attr.state_accelerated});
                    setBackground(selector.getCurrent());
                }
            } else {
                setBackgroundColor(focusedColor);
            }
        } else {
            if (bgColor == -1) {
                if (selector != null) {
                    selector.setState(new int[]{android.R.attr.state_window_focused});
                    setBackground(selector.getCurrent());
                }
            } else {
                setBackgroundColor(bgColor);
            }
        }
        invalidate();
    }

    /**
     * set on slide listener
     *
     * @param slideListener slide listener
     */
    public void setOnSlideListener(OnSlideListener slideListener) {
        this.slideListener = slideListener;
    }

    /**
     * set slide out item click listener
     *
     * @param l OnClickListener
     */
    public void setOnSlideOutItemClickListener(OnClickListener l) {
        this.slideOutClickListener = l;
    }

    /**
     * set checkBox check listener
     *
     * @param checkedChangeListener checkBox check listener
     */
    public void setOnViewCheckedChangedListener(OnViewCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    /**
     * set view pressed listener
     *
     * @param pressedListener pressed listener
     */
    public void setOnViewPressedistener(OnViewPressedListener pressedListener) {
        this.pressedListener = pressedListener;
    }

    /**
     * refresh view by new params
     *
     * @param params new params
     */
    public void setParams(SlideViewParams params) {
        applyParams(params);
    }

    /**
     * set up sliding item press status
     *
     * @param pressed sliding item press status
     */
    @Override
    public void setPressed(boolean pressed) {
        // super runs first, so getDrawableState already includes the pressed state.
        super.setPressed(pressed);
        setDividerState(pressed);
        // Background changes need a selector, a slidable view and no lock, even when colors are
        // set. The divider and the listener are updated regardless.
        if (selector != null && !viewFixed && !pressUiLocked) {
            // The pressed look appears only while the row is closed; a slid row shows its normal
            // background.
            if (pressed && slidingStatus == SLIDE_STATUS_OFF) {
                if (bgPressedColor == -1) {
                    selector.setState(getDrawableState());
                    setBackground(selector.getCurrent());
                } else {
                    setBackgroundColor(bgPressedColor);
                }
            } else {
                if (bgColor == -1) {
                    selector.setState(new int[0]);
                    setBackground(selector.getCurrent());
                } else {
                    setBackgroundColor(bgColor);
                }
            }
        }
        if (pressedListener != null) {
            pressedListener.onPressed(this, pressed);
        }
    }

    /**
     * set slide left space height
     *
     * @param height space height
     */
    public void setSpaceHeight(int height) {
        // The height is captured only on the first call.
        if (contentHeight == 0) {
            contentHeight = getHeight();
        }
        // Split evenly between top and bottom; an odd height loses a pixel. Example: 25 gives 12
        // each.
        int spaceHeight = height / 2;
        ViewGroup.LayoutParams topSpaceParams = spaceTopView.getLayoutParams();
        topSpaceParams.height = spaceHeight;
        spaceTopView.setLayoutParams(topSpaceParams);

        ViewGroup.LayoutParams bottomSpaceParams = spaceBottomView.getLayoutParams();
        bottomSpaceParams.height = spaceHeight;
        spaceBottomView.setLayoutParams(bottomSpaceParams);
    }

    /**
     * set the text of delete title
     *
     * @param text delete title
     */
    public void setText(CharSequence text) {
        titleView.setText(text);
    }

    /**
     * set slideview checkbox check status
     *
     * @param checked status
     */
    public void setViewChecked(boolean checked) {
        // Ignored while the check box is hidden.
        if (checkShown) {
            checkBox.setChecked(checked);
        }
    }

    /**
     * set slideview whether can slide
     *
     * @param fixed whether can slide
     */
    public void setViewFixed(boolean fixed) {
        this.viewFixed = fixed;
    }

    /**
     * set the position of view
     *
     * @param position the position of view
     */
    public void setViewPosition(int position) {
        this.viewPosition = position;
    }

    /**
     * called by outside,
     * for check edit mode switch
     *
     * @param show whether show check box
     */
    public void showCheckItem(boolean show) {
        checkShown = show;
        // During an edit mode animation only the flag is stored. The animation sets the margin,
        // and its listener hides the box at the end.
        if (!editModeAnimating) {
            setCheckMargin(checkShown);
        }
    }

    /**
     * slide view returns to it's normal status and the scroller returns to (0, 0)
     */
    public void shrink(boolean smooth) {
        // Already closed rows start no scroll, so no status callback follows.
        if (contentLayout.getScrollX() != 0) {
            if (smooth) {
                smoothScrollContentTo(0, 0);
            } else {
                scrollContentTo(0, 0);
            }
        }
    }

    /**
     * figure the view position change for left bounce left
     *
     * @param delta delta scroll x
     */
    public void startBounceAnimation(int delta) {
        AnimatorSet animatorSet = new AnimatorSet();
        // Example with leftSpaceWidth 60, delta 30, bounceDistance 30 and bounceFactor 4: progress
        // 0.5, distance 15, interpolator factor 2.
        float progress = (float) delta / leftSpaceWidth;
        float distance = bounceDistance * progress;
        float factor = progress * bounceFactor;
        // The scroll has already jumped, so starting the translation at +delta keeps the content
        // where it was. It then rushes past rest to -distance and returns to 0.
        Animator rushAnim =
            ObjectAnimator.ofFloat(contentLayout, View.TRANSLATION_X, delta, -distance);
        rushAnim.setDuration(bounceRushTime);
        rushAnim.setInterpolator(new DecelerateInterpolator(factor));

        Animator backAnim =
            ObjectAnimator.ofFloat(contentLayout, View.TRANSLATION_X, -distance, 0);
        backAnim.setDuration(bounceBackTime);
        backAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        // The return starts only after the rush ends.
        animatorSet.play(rushAnim).before(backAnim);
        animatorSet.start();
    }

    /**
     * Entering shows the box at once and takes 300 ms; leaving takes 150 ms and the box is hidden
     * by the listener at the end. editModeAnimating blocks showCheckItem margin changes until
     * then.
     */
    public void startEditModeAnimation(boolean toEditMode) {
        editModeAnimating = true;
        int startPadding;
        int endPadding;
        Interpolator interpolator = null;
        long animDuration;
        if (toEditMode) {
            checkBox.setVisibility(VISIBLE);
            startPadding = checkMarginHidden;
            endPadding = checkMarginShown;
            interpolator = new DecelerateInterpolator();
            animDuration = 300;
        } else {
            startPadding = checkMarginShown;
            endPadding = checkMarginHidden;
            interpolator = new DecelerateInterpolator();
            animDuration = 150;
        }
        // Set before start so the property already holds the start value before the first frame.
        checkPadding = startPadding;
        ObjectAnimator animator =
            ObjectAnimator.ofInt(this, checkPaddingProperty, startPadding, endPadding);
        animator.setDuration(animDuration);
        animator.setInterpolator(interpolator);
        animator.addListener(animatorListener);
        animator.start();
    }

    public void startLeftSlidingFinishAnimation() {
        ObjectAnimator animator =
            ObjectAnimator.ofInt(this, leftSlidingProperty, leftSlideOffset, 0);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * set space view background
     *
     * @param view SlideView
     */
    public void updateBackground(View view) {
        if (view == null) {
            return;
        }

        Drawable drawable = view.getBackground();
        if (drawable == null) {
            return;
        }

        // Takes a separate copy of the background's current state drawable, so later state changes
        // of the source view do not reach it. Both space views share this one copy.
        Drawable temp = drawable.mutate();
        temp = temp.getCurrent().getConstantState().newDrawable();

        spaceTopView.setBackground(temp);
        spaceBottomView.setBackground(temp);
    }

    /**
     * when slideview slide, the view status change listener
     */
    public interface OnSlideListener {
        /**
         * when the slideview is changing to new status, the method will be called.
         * you can do something in the method.
         *
         * @param slideView SlideView which slide
         * @param status    SlideView status
         */
        void onSlide(View slideView, int status);
    }

    /**
     * view check status change listener
     */
    public interface OnViewCheckedChangeListener {
        /**
         * check status change method
         *
         * @param buttonView     SlideView's checkstatus change
         * @param viewPosition   SlideView position
         * @param isCheckedOrNot SlideView checkbox check status
         */
        void onCheckedChange(View buttonView, int viewPosition, boolean isCheckedOrNot);
    }

    /**
     * view press status change listener
     */
    public interface OnViewPressedListener {
        /**
         * press status change method
         *
         * @param view    listener press status view
         * @param pressed press
         */
        void onPressed(View view, boolean pressed);
    }

        /**
         * the params to refresh slideview
         */
        public static class SlideViewParams {
            /* the width of delete option */
            private int width;
            private Drawable selector;
            private CharSequence text;
            /**
             * -1 means unset, and applyParams then keeps the view's existing color.
             */
            private int bgColor = -1;
            private int bgPressedColor = -1;
            /* the left threshold enabling stick function,
             * we can slide view fastly with it's bigger than the threshold.
             */
            private int leftSlideThreshold = 0;
            /* the right threshold enabling stick function,
             * we can slide view fastly with it's bigger than the threshold.
             */
            private int rightSlideThreshold = 0;
            /* show text of delete option with true, show null with false */
            private boolean showText;
            private int leftSpaceWidth;

            /**
             * 0 unless setLayoutResource is called; initView inflates it, so it must be set before
             * the view is built.
             */
            private int layoutResource;

            /**
             * construct the SlideViewParams
             *
             * @param context shared by SlideView
             */
            public SlideViewParams(Context context) {
                // find the size according to the resource
                this.width = context.getResources()
                        .getDimensionPixelSize(R.dimen.listview_x_left_menu_width);
                // Only the widths are taken from resources; the layout resource and the thresholds
                // keep their defaults.
                this.leftSpaceWidth = context.getResources()
                        .getDimensionPixelSize(R.dimen.listview_x_left_space_width);
                this.text = null;
            }

            /**
             * construct the SlideViewParams
             *
             * @param context for getString
             * @param width   delingting item width
             * @param text    left top string
             */
            public SlideViewParams(Context context, int width, CharSequence text) {
                // leftSpaceWidth stays 0 here unless set, so the row cannot be dragged right past
                // its rest position.
                this.width = width;
                this.text = text;
            }

            /**
             * get background color
             *
             * @return background color
             */
            public int getBgColor() {
                return bgColor;
            }

            /**
             * get background press color
             *
             * @return background press color
             */
            public int getBgPressedColor() {
                return bgPressedColor;
            }

            /**
             * get layout resource
             * @return layout resource
             */
            public int getLayoutResource() {
                return layoutResource;
            }

            /**
             * get left slide threshold
             *
             * @return left slide threshold
             */
            public int getLeftSlideThreshold() {
                return leftSlideThreshold;
            }

            /**
             * get left space width
             *
             * @return left space width
             */
            public int getLeftSpaceWidth() {
                return leftSpaceWidth;
            }

            /**
             * get right slide threshold
             *
             * @return right slide threshold
             */
            public int getRightSlideThreshold() {
                return rightSlideThreshold;
            }

            /**
             * get selector
             *
             * @return current drawable
             */
            public Drawable getSelector() {
                return selector;
            }

            /**
             * get show text
             *
             * @return show text
             */
            public boolean getShowText() {
                return showText;
            }

            /**
             * get text
             *
             * @return text
             */
            public CharSequence getText() {
                return text;
            }

            /**
             * get width
             *
             * @return width
             */
            public int getWidth() {
                return width;
            }

            /**
             * set background color
             *
             * @param color          background color
             * @param colorSelection background color when pressed
             */
            public void setBgColor(int color, int colorSelection) {
                // Passing -1 for either keeps the view's existing color.
                this.bgColor = color;
                this.bgPressedColor = colorSelection;
            }

            /**
             * set layout resource
             * @param resource layout resource
             */
            public void setLayoutResource(int resource) {
                this.layoutResource = resource;
            }

            /**
             * set the item left threshold enabling stick function
             *
             * @param leftSlideThreshold the left threshold enabling stick function
             */
            public void setLeftSlideThreshHold(int leftSlideThreshold) {
                this.leftSlideThreshold = leftSlideThreshold;
            }

            /**
             * set left space width
             *
             * @param leftSpaceWidth left space width
             */
            public void setLeftSpaceWidth(int leftSpaceWidth) {
                this.leftSpaceWidth = leftSpaceWidth;
            }

            /**
             * set the item right threshold enabling stick function
             *
             * @param rightSlideThreshold the right threshold enabling stick function
             */
            public void setRightSlideThreshHold(int rightSlideThreshold) {
                this.rightSlideThreshold = rightSlideThreshold;
            }

            /**
             * set selector
             *
             * @param selector drawable
             */
            public void setSelector(Drawable selector) {
                this.selector = selector;
            }

            /**
             * set show text
             *
             * @param showText show text
             */
            public void setShowText(boolean showText) {
                this.showText = showText;
            }

            /**
             * set text
             *
             * @param text text
             */
            public void setText(CharSequence text) {
                this.text = text;
            }

            /**
             * set width
             *
             * @param width width
             */
            public void setWidth(int width) {
                this.width = width;
            }
        }
}
