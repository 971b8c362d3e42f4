/*
 * Holds the state of one menu item in plain fields, and each MenuItem setter returns this item so
 * calls chain. Group, id, order and the owning MenuBuilder are fixed at construction; the other
 * fields change freely. The owning menu's context turns title and icon resource ids into values
 * and starts the intent when invoke runs the item. A submenu is attached by setting mSubMenu from
 * within the package, and hasSubMenu reports whether that field is set.
 */
package com.syteza.internal.menu;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * A menu item of {@link MenuBuilder}. SimpleToolbar reads {@code mShowAsAction} by reflection under
 * this class name.
 */
public class a implements MenuItem {
    /**
     * The item uses this menu's mContext for resource lookups and for starting the intent, so the
     * menu must be non-null before any resource setter or invoke runs.
     */
    private final MenuBuilder mMenu;
    private final int mGroupId;
    private final int mItemId;
    private final int mOrder;
    private CharSequence mTitle;
    private CharSequence mTitleCondensed;
    private Drawable mIcon;
    private Intent mIntent;
    private char mNumericShortcut;
    private char mAlphabeticShortcut;
    private boolean mCheckable;
    private boolean mChecked;
    private boolean mVisible = true;
    private boolean mEnabled = true;
    /**
     * Starts at SHOW_AS_ACTION_NEVER, so the item stays out of the action bar unless one of the
     * show-as-action setters changes it. Both setters store the raw value without checking the
     * flag combination.
     */
    private int mShowAsAction = SHOW_AS_ACTION_NEVER;
    private View mActionView;
    private OnMenuItemClickListener mClickListener;
    /**
     * Package-visible and never set inside this class; hasSubMenu and getSubMenu only read it, so
     * an item gets a submenu only from code in the same package.
     */
    SubMenuBuilder mSubMenu;

    a(MenuBuilder menu, int groupId, int itemId, int order, CharSequence title) {
        mMenu = menu;
        mGroupId = groupId;
        mItemId = itemId;
        mOrder = order;
        mTitle = title;
    }

    /**
     * Runs the item's action and reports whether it was handled. The click listener goes first;
     * the intent is started only if there is no listener or the listener returns false. If the
     * listener declines and there is no intent, the result is false.
     */
    boolean invoke() {
        if (mClickListener != null && mClickListener.onMenuItemClick(this)) {
            return true;
        }
        if (mIntent != null) {
            mMenu.mContext.startActivity(mIntent);
            return true;
        }
        return false;
    }

    @Override
    public int getItemId() {
        return mItemId;
    }

    @Override
    public int getGroupId() {
        return mGroupId;
    }

    @Override
    public int getOrder() {
        return mOrder;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }

    @Override
    public MenuItem setTitle(int title) {
        // The text is read once, here, so the item keeps the CharSequence and not the resource id.
        mTitle = mMenu.mContext.getText(title);
        return this;
    }

    @Override
    public CharSequence getTitle() {
        return mTitle;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        mTitleCondensed = title;
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        // A condensed title that was never set, or was set to null, yields the full title instead.
        return mTitleCondensed != null ? mTitleCondensed : mTitle;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        mIcon = icon;
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        // An id of 0 clears the icon instead of being looked up, since 0 is never a valid resource
        // id.
        mIcon = iconRes == 0 ? null : mMenu.mContext.getDrawable(iconRes);
        return this;
    }

    @Override
    public Drawable getIcon() {
        return mIcon;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        mIntent = intent;
        return this;
    }

    @Override
    public Intent getIntent() {
        return mIntent;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        mNumericShortcut = numericChar;
        mAlphabeticShortcut = alphaChar;
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        mNumericShortcut = numericChar;
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return mNumericShortcut;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        mAlphabeticShortcut = alphaChar;
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return mAlphabeticShortcut;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        mCheckable = checkable;
        return this;
    }

    @Override
    public boolean isCheckable() {
        return mCheckable;
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        mChecked = checked;
        return this;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        mVisible = visible;
        return this;
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean hasSubMenu() {
        return mSubMenu != null;
    }

    @Override
    public SubMenu getSubMenu() {
        return mSubMenu;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
        mClickListener = menuItemClickListener;
        return this;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        // No context-menu info is kept, so this is always null.
        return null;
    }

    @Override
    public void setShowAsAction(int actionEnum) {
        mShowAsAction = actionEnum;
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        mShowAsAction = actionEnum;
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        mActionView = view;
        return this;
    }

    @Override
    public MenuItem setActionView(int resId) {
        return this;
    }

    @Override
    public View getActionView() {
        return mActionView;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return null;
    }

    @Override
    public boolean expandActionView() {
        return false;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        return this;
    }
}
