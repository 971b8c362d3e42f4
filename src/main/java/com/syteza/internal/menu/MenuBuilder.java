/*
 * Keeps MenuItems in a list ordered by their order value. Items made by add and addSubMenu are `a`
 * instances placed by addInternal; putItem appends any MenuItem as is. Group methods walk the list
 * and change each matching item. findItem also searches submenus. Shortcut handling, intent
 * options, close and qwerty mode do nothing.
 */
package com.syteza.internal.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * A plain {@link Menu} that keeps its items in order, used by the zui dialogs and toolbars.
 */
public class MenuBuilder implements Menu {
    final Context mContext;
    /**
     * Sorted by order only as far as addInternal places items; putItem can break that order.
     */
    private final ArrayList<MenuItem> mItems = new ArrayList<>();

    public MenuBuilder(Context context) {
        mContext = context;
    }

    /**
     * Adds the given item itself, not a copy.
     */
    public void putItem(MenuItem item) {
        // Appended at the end whatever its order, so the list may no longer be sorted.
        mItems.add(item);
    }

    private a addInternal(int groupId, int itemId, int order, CharSequence title) {
        a item = new a(this, groupId, itemId, order, title);
        int index = mItems.size();
        // Walks back past items whose order is strictly greater, so equal orders keep insertion
        // order. With orders [0, 2, 5], adding 2 stops at index 2, giving [0, 2, new 2, 5].
        while (index > 0 && mItems.get(index - 1).getOrder() > order) {
            index--;
        }
        mItems.add(index, item);
        return item;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // Menu.NONE is 0, so these items go after any items with order 0 and before items with
        // positive orders.
        return addInternal(NONE, NONE, NONE, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return addInternal(NONE, NONE, NONE, mContext.getText(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return addInternal(groupId, itemId, order, title);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return addInternal(groupId, itemId, order, mContext.getText(titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        return addSubMenu(NONE, NONE, NONE, title);
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return addSubMenu(NONE, NONE, NONE, mContext.getText(titleRes));
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        a item = addInternal(groupId, itemId, order, title);
        // The submenu is built around the item and then stored back on it; hasSubMenu and findItem
        // depend on that link.
        SubMenuBuilder subMenu = new SubMenuBuilder(mContext, item);
        item.mSubMenu = subMenu;
        return subMenu;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return addSubMenu(groupId, itemId, order, mContext.getText(titleRes));
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
            Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        // Adds no items and reports 0.
        return 0;
    }

    @Override
    public void removeItem(int id) {
        // Removes only the first top-level item with this id; duplicates and items in submenus
        // stay.
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getItemId() == id) {
                mItems.remove(i);
                return;
            }
        }
    }

    @Override
    public void removeGroup(int groupId) {
        // Removes every top-level item in the group.
        mItems.removeIf(item -> item.getGroupId() == groupId);
    }

    @Override
    public void clear() {
        mItems.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        // The exclusive flag is not used.
        for (MenuItem item : mItems) {
            if (item.getGroupId() == group) {
                item.setCheckable(checkable);
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (MenuItem item : mItems) {
            if (item.getGroupId() == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (MenuItem item : mItems) {
            if (item.getGroupId() == group) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        // Looks only at top-level items.
        for (MenuItem item : mItems) {
            if (item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches this menu first, then the submenus of its items.
     */
    @Override
    public MenuItem findItem(int id) {
        // Direct items are searched first, so a top-level match wins over a match nested in an
        // earlier item's submenu.
        for (MenuItem item : mItems) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        for (MenuItem item : mItems) {
            if (item.hasSubMenu()) {
                MenuItem found = item.getSubMenu().findItem(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public MenuItem getItem(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..size()-1.
        return mItems.get(index);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        // False when no item has the id or the item is not an `a`; otherwise the result of its
        // invoke().
        MenuItem item = findItem(id);
        return item instanceof a && ((a) item).invoke();
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }
}
