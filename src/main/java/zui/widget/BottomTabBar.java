/*
 * Lays out BottomBarItem children in equal horizontal slots, draws an optional top divider and
 * tracks one selected item by its view id. Added children pass through ChildChangeListener, which
 * gives them ids and listeners and appends a hit rectangle to mChildrenRectList. onLayout fills
 * those rectangles, and dispatchTouchEvent uses them to hand each touch straight to the item whose
 * widened slot contains it. Selection from keys, items or setSelection ends in setFocusedId, which
 * notifies OnSelectionChangeListener, and isUpdating mutes item callbacks while the old item is
 * unfocused.
 */
package zui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import zui.platform.R;
import zui.util.CommonUtils;

public class BottomTabBar extends LinearLayout {

	/**
	 * Sentinel meaning no selection or no pressed child; it is also what indexOfChildAt returns on
	 * a miss.
	 */
	public static final int INVALID_ID = -1;

	private ChildChangeListener childChangeListener;

	private BottomBarItem.OnSelectedListener itemSelectedListener;

	protected OnSelectionChangeListener mOnSelectionChangeListener;

	/**
	 * Holds a view id, not a child index, so selection survives reordering and is looked up with
	 * findViewById.
	 */
	private int selectedId = INVALID_ID;

	/**
	 * Set while the previously selected item is unfocused, so ItemSelectedListener ignores any
	 * onSelected callback raised during that step instead of recursing.
	 */
	private boolean isUpdating = false;

	/**
	 * One hit rectangle per child, kept equal in count to the children by ChildChangeListener
	 * (append on add, drop the last on remove) and rewritten for every child in onLayout.
	 */
	protected List<Rect> mChildrenRectList = new ArrayList<Rect>();

	/**
	 * Index of the child currently fed touch events, so that moving into another slot cancels the
	 * earlier press; it is not cleared after a gesture.
	 */
	private int pressedIndex = INVALID_ID;

	protected final Rect mBorderRect = new Rect();

	/**
	 * Inset in pixels on both sides, used by layout, hit rectangles and the touch-area test;
	 * initialize() overwrites the value read from the style attribute.
	 */
	private int horizontalMargin = 0;

	private boolean pushAnimationEnabled = true;

	// background divider
	protected int mDividerHeight = 0;
	/**
	 * Painted across the top strip whose height mDividerHeight is taken from its intrinsic height
	 * in setTopDivider.
	 */
	private Drawable topDivider;
	/**
	 * Used as the top divider only on pad products when the style gives none.
	 */
	private Drawable defaultDivider;

	/**
	 * Scratch rectangles reused in onLayout: the slot rectangle, then the child rectangle centred
	 * inside it.
	 */
	protected final Rect mTmpContainerRect = new Rect();
	protected final Rect mTmpChildRect = new Rect();

	/**
	 * Reset to 0 on each onMeasure; onLayout subtracts them from the slot space and shifts slots
	 * right by mLeftWidth.
	 */
	protected int mLeftWidth;
	protected int mRightWidth;

	private ColorStateList itemTextColor;

	/**
	 * -1 when the attribute is absent; any positive value replaces the children's height in
	 * onMeasure.
	 */
	private int tabBarHeight;

	/**
	 * Extra inset past the margin beyond which a MOVE counts as leaving the touch area.
	 */
	private int touchPadding;

	/**
	 * Read from the theme's isHorizontal flag; selects which margin dimension
	 * updateHorizontalMargin uses.
	 */
	private boolean horizontal;

	private int itemTextDisabledColor;

	public BottomTabBar(Context context) {
		this(context, null);
	}

	public BottomTabBar(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.bottomTabBarStyle);
	}

	public BottomTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	/**
	 * Reads background, divider, text colour and height from the BottomTabBar style, then the
	 * theme flag, and calls initialize() last because the margin it computes depends on
	 * horizontal.
	 */
	public BottomTabBar(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.BottomTabBar, defStyleAttr, defStyleRes);
		setBackgroundColor(a.getColor(
				R.styleable.BottomTabBar_android_colorBackground, getResources()
						.getColor(R.color.bottom_tabbar_background)));
		topDivider = a
				.getDrawable(R.styleable.BottomTabBar_android_divider);

		defaultDivider = getResources().getDrawable(
				R.drawable.bottom_toolbar_divider);

		if (topDivider == null) {
			// Pad 底导的默认分割线
			if (CommonUtils.isPadProduct()) {
				topDivider = defaultDivider;
				setTopDivider(topDivider);
			}
		} else {
			setTopDivider(topDivider);
		}

		itemTextColor = a
				.getColorStateList(R.styleable.BottomTabBar_android_textColor);
		if (itemTextColor == null) {
			itemTextColor = getResources().getColorStateList(
					R.color.bottom_tabbar_text_color);
		}

		tabBarHeight = a.getDimensionPixelSize(
				R.styleable.BottomTabBar_android_height, -1);

		touchPadding = getResources().getDimensionPixelSize(
				R.dimen.bottom_bar_tab_bar_horizontal_touchPadding);

		horizontalMargin = a.getDimensionPixelSize(
				R.styleable.BottomTabBar_android_layout_margin, 0);
		a.recycle();

		// Second styled read with defStyleRes 0, only for the theme-level isHorizontal flag.
		a = context.obtainStyledAttributes(attrs, R.styleable.Theme_Zui,
				defStyleAttr, 0);
		horizontal = a.getBoolean(R.styleable.Theme_Zui_isHorizontal, false);
		a.recycle();
		
		itemTextDisabledColor = getResources().getColor(R.color.bottom_tabbar_item_text_disabled);

		initialize();
	}

	/**
	 * Linear scan returning the first rectangle that contains the point; GONE children have empty
	 * rectangles and never match, and since Rect.contains excludes the right edge, x equal to one
	 * slot's right edge belongs to the next slot.
	 */
	private int indexOfChildAt(float x, float y) {
		for (int i = 0; i < mChildrenRectList.size(); i++) {
			if (mChildrenRectList.get(i).contains((int) x, (int) y)) {
				return i;
			}
		}
		return INVALID_ID;
	}

	/**
	 * Cancels the press on the remembered child without clearing pressedIndex.
	 */
	private void resetPressedItem() {
		if (pressedIndex == INVALID_ID) {
			return;
		}
		View child = getChildAt(pressedIndex);
		if (child != null && child instanceof BottomBarItem) {
			BottomBarItem item = (BottomBarItem) child;
			item.cancelPress();
		}
	}

	/**
	 * Searches the whole subtree by id; ids that are not BottomBarItem views are ignored.
	 */
	private void setItemFocused(int itemId, boolean focused) {
		View item = findViewById(itemId);
		if (item != null) {
			if (item instanceof BottomBarItem) {
				((BottomBarItem) item).setFocused(focused);
			}
		}
	}

	private void drawTopDivider(Canvas canvas) {
		if (topDivider != null) {
			topDivider.setBounds(getLeft(), 0, getRight(), mDividerHeight);
			topDivider.draw(canvas);
		}
	}

	/**
	 * change visibility with animation
	 * 
	 * @param visible
	 *            target visibility
	 */
	private void startVisibilityAnimation(boolean visible) {
		if (!pushAnimationEnabled) {
			return;
		}

		clearAnimation();

		Animation anim = null;
		if (visible) {
			anim = AnimationUtils.loadAnimation(getContext(), R.anim.push_up_in);
		} else {
			anim = AnimationUtils.loadAnimation(getContext(),
					R.anim.push_down_out);
		}

		// The duration always becomes the platform medium animation time, whatever the animation
		// resource declares.
		anim.setDuration(getContext().getResources().getInteger(
				android.R.integer.config_mediumAnimTime));
		startAnimation(anim);
	}

	private void initialize() {
		updateHorizontalMargin();

		setOrientation(LinearLayout.HORIZONTAL);
		childChangeListener = new ChildChangeListener();
		itemSelectedListener = new ItemSelectedListener();

		// Calls super because the overridden setOnHierarchyChangeListener only stores a delegate;
		// the internal listener must stay installed.
		super.setOnHierarchyChangeListener(childChangeListener);
	}

	private void updateHorizontalMargin() {
		horizontalMargin = horizontal ? getResources()
				.getDimensionPixelSize(
						R.dimen.bottom_bar_tab_bar_margin_horizontal) : getResources()
				.getDimensionPixelSize(
						R.dimen.bottom_bar_tool_bar_horizontal_margin);
	}

	private void applyItemColors() {
		final int count = getChildCount();
		for (int i=0; i < count; i++) {
			final View child = getChildAt(i);
			if (child instanceof BottomBarItem) {
				final BottomBarItem item = (BottomBarItem) child;
				item.setTextColor(itemTextColor);
				item.setTextDisabledColor(itemTextDisabledColor);
			}

		}
	}

	/**
	 * Only records the id and notifies; focusing or unfocusing the item views is left to callers.
	 */
	private void setFocusedId(int id) {
		selectedId = id;
		if (mOnSelectionChangeListener != null) {
			mOnSelectionChangeListener.onSelectionChanged(this, selectedId);
		}
	}

	@Override
	public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
		// An item added already selected takes over the selection. Its id is still NO_ID here if
		// it had none, which equals INVALID_ID, because onChildViewAdded assigns ids during
		// super.addView.
		if (child instanceof BottomBarItem) {
			BottomBarItem item = (BottomBarItem) child;
			if (item.isSelected()) {
				isUpdating = true;
				if (selectedId != INVALID_ID) {
					setItemFocused(selectedId, false);
				}
				isUpdating = false;
				setFocusedId(item.getId());
			}
		}
		
		super.addView(child, index, params);
	}
	
	public void clearSelection() {
		setSelection(INVALID_ID);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Lets the focused child handle the key first. On key-up of centre, space or enter it
		// selects the focused view, using the parent's id when focus sits on an item's inner
		// container.
		boolean handled = super.dispatchKeyEvent(event);
		if (event.getAction() == KeyEvent.ACTION_UP) {
			int i = event.getKeyCode();
			if (i == KeyEvent.KEYCODE_DPAD_CENTER || i == KeyEvent.KEYCODE_SPACE
					|| i == KeyEvent.KEYCODE_ENTER) {
				View currFocusView = findFocus();
				if (currFocusView != null) {
					int id = currFocusView.getId();
					setSelection(id == R.id.bottombar_item_container ? ((View) currFocusView
							.getParent()).getId() : id);
				}
			}
		}
		return handled;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Cancel, outside or a move past the inset area cancels the current press and consumes the
		// event.
		if (isMovingOutTouchArea(ev)) {
			resetPressedItem();
			return true;
		} else {
			final int index = indexOfChildAt(ev.getX(), ev.getY());
			View child = null;
			if (index != INVALID_ID) {
				child = getChildAt(index);
			}
			// The event goes straight to the item with its widened hit rectangle, skipping normal
			// child dispatch, and is always consumed.
			if (child != null && child instanceof BottomBarItem) {
				if (index != pressedIndex) {
					// 切换item, 取消前一个按下状态
					resetPressedItem();
				}
				BottomBarItem item = (BottomBarItem) child;
				item.handleTouch(child, ev, mChildrenRectList.get(index));
				pressedIndex = index;
				return true;
			} else {
				// Points in no slot, or over a non-item child, fall back to normal dispatch.
				return super.dispatchTouchEvent(ev);
			}
		}
	}

	public void enablePushAnimation(boolean enable) {
		pushAnimationEnabled = enable;
	}

	public BottomBarItem findItemById(int id) {
		View item = null;
		for (int i = 0; i < getChildCount(); i++) {
			item = getChildAt(i);
			if (item != null && item instanceof BottomBarItem
					&& item.getId() == id) {
				return (BottomBarItem) item;
			}
		}
		return null;
	}

	public int getSelectedItemId() {
		return selectedId;
	};

	/**
	 * Example: visible width 1080, touchPadding 10, horizontalMargin 20. A MOVE with x from 30 to
	 * 1050 stays inside, while x = 25 returns true. Actions other than move, cancel and outside
	 * return false.
	 */
	protected boolean isMovingOutTouchArea(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			return true;
		case MotionEvent.ACTION_MOVE:
			getLocalVisibleRect(mBorderRect);
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			boolean flag = mBorderRect.contains(x, y);
			if (flag && x >= mBorderRect.left + touchPadding + horizontalMargin
					&& x <= mBorderRect.right - touchPadding - horizontalMargin) {
				break;
			}
			return true;
		default:
			break;
		}
		return false;
	}

	@Override
	public void setVisibility(int visibility) {
		// Animates only on a real change, and starts the animation before the visibility is
		// applied.
		if (getVisibility() != visibility) {
			startVisibilityAnimation(visibility == View.VISIBLE);
			super.setVisibility(visibility);
		}
	}

	/**
	 * BottomTabBar 锁定指的是在菜单按键中使用的禁止点击
	 */
	public void lockTabBar(boolean lock) {
		// Only enables or disables selection on each item; selectedId is left unchanged.
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			if (view != null && view instanceof BottomBarItem) {
				((BottomBarItem) view).enableSelect(!lock);
			}
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Picks the margin by current screen orientation rather than the theme flag used at
		// construction.
		horizontalMargin = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? getResources()
				.getDimensionPixelSize(
						R.dimen.bottom_bar_tab_bar_margin_horizontal) : getResources()
				.getDimensionPixelSize(
						R.dimen.bottom_bar_tool_bar_horizontal_margin);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawTopDivider(canvas);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		applyItemColors();
		if (selectedId != INVALID_ID) {
			isUpdating = true;
			setItemFocused(selectedId, true);
			isUpdating = false;
			setFocusedId(selectedId);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Loop through all of the children, and set their
		// parameters accordingly.
		final int childCount = getChildCount();
		int paddingL = getPaddingLeft();
		int childRight = r - l - getPaddingRight();
		int childTop = 0;
		// Space available is width minus left; right padding
		int space = childRight - (paddingL + mLeftWidth) - horizontalMargin - mRightWidth - horizontalMargin;

		int visiableChildCount = 0;
		for (int i = 0; i < childCount; ++i) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				visiableChildCount++;
			}
		}

		// With 4 visible children and space 1040, each slot is 260 wide; integer division drops
		// any remainder at the right.
		int itemSpace = visiableChildCount > 0 ? space / visiableChildCount : 0;
		
		// Hit slots span the full height and width minus the margins, ignoring padding and child
		// margins. With l = 0 and 4 visible children, inactiveWidth = 260 and child k's rectangle
		// runs from 20 + 260k to 20 + 260(k+1).
		int inactiveWidth = visiableChildCount > 0 ? (r - l - 2 * horizontalMargin)
				/ visiableChildCount : 0;

		final int parentTop = getPaddingTop() + mDividerHeight;
		final int height = b - t - getPaddingBottom();
		for (int i = 0, visiableChildIndex = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			// Emptied first so GONE children keep an empty rectangle that indexOfChildAt never
			// matches.
			final Rect hitRect = mChildrenRectList.get(i);
			hitRect.set(0, 0, 0, 0);

			if (child.getVisibility() != GONE) {
				final LayoutParams lp = (LayoutParams) child
						.getLayoutParams();
				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();

				mTmpContainerRect.left = paddingL
						+ itemSpace * visiableChildIndex
						+ lp.leftMargin + mLeftWidth + horizontalMargin;
				mTmpContainerRect.right = paddingL
						+ itemSpace * (visiableChildIndex + 1) - lp.rightMargin
						+ mLeftWidth + horizontalMargin;
				mTmpContainerRect.top = childTop + parentTop + lp.topMargin;
				mTmpContainerRect.bottom = childTop + height - lp.bottomMargin;

				// 扩大点击区域为上下左右相邻的 区域，同时间隔的部分等分给左右两侧的 区域
				hitRect.set(l + horizontalMargin + visiableChildIndex
						* inactiveWidth, 0, l + horizontalMargin
						+ inactiveWidth * (visiableChildIndex + 1), b - t);

				visiableChildIndex++;

				// Centres the measured child in its slot; a child larger than the slot overflows
				// evenly on both sides.
				Gravity.apply(Gravity.CENTER, childWidth, childHeight,
						mTmpContainerRect, mTmpChildRect);

				child.layout(mTmpChildRect.left, mTmpChildRect.top,
						mTmpChildRect.right, mTmpChildRect.bottom);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is the tallest child plus margins plus the divider, unless tabBarHeight overrides
		// it; width is the widest single child, since slots are shared equally at layout.
		final int count = getChildCount();

		// Measure first to find our maximum child width.
		mLeftWidth = 0;
		mRightWidth = 0;
		int maxChildWidth = 0;
		int maxChildHeight = 0;
		int childState = 0;

		View child;

		for (int i = 0; i < count; ++i) {
			child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				measureChildWithMargins(child, widthMeasureSpec, 0,
						heightMeasureSpec, 0);
				final LayoutParams lp = (LayoutParams) child
						.getLayoutParams();
				maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth()
						+ lp.leftMargin + lp.rightMargin);
				maxChildHeight = Math.max(maxChildHeight,
						child.getMeasuredHeight() + lp.topMargin
								+ lp.bottomMargin
								+ mDividerHeight);
				childState = combineMeasuredStates(childState,
						child.getMeasuredState());
			}
		}

		maxChildWidth += mLeftWidth + mRightWidth;

		maxChildHeight = Math.max(maxChildHeight, getSuggestedMinimumHeight());

		// view group height use tabBarHeight property, not child View height
		maxChildHeight = tabBarHeight > 0 ? tabBarHeight : maxChildHeight;

		setMeasuredDimension(
				resolveSizeAndState(
						Math.max(maxChildWidth, getSuggestedMinimumWidth()),
						widthMeasureSpec, childState),
				resolveSizeAndState(maxChildHeight, heightMeasureSpec,
						childState << MEASURED_HEIGHT_STATE_SHIFT));

	}

	/**
	 * Removes only the first item with that id; selectedId is not cleared if it was the removed
	 * item.
	 */
	public void removeItemById(int id) {
		View item = null;
		for (int i = 0; i < getChildCount(); i++) {
			item = getChildAt(i);
			if (item != null && item instanceof BottomBarItem
					&& item.getId() == id) {
				removeViewAt(i);
				break;
			}
		}
	}
	
	protected void setChildOnSelectedChangeListener(
			BottomBarItem.OnSelectedListener listener) {
		this.itemSelectedListener = listener;
	}

	@Override
	public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
		// Stores the caller's listener as a delegate, so child wiring and hit-rectangle
		// bookkeeping keep running.
		childChangeListener.delegate = listener;
	}

	public void setOnSelectoinChangeListener(OnSelectionChangeListener listener) {
		mOnSelectionChangeListener = listener;
	}

	/**
	 * INVALID_ID always passes and clears the selection; re-selecting the current id does nothing.
	 * Example: selectedId 5, setSelection(7) unfocuses 5, focuses 7 and reports 7.
	 */
	public void setSelection(int id) {
		if (id == INVALID_ID || id != selectedId) {
			if (selectedId != INVALID_ID) {
				setItemFocused(selectedId, false);
			}
			if (id != INVALID_ID) {
				setItemFocused(id, true);
			}
			setFocusedId(id);
		}
	}

	public void setTopDivider(Drawable dv) {
		topDivider = dv;
		mDividerHeight = (dv != null) ? dv.getIntrinsicHeight() : 0;
	}

	public interface OnSelectionChangeListener {
		void onSelectionChanged(BottomTabBar parent, int selectedId);
	}

	/**
	 * Wires each added item and keeps mChildrenRectList the same size as the child list,
	 * forwarding events to any delegate.
	 */
	private class ChildChangeListener implements
			android.view.ViewGroup.OnHierarchyChangeListener {
		private android.view.ViewGroup.OnHierarchyChangeListener delegate;

		@Override
		public void onChildViewAdded(View parent, View child) {
			if (parent == BottomTabBar.this && child instanceof BottomBarItem) {
				int id = child.getId();
				// Generates an id so selection, lookup and removal by id work for items declared
				// without one.
				if (id == View.NO_ID) {
					id = View.generateViewId();
					child.setId(id);
				}
				final BottomBarItem item = (BottomBarItem) child;
				item.setOnSelectedListener(itemSelectedListener);
				// Replaces any click listener set before adding; a click reports the stored
				// selectedId, not necessarily the clicked item's id.
				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mOnSelectionChangeListener != null) {
							mOnSelectionChangeListener.onSelectionChanged(
									BottomTabBar.this, (int) selectedId);
						}
					}
				});
				if (child.isFocused()) {
					setFocusedId(id);
				}
			}
			if (delegate != null) {
				delegate.onChildViewAdded(parent, child);
			}

			// Appended for every child, item or not, so the list size tracks getChildCount().
			Rect rect = new Rect();
			mChildrenRectList.add(rect);
		}

		@Override
		public void onChildViewRemoved(View parent, View child) {
			if (parent == BottomTabBar.this && child instanceof BottomBarItem) {
				((BottomBarItem) child).setOnSelectedListener(null);
			}

			if (delegate != null) {
				delegate.onChildViewRemoved(parent, child);
			}

			// Drops the last entry rather than the removed child's; the contents are rebuilt on
			// the next layout anyway.
			if (mChildrenRectList.size() > 0) mChildrenRectList.remove(mChildrenRectList.size() - 1);
		}
	}

	private class ItemSelectedListener implements BottomBarItem.OnSelectedListener {

		@Override
		public void onSelected(BottomBarItem item, boolean selected) {
			// Ignores callbacks raised while another selection change is unfocusing the old item.
			if (isUpdating) {
				return;
			}
			isUpdating = true;
			if (selectedId != INVALID_ID) {
				setItemFocused(selectedId, false);
			}
			isUpdating = false;

			int childId = item.getId();
			// Any callback unfocuses the old item, but selectedId changes only on a selected
			// event; a deselect leaves it pointing at the unfocused item.
			if (selected) {
				setFocusedId(childId);
			}

		}

	}

}
