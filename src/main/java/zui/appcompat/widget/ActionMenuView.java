/*
 * Wraps the support-library ActionMenuView and passes zui styling on to its presenter.
 * updateZuiStyle reads the hidden mPresenter object, wraps it in an ActionMenuPresenter that
 * carries this context, and asks that wrapper to restyle itself.
 */
package zui.appcompat.widget;

import android.content.Context;

import zui.util.ReflectClass;

public class ActionMenuView extends ReflectClass {

  private ActionMenuView instance = this;

  private Context parentContext;

  private ActionMenuPresenter presenter;

  public ActionMenuView() {
    super("android.support.v7.widget.ActionMenuView");
  }

  /**
   * Returns null when there is no mPresenter field, and updateZuiStyle then tries again on its
   * next call. The wrapper gets whatever context is set at this point, so setParentContext must
   * come first.
   */
  private ActionMenuPresenter createPresenter() {
    ActionMenuPresenter pr = null;
    if (instance != null && instance.hasHiddenField("mPresenter")) {
      Object hiddenPresenter = instance.getHiddenConstObject("mPresenter");
      pr = new ActionMenuPresenter();
      pr.setRealObject(hiddenPresenter);
      pr.setParentContext(parentContext);
    }
    return pr;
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

  public void updateZuiStyle() {
    if (presenter == null) {
      presenter = createPresenter();
    }
    if (presenter != null) {
      presenter.updateZuiStyle();
    }
  }
}
