/*
 * Wraps the support-library ToolbarWidgetWrapper so updateToolbar can reach its hidden mToolbar
 * object, wrap it in a Toolbar that carries this context, and apply the zui style. The wrapper is
 * created on the first successful call and reused after that.
 */
package zui.appcompat.widget;

import android.content.Context;

import zui.util.ReflectClass;

public class ToolbarWidgetWrapper extends ReflectClass {

  private ToolbarWidgetWrapper instance = this;

  private Context parentContext;

  private Toolbar toolbar;

  public ToolbarWidgetWrapper() {
    super("android.support.v7.widget.ToolbarWidgetWrapper");
  }

  /**
   * Returns null when there is no mToolbar field, in which case updateToolbar does nothing and
   * tries again next time.
   */
  private Toolbar createToolbar() {
    Toolbar toolBar = null;
    if (instance != null && instance.hasHiddenField("mToolbar")) {
      Object hiddenToolbar = instance.getHiddenConstObject("mToolbar");
      toolBar = new Toolbar();
      toolBar.setRealObject(hiddenToolbar);
      toolBar.setParentContext(parentContext);
    }
    return toolBar;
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

  public void updateToolbar() {
    if (toolbar == null) {
      toolbar = createToolbar();
    }
    if (toolbar != null) {
      toolbar.updateZuiStyle();
    }
  }
}
