/*
 * Turns a MenuBuilder into a SubMenu whose header title and icon are kept on the owning item
 * rather than on the submenu. Each header and icon setter writes through to that item and returns
 * this submenu, so the calls chain as SubMenu calls.
 */
package com.syteza.internal.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * The submenu of one {@link a} item; {@link #getItem()} returns that item.
 */
class SubMenuBuilder extends MenuBuilder implements SubMenu {
    /**
     * Final and set once, so every header and icon setter below writes to the item given at
     * construction, and getItem hands that same item back as a MenuItem.
     */
    private final a mItem;

    SubMenuBuilder(Context context, a item) {
        super(context);
        mItem = item;
    }

    @Override
    public SubMenu setHeaderTitle(int titleRes) {
        mItem.setTitle(titleRes);
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(CharSequence title) {
        mItem.setTitle(title);
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(int iconRes) {
        mItem.setIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(Drawable icon) {
        mItem.setIcon(icon);
        return this;
    }

    @Override
    public SubMenu setHeaderView(View view) {
        return this;
    }

    @Override
    public void clearHeader() {
    }

    /**
     * setIcon and setHeaderIcon write the same field on the owning item, so the submenu's icon and
     * its header icon are always the same drawable.
     */
    @Override
    public SubMenu setIcon(int iconRes) {
        mItem.setIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setIcon(Drawable icon) {
        mItem.setIcon(icon);
        return this;
    }

    @Override
    public MenuItem getItem() {
        return mItem;
    }
}
