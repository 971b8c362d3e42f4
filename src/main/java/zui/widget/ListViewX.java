/*
 * Extends ListView with slide-out actions on each row, a long-press multi-select edit mode with an
 * edit bar, an optional long-press floating menu, and an elastic pull effect at the list edges.
 * setAdapter wraps the client adapter in XAdapter, which wraps every row in a SlideView, or a
 * SlideViewLayout in split mode, and routes slide, press and slide-out click callbacks back to
 * this list. dispatchTouchEvent offers each event first to handleSlideTouch, then to
 * handleTouchEvent for pulling, drag-checking and long-press timing, and only then to ListView.
 * Shared fields such as touchedPosition, sliding, editMode and headerOffset tie these paths
 * together. LongPressHandler turns delayed messages into edit mode, the float menu, or the
 * clearing of a stale pressed state.
 */
package zui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.IntProperty;
import android.util.Log;
import android.util.Property;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import zui.app.FloatDialog;
import zui.platform.R;
import zui.preference.InLineEditTextPreference;
import zui.preference.SwitchPreferenceX;
import zui.util.CommonUtils;

/**
 * Registers itself as the AbsListView scroll listener and as the slide, press, click and dismiss
 * listener of its rows and float menu dialog, so all these callbacks arrive at this one object.
 */
public class ListViewX extends ListView implements View.OnClickListener,
        DialogInterface.OnClickListener, SlideView.OnSlideListener,
        SlideView.OnViewPressedListener, DialogInterface.OnDismissListener,
        AbsListView.OnScrollListener {

    /**
     * Mode flags are separate bits that parseListMode and setListItemMode combine in listItemMode;
     * each isXxxMode check tests one bit, so NORMAL, being zero, adds nothing when OR-ed in.
     */
    public static final int LIST_MODE_NORMAL = 0x00000000;
    public static final int LIST_MODE_LEFT_SLIDE_SHOW_ITEM = 0x00000001;
    public static final int LIST_MODE_LONG_PRESS_EDIT_MODE = 0x00000010;
    public static final int LIST_MODE_RIGHT_SLIDE = 0x00001000;
    public static final int LIST_MODE_LONG_PRESS_FLOAT_MENU = 0x01000000;
    public static final int LIST_MODE_RESERVE_LONG_PRESS = 0x00010000;

    public static final int LIST_MODE_SPLIT_SLIDE_VIEW = 0x00100000;

    /**
     * Values passed to OnSlideLoadingStateListener through setSlideLoadingState; the state starts
     * at STATE_HEADER_VIEW_HIDE, and the long-press handler ignores long presses in any other
     * state.
     */
    public static final int STATE_HEADER_VIEW_HIDE = 0;
    public static final int STATE_HEADER_VIEW_SLIDING = 1;
    public static final int STATE_HEADER_VIEW_SHOW = 2;

    /**
     * Tag of a view inside an item that is kept outside the slide view in split slide mode
     */
    public static final int FIX_ITEM_FLAG = 0x11000001;

    private static final String TAG = "ListViewX";

    /**
     * Static, so every instance shares it; initFromAttributes reloads it from ViewConfiguration
     * for each new list, and postLongPress uses it as the message delay.
     */
    private static long longPressTimeout;

    /**
     * Static and shared by every ListViewX: set when a long press acts or a drag-check starts, so
     * that the click ListView performs on release is swallowed once by performItemClick; also
     * cleared by commitCheckRange and resetFloatMenuState.
     */
    private static boolean suppressItemClick;

    private static final long tapTimeout = ViewConfiguration.getTapTimeout();

    /**
     * Animated by the header animator from the offset at release down to zero; each set writes the
     * value into both headerHeight and headerOffset and then reapplies the offset without pulling,
     * so the list eases back to rest.
     */
    private static Property<ListViewX, Integer> headerHeightProperty = new IntProperty<ListViewX>(
            "HeaderHeight") {

        @Override
        public Integer get(ListViewX object) {
            return object.headerHeight;
        }

        @Override
        public void setValue(ListViewX object, int value) {
            // delta is measured against the previous animated value; createHeaderAnimator seeds
            // headerHeight with the start value, so the first frame yields a delta of zero.
            int delta = value - object.headerHeight;
            object.headerHeight = value;
            object.headerOffset = value;

            if (object.isBounceEnabled()
                    && object.slideLoadingState != STATE_HEADER_VIEW_HIDE) {
                object.updateHeaderPadding(delta);
            }
            object.applyPullOffset(delta, false);
        }
    };

    /**
     * spaceDivisor turns the pull offset into per-row extra space and is also the first divisor of
     * pullHeaderBy's resistance scale; scrollSettleDelay is both the delay in milliseconds before
     * a slide-out press is cleared and the second divisor of that scale.
     */
    private final int spaceDivisor = 40;
    private final int maxSpaceSteps = 12;
    private final int scrollSettleDelay = 50;
    private final int maxFlingVelocity = 5000;
    private ListAdapter adapter;

    private SlideView.SlideViewParams slideViewParams;

    /**
     * Defaults that loadTimings replaces from resources during construction.
     */
    private int animBaseTime = 300;
    private int animOffsetTime = 50;

    private int batchRemoveBaseTime = 250;
    private int batchRemoveOffsetTime = 30;
    /**
     * the max distance for over scroll header
     */
    private int pullMaxDistance = 150;

    private LinearLayout headerLayout;
    private FloatDialog floatMenuDialog;
    private Drawable divider;
    private int headerAnimTime = 300;
    private int bounceRushTime = 50;
    private int bounceBackTime = 200;
    private int bounceDistance = 30;

    private boolean pullAnimationEnabled = true;

    private Context context;

    /**
     * list mode
     */
    private int listItemMode;
    /**
     * 0: none, 1: dragging down, 2: dragging up
     */
    private int slideDirection;
    /**
     * Item position, with header rows subtracted, under the current touch; -1 when the touch is
     * off the items or when edit mode was started through startEditMode.
     */
    private int touchedPosition = -1;

    private boolean editMode;
    /**
     * True while a long-press message is queued, which keeps postLongPress from queuing a second
     * one.
     */
    private boolean longPressPending;
    /**
     * -1 when no drag-check is running; startPendingCheck sets both to the row where the drag
     * began, and updateSlideDirection moves lastCheckPosition with the finger.
     */
    private int firstCheckPosition = -1;
    private int lastCheckPosition = -1;
    /**
     * The checked value a drag-check applies to the rows it passes; it starts as the inverse of
     * the first row's state and flips each time the drag reverses.
     */
    private boolean pendingCheckState;
    private SlideView touchedSlideView;
    private VelocityTracker velocityTracker;

    /**
     * At most one FloatMenu dialog will be displayed,
     * and this variable represent the position where the dialog will take effect
     */
    private int menuPosition = -1;
    /**
     * While true, handleTouchEvent reports events as consumed, so ListView never sees them; set
     * when a row starts sliding or a drag-check begins.
     */
    private boolean interceptingTouch = false;
    private boolean horizontal;
    private boolean slideOutClicked;
    private int lastTouchY;

    private int touchDownX;
    private int touchDownY;
    private int checkRegionWidth;

    private int extraPaddingStart = -1;
    private int extraPaddingEnd = -1;
    private int extraTitlePaddingStart = -1;
    private int extraTitlePaddingEnd = -1;

    private int[] windowLocation = {0, 0};

    /**
     * The row currently open or being slid; only one row is held here, and a down on any other row
     * shrinks it.
     */
    private SlideView slidingSlideView;
    private OnSlideListener slideListener = null;

    /**
     * Used in {@link #handleSlideTouch(MotionEvent)} method
     */
    private boolean pressHandled;

    private boolean sliding;

    private int slideStatus;

    private LongPressHandler handler = new LongPressHandler();

    /**
     * One entry per adapter item, excluding header and footer rows; null until edit mode or
     * checkAll first builds it, and resized on each data change by syncCheckedArray.
     */
    private boolean[] checkedItems;

    private boolean dividerHidden;

    private boolean editDividerVisible = true;

    /**
     * The long-clickable value captured on attach; restored whenever a slide closes, edit mode
     * exits or a split row reports state 2.
     */
    private boolean longClickableDefault;

    /**
     * -1 marks these colors and the edit bar position as unset; showFloatMenu adds a mask only
     * when maskColor differs from -1, and enterEditMode uses the default bar placement only while
     * both coordinates are at or below -1.
     */
    private int itemBackgroundColor = -1;
    private int itemPressedColor = -1;
    private int editBarY = -1;
    private int editBarX = -1;
    private int maskColor = -1;

    /**
     * Id of the pointer whose motion drives the pull; -1 between gestures, and findPointerIndex
     * then returns -1 so moves are consumed without effect.
     */
    private int activePointerId = -1;

    /**
     * Set by startEditMode when the list is not shown, so that onAttachedToWindow enters edit mode
     * later.
     */
    private boolean pendingStartEditMode;

    private int scrollState;

    private int editBarLayoutId;

    private AbsListView.OnScrollListener scrollListener;

    private OnFloatMenuOnClickListener floatMenuClickListener;

    private OnFloatMenuShowListener floatMenuShowListener;

    private OnSlideOutItemClickListener slideOutClickListener;

    private StatusBarClickReceiver statusBarReceiver;

    private OnSlideLoadingStateListener slideLoadingListener;

    private AnimatorSet edgeAnimatorSet;

    private ValueAnimator edgeForwardAnimator;

    private ValueAnimator edgeBackAnimator;

    /**
     * Changes only through setSlideLoadingState, which notifies the listener once per real change.
     */
    private int slideLoadingState = STATE_HEADER_VIEW_HIDE;

    /**
     * Pull distance derived from the fling velocity in onEdgeReached; the edge animators multiply
     * it by their animated fraction to get headerOffset.
     */
    private int scaledPullDistance = 0;

    private final Runnable animateShiftedRunnable = new Runnable() {
        @Override
        public void run() {
            animateShiftedItems();
        }
    };

    /**
     * Number of items that get extra space while pulling
     */
    private int bounceItemCount = 4;

    /**
     * headerOffset at the moment the retract animator was created; bounceAnimation scales its
     * shift by it.
     */
    private int savedHeaderOffset;
    /**
     * Ends any running retract animation, which fires its end listener and so resets the pull
     * state, then drops the offset to zero and plays the item bounce.
     */
    private final Runnable bounceEndRunnable = new Runnable() {
        @Override
        public void run() {
            if (headerAnimator != null) {
                headerAnimator.end();
                headerAnimator = null;
            }
            if (isBounceEnabled() && slideLoadingState != STATE_HEADER_VIEW_HIDE) {
                resetHeaderPadding();
            }
            headerOffset = 0;
            bounceAnimation();
        }
    };

    /**
     * True from the start of a retract or edge animation until its end listener runs; while set,
     * applyPullOffset leaves the pull state alone and resetHeaderIfOffset does not start another
     * animator.
     */
    private boolean headerAnimating = false;

    /**
     * Shared by the retract animator and the edge animator set, so whichever finishes clears
     * headerAnimating and resets the cached row heights.
     */
    private final Animator.AnimatorListener headerAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            headerAnimating = false;
            resetPullState();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };

    private ColorStateList customizedLeftTextColor;
    private ColorStateList customizedRightTextColor;

    private ListViewXEditBar editBar;
    private OnEditModeStateListener editModeListener;

    /**
     * Last value written through headerHeightProperty, used only to compute each frame's delta.
     */
    private int headerHeight;

    private ObjectAnimator headerAnimator;

    /**
     * Signed pull distance in pixels: positive when pulled down from the top, negative when pulled
     * up from the bottom, zero at rest.
     */
    private int headerOffset;

    /**
     * -1 none, 0 pulling from the top, 1 pulling from the bottom, 2 pulling up while the first and
     * last rows are both fully visible; set by setPullingMode and cleared by resetPullState.
     */
    private int pullingMode = -1;

    /**
     * While false, applyPullOffset moves the whole list by translation instead of adding space
     * between rows.
     */
    private boolean useSpaceAnimation = false;

    /**
     * Unstretched heights of up to the first ten visible rows, cached on a pull's first frame so
     * each frame sets height to base plus step instead of growing an already grown height; zero
     * marks an empty slot.
     */
    private int[] baseItemHeights = new int[10];
    private int[] cachedItemHeights = new int[10];

    /**
     * Row that carries the keyboard focus highlight; dispatchTouchEvent clears it on any touch.
     */
    private SlideView focusedSlideView;

    /**
     * Used in {@link #onPressed(View, boolean)}
     */
    private int lastTouchedPosition = -1;

    private int headerSize;

    /**
     * While true every touch event is swallowed by dispatchTouchEvent; cleared when the menu is
     * clicked or dismissed.
     */
    private boolean floatMenuShowing;

    private ListAdapter floatMenuItemAdapter;

    private FloatDialog.MenuAdapter floatMenuAdapter;

    private CharSequence[] floatMenuItems;

    public ListViewX(Context context) {
        this(context, null);
    }

    public ListViewX(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.listviewXStyle);
    }

    public ListViewX(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Attributes are read before loadTimings, which needs the context stored there; the list then
     * makes itself its own ListView scroll listener, and its overridden setOnScrollListener stores
     * a client listener beside it instead of replacing it.
     */
    public ListViewX(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initFromAttributes(context, attrs, defStyleAttr, defStyleRes);
        loadTimings();
        super.setOnScrollListener(this);
    }

    /**
     * Called when a pull ends, either from the shared animator end listener or from
     * applyPullOffset once the offset is back at zero with no animation running; clearing the
     * cached heights makes the next pull measure rows afresh.
     */
    private void resetPullState() {
        pullingMode = -1;
        // reset state
        clearBaseItemHeights();
        resetItemSpaces();
    }

    private void clearBaseItemHeights() {
        for (int i = 0; i < 10; i ++) {
            baseItemHeights[i] = 0;
        }
    }

    private void resetItemSpaces() {
        for (int i = 0; i < 10; i ++) {
            cachedItemHeights[i] = 0;
        }
    }

    /**
     * Back in edit mode exits it and is consumed. Other keys first go to a focused preference row,
     * then to ListView; the child focused before ListView moved focus is kept so
     * handleNavigationKey can move the highlight afterwards.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (editMode && event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            exitEditMode();
            return true;
        }
        View focused = getFocusedChild();
        dispatchItemKey(event, false);
        boolean handle = super.dispatchKeyEvent(event);
        handleNavigationKey(event.getKeyCode(), event, focused, handle);
        return handle;
    }

    /**
     * Returns true when the reserve-long-press bit is not set; only then does handleTouchEvent
     * queue its own long-press message on a down.
     */
    private boolean isReserveLongPressDisabled() {
        return (listItemMode & LIST_MODE_RESERVE_LONG_PRESS) == 0;
    }

    /**
     * A showing float menu swallows every event. Otherwise handleSlideTouch gets first claim, then
     * handleTouchEvent; when either consumes an up or cancel, AbsListView's private touch mode is
     * forced to -1 so it does not carry a half-finished gesture, and a consumed slide gesture also
     * schedules clearing of the open row's pressed content.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (floatMenuShowing) return true;
        // Reset focus
        if (focusedSlideView != null) {
            focusedSlideView.setFocused(false);
            focusedSlideView = null;
        }

        if (handleSlideTouch(event)) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                scheduleSlideOutPress(lastTouchedPosition);
                setAbsListViewTouchMode(-1);
            }

            return true;
        }

        if (handleTouchEvent(event)) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                setAbsListViewTouchMode(-1);
            }

            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    public void dismissFloatMenu() {
        if (!isLongPressFloatMenu()) return;
        if (floatMenuDialog != null) {
            floatMenuDialog.dismiss();
        }
    }

    /**
     * The listener sees the final check array before the bar closes and finishEditMode replaces
     * the array with an all-false one; returns at once outside edit mode, so onDetachedFromWindow
     * can call it unconditionally.
     */
    void exitEditMode() {
        if (!editMode) return;
        setLongClickable(longClickableDefault);
        if (editModeListener != null) {
            editModeListener.onExitEditMode(this, checkedItems);
        }

        editBar.close();

        finishEditMode();
    }

    /**
     * Check or uncheck all
     *
     * @param checkedOrUncheck true to check all
     */
    void checkAll(boolean checkedOrUncheck) {
        int count = getCount();
        resetCheckedArray(checkedOrUncheck);
        for (int i = 0; i < count; ++i) {
            SlideView sv = getSlideView(getChildAt(i));
            if (sv != null) {
                sv.setViewChecked(checkedOrUncheck);
            }
        }
        editBar.updateTitle(getCheckItemCount());
        if (editModeListener != null) {
            editModeListener.onMultiItemCheckedChanged(this, checkedItems);
        }
    }

    private int getCheckItemCount() {
        int count = 0;
        for (int i = 0; i < checkedItems.length; i++) {
            if (checkedItems[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * 0 when no check array has been built yet.
     */
    @Override
    public int getCheckedItemCount() {
        return checkedItems != null ? getCheckItemCount() : 0;
    }

    /**
     * Returns null rather than an empty array when nothing is checked; keys are item positions
     * with header rows excluded.
     */
    @Override
    public SparseBooleanArray getCheckedItemPositions() {
        int count = getCheckedItemCount();
        SparseBooleanArray checked = null;
        if (count > 0) {
            checked = new SparseBooleanArray(count);
            for (int i = 0; i < getCount() - getHeaderViewsCount() - getFooterViewsCount(); i++) {
                if (checkedItems[i]) {
                    checked.put(i, true);
                }
            }
        }
        return checked;
    }

    ColorStateList getCustomizedLeftTextColor() {
        return customizedLeftTextColor;
    }


    ColorStateList getCustomizedRightTextColor() {
        return customizedRightTextColor;
    }

    String getCustomizedTitleAt(int position) {

        return editModeListener != null ? editModeListener.getCustomizedTitle(this, position) : null;
    }

    int getExtraTitlePaddingEndInEditMode() {
        return extraTitlePaddingEnd;
    }

    int getExtraTitlePaddingStartInEditMode() {
        return extraTitlePaddingStart;
    }

    /**
     * Reads the wrapping XAdapter directly, so position goes to the client adapter unchanged;
     * negative positions give null and Long.MIN_VALUE respectively.
     */
    @Override
    public Object getItemAtPosition(int position) {
        return adapter != null && position >= 0 ? adapter.getItem(position) : null;
    }

    @Override
    public long getItemIdAtPosition(int position) {
        return adapter != null && position >= 0 ? adapter.getItemId(position) : Long.MIN_VALUE;
    }

    public int getListItemMode() {
        return listItemMode;
    }

    /**
     * Returns the client adapter that setAdapter wrapped, or null before any adapter is set.
     */
    public ListAdapter getWrappedAdapter() {
        if (adapter == null) {
            return adapter;
        }
        ListAdapter wrapped = adapter;
        if (wrapped instanceof XAdapter) {
            wrapped = ((XAdapter) wrapped).getOriginAdapter();
        }
        return wrapped;
    }

    /**
     * Key-up events are ignored. Enter, space and D-pad center click the focused preference row;
     * D-pad up and down move the focus highlight only when ListView reported the key as handled.
     */
    private void handleNavigationKey(int keyCode, KeyEvent event, View focused, boolean result) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            return;
        }
        switch(keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                dispatchItemKey(event, true);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (result) {
                    updateFocusedSlide(focused);
                }
                break;
        }
    }

    /**
     * view is the child that held focus before ListView handled the key. The child focused now
     * becomes focusedSlideView and gets the highlight, and the earlier one, if it is a different
     * SlideView, loses it.
     */
    private void updateFocusedSlide(View view) {
        View focused = getFocusedChild();
        if (focused != null && focused instanceof SlideView) {
            SlideView newFocused = null;
            if (view instanceof SlideView) {
                newFocused = (SlideView) view;
            }
            focusedSlideView = (SlideView) focused;
            if (focusedSlideView != newFocused) {
                if (newFocused != null) newFocused.setFocused(false);
                focusedSlideView.setFocused(true);
            }
        }
    }

    /**
     * Acts only when a row has the keyboard highlight and its item is a Preference. With
     * performClick the preference's non-public onClick is invoked by reflection, and any failure
     * is printed and ignored; otherwise switch and inline edit preferences receive the raw key
     * event.
     */
    private void dispatchItemKey(KeyEvent event, boolean performClick) {
        if (focusedSlideView != null) {
            int position = focusedSlideView.getViewPosition();
            ListAdapter adapter = getWrappedAdapter();
            if (adapter != null && position >=0 && position < adapter.getCount()) {
                Object item = adapter.getItem(position);
                if (item instanceof Preference) {
                    if (performClick) {
                        try {
                            Method method = Preference.class.getDeclaredMethod("onClick");
                            method.setAccessible(true);
                            method.invoke(item);
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A key event reaches these preferences before ListView handles it,
                        // because dispatchKeyEvent calls this ahead of super.
                        if (item instanceof SwitchPreferenceX) {
                            ((SwitchPreferenceX)item).onKey(event);
                        } else if (item instanceof InLineEditTextPreference) {
                            ((InLineEditTextPreference)item).onKey(event);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks pointers for pulling, the edit-mode drag-check and the long-press timer. Returns
     * interceptingTouch, except that a move whose active pointer is missing and the up that ends a
     * drag-check are always consumed.
     */
    private boolean handleTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        trackVelocity(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = x;
                touchDownY = y;
                lastTouchY = y;
                activePointerId = ev.getPointerId(0);
                if (editMode) {
                    // The check box sits at the start edge: in RTL a touch counts when x lies
                    // beyond the box's region value, in LTR when x lies within checkRegionWidth of
                    // it. Such a touch begins a drag-check that sets rows to the opposite of this
                    // row's state and plays a click sound.
                    boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                    if (touchedSlideView != null && (rtl && x > touchedSlideView.getCheckedRegion() ||
                            !rtl && x < touchedSlideView.getCheckedRegion() + checkRegionWidth)) {
                        startPendingCheck(touchedPosition, touchedSlideView.isViewChecked());
                        touchedSlideView.getContentView().playSoundEffect(SoundEffectConstants.CLICK);
                    }
                } else if (isReserveLongPressDisabled()) {
                    // Uses lastTouchedPosition, which handleSlideTouch has just set for this
                    // event, so the handler can confirm the finger is still on the same row when
                    // the message fires.
                    postLongPress(lastTouchedPosition);
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
                // A new pointer takes over the gesture; resetting the down and last positions to
                // it keeps the next deltaY from jumping by the distance between fingers.
                final int index = ev.getActionIndex();
                activePointerId = ev.getPointerId(index);
                lastTouchY = (int) ev.getY(index);
                touchDownX = (int) ev.getX(index);
                touchDownY = (int) ev.getY(index);
                break;

            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex == -1) {
                    return true;
                }
                final int currentX = (int) ev.getX(pointerIndex);
                final int currentY = (int) ev.getY(pointerIndex);
                // deltaY is per event and sizes the pull, while the totals since the down decide
                // whether the drag counts as vertical.
                final int deltaY = currentY - lastTouchY;

                lastTouchY = currentY;
                if (canInteract()) {
                    int deltaMoveY = currentY - touchDownY;
                    int deltaMoveX = currentX - touchDownX;
                    // Only a drag that is mostly vertical since the down point pulls the list, so
                    // horizontal row slides do not stretch it.
                    if (Math.abs(deltaMoveY) > Math.abs(deltaMoveX)) {
                        applyPullOffset(deltaY, true);
                    }
                }
                if (editMode && firstCheckPosition != -1) {
                    // Handle check logic
                    updateDragCheck();
                }
            }
            break;

            case MotionEvent.ACTION_UP: {
                cancelPendingLongPress();
                // Releasing ends a drag-check and commits its rows; otherwise a pulled list starts
                // easing back.
                if (editMode && firstCheckPosition != -1) {
                    commitCheckRange();
                    return true;
                } else if (canInteract()) {
                    resetHeaderIfOffset();
                }

                recycleVelocityTracker();
                lastTouchY = 0;
            }
            activePointerId = -1;
            break;

            case MotionEvent.ACTION_CANCEL: {
                cancelPendingLongPress();
                if (canInteract()) {
                    resetHeaderIfOffset();
                }

                recycleVelocityTracker();
            }
            activePointerId = -1;
            break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP: {
                onSecondaryPointerUp(ev);
            }
            break;
        }
        return interceptingTouch;
    }

    /**
     * Pulling is allowed only with the pull animation enabled, outside edit mode, while no row
     * slide or drag-check holds the touch, and while no float menu is showing.
     */
    private boolean canInteract() {
        return pullAnimationEnabled && !editMode && !interceptingTouch && !(floatMenuDialog != null && floatMenuDialog.isShowing());
    }

    private void resetHeaderIfOffset() {
        if (headerOffset != 0 && !headerAnimating) {
            createHeaderAnimator();
            startHeaderAnimator();
        }
    }

    private void startHeaderAnimator() {
        headerAnimating = true;
        if (headerAnimator != null) {
            headerAnimator.start();
        }
    }

    private boolean isBounceEnabled() {
        // disable now
        return false;
    }

    /**
     * Applies headerOffset to the screen. With pull true it first updates the offset from deltaY
     * and stops if pullHeaderBy refuses; with pull false, as from the animators, the offset is
     * already set. The translation branch moves the whole list by a third of the offset, so 90 px
     * of pull shifts it 30 px, and resets pull state once the offset is zero with no animation
     * running.
     */
    private void applyPullOffset(int deltaY, boolean pull) {
        if (pull && !pullHeaderBy(deltaY)) {
            return;
        }
        if (useSpaceAnimation && pullingMode != 2) {
            int childCount = getChildCount();
            int stepCount = childCount < bounceItemCount ? childCount : bounceItemCount;
            int[] spaceSteps = new int[stepCount];
            boolean isTop = pullingMode == 0;
            boolean isBottom = pullingMode == 1;
            int absHeaderOffset = Math.abs(headerOffset);
            for (int i = 0; i < spaceSteps.length; i ++) {
                // Each step is headerOffset divided by 40 in integer arithmetic, reduced by ten
                // percent per row away from the pulled edge; an offset of 120 gives steps 3, 2, 2,
                // 2 after truncation.
                spaceSteps[i] = (int) ((absHeaderOffset / spaceDivisor) * ((1 - i * 0.1)));
            }

            // AbsListView layout modes: 0 normal, 1 force top, 3 force bottom
            if (isTop) {
                // Switches AbsListView's layout mode to force-top while the offset is non-zero and
                // back to normal at zero; the bottom case below uses force-bottom the same way.
                setAbsListViewLayoutMode(headerOffset != 0 ? 1 : 0);
                if (headerOffset == 0 && !headerAnimating) {
                    resetPullState();
                }
            }

            if (isBottom) {
                setAbsListViewLayoutMode(headerOffset == 0 ? 0 : 3);
                if (headerOffset == 0 && !headerAnimating) {
                    resetPullState();
                }
            }

            if (isBottom) {
                // Pulling from the bottom walks rows from the last visible child upward, so the
                // largest step goes to the edge being pulled; the top pull walks from the first
                // child downward.
                for (int i = 0, position = childCount - 1; i < spaceSteps.length; i++, position--) {
                    View child = getChildAt(position);
                    SlideView sv = getSlideView(child);
                    if (spaceSteps[i] < 0) {
                        continue;
                    }
                    if (sv != null) {
                        sv.setSpaceHeight(spaceSteps[i]);
                    } else {
                        applyItemHeight(child, spaceSteps[i], i);
                    }
                }
            } else {
                for (int i = 0, position = 0; i < spaceSteps.length; i++, position++) {
                    View child = getChildAt(position);
                    SlideView sv = getSlideView(child);
                    if (spaceSteps[i] < 0) {
                        continue;
                    }
                    if (sv != null) {
                        sv.setSpaceHeight(spaceSteps[i]);
                    } else {
                        applyBaseItemHeight(spaceSteps[i], i);
                    }
                }
            }
        } else {
            setTranslationY(headerOffset / 3);
            if (headerOffset == 0 && !headerAnimating) {
                resetPullState();
            }
        }
    }

    /**
     * Writes AbsListView's private mLayoutMode by reflection; if the field is missing or
     * inaccessible the stack trace is printed and the mode stays as it was.
     */
    private void setAbsListViewLayoutMode(int layoutMode) {
        try {
            Field field = AbsListView.class.getDeclaredField("mLayoutMode");
            field.setAccessible(true);
            field.set(this, layoutMode);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes AbsListView's private mTouchMode the same way; callers pass -1 after they have
     * consumed the end of a gesture themselves.
     */
    private void setAbsListViewTouchMode(int touchMode) {
        try {
            Field field = AbsListView.class.getDeclaredField("mTouchMode");
            field.setAccessible(true);
            field.set(this, touchMode);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a pull mode is chosen, so the row under the finger does not stay highlighted
     * while the list is stretched.
     */
    private void resetTouchState() {
        setPressed(false);
        setAbsListViewTouchMode(-1);
        if (touchedSlideView != null) {
            touchedSlideView.setPressed(false);
        }
    }

    /**
     * Maps fling speed, sign ignored, to a pull distance in three bands: below 3000 it is (1 - (1
     * - v/10000)^2) * 100, below 13000 it is (1 - (1 - v/13820)^3) * 100, and from 13000 up it is
     * v/20000 * 300. For example 2000 gives (1 - 0.8^2) * 100 = 36, 5000 gives about (1 - 0.638^3)
     * * 100 = 74, and 20000 gives 300.
     */
    private int computeScaledDistance(int srcVel) {
        int absVelocity = Math.abs(srcVel);
        double base;
        double exponent;
        if (absVelocity < 3000) {
            base = 1.0 - absVelocity / 10000D;
            exponent = 2.0;
        } else if (absVelocity < 13000) {
            base = 1.0 - absVelocity / 13820D;
            exponent = 3.0;
        } else {
            return (int) (absVelocity / 20000D * 300.0);
        }
        return (int) ((1.0 - Math.pow(base, exponent)) * 100.0);
    }

    /**
     * With header views, ListView's adapter is a HeaderViewListAdapter, so the first registered
     * header is read from its private list and must start at or below the top list padding while
     * position 0 is visible. Without headers, or if that read yields nothing, the first child is
     * tested the same way.
     */
    private boolean isHeaderAtTop() {
        int headerViews = getHeaderViewsCount();
        boolean headerAtTop = false;
        boolean fakeHeaderView = false;
        if (headerViews > 0) {
            FixedViewInfo fixed = getFixedViewInfo(getAdapter(), 0, true);
            if (fixed != null) {
                View header = fixed.view;
                headerAtTop = header.getTop() >= getListPaddingTop() && getFirstVisiblePosition() == 0;
                fakeHeaderView = true;
            }
        }

        if (!fakeHeaderView) {
            View header = getChildAt(0);
            if (header != null && getFirstVisiblePosition() == 0
                    && header.getTop() >= getListPaddingTop()) {
                return true;
            }
        }
        return headerAtTop;
    }

    /**
     * Mirrors isHeaderAtTop for the end: the last footer, or the last child when there is no
     * footer, must end at or above the bottom list padding while the last adapter position is
     * visible.
     */
    private boolean isFooterAtBottom() {
        int footerViews = getFooterViewsCount();
        boolean footerAtBottom = false;
        boolean fakeFooterView = false;
        if (footerViews > 0) {
            FixedViewInfo fixed = getFixedViewInfo(getAdapter(), getFooterViewsCount() - 1, false);
            if (fixed != null) {
                View footer = fixed.view;
                footerAtBottom = footer.getBottom() <= getHeight() - getListPaddingBottom()
                        && getLastVisiblePosition() + 1 >= getCount();
                fakeFooterView = true;
            }
        }
        if (!fakeFooterView) {
            View footer = getChildAt(getChildCount() - 1);
            if (footer != null && (getFirstVisiblePosition() + getChildCount() == getCount())
                    && footer.getBottom() <= getHeight() - getListPaddingBottom()) {
                return true;
            }
        }
        return footerAtBottom;
    }

    /**
     * Reads mHeaderViewInfos or mFooterViewInfos from HeaderViewListAdapter by reflection; returns
     * null for a null adapter, an index past the list, or a failed lookup.
     */
    private FixedViewInfo getFixedViewInfo(Object viewAdapter, int infoPosition, boolean isHeader) {
        if (viewAdapter == null) {
            return null;
        }

        FixedViewInfo info = null;

        try {
            final String targetFieldName;

            if (isHeader) {
                targetFieldName = "mHeaderViewInfos";
            } else {
                targetFieldName = "mFooterViewInfos";
            }

            Field field = HeaderViewListAdapter.class.getDeclaredField(targetFieldName);
            field.setAccessible(true);

            ArrayList<FixedViewInfo> fixedViewInfos = (ArrayList<FixedViewInfo>) field.get(viewAdapter);
            if (fixedViewInfos != null && fixedViewInfos.size() > infoPosition) {
                info = fixedViewInfos.get(infoPosition);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Chooses a mode only while the offset is zero, so a pull in progress keeps its mode until
     * reset. Dragging down at the top gives 0; dragging up at the bottom gives 1 when the top is
     * not also in place and 2 when it is, meaning all content fits. Each chosen mode clears the
     * pressed state of the touched row.
     */
    private void setPullingMode(int deltaY) {
        if (deltaY > 0 && isHeaderAtTop() && headerOffset == 0) {
            pullingMode = 0;
            resetTouchState();
        }
        if (deltaY < 0 && isFooterAtBottom() && headerOffset == 0 && !isHeaderAtTop()) {
            pullingMode = 1;
            resetTouchState();
        }
        if (deltaY < 0 && headerOffset == 0 && isFooterAtBottom() && isHeaderAtTop()) {
            pullingMode = 2;
            resetTouchState();
        }
    }

    /**
     * Returns false, leaving the offset unchanged, when no mode applies, the delta is zero, or the
     * pull is already at its limit and moving further out. Movement away from rest is divided by a
     * resistance scale while movement back is applied in full, and the result is clamped to
     * 0..pullMaxDistance from the top or -pullMaxDistance..0 from the bottom.
     */
    private boolean pullHeaderBy(int deltaY) {
        setPullingMode(deltaY);
        boolean pullFromTop = pullingMode == 0;
        boolean pullFromBottom = pullingMode == 1;
        boolean pullFromCenter = pullingMode == 2;
        if (pullingMode == -1 || deltaY == 0) {
            return false;
        }
        if (pullFromTop && headerOffset >= pullMaxDistance && deltaY > 0) {
            return false;
        }
        if (pullFromBottom && headerOffset <= -pullMaxDistance && deltaY < 0) {
            return false;
        }
        // Integer division keeps scale at 1 until the offset's size reaches 2000 px; for example
        // an offset of 150 gives 150/40 = 3, then 3/50 = 0, so scale 1.
        int scale = Math.abs(headerOffset) / spaceDivisor / scrollSettleDelay + 1;
        if (pullFromTop && headerOffset >= 0) {
            if (deltaY > 0) {
                headerOffset = headerOffset + (deltaY / scale);
            } else {
                headerOffset = headerOffset + deltaY;
            }
            if (headerOffset > pullMaxDistance) {
                headerOffset = pullMaxDistance;
            } else if (headerOffset < 0) {
                headerOffset = 0;
            }
        }
        if (pullFromBottom || pullFromCenter) {
            if (deltaY < 0) {
                headerOffset = headerOffset + (deltaY / scale);
            } else {
                headerOffset = headerOffset + deltaY;
            }
            if (headerOffset < -pullMaxDistance) {
                headerOffset = -pullMaxDistance;
            } else if (headerOffset > 0) {
                headerOffset = 0;
            }
        }
        return true;
    }

    /**
     * The shift of animations, using in the bounce animation
     */
    public void bounceAnimation() {
        // Every row with a SlideView rushes by bounceShift at the same time, then all return
        // together with durations that grow per row, so lower rows settle later. A saved offset of
        // 75 with pullMaxDistance 150 and bounceDistance 30 gives a 15 px shift, and with the
        // default timings the returns take 200, 250 and 300 ms; a negative saved offset reverses
        // the shift.
        int childCount = getChildCount();
        AnimatorSet totalSet = new AnimatorSet();
        AnimatorSet topSet = new AnimatorSet();
        AnimatorSet bottomSet = new AnimatorSet();
        float bounceShift = (float) savedHeaderOffset / pullMaxDistance * bounceDistance;
        AnimatorSet.Builder builder = null;
        AnimatorSet.Builder builder2 = null;
        int realReboundedCount = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (getSlideView(child) == null) {
                continue;
            }
            ObjectAnimator rushAnimator = ObjectAnimator.ofFloat(child, TRANSLATION_Y, 0, -bounceShift);
            rushAnimator.setDuration(bounceRushTime);
            rushAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator backAnimator = ObjectAnimator.ofFloat(child, TRANSLATION_Y, -bounceShift, 0);
            backAnimator.setDuration(bounceBackTime + (realReboundedCount * animOffsetTime));
            backAnimator.setInterpolator(new DecelerateInterpolator());

            if (builder == null) {
                builder = topSet.play(rushAnimator);
            } else {
                builder.with(rushAnimator);
            }

            if (builder2 == null) {
                builder2 = bottomSet.play(backAnimator);
            } else {
                builder2.with(backAnimator);
            }

            realReboundedCount++;
        }

        totalSet.play(topSet).before(bottomSet);

        totalSet.start();
    }

    /**
     * The flag takes effect when XAdapter.updateDivider next binds a row.
     */
    public void hideDivider(boolean hideDivider) {
        dividerHidden = hideDivider;
        requestLayout();
        invalidate();
    }

    /**
     * Reads the visible row's SlideView rather than checkedItems, so a position that is off screen
     * reports false; outside edit mode every position reports false.
     */
    @Override
    public boolean isItemChecked(int position) {
        if (!editMode || position < 0 || position >= getCount()) {
            return false;
        }

        View itemView = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        SlideView sv = getSlideView(itemView);
        return sv != null ? sv.isViewChecked() : false;
    }

    boolean isHorizontal() {
        return horizontal;
    }

    private boolean isLongPressEditMode() {
        return (listItemMode & LIST_MODE_LONG_PRESS_EDIT_MODE) != 0;
    }

    private boolean isLongPressFloatMenu() {
        return (listItemMode & LIST_MODE_LONG_PRESS_FLOAT_MENU) != 0;
    }

    /**
     * A pull counts as active once it exceeds 9 px either way; while it does, row slides and long
     * presses are ignored.
     */
    private boolean isOverscrolled() {
        return Math.abs(headerOffset) > 9;
    }

    private boolean isRightSlideMode() {
        return (listItemMode & LIST_MODE_RIGHT_SLIDE) != 0;
    }

    private boolean isSlideShowItemMode() {
        return (listItemMode & LIST_MODE_LEFT_SLIDE_SHOW_ITEM) != 0;
    }

    private boolean isSplitSlideMode() {
        return (listItemMode & LIST_MODE_SPLIT_SLIDE_VIEW) != 0;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        registerStatusReceiver();

        // Captured on every attach; the setLongClickable(false) calls made during edit mode and
        // row slides are later undone back to this value.
        longClickableDefault = isLongClickable();

        // Completes a startEditMode call made while the list was not shown.
        if (pendingStartEditMode) {
            pendingStartEditMode = false;
            enterEditMode();
        }
    }

    /**
     * Releases the touched row's press lock before telling the client which menu item was chosen
     * for the item position recorded when the menu opened.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        resetFloatMenuState();
        if (floatMenuClickListener != null) {
            floatMenuClickListener.onClick(dialog, which, menuPosition);
        }
    }

    /**
     * Called by a row when one of its slide-out items is clicked; when a row is open its content
     * view replaces the clicked view, and the id reported is that view's id.
     */
    @Override
    public void onClick(View view) {
        if (this.slideOutClickListener != null) {
            if (this.slidingSlideView != null) {
                view = this.slidingSlideView.getContentView();
            }
            this.slideOutClickListener.onSlideOutItemClick(view, touchedPosition, view.getId());
        }
    }

    /**
     * Leaves edit mode and closes the menu before detaching; unregistering tolerates a receiver
     * that is no longer registered.
     */
    @Override
    public void onDetachedFromWindow() {
        exitEditMode();
        dismissFloatMenu();
        if (statusBarReceiver != null) {
            try {
                context.unregisterReceiver(statusBarReceiver);
            } catch (IllegalArgumentException e) {
            }

            statusBarReceiver = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * Releases the press lock and tells the show listener the menu for menuPosition has closed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        resetFloatMenuState();

        if (floatMenuShowListener != null) {
            floatMenuShowListener.onShow(floatMenuDialog, false, menuPosition);
        }
    }

    /**
     * Turns a fling that hits an edge into a short pull: the forward animator raises headerOffset
     * to scaledPullDistance in 150 ms and the back animator returns it to zero in 200 ms, with the
     * sign of direction choosing a positive or negative offset. The animators and their set are
     * built on first use and reused; the shared end listener resets the pull state when the set
     * finishes.
     */
    public void onEdgeReached(AbsListView view, final int direction, int velocity) {
        if (canInteract()) {
            scaledPullDistance = computeScaledDistance(velocity);
            Log.d(TAG, "scaledDistance:" + scaledPullDistance + " velocity:" + velocity);

            if (edgeAnimatorSet == null) {
                edgeForwardAnimator = ValueAnimator.ofFloat(0, 1);
                edgeForwardAnimator.setDuration(150);
                edgeForwardAnimator.setInterpolator(new DecelerateInterpolator());
                edgeForwardAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float fraction = (float) animation.getAnimatedValue();
                        headerOffset = (int) (scaledPullDistance * fraction);
                        applyPullOffset(direction, false);
                    }
                });

                edgeBackAnimator = ValueAnimator.ofFloat(1, 0);
                edgeBackAnimator.setDuration(200);
                edgeBackAnimator.setInterpolator(new DecelerateInterpolator());
                edgeBackAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float fraction = (float) animation.getAnimatedValue();
                        headerOffset = (int) (scaledPullDistance * fraction);
                        applyPullOffset(direction, false);
                    }
                });

                edgeAnimatorSet = new AnimatorSet();
                edgeAnimatorSet.play(edgeForwardAnimator).before(edgeBackAnimator);
                edgeAnimatorSet.addListener(headerAnimatorListener);
            }
            float fraction = direction < 0 ? -1 : 1;
            edgeForwardAnimator.setFloatValues(0, fraction);
            edgeBackAnimator.setFloatValues(fraction, 0);
            // Marks the animation as running so applyPullOffset does not reset pull state mid-way,
            // zeroes headerHeight, and lets setPullingMode pick the mode from direction's sign.
            headerAnimating = true;
            headerHeight = 0;
            setPullingMode(direction);
            edgeAnimatorSet.start();
        }
    }

    @Override
    public void onPressed(View view, boolean pressed) {
        // Ignored before any row was touched and for a press-down while a row is sliding; releases
        // still restore the divider.
        if (lastTouchedPosition == -1 || (sliding && pressed)) {
            return;
        }
        // Adjusts the divider of the row one position before the last touched one, and only when
        // that row is an item, not a header.
        int position = lastTouchedPosition - 1;
        if (position >= 0) {
            View itemView = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
            SlideView sv = getSlideView(itemView);
            if (sv != null) {
                sv.setDividerState(pressed);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * Keeps the last scroll state, which handleSlideTouch and the long-press handler require to be
     * idle, then forwards to the client listener.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (this.scrollState != scrollState) {
            this.scrollState = scrollState;
        }
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Slide callbacks are ignored in edit mode. Starting a slide cancels the pending long press
     * and disables long clicks so the release cannot open the menu or edit mode; a slide that
     * closes restores the default. The client receives the row's content view and touchedPosition.
     */
    @Override
    public void onSlide(View view, int status) {
        if (editMode) {
            return;
        }
        slideStatus = status;
        switch (status) {
            case OnSlideListener.SLIDE_STATUS_OFF:
                setLongClickable(longClickableDefault);
                break;

            case OnSlideListener.SLIDE_STATUS_START_SCROLL:
                cancelPendingLongPress();
                setLongClickable(false);
                break;
        }

        if (slideListener != null) {
            slideListener.onSlide(((SlideView) view).getContentView(), touchedPosition, status);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Any open row is shrunk and forgotten whenever window focus changes.
        if (slidingSlideView != null) {
            slidingSlideView.shrink(false);
            slidingSlideView.startLeftSlidingFinishAnimation();
            slidingSlideView = null;
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * position arrives as a ListView position and is converted to an item position before every
     * check, and that converted value is what super receives. A suppressed click is swallowed
     * once; disabled items do nothing; in edit mode the click toggles the row's check; outside it,
     * clicks are dropped while a row is sliding or on a fixed SlideView.
     */
    @Override
    public boolean performItemClick(View view, int position, long id) {
        position = toItemPosition(position);
        if (suppressItemClick) {
            suppressItemClick = false;
            return false;
        }
        if (!adapter.isEnabled(position)) {
            return false;
        }
        if (editMode) {
            setSlideViewChecked(position);
            view.playSoundEffect(SoundEffectConstants.CLICK);
        } else {
            if (sliding) {
                return false;
            } else if (getSlideView(view) != null && getSlideView(view).isViewFixed()) {
                return false;
            }
        }

        return super.performItemClick(view, position, id);
    }

    /**
     * Every client adapter is wrapped so rows become SlideViews; getWrappedAdapter hands the
     * client's adapter back.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = new XAdapter(adapter);
        super.setAdapter(this.adapter);
    }

    /**
     * The drawable is kept so XAdapter can give it to each row; initFromAttributes sets the list's
     * own divider height to zero.
     */
    @Override
    public void setDivider(Drawable drawable) {
        super.setDivider(drawable);

        this.divider = drawable;
    }

    public void setEditBarBackgroundInEditMode(int id) {
        if (editBar != null) {
            editBar.setEditBarBackground(id);
        }
    }

    public void setEditBarExtraPaddings(int start, int end) {
        extraTitlePaddingStart = start;
        extraTitlePaddingEnd = end;
    }

    public void setEditModeBarPosition(int x, int y) {
        editBarX = x;
        editBarY = y;
    }

    /**
     * Used by wrapInSlideView when rows are created; only values above zero replace a row's own
     * start or end padding.
     */
    public void setExtraPaddings(int start, int end) {
        extraPaddingStart = start;
        extraPaddingEnd = end;
    }

    /**
     * showFloatMenu builds its dialog from items or an adapter only once, so changing these after
     * the first menu has been shown does not change it; a MenuAdapter is applied anew on every
     * show.
     */
    public void setFloatMenuAdapter(ListAdapter adapter,
            OnFloatMenuOnClickListener onFloatMenuOnClickListener) {
        floatMenuItemAdapter = adapter;
        floatMenuClickListener = onFloatMenuOnClickListener;

    }

    public void setFloatMenuAdapter(FloatDialog.MenuAdapter adapter) {
        floatMenuAdapter = adapter;
    }

    public void setFloatMenuItems(int itemsId,
            OnFloatMenuOnClickListener onFloatMenuOnClickListener) {
        floatMenuItems = context.getResources().getTextArray(itemsId);
        floatMenuClickListener = onFloatMenuOnClickListener;
    }

    public void setFloatMenuItems(CharSequence[] items,
            OnFloatMenuOnClickListener onFloatMenuOnClickListener) {
        floatMenuItems = items;
        floatMenuClickListener = onFloatMenuOnClickListener;
    }

    /**
     * Ignored outside edit mode and for positions at or past getCount, which includes header and
     * footer rows; only a visible row whose state differs is changed.
     */
    @Override
    public void setItemChecked(int position, boolean value) {
        if ((!editMode) || (position < 0) || (position >= getCount())) {
            return;
        }

        setItemCheckedAt(position, value);
    }

    public void setLeftButtonEnabledInEditMode(boolean enabled) {
        if (editBar != null) {
            editBar.setLeftButtonEnabled(enabled);
        }
    }

    public void setLeftTextColorInEditMode(ColorStateList colors) {
        this.customizedLeftTextColor = colors;
        if (editBar != null) {
            editBar.setLeftTextColor(colors);
        }
    }

    /**
     * The customized color will be applied to list items
     *
     * @param bgColor
     * @param bgPressedColor
     */
    public void setListItemBackgroundColor(int bgColor, int bgPressedColor) {
        itemBackgroundColor = bgColor;
        itemPressedColor = bgPressedColor;
        slideViewParams.setBgColor(itemBackgroundColor, itemPressedColor);
    }

    public void setListItemBackgroundColor(int bgColor, int bgPressedColor,
            int maskColor) {
        setListItemBackgroundColor(bgColor, bgPressedColor);
        this.maskColor = maskColor;
    }

    public void setListItemMaskBackgroundColor(int maskColor) {
        this.maskColor = maskColor;
    }

    /**
     * Replaces every flag at once; the left space width and the slide-text switch in
     * slideViewParams are recomputed from the new flags.
     */
    public void setListItemMode(int listItemMode) {
        if (listItemMode == this.listItemMode) {
            return;
        }
        this.listItemMode = listItemMode;
        if (slideViewParams != null) {
            int leftPadding = isRightSlideMode() ? context.getResources().getDimensionPixelSize(R.dimen.listview_x_left_space_width) : 0;
            slideViewParams.setLeftSpaceWidth(leftPadding);
            if (isSlideShowItemMode()) {
                slideViewParams.setShowText(true);
            } else {
                slideViewParams.setShowText(false);
            }
        }
    }

    public void setOnEditModeStateListener(OnEditModeStateListener listener) {
        editModeListener = listener;
    }

    public void setOnFloatMenuShowListener(
            OnFloatMenuShowListener onFloatMenuShowListener) {
        floatMenuShowListener = onFloatMenuShowListener;
    }

    /**
     * Stores the client listener beside this list's own, then calls AbsListView's private
     * invokeOnItemScrollListener by reflection so the new listener gets an onScroll right away;
     * failures are printed and ignored.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
        notifyScrollListener();
    }

    public void setOnSlideListener(OnSlideListener listener) {
        slideListener = listener;
    }

    public void setOnSlideLoadingStateListener(
            OnSlideLoadingStateListener slideLoadingListener) {
        this.slideLoadingListener = slideLoadingListener;
    }

    public void setOnSlideOutItemClickListener(
            OnSlideOutItemClickListener listener) {
        slideOutClickListener = listener;
    }

    /**
     * When false, canInteract refuses, so neither finger pulls nor edge flings move the list.
     */
    public void setPullAnimEnabled(boolean enabled) {
        this.pullAnimationEnabled = enabled;
    }

    public void setRightButtonEnabledInEditMode(boolean enabled) {
        if (editBar != null) {
            editBar.setRightButtonEnabled(enabled);
        }
    }

    public void setRightTextColorInEditMode(ColorStateList colors) {
        this.customizedRightTextColor = colors;
        if (editBar != null) {
            editBar.setRightTextColor(colors);
        }
    }

    /**
     * Set text for single text mode
     */
    public void setSlideModeText(CharSequence text) {
        slideViewParams.setText(text);
    }

    /**
     * Passed to the edit bar each time edit mode starts.
     */
    public void showDividerInEditMode(boolean show) {
        editDividerVisible = show;
    }

    /**
     * Acts only when the new position lies from the first visible position up to before the last
     * one. Each row from it downward slides in from one row height above, the n-th taking
     * animBaseTime + n * animOffsetTime, so with 300 and 50 the first three take 350, 400 and 450
     * ms.
     */
    public void startAddAnimation(int newItemPosition) {
        if (newItemPosition >= getLastVisiblePosition() || newItemPosition < getFirstVisiblePosition()) {
            return;
        }

        int count = 0;
        List<Animation> animList = new ArrayList<Animation>();

        int start = newItemPosition + getHeaderViewsCount() - getFirstVisiblePosition();
        int totalCount = getChildCount();

        for (int i = start; i < totalCount; ++i) {
            count++;
            Animation anim = new TranslateAnimation(0, 0, -getChildAt(i).getHeight(), 0);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(animBaseTime + animOffsetTime * count);
            animList.add(anim);
        }

        for (int i = start; i < totalCount; ++i) {
            getChildAt(i).startAnimation(animList.get(i - start));
        }
    }

    /**
     * Every visible checked row slides right by its width while fading, each later one sliding
     * batchRemoveOffsetTime longer. The shift of the remaining rows is posted after the longest
     * slide plus one more offset: with 250 and 30 and three checked rows, the last slide lasts 310
     * ms and animateShiftedItems runs at 250 + 60 + 30 = 340 ms. Requires the check array to
     * exist.
     */
    public void startBatchRemoveAnimation() {
        int start = Math.max(0, getHeaderViewsCount() - getFirstVisiblePosition());
        int end = getChildCount() - getFooterViewsCount();
        AnimatorSet set = new AnimatorSet();

        int firstVisibleOffset = getFirstVisiblePosition() - getHeaderViewsCount();
        List<Animator> animList = new ArrayList<Animator>();

        int count = 0;
        int toZero = 0;
        for (int i = start; i < end; i++) {
            // i + firstVisibleOffset converts a child index to an item index; with one header and
            // first visible position 5, child 0 is item 4.
            if (checkedItems[i + firstVisibleOffset]) {
                Animator anim0 = ObjectAnimator.ofFloat(getChildAt(i), TRANSLATION_X, 0, getChildAt(i).getWidth());
                toZero = (count * batchRemoveOffsetTime);
                anim0.setDuration(batchRemoveBaseTime + toZero);
                set.playTogether(anim0);
                Animator anim1 = ObjectAnimator.ofFloat(getChildAt(i), ALPHA, 1.0f, 0.0f);
                anim1.setDuration(batchRemoveBaseTime);
                set.playTogether(anim1);
                set.setInterpolator(new AccelerateInterpolator());
                animList.add(set);
                count++;
            }
        }

        if (count == 0) return;

        for (int i = 0; i < count; i++) {
            animList.get(i).start();
        }

        handler.postDelayed(animateShiftedRunnable, batchRemoveBaseTime + toZero + batchRemoveOffsetTime);
    }

    /**
     * Unlike the long-press path, no row is pre-checked, because touchedPosition is cleared before
     * enterEditMode runs.
     */
    public void startEditMode() {
        if (editMode) {
            return;
        }
        // the touchPosition is invalid in edit mode
        touchedPosition = -1;
        if (isShown()) {
            enterEditMode();
        } else {
            pendingStartEditMode = true;
        }
    }

    /**
     * Start animation for item removed at specified position
     *
     * @param removedItemPosition
     */
    public void startRemoveAnimation(int removedItemPosition) {
        // Each row from the removed position downward starts one row height lower and rises into
        // place, all over animBaseTime.
        if (removedItemPosition >= getLastVisiblePosition() || removedItemPosition < getFirstVisiblePosition()) {
            return;
        }

        List<Animation> animList = new ArrayList<Animation>();

        int start = removedItemPosition + getHeaderViewsCount() - getFirstVisiblePosition();
        int totalCount = getChildCount();

        for (int i = start; i < totalCount; ++i) {
            Animation anim = new TranslateAnimation(0, 0, getChildAt(i).getHeight(), 0);
            anim.setInterpolator(new DecelerateInterpolator(2));
            anim.setDuration(animBaseTime + animOffsetTime * 0);
            animList.add(anim);
        }

        for (int i = start; i < totalCount; ++i) {
            getChildAt(i).startAnimation(animList.get(i - start));
        }
    }

    public void stopEditMode() {
        exitEditMode();
    }

    /**
     * Plain SlideView rows animate their check box in or out; split rows only show or hide it.
     */
    private void animateEditMode(boolean entering) {
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            SlideView sv = getSlideView(child);
            if (child instanceof SlideView) {
                sv.startEditModeAnimation(entering);
            } else if (child instanceof SlideViewLayout) {
                sv.showCheckItem(entering);
            }
        }
    }

    private void animateShiftedItems() {
        // Animate items beneath the removed ones upward
        int start = Math.max(0, getHeaderViewsCount() - getFirstVisiblePosition());
        int end = getChildCount();
        int firstVisibleOffset = getFirstVisiblePosition() - getHeaderViewsCount();
        int shiftIndex = 0; // count the hidden item
        List<Animator> animList = new ArrayList<Animator>();

        // shiftIndex counts checked rows seen so far; each run of unchecked rows after them moves
        // up by its own height times that count, so with rows 1 and 2 checked, row 3 moves up two
        // row heights. The count keeps growing across later checked rows.
        int totalCount = 0;
        for (int i = start; i < end; i++) {
            if (checkedItems[i + firstVisibleOffset]) {
                shiftIndex++;
            } else if (shiftIndex != 0) {
                for (; i < end && !checkedItems[i + firstVisibleOffset]; i++) {
                    int shift = getChildAt(i).getHeight() * shiftIndex;
                    Animator anim = ObjectAnimator.ofFloat(getChildAt(i), TRANSLATION_Y, 0, -shift);
                    anim.setInterpolator(new DecelerateInterpolator());
                    animList.add(anim);
                    totalCount++;
                }
                --i; // compensate the outer loop's i++
            }
        }

        for (int i = 0; i < totalCount; ++i) {
            animList.get(i).start();
        }
    }

    /**
     * Stores a height only into an empty slot, so a pull's first measurement is kept and later
     * frames build on it.
     */
    private void cacheBaseItemHeight(int height, int position) {
        if (baseItemHeights[position] == 0) {
            baseItemHeights[position] = height;
        }
    }

    private void cacheItemHeight(int height, int position) {
        if (cachedItemHeights[position] == 0) {
            cachedItemHeights[position] = height;
        }
    }

    /**
     * Sets the child at index position to its cached base height plus delta; slots from ten on are
     * ignored.
     */
    private void applyBaseItemHeight(int delta, int position) {
        if (position < 0 || position >= 10) return;
        View itemView = getChildAt(position);
        cacheBaseItemHeight(itemView.getHeight(), position);
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = baseItemHeights[position] + delta;
        itemView.setLayoutParams(layoutParams);
    }

    private void applyItemHeight(View itemView, int delta, int position) {
        if (itemView != null && position >= 0 && position < 10) {
            cacheItemHeight(itemView.getHeight(), position);
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.height = cachedItemHeights[position] + delta;
            itemView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Handle the item-slide event and item click event, like the finite state machine
     */
    private boolean handleSlideTouch(MotionEvent ev) {
        // Every event first records the item under the finger, in item positions, and updates the
        // split-row long-click state. Sliding is then handled only in slide-show mode, outside
        // edit mode, with no active pull, with window focus and with the list idle. A down while a
        // row is open closes it when the touch is on another row, or passes it to the open row,
        // which may report a slide-out item click; moves the row treats as a slide take over the
        // touch; an up lets a sliding row finish or closes it after a quick tap.
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        View itemView;
        if (position != INVALID_POSITION && position >= getHeaderViewsCount()
                && position < getCount() - getFooterViewsCount()) {
            int itemPosition = toItemPosition(position);
            itemView = getChildAt(position - getFirstVisiblePosition());
            touchedPosition = itemPosition;
            touchedSlideView = getSlideView(itemView);
            lastTouchedPosition = itemPosition;
        } else {
            touchedSlideView = null;
            touchedPosition = -1;
            itemView = null;
        }
        updateLongClickState(ev, itemView);
        // Returning false hands the event on to handleTouchEvent and then ListView.
        if (editMode || !isSlideShowItemMode() || isOverscrolled() || !hasWindowFocus()
                || scrollState != SCROLL_STATE_IDLE) {
            return false;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                slideOutClicked = false;
                if (sliding) {
                    pressHandled = true;

                    if (slidingSlideView != touchedSlideView) {
                        // If no touch happens on the sliding item, shrink it
                        if (slidingSlideView != null) {
                            slidingSlideView.shrink(true);
                            slidingSlideView = null;
                        }
                        sliding = false;
                        interceptingTouch = false;
                    } else if (slidingSlideView != null) {
                        slideOutClicked = true;
                        getLocationInWindow(windowLocation);
                        if (slidingSlideView.handleSlideOutItemClick(
                                (int) ev.getX() + windowLocation[0],
                                (int) ev.getY() + windowLocation[1])) {
                            slidingSlideView.shrink(false);
                            slidingSlideView = null;
                            sliding = false;
                            interceptingTouch = false;
                            if (slideListener != null) {
                                slideListener.onSlide(null, touchedPosition, OnSlideListener.SLIDE_STATUS_OFF);
                            }
                        } else {
                            slidingSlideView.onRequireTouchEvent(ev);
                        }
                    }
                    // A down while a row is open is always consumed, so it never becomes an item
                    // click.
                    return true;
                }
                pressHandled = false;
                if (touchedSlideView != null) {
                    slidingSlideView = touchedSlideView;
                    slidingSlideView.onRequireTouchEvent(ev);
                } else if (slidingSlideView != null) {
                    slidingSlideView.shrink(false);
                    slidingSlideView = null;
                }
                return false;

            case MotionEvent.ACTION_MOVE: {
                boolean isScrolled = slidingSlideView != null ? slidingSlideView.onRequireTouchEvent(ev) : false;
                if (sliding) {
                    // cancel the pressed state while sliding
                    if (slidingSlideView != null) {
                        if (slidingSlideView.isPressed()) {
                            slidingSlideView.setPressed(false);
                        }
                        slidingSlideView.getContentView().setPressed(false);
                    }
                    isScrolled = true;
                } else if (isScrolled) {
                    sliding = true;
                    interceptingTouch = true;
                    if (slidingSlideView != null && slidingSlideView.isPressed()) {
                        slidingSlideView.setPressed(false);
                    }
                }
                // pressHandled keeps the rest of a gesture that began while a row was open away
                // from ListView even when it does not slide.
                return isScrolled || pressHandled;
            }

            case MotionEvent.ACTION_UP:
                if (sliding) {
                    if (slidingSlideView != null) {
                        slidingSlideView.onRequireTouchEvent(ev);
                        // A release within the tap timeout after a slide-out click, or when the
                        // row is no longer sliding, shrinks the row; a row still sliding keeps the
                        // sliding state, so the next down is treated as a touch on an open row.
                        if (ev.getEventTime() - ev.getDownTime() < tapTimeout
                                && (slideOutClicked || !slidingSlideView.isSliding())) {
                            slidingSlideView.shrink(true);
                        } else if (slidingSlideView.isSliding()) {
                            return true;
                        }
                        sliding = false;
                        interceptingTouch = false;
                        slidingSlideView = null;
                    }
                    return true;
                }
                return pressHandled;

            default:
                return false;
        }
    }

    /**
     * In split mode the row's checkFixedView result drives long clicks: 1 turns them off, 2
     * restores the default, other values change nothing. While a row is open the long-click state
     * is left alone.
     */
    private void updateLongClickState(MotionEvent ev, View itemView) {
        if (isSplitSlideMode() && itemView != null && itemView instanceof SlideViewLayout) {
            int state = ((SlideViewLayout) itemView).checkFixedView(ev);
            if (slidingSlideView != null) {
                return;
            }
            if (state == 1) {
                setLongClickable(false);
            } else if (state == 2) {
                setLongClickable(longClickableDefault);
            }
        }
    }

    private int toItemPosition(int position) {
        return position - getHeaderViewsCount();
    }

    /**
     * Returns the row's SlideView: in split mode rows are SlideViewLayouts holding one, otherwise
     * the row is itself the SlideView; any other view, such as a header, gives null.
     */
    private SlideView getSlideView(View v) {
        if (v == null) return null;
        if (isSplitSlideMode()) {
            if (v instanceof SlideViewLayout) {
                return ((SlideViewLayout) v).getSlideView();
            } else if (v instanceof SlideView) {
                return (SlideView) v;
            }
        } else if (v instanceof SlideView) {
            return (SlideView) v;
        }
        return null;
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Converts an item position to a child index, so only rows on screen change; for a row that is
     * off screen, or already in the wanted state, checkedItems is left as it is.
     */
    private void setItemCheckedAt(int position, boolean checked) {
        View itemView = getChildAt(getHeaderViewsCount() + position - getFirstVisiblePosition());
        SlideView sv = getSlideView(itemView);
        if (sv != null && sv.isViewChecked() != checked) {
            refreshViewChecked(sv, position);
            updateCheckedItem(sv, position, checked);
        }
    }

    /**
     * Writes the array, syncs the row's view, refreshes the edit bar's count and reports the
     * change with the item id; editBar must exist.
     */
    private void updateCheckedItem(SlideView sv, int position, boolean checked) {
        checkedItems[position] = checked;
        if (sv != null) {
            refreshViewChecked(sv, position);
        }
        editBar.updateTitle(getCheckItemCount());
        if (editModeListener != null) {
            editModeListener.onItemCheckedChanged(this, position, getItemIdAtPosition(position), checkedItems[position]);
        }
    }

    /**
     * Moves lastCheckPosition to the row under the finger, recording 1 when it moved to a higher
     * position and 2 when lower. Returns true only when an earlier direction existed and just
     * flipped; a drag from row 2 to 5 and back to 4 flips from 1 to 2.
     */
    private boolean updateSlideDirection() {
        int oldDirection = slideDirection;

        if (touchedPosition != -1 && lastCheckPosition != touchedPosition) {
            if (lastCheckPosition < touchedPosition) {
                slideDirection = 1;
            } else {
                slideDirection = 2;
            }

            lastCheckPosition = touchedPosition;
        }

        //slide direction changed
        return oldDirection != 0 && oldDirection != slideDirection;
    }

    /**
     * Records the state to apply, the opposite of the first row's current state, and takes over
     * the touch; suppressItemClick stops the release from also toggling the row through
     * performItemClick.
     */
    private void startPendingCheck(int position, boolean checked) {
        pendingCheckState = !checked;
        firstCheckPosition = position;
        lastCheckPosition = position;
        interceptingTouch = true;
        suppressItemClick = true;
        slideDirection = 0;
    }

    /**
     * Sets the row under the finger to the pending state. When the drag reverses, the pending
     * state flips and goes to the row just behind in the new direction: dragging from 2 down to 5
     * checks 2 to 5, and coming back to 4 unchecks 5 and then 4.
     */
    private void updateDragCheck() {
        if (firstCheckPosition == -1) {
            return;
        }
        if (touchedSlideView != null) {
            boolean viewChecked = touchedSlideView.isViewChecked();
            if (viewChecked != pendingCheckState) {
                touchedSlideView.setViewChecked(pendingCheckState);
                updateCheckedItem(touchedSlideView, touchedPosition, pendingCheckState);
            }
        }
        if (updateSlideDirection()) {
            pendingCheckState ^= true;
            if (slideDirection == 1) {
                setItemCheckedAt(touchedPosition - 1, pendingCheckState);
            } else if (slideDirection == 2) {
                setItemCheckedAt(touchedPosition + 1, pendingCheckState);
            }
        }
        // scroll on when the drag reaches the visible edge
        int target;
        // Near an edge the list scrolls: moving down, once the next row is at or past the last
        // visible position and is not the final one, it scrolls toward it bounded by getCount;
        // moving up, once the previous row is above the first visible one, it scrolls bounded by
        // the header count.
        int boundPosition;
        if (slideDirection == 1) {
            target = touchedPosition + getHeaderViewsCount() + 1;
            if (target < getLastVisiblePosition() || target + 1 >= getCount()) {
                return;
            }
            boundPosition = getCount();
        } else if (slideDirection == 2) {
            target = touchedPosition + getHeaderViewsCount() - 1;
            if (target >= getFirstVisiblePosition()) {
                return;
            }
            boundPosition = getHeaderViewsCount();
        } else {
            return;
        }
        smoothScrollToPosition(target, boundPosition);
    }

    private void notifyScrollListener() {
        try {
            Method method = AbsListView.class.getDeclaredMethod("invokeOnItemScrollListener");
            method.setAccessible(true);
            method.invoke(this);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Toggles a row from the array's value; positions outside the item range are ignored.
     */
    private void setSlideViewChecked(int position) {
        if (position < 0 || position >= getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
            return;
        }

        setItemCheckedAt(position, !checkedItems[position]);
    }

    /**
     * Pushes the array value to the view only in edit mode and for valid item positions, so rows
     * bound outside edit mode keep their own state.
     */
    private void refreshViewChecked(SlideView sv, int position) {
        if (editMode && sv != null && position >= 0 && position < getCount()
                - getHeaderViewsCount() - getFooterViewsCount()) {
            sv.setViewChecked(checkedItems[position]);
        }
    }

    /**
     * Reset all entries of the check array
     *
     * @param checked the value every entry gets
     */
    private void resetCheckedArray(boolean checked) {
        int count = getCount() - getHeaderViewsCount() - getFooterViewsCount();
        checkedItems = new boolean[count];
        for (int i = 0; i < count; ++i) {
            checkedItems[i] = checked;
        }
    }

    /**
     * After a data change the array is resized to the new item count, keeping entries by index:
     * with 5 old entries and 7 items, entries 5 and 6 start unchecked. Stays null when no array
     * exists yet.
     */
    private void syncCheckedArray() {
        if (checkedItems == null) {
            return;
        }
        int count = getCount() - getHeaderViewsCount() - getFooterViewsCount();
        boolean[] oldItems = checkedItems;
        checkedItems = new boolean[count];
        for (int i = 0; i < count && i < oldItems.length; i++) {
            checkedItems[i] = oldItems[i];
        }
    }

    /**
     * Undoes showFloatMenu's press lock on the touched row and lets touches and item clicks
     * through again.
     */
    private void resetFloatMenuState() {
        if (touchedSlideView != null) {
            setAbsListViewTouchMode(-1);
            touchedSlideView.lockPressUI(false);
            touchedSlideView.setPressed(false);
        }
        floatMenuShowing = false;
        suppressItemClick = false;
    }

    /**
     * Reset touched view to be rest states
     */
    private void resetTouchedSlide() {
        interceptingTouch = false;
        sliding = false;
        if (slidingSlideView != null) {
            slidingSlideView.shrink(false);
            slidingSlideView = null;
        }
        // Positions are cleared because after a data change they may point at different items.
        touchedPosition = -1;
        lastTouchedPosition = -1;
        touchedSlideView = null;
        setLongClickable(longClickableDefault);
    }

    /**
     * Posted on the release of a consumed slide gesture; after scrollSettleDelay ms the handler
     * cancels the press of the open row's content if that row is still the last touched one.
     */
    private void scheduleSlideOutPress(int position) {
        Message msg = handler.obtainMessage(LongPressHandler.MSG_SHOW_LEFT_SLIDING_PRESS);
        msg.arg1 = position;
        handler.sendMessageDelayed(msg, scrollSettleDelay);
    }

    /**
     * Retracts any pull first, closes an open row, and builds an all-false check array,
     * pre-checking the long-pressed row when touchedPosition is set. The listener can change the
     * array in onPrepareEditMode before rows animate and the bar counts it. The bar is created
     * once from editBarLayoutId and reused.
     */
    private void enterEditMode() {
        resetHeaderIfOffset();
        editMode = true;
        setLongClickable(false);

        if (slidingSlideView != null) {
            slidingSlideView.shrink(false);
            slidingSlideView = null;
        }

        sliding = false;
        resetCheckedArray(false);

        if (touchedPosition != -1) {
            checkedItems[touchedPosition] = true;
        }

        if (editModeListener != null) {
            editModeListener.onPrepareEditMode(this, checkedItems);
        }

        animateEditMode(true);
        invalidateViews();
        clearDividers();

        if (editBar == null) {
            editBar = new ListViewXEditBar(this, editBarLayoutId);
        }

        if (editModeListener != null) {
            editModeListener.prepareCustomizedTitle(this, editBar.getView());
        }

        editBar.showDivider(editDividerVisible);
        editBar.updateTitle(getCheckItemCount());

        // The default placement is used only while both coordinates are at or below -1; setting
        // either one switches to show(x, y).
        if (editBarY <= -1 && editBarX <= -1) {
            editBar.show();
        } else {
            editBar.show(editBarX, editBarY);
        }
    }

    /**
     * Needs content from items, an adapter or a MenuAdapter. A dialog built from items or an
     * adapter is made on first use and reused, while a MenuAdapter dialog is rebuilt on each show
     * with the touched row. The row stays pressed and locked until the menu is clicked or
     * dismissed, and menuPosition records the item position the menu acts on.
     */
    private void showFloatMenu() {
        Rect rect = new Rect();
        SlideView view = getSlideView(touchedSlideView);
        if (view == null) {
            return;
        }
        view.getGlobalVisibleRect(rect);
        boolean masked = false;
        FloatDialog.Builder builder;
        if (floatMenuDialog == null) {
            if (floatMenuItemAdapter == null && floatMenuAdapter == null && floatMenuItems == null) {
                Log.e(TAG, "Do not show float menu without content!");
                return;
            }
            builder = new FloatDialog.Builder(context);
            if (floatMenuItems != null) {
                builder.setItems(floatMenuItems, this);
            }
            if (floatMenuItemAdapter != null) {
                builder.setAdapter(floatMenuItemAdapter, this);
            } else if (floatMenuAdapter != null) {
                builder.setMenuAdapter(floatMenuAdapter, view);
            }
            if (maskColor != -1) {
                builder.setMaskWindowBackground(new ColorDrawable(maskColor));
                masked = true;
            }
            builder.setOnDismissListener(this);
            floatMenuDialog = builder.create();
        } else if (floatMenuAdapter != null) {
            builder = new FloatDialog.Builder(context);
            builder.setMenuAdapter(floatMenuAdapter, view);
            if (maskColor != -1) {
                builder.setMaskWindowBackground(new ColorDrawable(maskColor));
                masked = true;
            }
            builder.setOnDismissListener(this);
            floatMenuDialog = builder.create();
        }
        menuPosition = lastTouchedPosition;
        floatMenuShowing = true;
        view.setPressed(true);
        view.lockPressUI(true);
        // A masked menu is shown with the second argument false, an unmasked one with true.
        floatMenuDialog.showAtLocation(view, !masked);
        if (floatMenuShowListener != null) {
            floatMenuShowListener.onShow(floatMenuDialog, true, menuPosition);
        }
    }

    /**
     * Leaves the flag off before rebuilding the array, so refreshViewChecked no longer pushes
     * values to rows; visible rows are unchecked directly instead.
     */
    private void finishEditMode() {
        editMode = false;
        int count = getCount();
        resetCheckedArray(false);
        animateEditMode(false);

        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            SlideView sv = getSlideView(child);
            if (sv != null) {
                sv.setViewChecked(false);
            }
        }
        invalidateViews();
        clearDividers();
    }

    private void cancelPendingLongPress() {
        longPressPending = false;
        if (handler.hasMessages(LongPressHandler.MSG_LONG_PRESS_TIP)) {
            handler.removeMessages(LongPressHandler.MSG_LONG_PRESS_TIP);
        }
    }

    /**
     * After a drag, rows from min up to but not including max are set to the pending state, so
     * first 2 and last 5 set rows 2, 3 and 4; without a drag only the touched row is set. All
     * drag-check state then resets so taps behave normally again.
     */
    private void commitCheckRange() {
        if (slideDirection != 0) {
            int max = Math.max(firstCheckPosition, lastCheckPosition);
            int min = Math.min(firstCheckPosition, lastCheckPosition);
            for (int i = min; i < max; ++i) {
                setItemCheckedAt(i, pendingCheckState);
            }
        } else {
            setItemCheckedAt(touchedPosition, pendingCheckState);
        }

        pendingCheckState = false;
        firstCheckPosition = -1;
        lastCheckPosition = -1;
        suppressItemClick = false;
        interceptingTouch = false;
        slideDirection = 0;
    }

    /**
     * getChildAt gives null beyond the visible rows, so only rows on screen are reset.
     */
    private void clearDividers() {
        for (int i = 0; i < getCount(); ++i) {
            View itemView = getChildAt(i);
            SlideView sv = getSlideView(itemView);
            if (sv != null) {
                sv.setDividerState(false);
            }
        }
    }

    /**
     * Animates headerHeightProperty from the current offset to zero over headerAnimTime; the start
     * value is kept in savedHeaderOffset for bounceAnimation and in headerHeight so the first
     * frame's delta is zero.
     */
    private void createHeaderAnimator() {
        int offset = headerOffset;
        savedHeaderOffset = offset;
        headerHeight = offset;
        ObjectAnimator headerAnimator = ObjectAnimator.ofInt(this, headerHeightProperty, offset, 0);

        headerAnimator.setDuration(headerAnimTime);
        headerAnimator.setInterpolator(new DecelerateInterpolator());
        headerAnimator.addListener(headerAnimatorListener);
        this.headerAnimator = headerAnimator;
    }

    /**
     * Replaces the default timings and distances with platform resources; bounceItemCount and the
     * step constants keep their fixed values.
     */
    private void loadTimings() {

        Resources res = context.getResources();
        pullMaxDistance = res.getDimensionPixelSize(R.dimen.listview_x_pull_max_distance);
        animBaseTime = res.getInteger(R.integer.config_list_item_anim_base_time);
        animOffsetTime = res.getInteger(R.integer.config_list_item_anim_offset_time);

        batchRemoveBaseTime = res.getInteger(R.integer.config_list_batch_remove_base_time);
        batchRemoveOffsetTime = res.getInteger(R.integer.config_list_batch_remove_offset_time);
        headerAnimTime = res.getInteger(R.integer.config_list_header_anim_time);

        bounceRushTime = res.getInteger(R.integer.config_list_bounce_top_rush_time);
        bounceBackTime = res.getInteger(R.integer.config_list_bounce_top_back_time);
        bounceDistance = res.getDimensionPixelSize(R.dimen.listview_x_bounce_top_distance);
    }

    /**
     * Any open row and touch target are dropped because positions may now refer to other items;
     * the check array is resized and the edit bar refreshed to match.
     */
    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();

        resetTouchedSlide();

        syncCheckedArray();
        if (editMode && editBar != null) {
            editBar.refresh();
        }
    }

    private void setSlideLoadingState(int slideLoadingState) {
        if (this.slideLoadingState != slideLoadingState) {
            this.slideLoadingState = slideLoadingState;
            if (slideLoadingListener != null) {
                slideLoadingListener.onSlideLoadingState(this, slideLoadingState);
            }
        }
    }

    /**
     * Moves the header layout through its top padding: once its bottom would reach headerSize
     * below the list's top the state becomes SHOW with zero padding, otherwise SLIDING with the
     * padding grown by the offset.
     */
    private void updateHeaderPadding(int headerOffset) {
        int newHeaderBottom = headerLayout.getBottom() + headerOffset;
        getTop();
        int newState;
        int visibleHeight;
        if (newHeaderBottom >= getTop() + headerSize) {
            newState = STATE_HEADER_VIEW_SHOW;
            visibleHeight = 0;
        } else {
            visibleHeight = headerLayout.getPaddingTop() + headerOffset;
            newState = STATE_HEADER_VIEW_SLIDING;
        }
        headerLayout.setPadding(0, visibleHeight, 0, 0);
        setSlideLoadingState(newState);
    }

    /**
     * Hides the header with a negative top padding of its full size and reports the hidden state.
     */
    private void resetHeaderPadding() {
        headerLayout.setPadding(0, headerSize * -1, 0, 0);
        setSlideLoadingState(STATE_HEADER_VIEW_HIDE);
    }

    /**
     * Registered once per attach; a broadcast with the filter's action scrolls the list to its
     * first position through StatusBarClickReceiver.
     */
    private void registerStatusReceiver() {
        if (statusBarReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.android.systemui.statusbar.click.event");
            statusBarReceiver = new StatusBarClickReceiver();
            context.registerReceiver(statusBarReceiver, intentFilter);
        }
    }

    private void postLongPress(int position) {
        // Only one long-press message is queued at a time, until it fires or cancelPendingLongPress
        // clears the flag.
        if (!longPressPending) {
            longPressPending = true;
            Message msg = handler.obtainMessage(LongPressHandler.MSG_LONG_PRESS_TIP);
            msg.arg1 = position;
            handler.sendMessageDelayed(msg, longPressTimeout);
        }
    }

    /**
     * MSG_LONG_PRESS_TIP fires longPressTimeout after a down and acts only if the finger is still
     * on the same enabled, non-fixed row with no slide, no active pull, an idle list and a hidden
     * header; it then enters edit mode or shows the float menu, depending on the mode bits.
     * MSG_SHOW_LEFT_SLIDING_PRESS clears the pressed state of the open row's content by sending it
     * a synthetic cancel.
     */
    private class LongPressHandler extends Handler {
        private static final int MSG_LONG_PRESS_TIP = 0X01;
        private static final int MSG_SHOW_LEFT_SLIDING_PRESS = 0X02;

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_LONG_PRESS_TIP:
                    longPressPending = false;
                    if (slideLoadingState != STATE_HEADER_VIEW_HIDE) {
                        break;
                    }
                    if (!sliding && !isOverscrolled() && msg.arg1 == lastTouchedPosition
                            && scrollState == OnScrollListener.SCROLL_STATE_IDLE
                            && touchedSlideView != null && !touchedSlideView.isViewFixed()
                            && adapter.isEnabled(lastTouchedPosition)) {
                        if (isLongPressEditMode()) {
                            enterEditMode();
                        } else if (isLongPressFloatMenu()) {
                            // Else to show float menu
                            resetHeaderIfOffset();
                            showFloatMenu();
                        } else {
                            break;
                        }
                        // Reached only after edit mode or the menu opened, so the click the
                        // release would cause is swallowed; without either mode bit the message
                        // does nothing.
                        suppressItemClick = true;
                    }

                    break;

                case MSG_SHOW_LEFT_SLIDING_PRESS:
                    if (msg.arg1 == lastTouchedPosition && slidingSlideView != null) {
                        final long now = SystemClock.uptimeMillis();
                        // The synthetic event comes from MotionEvent.obtain's pool and is recycled
                        // right after the content view handles it.
                        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0
                                , 0, 0);
                        slidingSlideView.getContentView().onTouchEvent(event);
                        event.recycle();
                        slidingSlideView.getContentView().setPressed(false);
                    }
                    break;
            }
        }
    }

    private class StatusBarClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setSelection(0);
        }
    }

    /**
     * When the active pointer lifts, the other of the first two pointers takes over and the down
     * and last positions reset to it, so the pull does not jump.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = ev.getPointerId(newPointerIndex);
            touchDownX = (int) ev.getX(newPointerIndex);
            lastTouchY = touchDownY = (int) ev.getY(newPointerIndex);
        }
    }

    /**
     * Splits the attribute on '|' and ORs each known name's flag into listItemMode, then sets
     * whether rows show slide text; 'leftSlideShowItem|longPressFloatMenu' sets two bits and turns
     * the text on.
     */
    private void parseListMode(String modes) {
        if (modes == null) {
            return;
        }
        String[] modeNames = modes.split("\\|");
        if (modeNames != null && modeNames.length > 0) {
            for (int i = 0; i < modeNames.length; i++) {
                applyListModeFlag(modeNames[i]);
            }
        }
        if (isSlideShowItemMode()) {
            slideViewParams.setShowText(true);
        } else {
            slideViewParams.setShowText(false);
        }
    }

    /**
     * 'slideLoading' and unknown names are accepted and add no flag.
     */
    private void applyListModeFlag(String mode) {
        int flag;
        if ("normal".equals(mode)) {
            flag = LIST_MODE_NORMAL;
        } else if ("leftSlideShowItem".equals(mode)) {
            flag = LIST_MODE_LEFT_SLIDE_SHOW_ITEM;
        } else if ("longPressEditMode".equals(mode)) {
            flag = LIST_MODE_LONG_PRESS_EDIT_MODE;
        } else if ("rightSlide".equals(mode)) {
            flag = LIST_MODE_RIGHT_SLIDE;
        } else if ("splitSlideView".equals(mode)) {
            flag = LIST_MODE_SPLIT_SLIDE_VIEW;
        } else if ("reserveLongPress".equals(mode)) {
            flag = LIST_MODE_RESERVE_LONG_PRESS;
        } else if ("longPressFloatMenu".equals(mode)) {
            flag = LIST_MODE_LONG_PRESS_FLOAT_MENU;
        } else if ("slideLoading".equals(mode)) {
            // accepted, but sets no flag
            return;
        } else {
            return;
        }
        listItemMode |= flag;
    }

    /**
     * listItemMode is zero when leftSpaceWidth is first computed, so it starts at 0 until
     * setListItemMode recomputes it. The list's selector moves into slideViewParams and the list
     * itself gets a transparent one, its divider height is set to zero with the drawable kept for
     * the rows, and over-scroll is turned off.
     */
    private void initFromAttributes(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        this.context = context;
        divider = getDivider();
        getDividerHeight();
        slideViewParams = new SlideView.SlideViewParams(context);
        listItemMode = 0;
        setDividerHeight(0);
        int leftSpaceWidth = isRightSlideMode()
                ? this.context.getResources().getDimensionPixelSize(R.dimen.listview_x_left_space_width) : 0;
        slideViewParams.setLeftSpaceWidth(leftSpaceWidth);
        slideViewParams.setBgColor(itemBackgroundColor, itemPressedColor);
        slideViewParams.setSelector(getSelector());
        setSelector(android.R.color.transparent);
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
        setHeaderDividersEnabled(false);
        setFocusableInTouchMode(true);
        setItemsCanFocus(true);
        setOverScrollMode(OVER_SCROLL_NEVER);
        CommonUtils.isThemedResources(context);
        editBarLayoutId = R.layout.listview_x_edit_bar;
        int slideViewLayoutRes = R.layout.slide_view_merge;
        checkRegionWidth = context.getResources().getDimensionPixelSize(R.dimen.listview_x_check_valid_region_width);
        slideViewParams.setLeftSlideThreshHold(
                context.getResources().getDimensionPixelSize(R.dimen.listview_x_left_slide_threshold));
        slideViewParams.setRightSlideThreshHold(
                context.getResources().getDimensionPixelSize(R.dimen.listview_x_right_slide_threshold));
        slideViewParams.setLayoutResource(slideViewLayoutRes);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListViewX,
                defStyleAttr, defStyleRes);
        // The mode string comes from the android:category attribute.
        parseListMode(a.getString(R.styleable.ListViewX_android_category));
        // The padding attributes feed the per-row extra paddings, preferring start and end over
        // left and right; -1 means absent.
        if ((extraPaddingStart = a.getDimensionPixelSize(R.styleable.ListViewX_android_paddingStart, -1)) < 0) {
            extraPaddingStart = a.getDimensionPixelSize(R.styleable.ListViewX_android_paddingLeft, -1);
        }
        if ((extraPaddingEnd = a.getDimensionPixelSize(R.styleable.ListViewX_android_paddingEnd, -1)) < 0) {
            extraPaddingEnd = a.getDimensionPixelSize(R.styleable.ListViewX_android_paddingRight, -1);
        }
        a.recycle();

        TypedArray themeArray = context.obtainStyledAttributes(attrs, R.styleable.Theme_Zui,
                defStyleAttr, defStyleRes);
        // isHorizontal is read from the Theme_Zui styleable against the same attributes and
        // styles.
        horizontal = themeArray.getBoolean(R.styleable.Theme_Zui_isHorizontal, false);
        themeArray.recycle();
    }

    /**
     * Edit mode callbacks; the boolean arrays passed are the list's checkedItems field itself,
     * indexed by item position.
     */
    public interface OnEditModeStateListener {

        void onPrepareEditMode(ListView listView, boolean[] checkedItems);

        String getCustomizedTitle(ListView listView, int position);

        void onExitEditMode(ListView listView, boolean[] checkedItems);

        void onItemCheckedChanged(ListView listView, int position, long id, boolean checked);

        void onMultiItemCheckedChanged(ListView listView, boolean[] checkedItems);

        void prepareCustomizedTitle(ListView listView, View titleView);
    }

    /**
     * position is the item position recorded in menuPosition when the menu opened.
     */
    public interface OnFloatMenuOnClickListener {
        void onClick(DialogInterface dialog, int which, int position);
    }

    public interface OnFloatMenuShowListener {
        void onShow(DialogInterface dialog, boolean show, int position);
    }

    /**
     * onSlide receives the row's content view, or null when a slide-out click closed the row, with
     * touchedPosition and one of these statuses.
     */
    public interface OnSlideListener {
        int SLIDE_STATUS_OFF = 0;
        int SLIDE_STATUS_START_SCROLL = 1;
        int SLIDE_STATUS_ON = 2;

        void onSlide(View view, int position, int status);
    }

    public interface OnSlideLoadingStateListener {
        void onSlideLoadingState(View swipeRefreshListView, int newState);
    }

    public interface OnSlideOutItemClickListener {
        void onSlideOutItemClick(View view, int position, long id);
    }

    /**
     * Delegates data queries to the client adapter, answering as an empty adapter when it is null,
     * and turns each row into a SlideView or, in split mode, a SlideViewLayout; observers register
     * on the client adapter, so its data changes reach ListView directly.
     */
    public class XAdapter implements ListAdapter {
        private ListAdapter wrapped = null;

        public XAdapter(ListAdapter baseAdapter) {
            wrapped = baseAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return wrapped == null ? false : wrapped.areAllItemsEnabled();
        }

        @Override
        public int getCount() {
            return wrapped == null ? 0 : wrapped.getCount();
        }

        @Override
        public Object getItem(int position) {
            return wrapped == null ? null : wrapped.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return wrapped == null ? 0 : wrapped.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return wrapped == null ? 0 : wrapped.getItemViewType(position);
        }

        public ListAdapter getOriginAdapter() {
            return wrapped;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (wrapped == null) {
                return null;
            } else if (isSplitSlideMode()) {
                return getWrappedItemView(position, convertView, parent);
            } else {
                return getSlideItemView(position, convertView, parent);
            }
        }

        /**
         * A recycled row keeps its SlideView and rebinds only the content through the client
         * adapter, clearing its check outside edit mode; a new row wraps the client's view. Both
         * paths then set check box visibility for the current mode and sync the check state.
         */
        private View getSlideItemView(int position, View convertView, ViewGroup parent) {
            SlideView itemView = (SlideView) convertView;
            View contentView;
            if (itemView == null) {
                View contentView2 = wrapped.getView(position, itemView, parent);
                itemView = wrapInSlideView(contentView2, position);
            } else {
                contentView = itemView.getContentView();
                if (!editMode) {
                    itemView.setViewChecked(false);
                }
                if (contentView != null) {
                    itemView.setContentView(wrapped.getView(position, contentView, parent));
                    itemView.requestLayout();
                }
                updateDivider(position, itemView);
            }

            itemView.showCheckItem(editMode);
            refreshViewChecked(itemView, position);

            return itemView;
        }

        @Override
        public int getViewTypeCount() {
            return wrapped == null ? 1 : wrapped.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds() {
            return wrapped == null ? false : wrapped.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return wrapped == null ? true : wrapped.isEmpty();
        }

        @Override
        public boolean isEnabled(int position) {
            return wrapped == null ? false : wrapped.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            if (wrapped != null) {
                wrapped.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (wrapped != null) {
                wrapped.unregisterDataSetObserver(observer);
            }
        }

        /**
         * No divider when dividers are hidden, on the last item when footer dividers are disabled,
         * or when this item or the next one is disabled; otherwise the list's stored divider. With
         * items 0 to 4 and item 3 disabled, items 2 and 3 get none.
         */
        private void updateDivider(int position, SlideView itemView) {
            Drawable divider = null;
            if (!dividerHidden) {
                int count = getCount();
                divider = (count > 0 && position == count - 1 && !areFooterDividersEnabled()) ? null
                        : (!isEnabled(position) || (position + 1 < count && !isEnabled(position + 1))) ? null
                        : ListViewX.this.divider;
            }
            itemView.setDivider(divider);
        }

        /**
         * Connects the row's slide, slide-out click and press callbacks to the list, stores its
         * position, sets its divider, and applies any extra start and end padding.
         */
        private SlideView wrapInSlideView(View contentView, int position) {
            SlideView itemView = new SlideView(context, null, slideViewParams);
            itemView.setContentView(contentView);
            // set click callback interface
            itemView.setOnSlideOutItemClickListener(ListViewX.this);
            // set slide callback interface
            itemView.setOnSlideListener(ListViewX.this);
            // onPressed;
            itemView.setOnViewPressedistener(ListViewX.this);

            itemView.setViewPosition(position);
            itemView.setDivider(ListViewX.this.divider);

            updateDivider(position, itemView);

            if (extraPaddingStart > 0 || extraPaddingEnd > 0) {
                itemView.setPadding(
                        extraPaddingStart > 0 ? extraPaddingStart : itemView.getPaddingStart(),
                        itemView.getPaddingTop(),
                        extraPaddingEnd > 0 ? extraPaddingEnd : itemView.getPaddingEnd(),
                        itemView.getPaddingBottom());
            }

            return itemView;
        }

        /**
         * A view tagged FIX_ITEM_FLAG is taken out of the content and added to the layout's fixed
         * part before the content is wrapped. Both new and recycled layouts get a new SlideView
         * around the content on every bind.
         */
        private View getWrappedItemView(int position, View convertView, ViewGroup parent) {
            SlideViewLayout slideViewLayout = (SlideViewLayout) convertView;

            SlideView sv = null;
            if (slideViewLayout == null) {
                View contentView = wrapped.getView(position, convertView, parent);
                slideViewLayout = new SlideViewLayout(context);
                slideViewLayout.setMainView(contentView);
                // Add fixed view
                View fixedView = contentView.findViewWithTag(FIX_ITEM_FLAG);
                if (fixedView != null) {
                    ((ViewGroup) contentView).removeView(fixedView);
                    slideViewLayout.addFixedView(fixedView);
                }
                sv = wrapInSlideView(contentView, position);
                slideViewLayout.setSlideView(sv);
            } else {
                View mainView = slideViewLayout.getMainView();
                if (mainView != null) {
                    View contentView = wrapped.getView(position, mainView, parent);
                    // Add fixed view
                    View fixedView = contentView.findViewWithTag(FIX_ITEM_FLAG);
                    if (fixedView != null) {
                        ((ViewGroup) contentView).removeView(fixedView);
                        slideViewLayout.addFixedView(fixedView);
                    }
                    sv = wrapInSlideView(contentView, position);
                    slideViewLayout.setSlideView(sv);
                }
            }

            sv.showCheckItem(editMode);
            refreshViewChecked(sv, position);

            return slideViewLayout;
        }
    }
}
