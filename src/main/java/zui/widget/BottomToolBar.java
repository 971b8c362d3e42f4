/*
 * Lays out a bottom bar of selectable items in equal-width slots and folds any overflow into an
 * extra "more" item that opens a dialog list. refreshMoreItem counts the visible children and
 * inserts the more item where the count reaches the limit. It then copies the text, child index
 * and id of each later visible child into menuItems, the same list that the dialog's MenuAdapter
 * reads. onLayout puts the leading items into slots and pushes the rest off screen. A pick on the
 * bar goes through ItemSelectedListener and a pick in the dialog goes through its item click
 * handler; both report the chosen child id to mOnSelectionChangeListener.
 */
package zui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zui.app.ActionDialog;
import zui.platform.R;

public class BottomToolBar extends BottomTabBar {
    private ActionDialog popMenu;
    private int screenWidth;
    private int horizontalMargin = 0;
    /**
     * Slot limit counting the more item: the styled column count plus one.
     */
    private int maxItemCount;
    /**
     * Count of non-GONE children, rewritten as a side effect of every getMoreItemPosition call.
     */
    private int visibleItemCount;
    private ColorStateList textColor;
    private int popupLayoutRes;
    private BottomBarItem.OnSelectedListener selectedListener;
    private boolean hasMoreItem = false;
    /**
     * One map per overflow child, with keys text, itemIndex (the child index at refresh time) and
     * itemId (the child id as a Long); MenuAdapter holds this same list object, so clearing or
     * filling it changes what the dialog shows.
     */
    private final ArrayList<Map<String, Object>> menuItems = new ArrayList<>();
    private ListView popMenuList = null;
    /**
     * The inflated more item while overflow exists, otherwise null; it is found among the children
     * by its id.
     */
    private View moreItemView = null;
    private final LinearLayout.LayoutParams moreItemParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private int disabledTextColor;
    private boolean horizontal;

    public BottomToolBar(Context context) {
        this(context, null);
    }

    public BottomToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.bottomToolBarStyle);
    }

    public BottomToolBar(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public BottomToolBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.BottomToolBar,
                defStyle, defStyleRes);
        setBackgroundColor(style.getColor(R.styleable.BottomToolBar_android_colorBackground,
                getResources().getColor(R.color.bottom_toolbar_background)));
        // The column count is read as a float and truncated, then one is added so the more item
        // gets its own slot; a count of 4 gives a limit of 5.
        maxItemCount = (int) style.getFloat(R.styleable.BottomToolBar_android_columnCount,
                getResources().getInteger(R.integer.bottom_bar_tool_bar_item_max_count)) + 1;
        Log.d("BottomToolBar", "mItemMaxCount=" + maxItemCount);
        textColor = style.getColorStateList(R.styleable.BottomToolBar_android_textColor);
        if (textColor == null) {
            textColor = getResources().getColorStateList(R.color.bottom_toolbar_text_color);
        }
        popupLayoutRes = style.getResourceId(R.styleable.BottomToolBar_android_layout,
                R.layout.bottom_toolbar_menu_popup);
        // initialize() below replaces this value with a dimension picked by the horizontal theme
        // flag.
        horizontalMargin = style.getDimensionPixelSize(R.styleable.BottomToolBar_android_layout_margin, 0);
        style.recycle();

        style = context.obtainStyledAttributes(attrs, R.styleable.Theme_Zui, defStyle, 0);
        horizontal = style.getBoolean(R.styleable.Theme_Zui_isHorizontal, false);
        style.recycle();
        disabledTextColor = getResources().getColor(R.color.bottom_toolbar_item_text_disabled);
        initialize();
    }

    private int getItemIndex(int position) {
        return (Integer) menuItems.get(position).get("itemIndex");
    }

    /**
     * The inflated popup view is cast to ListView, so the popup layout's root must be one. The id
     * passed to the click handler comes from MenuAdapter.getItemId, which is the original bar
     * child's id, so findViewById locates that child. A disabled child leaves the dialog open and
     * reports nothing; otherwise the dialog closes before the listener gets the id.
     */
    private void initPopMenuList(View view) {
        popMenuList = (ListView) view;
        popMenuList.setFocusable(true);
        popMenuList.setFocusableInTouchMode(true);
        popMenuList.setAdapter(new MenuAdapter(menuItems));
        popMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OnSelectionChangeListener listener;
                int itemId = (int) id;
                Log.v("BottomToolBar", "onItemClick:id is " + itemId);
                View oldItemView = findViewById(itemId);
                //如果该菜单项是Disabled状态，则不执行菜单选项处理逻辑
                if (oldItemView != null && !oldItemView.isEnabled()) {
                    return;
                }
                closePopMenu();
                listener = mOnSelectionChangeListener;
                if (listener != null && oldItemView != null) {
                    listener.onSelectionChanged(BottomToolBar.this, oldItemView.getId());
                }
            }
        });
    }

    /**
     * Returns null for a child that is not a BottomBarItem or has no text.
     */
    private String getItemText(View child) {
        CharSequence charSequence;
        String text = null;
        if (child instanceof BottomBarItem) {
            charSequence = ((BottomBarItem) child).getText();
            if (charSequence != null)
                text = charSequence.toString();
        }
        return text;
    }

    private void initialize() {
        Log.d("BottomToolBar", "enter init()");
        selectedListener = new ItemSelectedListener();
        setChildOnSelectedChangeListener(selectedListener);
        updateHorizontalMargin();
    }

    /**
     * screenWidth is the display width; onLayout uses it as the slot width for overflow children,
     * so each one lands at least a full screen to the right of the bar's left edge.
     */
    private void updateHorizontalMargin() {
        horizontalMargin = horizontal? getResources().getDimensionPixelSize(R.dimen.bottom_bar_tab_bar_margin_horizontal)
                : getResources().getDimensionPixelSize(R.dimen.bottom_bar_tool_bar_horizontal_margin);
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
    }

    /**
     * Covers every BottomBarItem child, including the more item, so it has to run after
     * refreshMoreItem has inflated a fresh more item.
     */
    private void applyItemColors() {
        View child;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            if (child instanceof BottomBarItem) {
                ((BottomBarItem) child).setTextColor(textColor);
                ((BottomBarItem) child).setTextDisabledColor(disabledTextColor);
            }
        }
    }

    private void createPopMenu() {
        View view = LayoutInflater.from(getContext())
                .inflate(popupLayoutRes, this, false);
        ActionDialog.Builder builder = new ActionDialog.Builder(getContext());
        // Cancel goes through closePopMenu, which also drops the dialog so the next opening builds
        // a new one.
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closePopMenu();
                    }
                });
        popMenu = builder.setView(view).create();
        initPopMenuList(view);
    }

    /**
     * Matches the child by the more item's id and clears the reference only when the child is
     * found.
     */
    private void removeMoreItem() {
        if (moreItemView == null)
            return;
        View child;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            if (child != null && child.getId() == moreItemView.getId()) {
                removeViewAt(i);
                moreItemView = null;
                break;
            }
        }
    }

    /**
     * The dialog is built lazily; because closePopMenu discards it after dismissing, each opening
     * after a close creates a new dialog, list and adapter.
     */
    private void showPopMenu() {
        if (popMenu == null)
            createPopMenu();
        popMenu.show();
    }

    /**
     * Returns the child index of the visible child whose running count equals maxItemCount, or -1
     * when fewer children are visible. With a limit of 5, seven visible children and none GONE, it
     * returns 4. onLayout relies on the visibleItemCount it leaves behind.
     */
    private int getMoreItemPosition() {
        int moreItemPosition = -1;
        View child;
        visibleItemCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            visibleItemCount++;
            if (visibleItemCount == maxItemCount)
                moreItemPosition = i;
        }
        return moreItemPosition;
    }

    /**
     * The old more item is removed first so that it is not counted. The new one is inserted at the
     * returned index, which shifts that child and every later one a step right; that is why
     * collection starts at moreItemPosition + 1. Continuing the example, the children now at 5, 6
     * and 7 go into the menu, and four original items plus the more item fill the five slots.
     * Exactly five visible children also produce a more item, with a single menu entry.
     */
    private void refreshMoreItem() {
        removeMoreItem();
        int moreItemPosition = getMoreItemPosition();
        if (moreItemPosition > -1) {
            hasMoreItem = true;
            moreItemView = LayoutInflater.from(getContext()).inflate(R.layout.bottom_bar_menu_item, this, false);
            ((BottomBarItem) moreItemView).setOnSelectedListener(selectedListener);
            // addViewInLayout inserts the view without requesting another layout pass.
            addViewInLayout(moreItemView, moreItemPosition, moreItemParams);
            menuItems.clear();
            View child;
            for (int i = moreItemPosition + 1; i < getChildCount(); i++) {
                child = getChildAt(i);
                if (child == null || child.getVisibility() == GONE)
                    continue;
                Map<String, Object> item = new HashMap<>();
                item.put("text", getItemText(child));
                item.put("itemIndex", i);
                item.put("itemId", ((long)child.getId()));
                menuItems.add(item);
            }
            if (popMenuList != null) {
                ((MenuAdapter) popMenuList.getAdapter()).notifyDataSetInvalidated();
            }
        }
        else {
            // With no overflow, the menu is emptied and any dialog is dismissed and dropped.
            hasMoreItem = false;
            menuItems.clear();
            if (popMenu != null) {
                if (popMenu.isShowing())
                    popMenu.dismiss();
                popMenu = null;
            }
        }
    }

    public void closePopMenu() {
        // The dialog is dropped only when it is showing; a built dialog that is not showing is
        // kept for reuse.
        if (popMenu != null && popMenu.isShowing()) {
            popMenu.dismiss();
            popMenu = null;
        }
    }

    @Override
    protected boolean isMovingOutTouchArea(MotionEvent event) {
        // Only moves are tested: the point counts as outside once it leaves the visible rect or
        // enters the horizontalMargin band at either edge. A cancel always counts as outside, and
        // every other action counts as inside.
        int action = event.getAction();
        boolean outOfArea = false;
        if (action == MotionEvent.ACTION_MOVE) {
            getLocalVisibleRect(mBorderRect);
            int x = (int)event.getX();
            int y = (int)event.getY();
            if (mBorderRect.contains(x, y)
                    && x >= mBorderRect.left+horizontalMargin
                    && x <= mBorderRect.right-horizontalMargin)
                outOfArea = false;
            else
                outOfArea = true;
        }
        else if (action == MotionEvent.ACTION_CANCEL) {
            outOfArea = true;
        }
        return outOfArea;
    }

    public boolean isPopMenuShowing() {
        return popMenu != null && popMenu.isShowing();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The margin here is chosen by orientation rather than by the horizontal theme flag, and
        // screenWidth is not refreshed.
        horizontalMargin = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE?
                getResources().getDimensionPixelSize(R.dimen.bottom_bar_tab_bar_margin_horizontal)
                : getResources().getDimensionPixelSize(R.dimen.bottom_bar_tool_bar_horizontal_margin);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        closePopMenu();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Overflow and colors are built only once the inflated children exist.
        refreshMoreItem();
        applyItemColors();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        final int parentLeft = getPaddingLeft();
        final int parentRight = r - l - getPaddingRight();

        final int parentLeft2 = parentLeft + mLeftWidth + horizontalMargin;
        final int parentRight2 = parentRight - mRightWidth - horizontalMargin;
        final int parentTop = getPaddingTop() + mDividerHeight;
        final int parentBottom = b - t - getPaddingBottom() + mDividerHeight;

        // Where bottom of child should go
        final int height = b - t;
        // Called for its side effect, the current visibleItemCount.
        getMoreItemPosition();
        // With overflow, all maxItemCount slots are used; otherwise the width is split among the
        // visible children alone.
        int itemMaxCount = hasMoreItem? maxItemCount : visibleItemCount;
        // itemWidth spans the inner area after padding, mLeftWidth, mRightWidth and both margins.
        // childWidth spans the whole width less both margins; with 1080 pixels, a margin of 24 and
        // 5 slots it is (1080 - 48) / 5 = 206.
        int itemWidth = itemMaxCount > 0? (parentRight2 - parentLeft2) / itemMaxCount : 0;
        final int childWidth = itemMaxCount > 0? (r - l - horizontalMargin*2)/itemMaxCount : 0;
        int itemCount = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            Rect childRect = mChildrenRectList.get(i);
            // GONE children keep an empty touch rect; visible ones get a full-height rect of
            // childWidth for their slot.
            childRect.set(0, 0, 0, 0);
            if (child.getVisibility() != GONE) {
                final LinearLayout.LayoutParams childParams = (LinearLayout.LayoutParams) child.getLayoutParams();

                final int childWidthSpace = child.getMeasuredWidth();
                final int childHeightSpace = child.getMeasuredHeight();

                // Items beyond the visible count are pushed off screen
                if (itemCount >= itemMaxCount)
                    itemWidth = screenWidth;
                mTmpContainerRect.left = parentLeft2 + itemWidth * (itemCount) + childParams.leftMargin;
                mTmpContainerRect.right = parentLeft2 + itemWidth * (itemCount + 1) - childParams.rightMargin;
                mTmpContainerRect.top = parentTop + childParams.topMargin;
                mTmpContainerRect.bottom = parentBottom - childParams.bottomMargin;
                childRect.set(l + horizontalMargin + itemCount * childWidth,
                        0, l + horizontalMargin + childWidth * (itemCount + 1),
                        height);
                // Centers the child's measured size inside its slot rectangle.
                Gravity.apply(Gravity.CENTER, childWidthSpace, childHeightSpace,
                        mTmpContainerRect, mTmpChildRect);

                child.layout(mTmpChildRect.left, mTmpChildRect.top, mTmpChildRect.right,
                        mTmpChildRect.bottom);
                itemCount++;
            }
        }
    }

    @Override
    public void removeItemById(int id) {
        // Refreshing after removal recomputes the overflow, so a child can move from the menu back
        // onto the bar.
        super.removeItemById(id);
        refreshMoreItem();
    }

    /**
     * Call after adding, hiding or showing items so that the overflow, the menu entries and the
     * colors are rebuilt.
     */
    public void resetBar() {
        refreshMoreItem();
        applyItemColors();
        invalidate();
    }

    /**
     * Does nothing without a more item; each refresh inflates a new more item, so the image has to
     * be set again afterwards.
     */
    public void setMoreImageResource(Drawable resId) {
        if (resId != null && moreItemView != null) {
            ((BottomBarItem) moreItemView).setImageResource(resId);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Closes the dialog before the bar's visibility changes.
        closePopMenu();
        super.setVisibility(visibility);
    }

    private class ItemSelectedListener implements BottomBarItem.OnSelectedListener {

        @Override
        public void onSelected(BottomBarItem bottomBarItem, boolean checked) {
            // Only the checked transition is handled; unchecking is ignored.
            if (!checked)
                return;
            bottomBarItem.setFocused(false);
            // A pick on the more item opens the overflow dialog instead of reporting a selection.
            if (moreItemView != null
                    && bottomBarItem.getId() == moreItemView.getId()) {
                showPopMenu();
            }
            else {
                final OnSelectionChangeListener listener = mOnSelectionChangeListener;
                if (listener != null) {
                    listener.onSelectionChanged(BottomToolBar.this, bottomBarItem.getId());
                }
            }
        }
    }

    private class MenuAdapter extends BaseAdapter {
        private class ViewHolder {
            TextView textView;
        }
        private final ArrayList<Map<String, Object>> items;

        public MenuAdapter(ArrayList<Map<String, Object>> items) {
            this.items = items;
        }

        /**
         * Looks up the bar child at the index recorded during the last refresh and treats a
         * missing child as enabled.
         */
        private boolean isItemEnabled(int position) {
            View itemView = getChildAt(getItemIndex(position));
            if (itemView != null)
                return itemView.isEnabled();
            return true;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are identified through getItemId, which returns the bar child's id, so no item
            // object is needed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return (Long) items.get(position).get("itemId");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled through a ViewHolder kept as the view's tag. Text for a disabled
            // child is shown disabled, and the click handler also ignores a click on it.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.select_dialog_item_option_zui, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText((String) items.get(position).get("text"));
            holder.textView.setEnabled(isItemEnabled(position));
            return convertView;
        }
    }
}
