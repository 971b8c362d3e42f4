/*
 * Wraps the support-library ActionMenuPresenter named in the constructor so the zui menu item
 * layout can be applied; attach the real object with setRealObject before calling updateZuiStyle.
 */
package zui.appcompat.widget;

import android.content.Context;

import zui.platform.R;
import zui.util.ReflectClass;

public class ActionMenuPresenter extends ReflectClass {

  private ActionMenuPresenter instance = this;

  private Context parentContext;

  public ActionMenuPresenter() {
    super("android.support.v7.widget.ActionMenuPresenter");
  }

  /**
   * 设置调用者的上下文, 用来访问资源
   *
   * @param context 调用者的上下文
   */
  public void setParentContext(Context context) {
    parentContext = context;
  }

  @Override
  public void setRealObject(Object obj) {
    instance.mRealObject = obj;
  }

  /**
   * Passes the field name mItemLayoutRes and the zui item layout id to setSupperClassConstValue.
   */
  public void updateZuiStyle() {
    if (instance != null) {
      //using zui action menu item layout
      instance.setSupperClassConstValue("mItemLayoutRes", R.layout.action_menu_item_layout_zui);
    }
  }
}
