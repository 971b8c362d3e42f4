/*
 * Restyles a support-library Toolbar object through reflection-based wrappers. updateZuiStyle
 * resizes the navigation button and clears its background, zeroes the start inset used with
 * navigation, and sets title margins, text appearances and end padding from zui resources. It then
 * waits for a layout pass to wrap the hidden menu view. Every resource lookup uses the context
 * from setParentContext, so that context and the real object must be set before updateZuiStyle
 * runs. Found views and the menu wrapper are cached in fields and looked up only while still null.
 */
package zui.appcompat.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import zui.platform.R;
import zui.util.ReflectClass;

public class Toolbar extends ReflectClass {

  private Toolbar instance = this;

  private Context parentContext;

  private ImageButton navButtonView;
  
  private ActionMenuView menuView;

  private TextView titleView;

  private TextView subtitleView;

  public Toolbar() {
    super("android.support.v7.widget.Toolbar");
  }

  /**
   * Reads mNavButtonView from the wrapped toolbar and returns it only if it is an ImageButton,
   * otherwise null. The title and subtitle finders below follow the same pattern.
   */
  private ImageButton findNavButton() {
    Object hiddenNavButton = null;
    if (instance != null && instance.hasHiddenField("mNavButtonView")) {
      hiddenNavButton = instance.getHiddenConstObject("mNavButtonView");
    }
    if (hiddenNavButton != null && hiddenNavButton instanceof ImageButton) {
      return (ImageButton) hiddenNavButton;
    }
    return null;
  }

  private TextView findSubtitleView() {
    Object hiddenSubtitle = null;
    if (instance != null && instance.hasHiddenField("mSubtitleTextView")) {
      hiddenSubtitle = instance.getHiddenConstObject("mSubtitleTextView");
    }
    if (hiddenSubtitle != null && hiddenSubtitle instanceof TextView) {
      return (TextView) hiddenSubtitle;
    }
    return null;
  }

  private TextView findTitleView() {
    Object hiddenTitle = null;
    if (instance != null && instance.hasHiddenField("mTitleTextView")) {
      hiddenTitle = instance.getHiddenConstObject("mTitleTextView");
    }
    if (hiddenTitle != null && hiddenTitle instanceof TextView) {
      return (TextView) hiddenTitle;
    }
    return null;
  }

  /**
   * Writes one pixel size, taken from the zui end-padding dimension, into all three padding fields
   * named below.
   */
  private void applyPadding() {
    if (instance != null) {
      int newEndPadding = parentContext.getResources()
          .getDimensionPixelSize(R.dimen.tool_bar_padding_end_zui);
      instance.setSupperClassConstValue("mPaddingRight", newEndPadding);
      instance.setSupperClassConstValue("mUserPaddingRight", newEndPadding);
      instance.setSupperClassConstValue("mUserPaddingEnd", newEndPadding);
    }
  }

  /**
   * Builds the menu wrapper only once mMenuView holds an object. While it is still null, menuView
   * stays null, so the layout listener tries again on the next layout.
   */
  private void addMenuView() {
    if (instance != null && instance.hasHiddenField("mMenuView")) {
      Object hiddenMenuView = instance.getHiddenConstObject("mMenuView");
      if (hiddenMenuView != null) {
        menuView = new ActionMenuView();
        menuView.setRealObject(hiddenMenuView);
        menuView.setParentContext(parentContext);
        menuView.updateZuiStyle();
      }
    }
  }

  private void applyInsets() {
    if (instance != null) {
      //start contentInset no longer added when a nav button is shown.
      instance.setHiddenConstValue("mContentInsetStartWithNavigation", 0);
      //title margin
      instance.setHiddenConstValue("mTitleMarginStart", parentContext.getResources()
          .getDimensionPixelOffset(R.dimen.action_bar_title_margin_start_zui));
      // The end margin reuses the start-margin dimension, so both sides of the title get the same
      // spacing.
      instance.setHiddenConstValue("mTitleMarginEnd", parentContext.getResources()
          .getDimensionPixelOffset(R.dimen.action_bar_title_margin_start_zui));
    }
  }

  private void styleNavButton() {
    if (navButtonView == null) {
      navButtonView = findNavButton();
    }
    if (navButtonView != null) {
      // The existing layout params are edited in place and set back so that the new icon width and
      // height take effect.
      ViewGroup.LayoutParams params = navButtonView.getLayoutParams();
      params.width = parentContext.getResources()
          .getDimensionPixelSize(R.dimen.action_bar_icon_width_zui);
      params.height = parentContext.getResources()
          .getDimensionPixelSize(R.dimen.action_bar_icon_height_zui);
      navButtonView.setLayoutParams(params);
      //change navigation button background to transparent
      navButtonView.setBackgroundColor(
          parentContext.getResources().getColor(android.R.color.transparent));
    }
  }

  private void applyTextAppearance() {
    if (instance != null) {
      //for the hidden fields names, refer to Toolbar class.
      instance.setHiddenConstValue("mTitleTextAppearance",
          R.style.TextAppearance_Zui_Widget_Toolbar_Title);
      instance.setHiddenConstValue("mSubtitleTextAppearance",
          R.style.TextAppearance_Zui_Widget_Toolbar_Subtitle);
    }
  }

  /**
   * Complements applyTextAppearance: that step writes style ids into fields, and this one applies
   * the same styles to title and subtitle views that already exist. A view not found yet is
   * skipped and looked up again on the next call.
   */
  private void styleTitles() {
    if (titleView == null) {
      titleView = findTitleView();
    }
    if (subtitleView == null) {
      subtitleView = findSubtitleView();
    }
    if (titleView != null) {
      titleView.setTextAppearance(R.style.TextAppearance_Zui_Widget_Toolbar_Title);
    }
    if (subtitleView != null) {
      subtitleView.setTextAppearance(R.style.TextAppearance_Zui_Widget_Toolbar_Subtitle);
    }
  }

  /**
   * 设置调用者的上下文, 用来访问资源
   *
   * @param context 调用者的上下文
   */
  public void setParentContext(Context context) {
    this.parentContext = context;
  }

  @Override
  public void setRealObject(Object obj) {
    this.instance.mRealObject = obj;
  }

  /**
   * Each step below reads resources through parentContext. The menu view is handled separately
   * because it may not exist until layout.
   */
  public void updateZuiStyle() {
    styleNavButton();
    applyInsets();
    applyTextAppearance();
    styleTitles();
    applyPadding();
    //we need a way to catch the toolbar layout action, fetch menu view, and create wrapper
    //for it.
    if (instance.mRealObject != null && instance.mRealObject instanceof View) {
      View tempView = (View) instance.mRealObject;
      // Every call adds another listener. Once menuView is set, later callbacks do nothing.
      tempView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {
          if (menuView == null) {
            addMenuView();
          }
        }
      });
    }
  }
}
