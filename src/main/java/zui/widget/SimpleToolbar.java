/*
 * Builds a toolbar view group that lays out a navigation button, a title and subtitle pair, a
 * horizontal row of inline menu item views and an overflow button that opens a popup list of the
 * remaining items. Callers copy items into the internal menu with updateMenu and then call
 * setupMenu, which splits the items into inline views and the overflowItems list. During
 * onMeasure, fitActionItems moves IF_ROOM items from the overflow list into the inline row while
 * the measured width stays under maxWidth. onLayout places the navigation button at the start edge
 * and the overflow button and menu row at the end edge, then puts the text block between them.
 * Clicks on inline views arrive through onClick, and picks in the popup arrive through
 * OverflowMenu; both go to the same listener.
 */
package zui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import com.syteza.internal.menu.MenuBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import zui.app.FloatDialog;
import zui.platform.R;

public class SimpleToolbar extends ViewGroup implements View.OnClickListener {
    /**
     * Only the vertical bits are read. They place the title block in onLayout and are the fallback
     * in normalizeGravity when a child's own gravity has no vertical part.
     */
    private int gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    /**
     * -1 means unset. It is a floor on the measured height in onMeasure, and onLayout also uses it
     * as the alignment height handed to getChildTop.
     */
    private int minHeight = -1;
    private CharSequence title;
    private CharSequence subtitle;

    private android.widget.TextView titleView;
    private android.widget.TextView subtitleView;

    private int titleTextAppearance;
    private int subtitleTextAppearance;

    /**
     * The four title margins spread the title block away from its neighbours in both onMeasure and
     * onLayout.
     */
    private int titleMarginStart;
    private int titleMarginTop;
    private int titleMarginEnd;
    private int titleMarginBottom;

    private ImageButton navButton;
    private ImageButton overflowButton;
    private LinearLayout menuLayout;
    private OverflowMenu overflowMenu;

    private Drawable navIcon;
    private Drawable collapseIcon;
    private int buttonGravity = Gravity.TOP;
    /**
     * -1 means no limit. Any value of zero or more makes measureChildWithSpec give the buttons and
     * menu row an exact height no taller than it.
     */
    private int maxButtonHeight;
    private int navButtonStyle;

    /**
     * Holds one entry per inline view. onClick finds an entry by view identity, and
     * addMenuItemView uses the item ids to avoid adding an item twice.
     */
    private List<MenuEntry> menuEntries;
    /**
     * Holds the items shown in the popup. setupMenu fills it, fitActionItems removes the items it
     * promotes, and OverflowMenu copies what is left into the dialog.
     */
    private List<MenuItem> overflowItems;

    private Drawable homeAsUpIndicator;
    private Drawable homeAsUpIndicatorRtl;

    /**
     * Zero or less turns off the promotion of IF_ROOM items in fitActionItems.
     */
    private int maxWidth = 0;

    /**
     * A value of zero leaves the colour from the text appearance in place when the text views are
     * created.
     */
    private int titleColor;
    private int subtitleColor;
    private int actionMenuTextAppearance;

    /**
     * The internal copy of the menu. updateMenu writes into it and setupMenu reads from it.
     */
    private MenuBuilder menu;

    /**
     * The two insets become the left and right margins of inline item views and the inner margin
     * of the overflow button. updateNavigationButtons swaps them for right-to-left layouts.
     */
    private int contentInsetStart;
    private int contentInsetEnd;

    /**
     * While true, every layout pass replaces the navigation icon with the home-as-up indicator
     * that matches the layout direction.
     */
    private boolean useDefaultNavIcon = true;

    private Toolbar.OnMenuItemClickListener menuItemClickListener;

    public SimpleToolbar(Context context) {
        this(context, null);
    }

    public SimpleToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.simpleToolbar);
    }

    public SimpleToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.Widget_Zui_SimpleToolbar);
    }

    /**
     * Reads the styled attributes into fields. It creates the title and subtitle views only when
     * text is given, and creates the empty menu holders last.
     */
    public SimpleToolbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimpleToolbar, defStyleAttr, defStyleRes);
        // The android:height attribute becomes the minimum height and not a fixed height.
        minHeight = a.getDimensionPixelSize(R.styleable.SimpleToolbar_android_height, minHeight);
        gravity = a.getInteger(R.styleable.SimpleToolbar_android_gravity, gravity);
        buttonGravity = a.getInteger(R.styleable.SimpleToolbar_android_buttonGravity, Gravity.TOP);

        navButtonStyle = a.getResourceId(R.styleable.SimpleToolbar_navigationButtonStyle, 0);
        homeAsUpIndicator = a.getDrawable(R.styleable.SimpleToolbar_android_homeAsUpIndicator);
        homeAsUpIndicatorRtl = a.getDrawable(R.styleable.SimpleToolbar_homeAsUpIndicatorRtl);
        maxButtonHeight = a.getDimensionPixelSize(R.styleable.SimpleToolbar_android_maxButtonHeight, -1);

        titleTextAppearance = a.getResourceId(R.styleable.SimpleToolbar_android_titleTextAppearance, 0);
        subtitleTextAppearance = a.getResourceId(R.styleable.SimpleToolbar_android_subtitleTextAppearance, 0);

        // The shared margin is applied to all four sides first. Each per-side value then replaces
        // it only when that value is positive, so titleMargin 8 with titleMarginStart 0 still
        // leaves a start margin of 8.
        int titleMargin = a.getDimensionPixelSize(R.styleable.SimpleToolbar_android_titleMargin, 0);
        titleMarginTop = titleMarginBottom = titleMarginEnd = titleMarginStart = titleMargin;
        int marginStart = a.getDimensionPixelSize(R.styleable.SimpleToolbar_android_titleMarginStart, -1);
        if (marginStart > 0) {
            titleMarginStart = marginStart;
        }
        int marginEnd = a.getDimensionPixelSize(R.styleable.SimpleToolbar_android_titleMarginEnd, -1);
        if (marginEnd > 0) {
            titleMarginEnd = marginEnd;
        }
        int marginTop = a.getDimensionPixelSize(R.styleable.SimpleToolbar_android_titleMarginTop, -1);
        if (marginTop > 0) {
            titleMarginTop = marginTop;
        }
        int marginBottom = a.getDimensionPixelSize(R.styleable.SimpleToolbar_android_titleMarginBottom, -1);
        if (marginBottom > 0) {
            titleMarginBottom = marginBottom;
        }

        // The text appearances are read above this point, so the views that setTitle and
        // setSubtitle create here already pick up their styles.
        CharSequence title = a.getText(R.styleable.SimpleToolbar_android_title);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        CharSequence subtitle = a.getText(R.styleable.SimpleToolbar_android_subtitle);
        if (!TextUtils.isEmpty(subtitle)) {
            setSubtitle(subtitle);
        }

        collapseIcon = a.getDrawable(R.styleable.SimpleToolbar_android_collapseIcon);
        actionMenuTextAppearance = a.getResourceId(R.styleable.SimpleToolbar_android_actionMenuTextAppearance, 0);

        contentInsetStart = a.getDimensionPixelSize(R.styleable.SimpleToolbar_android_contentInsetStart, 0);
        contentInsetEnd = a.getDimensionPixelSize(R.styleable.SimpleToolbar_android_contentInsetEnd, 0);

        // The TypedArray is recycled only after every attribute has been read, since reading from
        // it after recycle is not allowed.
        a.recycle();

        menu = new MenuBuilder(context);
        menuEntries = new ArrayList<>();
        overflowItems = new ArrayList<>();
    }

    /**
     * Returns only the vertical part of a child's gravity. Anything other than top, bottom or
     * center_vertical falls back to the toolbar's vertical gravity, so a child with plain START
     * gravity is placed using the toolbar's CENTER_VERTICAL default.
     */
    private int normalizeGravity(int givenGravity) {
        int vGravity = givenGravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (vGravity != Gravity.CENTER_VERTICAL
                && vGravity != Gravity.TOP
                && vGravity != Gravity.BOTTOM) {
            vGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        }
        return vGravity;
    }

    /**
     * cy is the alignment height from onLayout. When it is positive, top and bottom placements
     * shift by half the difference between the child's height and cy: a 56 px child with cy 48 has
     * an offset of 4, so a TOP child starts 4 px above the top padding.
     */
    private int getChildTop(View child, int cy) {
        final LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int childHeight = child.getMeasuredHeight();
        final int alignmentOffset;
        if (cy > 0) {
            alignmentOffset = (childHeight - cy) / 2;
        } else {
            alignmentOffset = 0;
        }

        switch (normalizeGravity(lp.gravity)) {
            case Gravity.TOP:
                return getPaddingTop() - alignmentOffset;
            case Gravity.BOTTOM:
                return getHeight() - getPaddingBottom()
                        - childHeight - lp.bottomMargin - alignmentOffset;
            // Centring ignores cy. It splits the padded free space evenly, never goes above
            // topMargin, and pulls the child up when bottomMargin would be cut. For height 100, no
            // padding and a 40 px child, spaceAbove is 30 and spaceBelow is 30; a bottomMargin of
            // 40 lowers spaceAbove to 20.
            default:
            case Gravity.CENTER_VERTICAL:
                final int paddedTop = getPaddingTop();
                final int paddedBottom = getPaddingBottom();
                final int height = getHeight();
                int space = height - paddedTop - paddedBottom - childHeight;
                int spaceAbove = space / 2;
                if (spaceAbove < lp.topMargin) {
                    spaceAbove = lp.topMargin;
                } else {
                    final int spaceBelow = height - paddedBottom - childHeight - spaceAbove - paddedTop;
                    if (spaceBelow < lp.bottomMargin) {
                        spaceAbove = Math.max(0, spaceAbove - (lp.bottomMargin - spaceBelow));
                    }
                }
                return paddedTop + spaceAbove;
        }
    }

    /**
     * Places the child at the running left edge plus its left margin, with negative margins
     * counted as zero, and returns the next free x after its right margin. With left 16, margins
     * of 8 and width 48, the child spans 24 to 72 and the method returns 80.
     */
    private int layoutChildLeft(View child, int left, int cy) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int l = left + Math.max(0, lp.leftMargin);
        int t = getChildTop(child, cy);
        int childWidth = child.getMeasuredWidth();
        child.layout(l, t, l + childWidth, t + child.getMeasuredHeight());
        left = l + childWidth + lp.rightMargin;
        return left;
    }

    /**
     * Measures the child and returns its measured width plus its left and right margins.
     */
    private int measureChildAndGetWidth(View child, int parentWidthMeasureSpec, int widthUsed,
                                        int parentHeightMeasureSpec, int heightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        final int horizontalMargins = lp.leftMargin + lp.rightMargin;

        // The margins are counted as used space, so the child's spec shrinks by exactly the amount
        // the return value adds back.
        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                widthUsed + horizontalMargins, lp.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
                heightUsed + lp.topMargin + lp.bottomMargin, lp.height);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        return child.getMeasuredWidth() + horizontalMargins;
    }

    /**
     * Reads the int field mShowAsAction from the item by reflection on the class named in the
     * string. If the class or field is missing or access is refused, the default
     * SHOW_AS_ACTION_ALWAYS is returned, which makes setupMenu put the item inline.
     */
    private int getShowAsAction(Object menuItem) {
        int showAs = MenuItem.SHOW_AS_ACTION_ALWAYS;
        try {
            Class<?> aClazz = Class.forName("com.syteza.internal.menu.a");
            Field mShowAsAction = aClazz.getDeclaredField("mShowAsAction");
            mShowAsAction.setAccessible(true);
            showAs = mShowAsAction.getInt(menuItem);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return showAs;
    }

    /**
     * An icon takes priority over the title. An item with neither gets null, and every caller
     * skips null, so such items never appear inline.
     */
    private View createItemView(MenuItem item) {
        View view = null;
        if (item.getIcon() != null) {
            ImageView imageView = new ImageView(getContext());
            view = imageView;
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageDrawable(item.getIcon());
        } else if (!TextUtils.isEmpty(item.getTitle())){
            android.widget.TextView textView = new android.widget.TextView(getContext());
            view = textView;
            textView.setSingleLine();
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTextAppearance(actionMenuTextAppearance);
            textView.setText(item.getTitle());
        }
        return view;
    }

    /**
     * Runs at the end of each onMeasure so that inline margins and the overflow icon's alignment
     * follow the current layout direction. Left and right margins are physical, so the start and
     * end insets swap in right-to-left layouts.
     */
    private void updateNavigationButtons() {
        boolean isRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;

        if (menuLayout != null && isChildAttached(menuLayout)) {
            for (int i = 0; i < menuLayout.getChildCount(); i++) {
                View v = menuLayout.getChildAt(i);
                setChildMargins(v, isRtl ? contentInsetEnd : contentInsetStart,
                        isRtl ? contentInsetStart : contentInsetEnd);
            }
        }

        // The overflow button gets contentInsetStart only on its inner side, which is the left in
        // left-to-right layouts and the right otherwise. The scale type pushes its icon toward
        // that same side.
        if (overflowButton != null && isChildAttached(overflowButton)) {
            if (isRtl) {
                setChildMargins(overflowButton, 0, contentInsetStart);
                overflowButton.setScaleType(ImageView.ScaleType.FIT_END);
            } else {
                setChildMargins(overflowButton, contentInsetStart, 0);
                overflowButton.setScaleType(ImageView.ScaleType.FIT_START);
            }
        }
    }

    /**
     * Moves IF_ROOM overflow items into the inline row while the total width stays strictly below
     * maxWidth. With maxWidth 400, widthUsed 300 and items 60 and 50 wide, the first item is
     * promoted at 360 and the second is refused at 410. The test counts only each view's measured
     * width, not the inset margins that addMenuItemView later gives it.
     */
    private void fitActionItems(int widthMeasureSpec, int heightMeasureSpec, int widthUsed) {
        if (overflowItems == null || maxWidth <= 0 || widthUsed >= maxWidth) {
            return;
        }

        List<MenuItem> removedItems = new ArrayList<>();
        for (MenuItem item : overflowItems) {
            int showAsAction = getShowAsAction(item);
            if (showAsAction != MenuItem.SHOW_AS_ACTION_IF_ROOM) {
                continue;
            }

            // The view is attached to the row only for measuring, because the row gives it margin
            // layout params, which measureChildAndGetWidth needs for its cast. It is detached
            // again before the room check.
            View itemView = createItemView(item);
            if (itemView != null) {
                menuLayout.addView(itemView);
                measureChildAndGetWidth(itemView, widthMeasureSpec, 0, heightMeasureSpec, 0);
                menuLayout.removeView(itemView);

                int w = widthUsed + itemView.getMeasuredWidth();
                if (w < maxWidth) {
                    addMenuItemView(item, showAsAction, itemView);
                    removedItems.add(item);
                    widthUsed = w;
                }
            }
        }

        // Promoted items are collected first and removed after the loop, because removing from
        // overflowItems while iterating over it would throw ConcurrentModificationException.
        for (MenuItem item : removedItems) {
            if (overflowItems.contains(item)) {
                overflowItems.remove(item);
            }
        }

        // When every overflow item has been promoted, the overflow button is detached. Its
        // instance is kept for later use.
        if (overflowItems.size() == 0) {
            if (overflowButton != null && isChildAttached(overflowButton)) {
                removeView(overflowButton);
            }
        }
    }

    /**
     * Copies only the group, id, order, title, visibility, checkable and checked state, enabled
     * state and icon. Submenus are not copied, so the items this builds have none.
     */
    private void copyMenuItem(Menu dst, MenuItem src) {
        MenuItem item = dst.add(src.getGroupId(), src.getItemId(), src.getOrder(), src.getTitle());
        if (item != null) {
            item.setVisible(src.isVisible());
            item.setCheckable(src.isCheckable());
            item.setChecked(src.isChecked());
            item.setEnabled(src.isEnabled());
            item.setIcon(src.getIcon());
        }
    }

    /**
     * Skips any item whose id is already inline. Each new view gets this toolbar as its click
     * listener and is centred in the row, with the physical insets as its margins until
     * updateNavigationButtons adjusts them.
     */
    private void addMenuItemView(MenuItem item, int showAsAction, View view) {
        boolean exists = false;
        for (MenuEntry entry : menuEntries) {
            if (entry.item.getItemId() == item.getItemId()) {
                exists = true;
                break;
            }
        }
        if (exists) {
            return;
        }
        view.setClickable(true);
        view.setOnClickListener(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.leftMargin = contentInsetStart;
        layoutParams.rightMargin = contentInsetEnd;
        menuLayout.addView(view, layoutParams);
        MenuEntry entry = new MenuEntry(item, showAsAction, view);
        menuEntries.add(entry);
    }

    /**
     * Converts the view's params to this class's LayoutParams and marks the view as added by the
     * toolbar, so the generic child loop in onMeasure skips it. Every view added here ends up with
     * slotType 1, including the overflow button whose params were created with 2; that loop only
     * tests for non-zero.
     */
    private void addSystemView(View v) {
        final ViewGroup.LayoutParams vlp = v.getLayoutParams();
        final LayoutParams lp;
        if (vlp == null) {
            lp = generateDefaultLayoutParams();
        } else if (!checkLayoutParams(vlp)) {
            lp = generateLayoutParams(vlp);
        } else {
            lp = (LayoutParams) vlp;
        }
        lp.slotType = 1;

        addView(v, lp);
    }

    /**
     * Subtracts the toolbar padding, the child's margins and widthUsed from the parent spec. When
     * heightConstraint is zero or more and the child's height spec is not EXACTLY, the height
     * becomes EXACTLY the smaller of the spec size and the constraint; for example AT_MOST 200
     * with a limit of 56 becomes EXACTLY 56.
     */
    private void measureChildWithSpec(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed, int heightConstraint) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin
                        + widthUsed, lp.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
                getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin
                        + heightUsed, lp.height);
        final int childHeightMode = MeasureSpec.getMode(childHeightMeasureSpec);

        if (childHeightMode != MeasureSpec.EXACTLY && heightConstraint >= 0) {
            final int size = childHeightMode != MeasureSpec.UNSPECIFIED ?
                    Math.min(MeasureSpec.getSize(childHeightMeasureSpec), heightConstraint) :
                    heightConstraint;
            final int childHeightModeAdjusted =
                    MeasureSpec.EXACTLY;
            child.measure(childWidthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(size, childHeightModeAdjusted));
        } else {
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
    }

    /**
     * Start plus end gives the same total in either direction, so the width sums in onMeasure do
     * not depend on the layout direction.
     */
    private int getHorizontalMargins(View v) {
        final MarginLayoutParams mlp = (MarginLayoutParams) v.getLayoutParams();
        return mlp.getMarginStart() + mlp.getMarginEnd();
    }

    /**
     * Mirrors layoutChildLeft from the right edge. With right 400, a right margin of 8 and width
     * 48, the child spans 344 to 392, and the method returns 344 minus the child's left margin.
     */
    private int layoutChildRight(View child, int right, int cy) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int r = right - Math.max(0, lp.rightMargin);
        int t = getChildTop(child, cy);
        int childWidth = child.getMeasuredWidth();
        child.layout(r - childWidth, t, r, t + child.getMeasuredHeight());
        right = r - (childWidth + lp.leftMargin);
        return right;
    }

    /**
     * Creates the overflow button lazily but does not attach it; setupMenu attaches it. Its click
     * handler creates the OverflowMenu on first use and then toggles the popup.
     */
    private void ensureCollapseButton() {
        if (overflowButton == null) {
            overflowButton = new ImageButton(getContext(), null, 0, navButtonStyle);
            overflowButton.setImageDrawable(collapseIcon);

            LayoutParams lp = generateDefaultLayoutParams();
            lp.gravity = Gravity.START | (buttonGravity & Gravity.VERTICAL_GRAVITY_MASK);
            lp.slotType = 2;
            overflowButton.setLayoutParams(lp);

            overflowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (overflowMenu == null) {
                        overflowMenu = new OverflowMenu();
                    }
                    overflowMenu.toggle();
                }
            });
        }
    }

    private int getVerticalMargins(View v) {
        final MarginLayoutParams mlp = (MarginLayoutParams) v.getLayoutParams();
        return mlp.topMargin + mlp.bottomMargin;
    }

    /**
     * Creates the horizontal row that holds the inline item views. Attaching it to the toolbar is
     * left to setupMenu and onMeasure.
     */
    private void ensureMenuLayout() {
        if (menuLayout == null) {
            menuLayout = new LinearLayout(getContext());
            LayoutParams lp = generateDefaultLayoutParams();
            lp.gravity = Gravity.START | (buttonGravity & Gravity.VERTICAL_GRAVITY_MASK);
            menuLayout.setLayoutParams(lp);
            menuLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    /**
     * Inline item views carry LinearLayout params from the menu row, while direct children carry
     * this class's params. Views with any other params are left unchanged. Setting the params
     * again is what makes the changed margins take effect in the next layout.
     */
    private void setChildMargins(View child, int startMargin, int endMargin) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) lp;
            mlp.leftMargin = startMargin;
            mlp.rightMargin = endMargin;
        } else if (lp instanceof LayoutParams) {
            LayoutParams mlp = (LayoutParams) lp;
            mlp.leftMargin = startMargin;
            mlp.rightMargin = endMargin;
        } else {
            return;
        }
        child.setLayoutParams(lp);
    }

    /**
     * Creates the navigation button without attaching it, so setNavigationOnClickListener can give
     * it a listener before any icon makes it visible.
     */
    private void ensureNavButton() {
        if (navButton == null) {
            navButton = new ImageButton(getContext(), null, 0, navButtonStyle);
            LayoutParams lp = generateDefaultLayoutParams();
            lp.gravity = Gravity.START | (buttonGravity & Gravity.VERTICAL_GRAVITY_MASK);
            navButton.setLayoutParams(lp);
        }
    }

    /**
     * Unused views are detached rather than hidden, so "attached" means currently part of the
     * toolbar.
     */
    private boolean isChildAttached(View child) {
        return child.getParent() == this;
    }

    /**
     * Handles null, so the measure and layout code can test views that may never have been
     * created.
     */
    private boolean isChildVisible(View child) {
        return child != null && child.getParent() == this && child.getVisibility() != View.GONE;
    }

    /**
     * Only this class's LayoutParams pass. Any other params are converted by generateLayoutParams
     * before the view is added.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return super.checkLayoutParams(p) && p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * The slotType is carried over only from params of this same class. Margin params are copied
     * field by field, because the ViewGroup.LayoutParams constructor chosen here does not take
     * their margins.
     */
    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LayoutParams) {
            return new LayoutParams((LayoutParams) p);
        } else if (p instanceof ViewGroup.MarginLayoutParams) {
            final LayoutParams lp = new LayoutParams(p);
            final MarginLayoutParams mlp = (MarginLayoutParams) p;
            lp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
            return lp;
        } else {
            return new LayoutParams(p);
        }
    }

    /**
     * Returns null until the overflow button has been created by setupMenu or setCollapseIcon.
     */
    public Drawable getCollapseIcon() {
        return overflowButton != null ? overflowButton.getDrawable() : null;
    }

    public Menu getMenu() {
        return menu;
    }

    public View getNavigationView() {
        return navButton;
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public CharSequence getTitle() {
        return title;
    }

    /**
     * Only inline item views use this listener. The view is matched by identity against the
     * entries to find its menu item.
     */
    @Override
    public void onClick(View view) {
        if (menuEntries != null) {
            for (MenuEntry entry : menuEntries) {
                if (entry.view == view) {
                    if (menuItemClickListener != null) {
                        menuItemClickListener.onMenuItemClick(entry.item);
                    }
                }
            }
        }
    }

    /**
     * Places views in a fixed order: the navigation button at the start edge, then the overflow
     * button at the end edge, then the menu row just inside it, and finally the text block in the
     * space left between left and right. In right-to-left layouts the start edge is the right
     * side. height2 is the smaller of the minimum height and the actual height, and is passed as
     * the alignment height for the buttons.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean isRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        final int width = getWidth();
        final int height = getHeight();
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        int left = paddingLeft;
        int right = width - paddingRight;
        int ph = Math.max(getMinimumHeight(), minHeight);
        int height2 = 0;
        if (ph >= 0) {
            int h = b - t;
            height2 = Math.min(ph, h);
        }

        if (isChildVisible(navButton)) {
            if (isRtl) {
                // The icon is reset on every pass, so the direction-specific indicator follows
                // changes in layout direction.
                boolean forceUpdate = useDefaultNavIcon;
                if (forceUpdate) {
                    navButton.setImageDrawable(homeAsUpIndicatorRtl);
                }
                right = layoutChildRight(navButton, right, height2);
            } else {
                boolean forceUpdate = useDefaultNavIcon;
                if (forceUpdate) {
                    navButton.setImageDrawable(homeAsUpIndicator);
                }
                left = layoutChildLeft(navButton, left, height2);
            }
        }

        if (isChildVisible(overflowButton)) {
            if (isRtl) {
                left = layoutChildLeft(overflowButton, left, height2);
            } else {
                right = layoutChildRight(overflowButton, right, height2);
            }
        }

        // The menu row is placed after the overflow button, so it sits inward of that button at
        // the same end edge.
        if (isChildVisible(menuLayout)) {
            if (isRtl) {
                left = layoutChildLeft(menuLayout, left, height2);
            } else {
                right = layoutChildRight(menuLayout, right, height2);
            }
        }

        // The block height adds each text view's layout margins and measured height. The title
        // margins are handled separately, when the block is positioned.
        boolean hasTitle = isChildVisible(titleView);
        boolean hasSubtitle = isChildVisible(subtitleView);
        int titleHeight = 0;
        if (hasTitle) {
            final LayoutParams lp = (LayoutParams) titleView.getLayoutParams();
            titleHeight = lp.topMargin + titleView.getMeasuredHeight() + lp.bottomMargin;
        }

        if (hasSubtitle) {
            final LayoutParams lp = (LayoutParams) subtitleView.getLayoutParams();
            titleHeight += lp.topMargin + subtitleView.getMeasuredHeight() + lp.bottomMargin;
            if (subtitleView.getMeasuredHeight() < subtitleView.getTextSize()) {
                getResources().getDimensionPixelSize(R.dimen.simple_toolbar_horizontal_subtitle_height);
            }
        }

        // When only one of the two views is present, first and second are the same view, so ltlp
        // and lblp are the same params.
        if (hasTitle || hasSubtitle) {
            View first, second;
            first = hasTitle ? titleView : subtitleView;
            second = hasSubtitle ? subtitleView : titleView;
            final LayoutParams ltlp = (LayoutParams) first.getLayoutParams();
            final LayoutParams lblp = (LayoutParams) second.getLayoutParams();
            // The start title margin is applied only when at least one text view has a measured
            // width.
            final boolean titleHasWidth = hasTitle && titleView.getMeasuredWidth() > 0
                    || hasSubtitle && subtitleView.getMeasuredWidth() > 0;

            // The toolbar's own vertical gravity places the whole block, and values other than top
            // or bottom fall through to centring. For height 56, no padding and a block 40 high,
            // spaceAbove is 8, which rises to 10 when the top margins total 10.
            int vGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            int titleTop;
            switch (vGravity) {
                case Gravity.TOP:
                    titleTop = getPaddingTop() + ltlp.topMargin + titleMarginTop;
                    break;

                default:
                case Gravity.CENTER_VERTICAL:
                    final int space = height - paddingTop - paddingBottom;
                    int spaceAbove = (space - titleHeight) / 2;
                    if (spaceAbove < ltlp.topMargin + titleMarginTop) {
                        spaceAbove = ltlp.topMargin + titleMarginTop;
                    } else {
                        final int spaceBelow = height - paddingBottom - titleHeight -
                                spaceAbove - paddingTop;
                        if (spaceBelow < ltlp.bottomMargin + titleMarginBottom) {
                            spaceAbove = Math.max(0, spaceAbove
                                    - (lblp.bottomMargin + titleMarginBottom - spaceBelow));
                        }
                    }
                    titleTop = paddingTop + spaceAbove;
                    break;
                case Gravity.BOTTOM:
                    titleTop = height - paddingBottom - lblp.bottomMargin -
                            titleMarginBottom - titleHeight;
                    break;
            }
            // The title is aligned to the right edge, and the subtitle is stacked beneath it
            // starting at the title's bottom plus both views' layout margins. right then moves
            // inward past the block by the end title margin.
            if (isRtl) {
                int titleRight = right - Math.max(0, titleHasWidth ? titleMarginStart : 0);
                int titleEnd;
                if (hasTitle) {
                    final LayoutParams ltlp2 = (LayoutParams) titleView.getLayoutParams();
                    int tl = titleRight - titleView.getMeasuredWidth();
                    int tbot = titleView.getMeasuredHeight() + titleTop;
                    titleView.layout(tl, titleTop, titleRight, tbot);
                    titleEnd = tl - titleMarginEnd;
                    titleTop = tbot + ltlp2.bottomMargin;
                } else {
                    titleEnd = titleRight;
                }
                if (hasSubtitle) {
                    int ttop = titleTop + ((LayoutParams) subtitleView.getLayoutParams()).topMargin;
                    int tl = titleRight - subtitleView.getMeasuredWidth();
                    int tbot = subtitleView.getMeasuredHeight() + ttop;
                    subtitleView.layout(tl, ttop, titleRight, tbot);
                    titleRight -= titleMarginEnd;
                }
                if (titleHasWidth) {
                    right = Math.min(titleEnd, titleRight);
                }
            } else {
                // As an example, with left 72, a start margin of 16 and a title 100 wide, the
                // title spans 88 to 188 and titleEnd is 204 with an end margin of 16. A subtitle
                // 120 wide moves titleLeft to 224, so left becomes 224.
                int titleLeft = left + Math.max(0, titleHasWidth ? titleMarginStart : 0);
                int titleEnd;
                if (hasTitle) {
                    final LayoutParams ltlp2 = (LayoutParams) titleView.getLayoutParams();
                    int tr = titleView.getMeasuredWidth() + titleLeft;
                    int tbot = titleView.getMeasuredHeight() + titleTop;
                    titleView.layout(titleLeft, titleTop, tr, tbot);
                    titleEnd = tr + titleMarginEnd;
                    titleTop = tbot + ltlp2.bottomMargin;
                } else {
                    titleEnd = titleLeft;
                }
                if (hasSubtitle) {
                    int ttop = titleTop + ((LayoutParams) subtitleView.getLayoutParams()).topMargin;
                    int tr = subtitleView.getMeasuredWidth() + titleLeft;
                    int tbot = subtitleView.getMeasuredHeight() + ttop;
                    subtitleView.layout(titleLeft, ttop, tr, tbot);
                    titleLeft = tr + titleMarginEnd;
                }
                if (titleHasWidth) {
                    left = Math.max(titleEnd, titleLeft);
                }
            }
        }
    }

    /**
     * Adds up widths in this order: the navigation and overflow buttons, then the menu row with
     * their width counted as used, then ordinary children, then the wider of the title and
     * subtitle. The height is the largest of the buttons, the row, any ordinary child, the stacked
     * text block and minHeight, plus padding. Only after that does fitActionItems get the full
     * width including padding, so any views it promotes are not part of this pass's width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        int childState = 0;

        if (isChildVisible(navButton)) {
            measureChildWithSpec(navButton, widthMeasureSpec, 0, heightMeasureSpec, 0, maxButtonHeight);
            width += (navButton.getMeasuredWidth() + getHorizontalMargins(navButton));
            height = Math.max(0, navButton.getMeasuredHeight() + getVerticalMargins(navButton));
            childState = ViewGroup.combineMeasuredStates(childState, navButton.getMeasuredState());
        }

        if (isChildVisible(overflowButton)) {
            measureChildWithSpec(overflowButton, widthMeasureSpec, 0, heightMeasureSpec, 0, maxButtonHeight);
            width += (overflowButton.getMeasuredWidth() + getHorizontalMargins(overflowButton));
            height = Math.max(height, overflowButton.getMeasuredHeight() + getVerticalMargins(overflowButton));
            childState = ViewGroup.combineMeasuredStates(childState, overflowButton.getMeasuredState());
        }

        int contentWidth = width;

        if (isChildVisible(menuLayout)) {
            final LayoutParams lp = (LayoutParams) menuLayout.getLayoutParams();
            // measureChildWithSpec subtracts the padding itself, so only the width of the two
            // buttons is passed as used.
            measureChildWithSpec(menuLayout, widthMeasureSpec, contentWidth, heightMeasureSpec, 0, maxButtonHeight);
            width += (menuLayout.getMeasuredWidth() + getHorizontalMargins(menuLayout));
            height = Math.max(height, menuLayout.getMeasuredHeight() + getVerticalMargins(menuLayout));
            childState = ViewGroup.combineMeasuredStates(childState, menuLayout.getMeasuredState());
        }

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.slotType != 0) {
                continue;
            }

            if (!isChildVisible(child)) {
                continue;
            }

            // measureChildAndGetWidth does not subtract padding, so the padding is added to the
            // used width here.
            width += measureChildAndGetWidth(child, widthMeasureSpec, width + getPaddingLeft() + getPaddingRight(), heightMeasureSpec, 0);
            height = Math.max(height, child.getMeasuredHeight() + getVerticalMargins(child));
            childState = ViewGroup.combineMeasuredStates(childState, child.getMeasuredState());
        }

        final int titleVertMargins = titleMarginTop + titleMarginBottom;
        final int titleHorizMargins = titleMarginStart + titleMarginEnd;

        int titleWidth = 0;
        int titleHeight = 0;

        if (isChildVisible(titleView)) {
            // The title's space is reduced by all four title margins, and the subtitle's height
            // budget also subtracts the title's height, since the two are stacked.
            measureChildAndGetWidth(titleView, widthMeasureSpec, width + titleHorizMargins + getPaddingLeft() + getPaddingRight(), heightMeasureSpec, titleVertMargins);
            titleWidth = (titleView.getMeasuredWidth() + getHorizontalMargins(titleView));
            titleHeight = (titleView.getMeasuredHeight() + getVerticalMargins(titleView));
            childState = ViewGroup.combineMeasuredStates(childState, titleView.getMeasuredState());
        }

        if (isChildVisible(subtitleView)) {
            titleWidth = Math.max(titleWidth, measureChildAndGetWidth(subtitleView,
                    widthMeasureSpec, width + titleHorizMargins + getPaddingLeft() + getPaddingRight(),
                    heightMeasureSpec, titleHeight + titleVertMargins));
            titleHeight += (subtitleView.getMeasuredHeight() + getVerticalMargins(subtitleView));
            childState = ViewGroup.combineMeasuredStates(childState, subtitleView.getMeasuredState());
        }

        width += titleWidth;

        height = Math.max(Math.max(height, titleHeight), minHeight);
        width += (getPaddingLeft() + getPaddingRight());
        height += (getPaddingTop() + getPaddingBottom());

        // Promotion can fill a row that setupMenu left empty and detached, so the row is attached
        // here once it has children.
        if (menuLayout != null) {
            fitActionItems(widthMeasureSpec, heightMeasureSpec, width);
            if (menuLayout.getChildCount() > 0 && !isChildAttached(menuLayout)) {
                addSystemView(menuLayout);
            }
            updateNavigationButtons();
        }

        // The combined width state is masked to its width bits, and the height state is shifted
        // into place, as resolveSizeAndState expects.
        setMeasuredDimension(ViewGroup.resolveSizeAndState(
                Math.max(width, getSuggestedMinimumWidth()),
                widthMeasureSpec, childState & ViewGroup.MEASURED_STATE_MASK),
                ViewGroup.resolveSizeAndState(
                        Math.max(height, getSuggestedMinimumHeight()),
                        heightMeasureSpec, childState << ViewGroup.MEASURED_HEIGHT_STATE_SHIFT));
    }

    public void setCollapseIcon(int resId) {
        setCollapseIcon(getContext().getDrawable(resId));
    }

    /**
     * A non-null icon creates the overflow button if needed but does not attach it. Null puts back
     * the attribute icon, and only when the button already exists.
     */
    public void setCollapseIcon(Drawable icon) {
        if (icon != null) {
            ensureCollapseButton();
            overflowButton.setImageDrawable(icon);
        } else if (overflowButton != null) {
            overflowButton.setImageDrawable(collapseIcon);
        }
    }

    /**
     * Takes effect at the next measure pass, because no new layout is requested here.
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setNavigationIcon(int resId) {
        setNavigationIcon(getContext().getDrawable(resId));
    }

    /**
     * A non-null icon attaches the button and turns off default-icon replacement. Null detaches
     * the button and turns default mode back on, but no indicator shows until
     * useDefaultNavigationIcon(true) attaches the button again.
     */
    public void setNavigationIcon(Drawable icon) {
        if (icon != null) {
            ensureNavButton();
            if (!isChildAttached(navButton)) {
                addSystemView(navButton);
            }
            useDefaultNavIcon = false;
        } else {
            useDefaultNavIcon = true;
            if (navButton != null && isChildAttached(navButton)) {
                removeView(navButton);
            }
        }
        if (navButton != null) {
            navButton.setImageDrawable(icon);
        }
        navIcon = icon;
    }

    /**
     * Creates the button if needed but does not attach it. The listener stays in place across icon
     * changes, because the same button instance is reused.
     */
    public void setNavigationOnClickListener(View.OnClickListener listener) {
        ensureNavButton();
        navButton.setOnClickListener(listener);
    }

    public void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
        menuItemClickListener = onMenuItemClickListener;
    }

    public void setSubtitle(int resId) {
        setSubtitle(getContext().getText(resId));
    }

    /**
     * Empty or null text detaches the view but keeps it, so later text reuses it. The appearance
     * and colour are applied only when the view is first created.
     */
    public void setSubtitle(CharSequence subtitle) {
        if (!TextUtils.isEmpty(subtitle)) {
            if (subtitleView == null) {
                Context context = getContext();
                subtitleView = new android.widget.TextView(context);
                subtitleView.setSingleLine();
                subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                if (subtitleTextAppearance != 0) {
                    subtitleView.setTextAppearance(subtitleTextAppearance);
                }
                if (subtitleColor != 0) {
                    subtitleView.setTextColor(subtitleColor);
                }
            }
            if (!isChildAttached(subtitleView)) {
                addSystemView(subtitleView);
            }
        } else {
            if (subtitleView != null && isChildAttached(subtitleView)) {
                removeView(subtitleView);
            }
        }
        if (subtitleView != null) {
            subtitleView.setText(subtitle);
        }
        this.subtitle = subtitle;
    }

    public void setTitle(int resId) {
        setTitle(getContext().getText(resId));
    }

    /**
     * Works the same way as setSubtitle. Text set while the view is detached is still stored in
     * the view.
     */
    public void setTitle(CharSequence title) {
        if (!TextUtils.isEmpty(title)) {
            if (titleView == null) {
                Context context = getContext();
                titleView = new android.widget.TextView(context);
                titleView.setSingleLine();
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                if (titleTextAppearance != 0) {
                    titleView.setTextAppearance(titleTextAppearance);
                }
                if (titleColor != 0) {
                    titleView.setTextColor(titleColor);
                }
            }
            if (!isChildAttached(titleView)) {
                addSystemView(titleView);
            }
        } else {
            if (titleView != null && isChildAttached(titleView)) {
                removeView(titleView);
            }
        }
        if (titleView != null) {
            titleView.setText(title);
        }
        this.title = title;
    }

    /**
     * Rebuilds the inline views and the overflow list from scratch once a menu has been set up. ALWAYS
     * items go inline. NEVER and IF_ROOM items go to the overflow, and IF_ROOM items may be
     * promoted again during measurement.
     */
    public void setupMenu() {
        // A setup with no items returns early only if no row has ever been created. Otherwise the
        // rebuild below runs, so views left from a previous menu are removed.
        if (menu == null) {
            return;
        }
        if (menu.size() <= 0 && menuLayout == null) {
            return;
        }
        ensureMenuLayout();
        menuLayout.removeAllViews();
        menuEntries.clear();
        overflowItems.clear();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            int showAsAction = getShowAsAction(item);
            // Hidden items appear neither inline nor in the popup. Items whose value has extra
            // flag bits, such as IF_ROOM combined with WITH_TEXT, match none of the three cases
            // and are also left out.
            if (!item.isVisible()) {
                continue;
            }
            if (showAsAction == MenuItem.SHOW_AS_ACTION_ALWAYS) {
                View view = createItemView(item);
                if (view != null) {
                    addMenuItemView(item, showAsAction, view);
                }
            } else if (showAsAction == MenuItem.SHOW_AS_ACTION_NEVER
                    || showAsAction == MenuItem.SHOW_AS_ACTION_IF_ROOM) {
                overflowItems.add(item);
            }
        }
        // The row and the overflow button are attached only while they have something to show, and
        // detached otherwise.
        if (menuLayout.getChildCount() > 0) {
            if (!isChildAttached(menuLayout)) {
                addSystemView(menuLayout);
            }
        } else {
            if (menuLayout != null && isChildAttached(menuLayout)) {
                removeView(menuLayout);
            }
        }
        if (overflowItems.size() > 0) {
            ensureCollapseButton();
            if (!isChildAttached(overflowButton)) {
                addSystemView(overflowButton);
            }
        } else {
            if (overflowButton != null && isChildAttached(overflowButton)) {
                removeView(overflowButton);
            }
        }
    }

    /**
     * Clearing comes first, so null or an empty menu leaves the toolbar with no items. The views
     * are not rebuilt here; setupMenu must be called afterwards.
     */
    public void updateMenu(Menu m) {
        menu.clear();
        if (m == null || m.size() <= 0) {
            return;
        }
        for (int i = 0; i < m.size(); i++) {
            copyMenuItem(menu, m.getItem(i));
        }
    }

    /**
     * Passing true attaches the button and shows the left-to-right indicator right away; onLayout
     * switches to the right-to-left variant when needed. Passing false only clears the flag and
     * keeps whatever icon is set.
     */
    public void useDefaultNavigationIcon(boolean use) {
        useDefaultNavIcon = use;
        if (use) {
            ensureNavButton();
            if (!isChildAttached(navButton)) {
                addSystemView(navButton);
            }
            navButton.setImageDrawable(homeAsUpIndicator);
        }
    }

    /**
     * Extends the platform toolbar params for gravity and margins, adding a tag that separates
     * views the toolbar manages from ordinary children.
     */
    public static class LayoutParams extends Toolbar.LayoutParams {
        // 0 for ordinary children, 1 for views the toolbar adds itself, 2 for the overflow button
        int slotType = 0;

        /**
         * Width and height constructors start at start and center_vertical gravity instead of the
         * superclass default.
         */
        public LayoutParams(int width, int height) {
            super(width, height);
            this.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        }

        /**
         * Makes the view wrap its content in width and match the parent in height.
         */
        public LayoutParams(int gravity) {
            this(WRAP_CONTENT, MATCH_PARENT, gravity);
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height);
            this.gravity = gravity;
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(Toolbar.LayoutParams source) {
            super(source);
        }

        /**
         * Only this copy constructor keeps slotType; every other constructor starts it at 0.
         */
        public LayoutParams(LayoutParams source) {
            super(source);
            this.slotType = source.slotType;
        }
    }

    /**
     * Backs the overflow popup. The dialog is built lazily, and its menu is filled from
     * overflowItems through onCreateFloatDialog.
     */
    private class OverflowMenu implements FloatDialog.MenuAdapter {
        private FloatDialog overflowDialog;

        private FloatDialog createDialog() {
            FloatDialog.Builder builder = new FloatDialog.Builder(getContext(), R.style.Theme_Zui_FloatDialog_OverflowMenu);
            builder.setMenuAdapter(this);
            builder.setShowAsMenuPopup(true);
            return builder.create();
        }

        /**
         * The gap between the button's screen and window positions is the window's own offset on
         * screen. That gap, plus the dimension offsets, is passed as the popup position, with the
         * x offset negated in right-to-left layouts.
         */
        private void show() {
            if (overflowDialog == null) {
                overflowDialog = createDialog();
            }
            int[] pos1 = new int[2];
            int[] pos2 = new int[2];
            overflowButton.getLocationInWindow(pos1);
            overflowButton.getLocationOnScreen(pos2);
            boolean isRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            int offset = 0;
            if (isRtl) {
                offset = -getContext().getResources().getDimensionPixelSize(R.dimen.simple_toolbar_popup_menu_offset_x);
            } else {
                offset = getContext().getResources().getDimensionPixelSize(R.dimen.simple_toolbar_popup_menu_offset_x);
            }
            int xOffset = pos2[0] - pos1[0] + offset;
            int yOffset = pos2[1] - pos1[1] + getContext().getResources().getDimensionPixelSize(R.dimen.simple_toolbar_popup_menu_offset_y);
            overflowDialog.showAtLocation(overflowButton, xOffset, yOffset, true);
        }

        /**
         * Dismissing also drops the dialog, so the next show builds a new one through
         * createDialog.
         */
        public void toggle() {
            if (overflowDialog != null && overflowDialog.isShowing()) {
                overflowDialog.dismiss();
                overflowDialog = null;
            } else {
                show();
            }
        }

        @Override
        public void onCreateFloatDialog(Menu menu, View clickView) {
            // Copies the visible overflow items into the popup's menu. An item with a submenu
            // becomes a submenu of the same id and title, and its entries are copied one level
            // deep.
            for (int i = 0; i < overflowItems.size(); i++) {
                MenuItem item = overflowItems.get(i);
                if (!item.isVisible()) {
                    continue;
                }
                if (item.hasSubMenu()) {
                    SubMenu subMenu = item.getSubMenu();
                    SubMenu menuCopy = menu.addSubMenu(item.getGroupId(), item.getItemId(), item.getOrder(), item.getTitle());
                    for (int j = 0; j < subMenu.size(); j++) {
                        MenuItem subItem = subMenu.getItem(j);
                        copyMenuItem(menuCopy, subItem);
                    }
                } else {
                    copyMenuItem(menu, item);
                }
            }
        }

        @Override
        public void onFloatDialogItemSelected(MenuItem item) {
            // Popup picks go to the same listener as inline clicks, so a single handler covers
            // both paths.
            if (menuItemClickListener != null) {
                menuItemClickListener.onMenuItemClick(item);
            }
        }
    }

    /**
     * Ties an inline view to the menu item it stands for, which lets onClick find the item from
     * the clicked view.
     */
    private class MenuEntry {
        MenuItem item;
        int showAsAction;
        View view;

        MenuEntry(MenuItem item, int showAsAction, View view) {
            this.item = item;
            this.showAsAction = showAsAction;
            this.view = view;
        }
    }
}
