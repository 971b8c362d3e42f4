/*
 * Extends the androidx Toolbar with zui styling and a floating overflow menu. The constructor
 * applies the title styles and reads the horizontal flag and sizes. onLayout then finds the
 * overflow button, navigation button and title views among the children and attaches the overflow
 * click listener once. In horizontal mode it also resizes the title and posts a pass that places
 * the subtitle beside it. Clicking overflow takes a snapshot of the menu's action items and shows
 * a FloatDialog holding copies of the other items. A selection there goes to the listener given to
 * setOnMenuItemClickListener.
 */
package zui.appcompat.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;

import zui.app.FloatDialog;
import zui.platform.R;

/**
 * Toolbar that applies the zui style to its title, subtitle, navigation button and overflow
 * button. These views are found by searching the view tree by their text or content
 * description, and each is styled only once.
 */
public class ZuiAppcompatToolbar extends androidx.appcompat.widget.Toolbar {

  private static final String TAG = ZuiAppcompatToolbar.class.getSimpleName();

  /**
   * Static, so every instance searches for the overflow button with the string loaded by the most
   * recent constructor.
   */
  private static String overflowDescription;

  /**
   * The offset is kept per instance. The static padding is shared by all instances, so it holds
   * the value from the toolbar constructed most recently.
   */
  private int overflowDropdownOffset;

  private static int titleSubtitlePadding;

  private Context context;

  private FloatMenuAdapter menuAdapter;

  /**
   * Read from the isHorizontal attribute. It picks the dropdown offset and turns on the title
   * resizing and subtitle placement in onLayout.
   */
  private boolean horizontal;

  private Handler handler = new Handler();

  private WindowManager windowManager;

  private AppCompatImageView overflowButton;

  /**
   * Keeps the click listener and first menu snapshot from being set again on every layout.
   */
  private boolean overflowListenerAttached;

  /**
   * Content description used to find the navigation button; while it is null, onLayout neither
   * searches for nor tints the button.
   */
  private CharSequence navigationDescription;

  private boolean navButtonTinted;

  private OverflowClickListener overflowClickListener;

  private AppCompatTextView titleView;

  private AppCompatTextView subtitleView;

  private OnMenuItemClickListener menuItemClickListener;

  public ZuiAppcompatToolbar(Context context) {
    this(context, null);
  }

  public ZuiAppcompatToolbar(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.toolbarStyle);
  }

  public ZuiAppcompatToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
    // Reads isHorizontal from the Theme_Zui styleable through the same default style attribute the
    // toolbar uses, and recycles the array right after.
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Theme_Zui, defStyleAttr, 0);
    horizontal = ta.getBoolean(R.styleable.Theme_Zui_isHorizontal, false);
    ta.recycle();
    if (horizontal) {
      overflowDropdownOffset = context.getResources()
          .getDimensionPixelSize(R.dimen.actionbar_popupmenu_overflow_dropdown_horizontal_offset_horizontal);
    } else {
      overflowDropdownOffset = context.getResources()
          .getDimensionPixelSize(R.dimen.actionbar_popupmenu_overflow_dropdown_horizontal_offset);
    }
    applyTitleStyle();
    overflowClickListener = new OverflowClickListener();
    menuAdapter = new FloatMenuAdapter();
    overflowDescription = context.getResources()
        .getString(R.string.action_menu_overflow_description);
    //标题与副标题之间的水平间距
    titleSubtitlePadding = context.getResources()
        .getDimensionPixelSize(R.dimen.action_bar_title_subtitle_horizontal_padding);
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
  }

  /**
   * 计算文本的宽度
   *
   * @param textView text view
   * @return text width
   */
  private int measureTextWidth(AppCompatTextView textView) {
    // Width is the painted text width plus left and right padding. Empty or missing text returns
    // -1.
    if (textView != null) {
      String text = textView.getText().toString();
      if (!TextUtils.isEmpty(text)) {
        int textWidth = (int) (textView.getPaint().measureText(text));
        return textWidth
            + textView.getPaddingLeft()
            + textView.getPaddingRight();
      }
    }
    return -1;
  }

  /**
   * 可以根据ContentDescription来找到某个View, 但前提是已经设置了这个控件的ContentDescription
   *
   * @param desc ContentDescription
   * @param viewClass 该类型的view
   * @return 该控件
   */
  private View findViewByDescription(CharSequence desc, Class<?> viewClass) {
    // Breadth-first search from this toolbar. The children of each group are checked in order
    // before any deeper group, so the shallowest match wins. A matching group is returned without
    // searching inside it, and a non-matching group is queued. Unlike findViewByText there is no
    // empty check, so desc must be non-null or equals throws.
    View rootView = this;
    View desiredView = null;
    if (rootView == null) {
      return desiredView;
    }
    if (rootView instanceof ViewGroup) {
      LinkedList<ViewGroup> list = new LinkedList<>();
      list.add((ViewGroup) rootView);
      while (!list.isEmpty()) {
        ViewGroup parent = list.removeFirst();
        //find current child view in target view group
        for (int i = 0; i < parent.getChildCount(); i++) {
          View child = parent.getChildAt(i);
          if (viewClass.isInstance(child) && desc.equals(child.getContentDescription())) {
            return child;
          } else if (child instanceof ViewGroup) {
            list.addLast((ViewGroup) child);
          }
        }
      }
    }
    return desiredView;
  }

  /**
   * Same breadth-first search, matching AppCompatTextView children whose text equals desc. A null
   * or empty desc, such as an unset title, returns null at once.
   */
  private View findViewByText(CharSequence desc, Class<?> viewClass) {
    View rootView = this;
    View desiredView = null;
    if (rootView == null || TextUtils.isEmpty(desc)) {
      return desiredView;
    }
    if (rootView instanceof ViewGroup) {
      LinkedList<ViewGroup> list = new LinkedList<>();
      list.add((ViewGroup) rootView);
      while (!list.isEmpty()) {
        ViewGroup parent = list.removeFirst();
        //find current child view in target view group
        for (int i = 0; i < parent.getChildCount(); i++) {
          View child = parent.getChildAt(i);
          if (viewClass.isInstance(child) && child instanceof AppCompatTextView
              && desc.equals(((AppCompatTextView) child).getText())) {
            return child;
          } else if (child instanceof ViewGroup) {
            list.addLast((ViewGroup) child);
          }
        }
      }
    }
    return desiredView;
  }

  /**
   * The action-item snapshot is taken here when the listener is first attached, and again on
   * each overflow click.
   */
  private void setupOverflowButton(AppCompatImageView overflowButton) {
    overflowButton.setOnClickListener(overflowClickListener);
    menuAdapter.setMenu(getMenu());
  }

  private void setNavigationDescription(CharSequence desc) {
    // Both fields are reset first, so a null description leaves no navigation button to find or
    // tint, and a new one gets tinted again on the next layout.
    navigationDescription = null;
    navButtonTinted = false;
    if (desc != null) {
      // Only the left padding is zeroed and the other sides are kept. The start inset used with
      // navigation is also removed.
      setPadding(0, getPaddingTop(), getPaddingRight(), getPaddingBottom());
      setContentInsetStartWithNavigation(0);
      navigationDescription = desc;
    }
  }

  private void tintNavButton() {
    AppCompatImageButton navButton = findNavButton();
    if (navButton != null) {
      //make the navigation button background transparent
      navButton.setBackgroundDrawable(
          new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
      // Set only when the button was found, so a missing button is searched for again on later
      // layouts.
      navButtonTinted = true;
    }
  }

  private void applyTitleStyle() {
    setTitleMarginStart(0);
    setTitleTextAppearance(context, R.style.TextAppearance_Zui_Widget_Toolbar_Title);
    setSubtitleTextAppearance(context, R.style.TextAppearance_Zui_Widget_Toolbar_Subtitle);
  }

  private AppCompatImageButton findNavButton() {
    return (AppCompatImageButton) findViewByDescription(navigationDescription,
        AppCompatImageButton.class);
  }

  private AppCompatImageView findOverflowButton() {
    return (AppCompatImageView) findViewByDescription(ZuiAppcompatToolbar.overflowDescription,
        AppCompatImageView.class);
  }

  private AppCompatTextView findSubtitleView() {
    CharSequence subtitle = getSubtitle();
    return (AppCompatTextView) findViewByText(subtitle, AppCompatTextView.class);
  }

  private AppCompatTextView findTitleView() {
    CharSequence title = getTitle();
    return (AppCompatTextView) findViewByText(title, AppCompatTextView.class);
  }

  private void layoutTitles() {
    // Runs only when both views were found, and changes positions only while the display is
    // rotated 90 or 270 degrees.
    if (titleView == null || subtitleView == null) {
      return;
    }
    int rotation = windowManager.getDefaultDisplay().getRotation();
    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
      int x1, x2;
      boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
      //calculate the height
      int paddingTop = getPaddingTop();
      int paddingBottom = getPaddingBottom();
      int toolbarHeight = getHeight();
      // The title is centred vertically inside the padded height. For example, a toolbar 100 high
      // with padding 10 and 10 leaves 80, and a title measured 30 high gets top 10 + (80 - 30) / 2
      // = 35. Its left and right edges stay as already laid out.
      int remains = toolbarHeight - paddingTop - paddingBottom;
      //layout the title
      int desiredTitleTop = paddingTop + ((remains - titleView.getMeasuredHeight()) / 2);
      titleView.layout(titleView.getLeft(), desiredTitleTop, titleView.getRight(),
          desiredTitleTop + titleView.getMeasuredHeight());
      //calculate the subtitle top
      int subtitleDesireHeight = subtitleView.getMeasuredHeight();
      int subtitleDesiredWidth = subtitleView.getMeasuredWidth();
      // A subtitle measured shorter than its text size gets the zui subtitle height and its own
      // text width instead.
      if (subtitleDesireHeight < subtitleView.getTextSize()) {
        subtitleDesireHeight = context.getResources()
            .getDimensionPixelSize(R.dimen.action_bar_horizontal_subtitle_height_zui);
        subtitleDesiredWidth = measureTextWidth(subtitleView);
      }
      // The subtitle is centred the same way and placed after the title, with titleSubtitlePadding
      // between them. In LTR, a title right edge of 200, padding 8 and width 120 give left 208 and
      // right 328. In RTL the same distances are measured leftward from the title's left edge.
      // layout always takes x2 as left and x1 as right.
      int subtitleTop = paddingTop + ((remains - subtitleDesireHeight) / 2);
      //calculate the subtitle left/right
      if (rtl) {
        x1 = titleView.getLeft() - titleSubtitlePadding;
        x2 = x1 - subtitleDesiredWidth;
      } else {
        x2 = titleView.getRight() + titleSubtitlePadding;
        x1 = x2 + subtitleDesiredWidth;
      }
      subtitleView.layout(x2, subtitleTop, x1, subtitleTop + subtitleDesireHeight);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // super.onLayout runs first so the children are positioned before they are searched and
    // adjusted.
    super.onLayout(changed, l, t, r, b);
    if (overflowButton == null) {
      overflowButton = findOverflowButton();
    }
    // The listener and the first menu snapshot are attached once. The button is searched for again
    // on each layout until it is found.
    if (overflowButton != null && !overflowListenerAttached) {
      setupOverflowButton(overflowButton);
      overflowListenerAttached = true;
    }
    if (navigationDescription != null && !navButtonTinted) {
      tintNavButton();
    }
    //layout the title and subtitles.
    if (horizontal) {
      if (titleView == null) {
        titleView = findTitleView();
      }
      if (subtitleView == null) {
        subtitleView = findSubtitleView();
      }
      // Reapplied on every layout in horizontal mode, replacing the size from the title text
      // appearance.
      if (titleView != null) {
        //change text size
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            context.getResources().getDimensionPixelSize(R.dimen.text_size_title_zui_toolbar_horizontal));
      }
      //re-layout titles
      if (!TextUtils.isEmpty(getSubtitle()) && !TextUtils.isEmpty(getTitle())) {
        // Posted rather than called so it runs after the current layout pass and moves the
        // subtitle from where super.onLayout put it. Each layout posts it again.
        handler.post(new Runnable() {
          @Override
          public void run() {
            layoutTitles();
          }
        });
      }
    }
  }

  @Override
  public void setNavigationContentDescription(int resId) {
    super.setNavigationContentDescription(resId);
    String desc = null;
    // A resId of 0 gives a null description, which clears the navigation state instead of loading
    // a string.
    if (resId != 0) {
      desc = context.getResources().getString(resId);
    }
    setNavigationDescription(desc);
  }

  @Override
  public void setNavigationContentDescription(CharSequence description) {
    super.setNavigationContentDescription(description);
    setNavigationDescription(description);
  }

  @Override
  public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
    super.setOnMenuItemClickListener(listener);
    // Kept so that selections in the float dialog, which shows copied items, reach the same
    // listener.
    menuItemClickListener = listener;
  }

  /**
   * Retakes the action-item snapshot on every click, so the dialog works from the current set of
   * action items.
   */
  private class OverflowClickListener implements OnClickListener {

    @Override
    public void onClick(View v) {
      menuAdapter.setMenu(getMenu());
      menuAdapter.show();
    }
  }

  /**
   * Menu adapter for showing float overflow menu.
   */
  private class FloatMenuAdapter implements FloatDialog.MenuAdapter {

    /**
     * The full toolbar menu; together with menuItems it decides which items the dialog shows.
     */
    private Menu menu;

    /**
     * Items shown on the bar as actions; these are left out of the dialog.
     */
    private ArrayList<MenuItem> menuItems;

    private FloatDialog dialog;

    /**
     * Calls the non-public getActionItems of MenuBuilder by reflection. A menu that is not a
     * MenuBuilder, or any of the caught failures (which are logged), gives an empty list, so every
     * item goes to the dialog.
     */
    private ArrayList<MenuItem> collectMenuItems(Menu menu) {
      ArrayList<MenuItem> items = new ArrayList<>();
      if (menu instanceof MenuBuilder) {
        MenuBuilder builder = (MenuBuilder) menu;
        try {
          Class menuClass = Class.forName("androidx.appcompat.view.menu.MenuBuilder");
          Method getActionItems = menuClass.getDeclaredMethod("getActionItems");
          if (getActionItems != null) {
            getActionItems.setAccessible(true);
            Object result = getActionItems.invoke(builder);
            if (result != null && result instanceof ArrayList) {
              ArrayList list = (ArrayList) result;
              for (int i = 0; i < list.size(); i++) {
                items.add((MenuItem) list.get(i));
              }
            }
          }
        } catch (ClassNotFoundException e) {
          Log.e(TAG, "get menubuilder class failed!");
        } catch (NoSuchMethodException e) {
          Log.e(TAG, "find getActionItems failed!");
        } catch (IllegalAccessException e) {
          Log.e(TAG, "not allow to access getActionItems!");
        } catch (InvocationTargetException e) {
          Log.e(TAG, "not allow to invoke getActionItems!");
        }
      }
      return items;
    }

    /**
     * Created once in show and reused after that; the builder is given this adapter as its menu
     * adapter.
     */
    private FloatDialog createDialog() {
      FloatDialog.Builder builder = new FloatDialog.Builder(context,
          R.style.Theme_Zui_FloatDialog_OverflowMenu);
      builder.setMenuAdapter(this);
      builder.setShowAsMenuPopup(true);
      return builder.create();
    }

    private void copyMenuItem(Menu target, MenuItem item) {
      // Adds a new item with the same group, id, order and title, then copies visibility, check
      // state, enabled state and icon; no other properties are copied.
      MenuItem targetItem = target.add(item.getGroupId(), item.getItemId(), item.getOrder(),
          item.getTitle());
      if (targetItem != null) {
        targetItem.setVisible(item.isVisible());
        targetItem.setCheckable(item.isCheckable());
        targetItem.setChecked(item.isChecked());
        targetItem.setEnabled(item.isEnabled());
        targetItem.setIcon(item.getIcon());
      }
    }

    private void setMenu(Menu menu) {
      this.menu = menu;
      menuItems = collectMenuItems(menu);
    }

    public void show() {
      // overflowButton here is the outer toolbar's field, found in onLayout before the click
      // listener could be attached.
      if (dialog == null) {
        dialog = createDialog();
      }
      dialog.showAtLocation(overflowButton, overflowDropdownOffset, 0, true);
    }

    @Override
    public void onCreateFloatDialog(Menu menuInDialog, View overflowButton) {
      // Walks the full menu and skips action items by list membership. A submenu becomes a new
      // submenu in the dialog, and each of its entries is copied with copyMenuItem; other items
      // are copied directly.
      for (int i = 0; i < menu.size(); i++) {
        MenuItem item = menu.getItem(i);
        if (menuItems.contains(item)) {
          continue;
        }
        if (item.hasSubMenu()) {
          SubMenu subMenu = item.getSubMenu();
          SubMenu copiedSubMenu = menuInDialog.addSubMenu(item.getGroupId(), item.getItemId(),
              item.getOrder(), item.getTitle());
          for (int j = 0; j < subMenu.size(); j++) {
            MenuItem itemInSubMenu = subMenu.getItem(j);
            copyMenuItem(copiedSubMenu, itemInSubMenu);
          }
        } else {
          copyMenuItem(menuInDialog, item);
        }
      }
    }

    @Override
    public void onFloatDialogItemSelected(MenuItem item) {
      // The selected item is the dialog's copy, not the original. With no listener set, the
      // selection is ignored.
      if (menuItemClickListener != null) {
        menuItemClickListener.onMenuItemClick(item);
      }
    }
  }
}
