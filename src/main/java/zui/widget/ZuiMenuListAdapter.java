/*
 * Feeds a list view with the visible items of a menu, and replaces the list with a submenu's items
 * when an item that has one is selected. initMenu stores the root menu, copies its items into
 * currentMenu and fills the entry list. onItemSelected switches to a submenu, and onDismiss
 * returns to the root items unless the dismissal follows a submenu selection. Each row is inflated
 * from the given layout and shows a title, an optional icon and an optional submenu arrow.
 * initMenu must run before the adapter is queried, because it creates the entry list.
 */
package zui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syteza.internal.menu.MenuBuilder;

import java.util.ArrayList;

public class ZuiMenuListAdapter extends BaseAdapter{
	private ArrayList<MenuEntry> items;
	private Context context;
	private MenuBuilder rootMenu;
	private MenuBuilder currentMenu;	
	private int layoutResId;
	/**
	 * Set when a submenu has just been opened, so the next onDismiss keeps the submenu showing.
	 * That onDismiss then clears the flag.
	 */
	private boolean skipNextDismiss;
	
	/**
	 * Snapshot of one visible menu item, taken by loadItems. It keeps the item id so that a
	 * selection can find the original item in the root menu.
	 */
	private class MenuEntry {
		private int menuId;
		private CharSequence title;
		private Drawable icon;
		private boolean hasSubMenu;
		private boolean iconVisible;
		
		public MenuEntry(int menuId, CharSequence title){
			this.menuId = menuId;
			this.title = title;
			icon = null;
			hasSubMenu = false;
			iconVisible = false;
		}

	    public CharSequence getTitle() {
	        return title;
	    }
	    
	    public void setIcon(Drawable icon) {
	    	this.icon = icon;
	    }
	    
	    public void setHasSubMenu(boolean hasSubMenu) {
	    	this.hasSubMenu = hasSubMenu;
	    }

	    public Drawable getIcon() {
	        return icon;
	    }

	    public void setIconVisible(boolean iconVisible) {
	    	this.iconVisible = iconVisible;
	    }
	    
	    public int getMenuId2() {
	    	return menuId;
	    }
	    
	    public boolean hasSubMenu() {
	    	return hasSubMenu;
	    }
	    
	    public boolean isIconVisible() {
	    	return iconVisible;
	    }
	}
	
	private class ViewHolder {
		public android.widget.TextView titleView;
        public ImageView iconView;
        public ImageView subMenuArrow;
	}
		
    public ZuiMenuListAdapter (Context context, int menuLayoutResId) {
    	this.context = context;
    	layoutResId = menuLayoutResId;
    }
    
    private int getItemCount () {
    	return items.size();
    }
    
	/**
	 * Adds a new item with the same group, id, order and title, then copies visibility, check
	 * state, enabled state and icon onto it.
	 */
	private void copyMenuItem(Menu menu,MenuItem item) {
		MenuItem menuItem = menu.add(item.getGroupId(), item.getItemId(),item.getOrder(), item.getTitle());
		if (menuItem != null) {
			menuItem.setVisible(item.isVisible());

			menuItem.setCheckable(item.isCheckable());
			menuItem.setChecked(item.isChecked());
			menuItem.setEnabled(item.isEnabled());
			menuItem.setIcon(item.getIcon());
		}
	}
	
	/**
	 * Replaces all entries. Hidden items are skipped, so list positions can differ from menu
	 * indices.
	 */
	private void loadItems(Menu menu, boolean showIcons) {
		items.clear();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				MenuEntry entry = new MenuEntry(item.getItemId(), item.getTitle());
				if (item.hasSubMenu()) {
					entry.setHasSubMenu(true);
				}
				entry.setIcon(item.getIcon());
				entry.setIconVisible(showIcons);
				items.add(entry);
			}
		}
	}
		
	@Override
	public int getCount() {
		return getItemCount();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getMenuId2();
	}
	
	/**
	 * Before initMenu, the position itself is returned in place of an id.
	 */
	public int getMenuId (int position) {
		if (items != null)
			return items.get(position).getMenuId2();
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are reused through a ViewHolder stored as the view tag, which avoids repeated
		// findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutResId,
					parent, false);
			holder = new ViewHolder();
			holder.titleView = (android.widget.TextView) convertView.findViewById(android.R.id.text1);
			holder.iconView = (ImageView)convertView.findViewById(android.R.id.icon);
			holder.subMenuArrow = (ImageView)convertView.findViewById(android.R.id.icon1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		MenuEntry entry = items.get(position);
		holder.titleView.setText(entry.getTitle());
		
		// The arrow and icon views are optional in the row layout and are skipped when absent.
		// Both branches set visibility, so a reused row never keeps a stale state.
		if (holder.subMenuArrow != null) {
			if (entry.hasSubMenu()) {
				holder.subMenuArrow.setVisibility(View.VISIBLE);
			} else {
				holder.subMenuArrow.setVisibility(View.GONE);
			}
		}
		if (holder.iconView != null) {
			if (entry.getIcon() != null && entry.isIconVisible()) {
				holder.iconView.setImageDrawable(entry.getIcon());
				holder.iconView.setVisibility(View.VISIBLE);
			} else {
				holder.iconView.setVisibility(View.GONE);
			}
		}		
		return convertView;
	}
	
	/**
	 * Setting a new menu resets the list to its top level. The entry list is created once and then
	 * reused.
	 */
	public void initMenu(MenuBuilder newMenu) {
		rootMenu = newMenu;
		currentMenu = new MenuBuilder(context);
		for (int i = 0; i < rootMenu.size(); i ++) {
			currentMenu.putItem(rootMenu.getItem(i));
		}
		if (items == null) {
			items = new ArrayList<MenuEntry>();
		}
		loadItems(currentMenu, false);		
	}
	
	public void onDismiss() {
		if (!skipNextDismiss) {
			currentMenu = new MenuBuilder(context);
			for (int i = 0; i < rootMenu.size(); i ++) {
				currentMenu.putItem(rootMenu.getItem(i));
			}		
			loadItems(currentMenu, false);
		} else {
			skipNextDismiss = false;
		}
	}

	public boolean onItemSelected(int position) {
		boolean consumed = false;
		if (items != null) {
			MenuEntry entry = items.get(position);
			if (entry.hasSubMenu()) {
				// The id kept in the entry locates the original item in the root menu.
				MenuItem m = rootMenu.findItem(entry.getMenuId2());
				SubMenu subMenu = m.getSubMenu();
				currentMenu = new MenuBuilder(context);
				// The submenu's header item is copied first, so it becomes the first row, ahead of
				// the submenu's own items.
				copyMenuItem(currentMenu, subMenu.getItem());
				for (int i = 0; i < subMenu.size(); i ++) {
					copyMenuItem(currentMenu, subMenu.getItem(i));
				}
				loadItems(currentMenu, true); // icons are shown in submenus
				consumed = true;
				skipNextDismiss = true;
			} else {
				skipNextDismiss = false;
			}
		}
		return consumed;
	}
}
