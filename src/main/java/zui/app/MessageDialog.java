/*
 * Builds and shows a message-style dialog whose content is handled by a MessageController, while
 * this class computes the window's size, position and animation from the display. The nested
 * Builder gathers settings into the controller's MessageParams. Its create() builds the dialog,
 * applies the params to the dialog's controller, then copies the cancel, listener, centering and
 * parent-context settings onto the dialog. show() picks either a centered window or one docked at
 * the bottom, sets the width and animation to match, and notifies the controller. After the window
 * first changes focus, a layout listener repeats that sizing on every layout pass, and the height
 * is capped.
 */
package zui.app;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syteza.internal.app.MessageController;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.widget.PairedItemListAdapter;

public class MessageDialog extends BaseMessageDialog
{
  /**
   * Last height cap computed by applyMaxHeight or applyPcHeight. The window height is set to it
   * only when the decor view is taller.
   */
  private int allowedMaxHeight;
  /**
   * Chooses between centered sizing (applyWidth) and docked sizing (applyGravityAndWidth), both in
   * show() and in the layout listener.
   */
  private boolean dialogCenter;
  /**
   * Reused buffer that is refilled from the default display before each sizing pass, so it always
   * holds the current rotation's size.
   */
  private DisplayMetrics displayMetrics;
  private final int lineLimit;
  /**
   * Read from CommonUtils at construction. It switches applyWidth to a ratio of the screen width
   * and replaces the controller's height cap with a fixed fraction of the screen height.
   */
  private boolean pcMode;
  /**
   * When false, no layout listener is installed, so the window keeps only the sizes set in show().
   */
  private boolean adaptiveWidth;
  /**
   * Pixel margin read from a dimension resource. It is kept on each side of the docked window and
   * also used as its x and y offset.
   */
  private int dialogOffset;
  /**
   * Held so the listener is added at most once, however often focus changes.
   */
  private View.OnLayoutChangeListener layoutListener;
  /**
   * Values for the itemHighlight argument of Builder.setPairedItems. The shorter overloads pass 0.
   */
  public static final int ITEM_HIGHLIGHT_MESSAGE=2;
  public static final int ITEM_HIGHLIGHT_NOTHING=0;
  public static final int ITEM_HIGHLIGHT_TITLE=1;
  /**
   * Dialog types accepted by setMessageDialogType, which ignores anything outside 0..3. show()
   * centers TYPE_TEXTINPUT in landscape. applyWindowAnimations uses the long style for
   * TYPE_PERMISSION when there is no list.
   */
  public static final int TYPE_INFORMATION=1;
  public static final int TYPE_PERMISSION=3;
  public static final int TYPE_TEXTINPUT=2;
  public static final int TYPE_WARNING=0;
  protected MessageDialog(Context context)
  {
    this(context, 0);
  }

  protected MessageDialog(Context context, int themeResId)
  {
    this(context, themeResId, true);
  }
  /**
   * The controller is built after super, once getContext() and getWindow() are available. When no
   * theme wrapper is made, the given context is stored as the parent context, and applyWidth and
   * applyPcHeight read screen metrics from it. pcMode is read last and replaces the false set just
   * above.
   */
  MessageDialog(Context context, int themeResId, boolean createThemeContextWrapper)
  {
    super(context, themeResId, R.attr.messageDialogTheme, R.style.Theme_Zui_MessageDialog, createThemeContextWrapper);
    this.lineLimit = 9;
    this.displayMetrics = new DisplayMetrics();
    this.pcMode = false;
    this.adaptiveWidth = true;
    this.mController = new MessageController(getContext(), this, getWindow());
    this.dialogOffset = context.getResources().getDimensionPixelSize(R.dimen.bottom_dialog_offset_zui);
    if (!createThemeContextWrapper) {
      setParentContext(context);
    }
    this.pcMode = CommonUtils.isPCMode();
  }

  /**
   * Sizes a centered dialog. The controller's center width is used, but clamped so a dialogOffset
   * margin stays on each side. Example: screen 1080, offset 24, center width 1100 gives 1080 - 48
   * = 1032. Screen width comes from the parent context when one is set, otherwise from the default
   * display.
   */
  private void applyWidth() {
    WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
    this.mWindowManager.getDefaultDisplay().getMetrics(this.displayMetrics);
    int i = ((MessageController)this.mController).getCenterDialogWidth();
    DisplayMetrics localDisplayMetrics;
    if (getParentContext() != null)
    {
      int j;
      localDisplayMetrics = getParentContext().getResources().getDisplayMetrics();
      boolean bool = this.pcMode;
      j = localDisplayMetrics.widthPixels;
      // In PC mode the width is the smaller of 400/700 of the screen and the center width, using
      // integer math. Example: 1920 * 400 / 700 = 1097.
      if (bool)
        localLayoutParams.width=Math.min(j * 400 / 700, i);
      else
      {
        int k = this.dialogOffset;
        // The non-PC rule is the same clamp as the else branch below, but measured against the
        // parent context's width instead of the default display.
        if (i >= j - k * 2)
          localLayoutParams.width=(j - k * 2);
        else
          localLayoutParams.width=(i);
      }
    }
    else
    {
      // The default display metrics were refreshed just above, so this reflects the current
      // rotation.
      localDisplayMetrics = this.displayMetrics;
      int k = localDisplayMetrics.widthPixels;
      int m = this.dialogOffset;

      if (i >= k - m*2)
        localLayoutParams.width=(k - m*2);
      else
        localLayoutParams.width=(i);
    }
    getWindow().setAttributes(localLayoutParams);
  }

  /**
   * Picks the controller's landscape or portrait height cap, chosen by isInLandscape for the
   * current rotation. The window is only shrunk to that cap: if the decor view already fits, its
   * height is left as it is.
   */
  private void applyMaxHeight() {
    this.mWindowManager.getDefaultDisplay().getMetrics(this.displayMetrics);
    View localView = this.mWindow.getDecorView();
    boolean bool = isInLandscape(this.mWindowManager.getDefaultDisplay().getRotation());
    if (bool) {
      this.allowedMaxHeight=(this.mController.getAllowedMaxHorizontalHeight());
    }
    else {
      this.allowedMaxHeight=(this.mController.getAllowedMaxHeight());
    }
    if ((localView != null) && (localView.getHeight() > this.allowedMaxHeight)) {
      WindowManager.LayoutParams localLayoutParams = this.mWindow.getAttributes();
      localLayoutParams.height=(this.allowedMaxHeight);
      this.mWindow.setAttributes(localLayoutParams);
    }
  }

  /**
   * Docks the window at the bottom, adding the right edge in landscape. x is set only in
   * landscape, where the right-edge gravity makes it a margin; y is always set and acts as the
   * bottom margin. Width starts at screen width minus both margins. If the decor view already fits
   * in that, the width is narrowed to the controller's limit when that is smaller. Example: 1080
   * wide, offset 24 gives 1032; a limit of 900 gives 900.
   */
  private void applyGravityAndWidth() {
    WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
    int i = this.mWindowManager.getDefaultDisplay().getRotation();
    this.mWindowManager.getDefaultDisplay().getMetrics(this.displayMetrics);
    // 85 = bottom | right, 80 = bottom
    if (isInLandscape(i))
    {
      getWindow().setGravity(85);
      localLayoutParams.x = this.dialogOffset;
    }
    else
    {
      getWindow().setGravity(80);
    }
    localLayoutParams.y = this.dialogOffset;
    localLayoutParams.width = (this.displayMetrics.widthPixels - this.dialogOffset * 2);
    View localView = this.mWindow.getDecorView();
    if ((localView != null) && (localView.getWidth() <= this.displayMetrics.widthPixels - this.dialogOffset * 2))
    {
      int j;
      // Checks rotation values 1 and 3 directly (Surface.ROTATION_90 and ROTATION_270) instead of
      // calling isInLandscape. Other rotations use getAllowedMaxHeight as the limit.
      if ((i == 1) || (i == 3))
        j = ((MessageController)this.mController).getAllowedHorizontalMaxWidth();
      else {
        j = this.mController.getAllowedMaxHeight();
      }
      int k = this.displayMetrics.widthPixels - this.dialogOffset * 2;
      if (j < k)
        localLayoutParams.width = j;
      else {
        localLayoutParams.width = k;
      }
    }
    getWindow().setAttributes(localLayoutParams);
  }

  /**
   * PC-mode height cap, applied only when a parent context is set. The cap is 450/516 of its
   * screen height, using integer math. Example: 1080 * 450 / 516 = 941. The > 0 check stops a
   * zero-height display from setting the window height to 0.
   */
  private void applyPcHeight()
  {
    if (getParentContext() != null)
    {
      DisplayMetrics localDisplayMetrics = getParentContext().getResources().getDisplayMetrics();
      View localView = this.mWindow.getDecorView();
      this.allowedMaxHeight =(localDisplayMetrics.heightPixels * 450 / 516);
      if ((localView != null) && (this.allowedMaxHeight > 0) && (localView.getHeight() > this.allowedMaxHeight))
      {
        WindowManager.LayoutParams localLayoutParams=this.mWindow.getAttributes();
        localLayoutParams.height=(this.allowedMaxHeight);
        this.mWindow.setAttributes(localLayoutParams);
      }
    }
  }

  /**
   * Picks a short, medium or long animation set, with landscape variants. A list of 1 or 2 items
   * gets short; 0 items or 6 and more gets long; 3 to 5 falls through to medium. A list without an
   * adapter returns with no animation set. Without a list, TYPE_PERMISSION gets long and every
   * other type gets medium.
   */
  private void applyWindowAnimations() {
    int i = this.mWindowManager.getDefaultDisplay().getRotation();
    int j;
    int m;
    int k;
    if (isInLandscape(i))
    {
      k = R.style.ActionBarShortMenuForLandscape;
      j = R.style.ActionBarMediumMenuForLandscape;
      m = R.style.ActionBarLongMenuForLandscape;
    }
    else
    {
      k = R.style.ActionBarShortMenu;
      j = R.style.ActionBarMediumMenu;
      m = R.style.ActionBarLongMenu;
    }
    ListView localListView = getListView();
    if (localListView != null) {
      ListAdapter localListAdapter = localListView.getAdapter();
      if (localListAdapter == null) {
        return;
      }
      int n = localListAdapter.getCount();
      if ((n > 0) && (n < 3)) {
        getWindow().setWindowAnimations(k);
        return;
      }
      if ((n < 3) || (n >= 6)) {
        getWindow().setWindowAnimations(m);
        return;
      }
    }
    else if (((MessageController)this.mController).getType() == 3) {
      getWindow().setWindowAnimations(m);
      return;
    }
    getWindow().setWindowAnimations(j);
  }

  /**
   * The controller's onDismiss runs before the base dismissal.
   */
  public void dismiss()
  {
    ((MessageController)this.mController).onDismiss();
    super.dismiss();
  }

  /**
   * These accessors return what the controller holds; the dialog keeps no copy of the checkbox or
   * editor state.
   */
  public CheckBox getCheckWidget()
  {
    return ((MessageController)this.mController).getCheckBox();
  }

  public EditText getEditor()
  {
    return ((MessageController)this.mController).getEditor();
  }

  public CharSequence getEditorErrorMessage()
  {
    return ((MessageController)this.mController).getEditorErrorText();
  }

  public CharSequence getEditorHintText()
  {
    return ((MessageController)this.mController).getEditorHintText();
  }

  public CharSequence getEditorPromptText()
  {
    return ((MessageController)this.mController).getEditorPromptText();
  }

  public CharSequence getEditorText()
  {
    return ((MessageController)this.mController).getEditorText();
  }

  /**
   * Back cancels only when the controller allows it. super.onBackPressed is not called, so
   * otherwise the key does nothing.
   */
  public void onBackPressed()
  {
    if (((MessageController)this.mController).shouldCancelDialog())
      cancel();
  }

  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
  }

  /**
   * The layout listener is added on the first focus change, whether focus is gained or lost, and
   * only if adaptiveWidth is on at that moment. The height cap is applied only when focus is
   * gained.
   */
  public void onWindowFocusChanged(boolean paramBoolean)
  {
    super.onWindowFocusChanged(paramBoolean);
    if ((this.adaptiveWidth) && (getWindow().getDecorView() != null) && (this.layoutListener == null))
      getWindow().getDecorView().addOnLayoutChangeListener(this.layoutListener = new View.OnLayoutChangeListener()
          {
            public void onLayoutChange(View paramView, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
            {
              // dialogCenter is read on each layout, so a later setDialogCenter takes effect on
              // the next pass. applyMaxHeight runs here even in PC mode.
              if (!MessageDialog.this.dialogCenter)
                MessageDialog.this.applyGravityAndWidth();
              else
                MessageDialog.this.applyWidth();
              MessageDialog.this.applyMaxHeight();
            }
          });
    if (paramBoolean) {
      if (this.pcMode)
        applyPcHeight();
      else
        applyMaxHeight();
    }
  }

  /**
   * Matters only before the first focus change. Once the listener is installed, nothing removes
   * it.
   */
  public void setAdaptiveWidth(boolean paramBoolean)
  {
    this.adaptiveWidth = paramBoolean;
  }

  public void setCancelableOnOrientation(boolean paramBoolean)
  {
    super.setCancelableOnOrientation(paramBoolean);
  }

  public void setCheckMessage(CharSequence paramCharSequence, boolean paramBoolean)
  {
    ((MessageController)this.mController).setCheckMessage(paramCharSequence, paramBoolean);
  }

  /**
   * Keeps the local flag and the controller in step. show() can still override it for the
   * text-input type and on pad products.
   */
  public void setDialogCenter(boolean paramBoolean)
  {
    this.dialogCenter = paramBoolean;
    ((MessageController)this.mController).setDialogCenter(paramBoolean);
  }

  public void setEditorErrorMessage(CharSequence paramCharSequence)
  {
    ((MessageController)this.mController).setEditorErrorMessage(paramCharSequence);
  }

  public void setEditorHint(CharSequence paramCharSequence)
  {
    ((MessageController)this.mController).setEditorHint(paramCharSequence);
  }

  public void setEditorPromptMessage(CharSequence paramCharSequence)
  {
    ((MessageController)this.mController).setEditorPromptMessage(paramCharSequence);
  }

  public void setEditorText(CharSequence paramCharSequence)
  {
    ((MessageController)this.mController).setEditorText(paramCharSequence);
  }

  public void setEditorTextWatcher(TextWatcher paramTextWatcher)
  {
    ((MessageController)this.mController).setEditorTextWatcher(paramTextWatcher);
  }

  public void setIcon(Drawable paramDrawable, CharSequence paramCharSequence)
  {
    ((MessageController)this.mController).setIcon(paramDrawable, paramCharSequence);
  }

  /**
   * Out-of-range values are ignored and the current type is kept.
   */
  public void setMessageDialogType(int paramInt)
  {
    if ((paramInt >= 0) && (paramInt <= 3))
      ((MessageController)this.mController).setType(paramInt);
  }

  public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener paramOnCheckedChangeListener)
  {
    ((MessageController)this.mController).setOnCheckedChangeListener(paramOnCheckedChangeListener);
  }

  public void setShowEmptySpace(boolean showEmptySpace) {
    ((MessageController)this.mController).setShowEmptySpace(showEmptySpace);
  }

  /**
   * For TYPE_TEXTINPUT, centering follows orientation (centered in landscape, docked otherwise),
   * replacing any earlier setDialogCenter. This happens before super.show(). The rotation read
   * here is used for every decision below.
   */
  public void show()
  {
    int i = this.mWindowManager.getDefaultDisplay().getRotation();
    if (((MessageController)this.mController).getType() == 2)
    {
      if (isInLandscape(i))
      {
        setDialogCenter(true);
      }
      else
      {
        setDialogCenter(false);
      }
    }
    super.show();
    // On pad products, centering is forced after the dialog is shown and the width is applied at
    // once. The branch below then applies it again.
    if (CommonUtils.isPadProduct())
    {
      setDialogCenter(true);
      applyWidth();
    }
    // Horizontal mode is on only for a docked dialog in landscape, so a centered landscape dialog
    // is told it is not horizontal.
    if ((isInLandscape(i)) && (!this.dialogCenter))
      ((MessageController)this.mController).setInHorizontalMode(true);
    else
      ((MessageController)this.mController).setInHorizontalMode(false);
    // PC mode is only ever turned on here, never back off.
    if (this.pcMode)
      ((MessageController)this.mController).setInPCMode(true);
    // A docked window gets gravity, margins and a list-size animation; a centered one gets the
    // clamped width and one fixed animation. onShow is called after either.
    if (!this.dialogCenter)
    {
      applyGravityAndWidth();
      applyWindowAnimations();
    }
    else
    {
      applyWidth();
      getWindow().setWindowAnimations(R.style.Animation_Zui_Dialog);
    }
    ((MessageController)this.mController).onShow();
  }
  /**
   * Collects settings in MessageParams; nothing reaches a dialog until create(). Each create()
   * builds a new dialog from the same params.
   */
  public static class Builder
  {
    /**
     * Holds the themed context used for every resource lookup below, plus the caller's context as
     * the parent context.
     */
    private final MessageController.MessageParams params;
    /**
     * Resolved once in the constructor and passed to every dialog this builder creates.
     */
    private int themeResId;

    /**
     * Passes 0 as the style, leaving the choice to resolveThemeAttr with the same attribute and
     * default style the dialog constructor uses.
     */
    public Builder(Context paramContext)
    {
      this(paramContext, BaseMessageDialog.resolveThemeAttr(paramContext, 0, R.attr.messageDialogTheme, R.style.Theme_Zui_MessageDialog));
    }

    /**
     * The params get a ContextThemeWrapper of the resolved theme, so getText and getDrawable calls
     * pick up the dialog theme. The caller's own context is kept as the parent context and set on
     * the dialog in create().
     */
    public Builder(Context paramContext, int styleResId)
    {
      this.themeResId = BaseMessageDialog.resolveThemeAttr(paramContext, styleResId, R.attr.messageDialogTheme, R.style.Theme_Zui_MessageDialog);
      this.params = new MessageController.MessageParams(new ContextThemeWrapper(paramContext, this.themeResId));
      this.params.mParentContext = paramContext;
    }

    public Builder addGroup(int titleResId, int items)
    {
      return addGroup(params.mContext.getText(titleResId), items);
    }

    /**
     * A negative count is ignored; 0 is accepted.
     */
    public Builder addGroup(CharSequence paramCharSequence, int paramInt)
    {
      if (paramInt > -1)
        this.params.addGroup(paramCharSequence, paramInt);
      return this;
    }

    /**
     * A negative group index is ignored and no item is added.
     */
    public Builder addPairedItem2Group(int paramInt, CharSequence paramCharSequence1, CharSequence paramCharSequence2, Drawable paramDrawable)
    {
      if (paramInt > -1)
        this.params.addItemToGroup(paramInt, paramCharSequence1, paramCharSequence2, paramDrawable);
      return this;
    }

    /**
     * The dialog is built with a theme wrapper. The params are applied to its controller before
     * the dialog-level settings. Touch-outside cancel is turned on only when the dialog is
     * cancelable. Cancel and dismiss listeners are set even when null; the key listener only when
     * present. The parent context is set last, so sizing later measures the caller's screen.
     */
    public MessageDialog create()
    {
      MessageDialog localMessageDialog=new MessageDialog(this.params.mContext, this.themeResId, true);
      this.params.apply((MessageController)localMessageDialog.mController);
      localMessageDialog.setCancelable(this.params.mCancelable);
      if (this.params.mCancelable) {
        localMessageDialog.setCanceledOnTouchOutside(true);
      }
      localMessageDialog.setOnCancelListener(this.params.mOnCancelListener);
      localMessageDialog.setOnDismissListener(this.params.mOnDismissListener);
      if (this.params.mOnKeyListener != null) {
        localMessageDialog.setOnKeyListener(this.params.mOnKeyListener);
      }
      // This centering may still be replaced in show() for the text-input type or on pad products.
      localMessageDialog.setDialogCenter(this.params.mIsDialogCenter);
      localMessageDialog.setParentContext(this.params.mParentContext);
      return localMessageDialog;
    }

    public Builder enableCustomizedLineFeed(boolean paramBoolean)
    {
      this.params.mCustomizedLF = paramBoolean;
      return this;
    }

    public Context getContext()
    {
      return this.params.mContext;
    }

    public Builder hideButtonPanelDivider(boolean paramBoolean)
    {
      this.params.mHideBtnPanelDivider = paramBoolean;
      return this;
    }

    /**
     * mOnClickListener is shared with setItems, setCursor and the single-choice setters, so the
     * last of these calls wins.
     */
    public Builder setAdapter(ListAdapter paramListAdapter, DialogInterface.OnClickListener paramOnClickListener)
    {
      this.params.mAdapter = paramListAdapter;
      this.params.mOnClickListener = paramOnClickListener;
      return this;
    }

    public Builder setButtonsVerticalAligned(boolean paramBoolean)
    {
      this.params.mIsVerticalBtn = paramBoolean;
      return this;
    }

    public Builder setCancelable(boolean paramBoolean)
    {
      this.params.mCancelable = paramBoolean;
      return this;
    }

    public Builder setCheckMessage(int paramInt, boolean paramBoolean)
    {
      this.params.mCheckMessage = this.params.mContext.getText(paramInt);
      this.params.mIsChecked = paramBoolean;
      return this;
    }

    public Builder setCheckMessage(CharSequence paramCharSequence, boolean paramBoolean)
    {
      this.params.mCheckMessage = paramCharSequence;
      this.params.mIsChecked = paramBoolean;
      return this;
    }

    /**
     * The string names the cursor column whose values are shown as labels.
     */
    public Builder setCursor(Cursor paramCursor, DialogInterface.OnClickListener paramOnClickListener, String paramString)
    {
      this.params.mCursor = paramCursor;
      this.params.mLabelColumn = paramString;
      this.params.mOnClickListener = paramOnClickListener;
      return this;
    }

    public Builder setCustomTitle(View paramView)
    {
      this.params.mCustomTitleView = paramView;
      return this;
    }

    /**
     * Clears any clickable texts and listener, so an earlier three-argument call does not carry
     * over.
     */
    public Builder setDescription(CharSequence paramCharSequence)
    {
      this.params.mDescriptionItem.mText = paramCharSequence;
      this.params.mDescriptionItem.mClickableTexts = null;
      this.params.mDescriptionItem.mClickListener = null;
      return this;
    }

    /**
     * The clickable texts and listener are stored together for the controller to use.
     */
    public Builder setDescription(CharSequence paramCharSequence1, CharSequence[] paramArrayOfCharSequence, MessageDialog.OnDescriptionClickableTextListener paramOnDescriptionClickableTextListener)
    {
      this.params.mDescriptionItem.mText = paramCharSequence1;
      this.params.mDescriptionItem.mClickableTexts = paramArrayOfCharSequence;
      this.params.mDescriptionItem.mClickListener = paramOnDescriptionClickableTextListener;
      return this;
    }

    public Builder setDialogCenter(boolean paramBoolean)
    {
      this.params.mIsDialogCenter = paramBoolean;
      return this;
    }

    public Builder setEditorErrorMessage(int paramInt)
    {
      this.params.mEditorError = this.params.mContext.getResources().getText(paramInt);
      return this;
    }

    public Builder setEditorErrorMessage(CharSequence paramCharSequence)
    {
      this.params.mEditorError = paramCharSequence;
      return this;
    }

    public Builder setEditorHint(int paramInt)
    {
      this.params.mEditorHint = this.params.mContext.getResources().getText(paramInt);
      return this;
    }

    public Builder setEditorHint(CharSequence paramCharSequence)
    {
      this.params.mEditorHint = paramCharSequence;
      return this;
    }

    public Builder setEditorPromptMessage(int paramInt)
    {
      this.params.mEditorPrompt = this.params.mContext.getResources().getText(paramInt);
      return this;
    }

    public Builder setEditorPromptMessage(CharSequence paramCharSequence)
    {
      this.params.mEditorPrompt = paramCharSequence;
      return this;
    }

    public Builder setEditorText(int paramInt)
    {
      this.params.mEditorText = this.params.mContext.getResources().getText(paramInt);
      return this;
    }

    public Builder setEditorText(CharSequence paramCharSequence)
    {
      this.params.mEditorText = paramCharSequence;
      return this;
    }

    public Builder setEditorTextWatcher(TextWatcher paramTextWatcher)
    {
      this.params.mEditorWatcher = paramTextWatcher;
      return this;
    }

    /**
     * Resets the icon message to null; any icon hint set earlier is kept.
     */
    public Builder setIcon(int paramInt)
    {
      setIcon(this.params.mContext.getResources().getDrawable(paramInt), null);
      return this;
    }

    /**
     * The icon hint is left unchanged.
     */
    public Builder setIcon(int paramInt1, int paramInt2)
    {
      this.params.mIcon = this.params.mContext.getResources().getDrawable(paramInt1);
      this.params.mIconMessage = this.params.mContext.getText(paramInt2);
      return this;
    }

    public Builder setIcon(int paramInt1, int paramInt2, int paramInt3)
    {
      this.params.mIcon = this.params.mContext.getResources().getDrawable(paramInt1);
      this.params.mIconMessage = this.params.mContext.getText(paramInt2);
      this.params.mIconHint = this.params.mContext.getText(paramInt3);
      return this;
    }

    public Builder setIcon(Drawable paramDrawable)
    {
      setIcon(paramDrawable, null);
      return this;
    }

    /**
     * Replaces the icon and its message; the hint from the three-argument forms is kept.
     */
    public Builder setIcon(Drawable paramDrawable, CharSequence paramCharSequence)
    {
      this.params.mIcon = paramDrawable;
      this.params.mIconMessage = paramCharSequence;
      return this;
    }

    public Builder setIcon(Drawable paramDrawable, CharSequence paramCharSequence1, CharSequence paramCharSequence2)
    {
      this.params.mIcon = paramDrawable;
      this.params.mIconMessage = paramCharSequence1;
      this.params.mIconHint = paramCharSequence2;
      return this;
    }

    /**
     * Replaces only the items and click listener. Choice flags set by earlier single- or
     * multi-choice calls are not cleared.
     */
    public Builder setItems(int paramInt, DialogInterface.OnClickListener paramOnClickListener)
    {
      this.params.mItems = this.params.mContext.getResources().getTextArray(paramInt);
      this.params.mOnClickListener = paramOnClickListener;
      return this;
    }

    public Builder setItems(CharSequence[] paramArrayOfCharSequence, DialogInterface.OnClickListener paramOnClickListener)
    {
      this.params.mItems = paramArrayOfCharSequence;
      this.params.mOnClickListener = paramOnClickListener;
      return this;
    }

    public Builder setMessage(int paramInt)
    {
      this.params.mMessage = this.params.mContext.getText(paramInt);
      return this;
    }

    public Builder setMessage(CharSequence paramCharSequence)
    {
      this.params.mMessage = paramCharSequence;
      return this;
    }

    /**
     * Out-of-range values are ignored, keeping the previous type.
     */
    public Builder setMessageDialogType(int paramInt)
    {
      if ((paramInt >= 0) && (paramInt <= 3))
        this.params.mType = paramInt;
      return this;
    }

    /**
     * The checked array is stored as given, one flag per item, in item order.
     */
    public Builder setMultiChoiceItems(int paramInt, boolean[] paramArrayOfBoolean, DialogInterface.OnMultiChoiceClickListener paramOnMultiChoiceClickListener)
    {
      this.params.mItems = this.params.mContext.getResources().getTextArray(paramInt);
      this.params.mOnCheckboxClickListener = paramOnMultiChoiceClickListener;
      this.params.mCheckedItems = paramArrayOfBoolean;
      this.params.mIsMultiChoice = true;
      return this;
    }

    /**
     * The first string names the column holding checked state, the second the label column.
     */
    public Builder setMultiChoiceItems(Cursor paramCursor, String paramString1, String paramString2, DialogInterface.OnMultiChoiceClickListener paramOnMultiChoiceClickListener)
    {
      this.params.mCursor = paramCursor;
      this.params.mOnCheckboxClickListener = paramOnMultiChoiceClickListener;
      this.params.mIsCheckedColumn = paramString1;
      this.params.mLabelColumn = paramString2;
      this.params.mIsMultiChoice = true;
      return this;
    }

    public Builder setMultiChoiceItems(CharSequence[] paramArrayOfCharSequence, boolean[] paramArrayOfBoolean, DialogInterface.OnMultiChoiceClickListener paramOnMultiChoiceClickListener)
    {
      this.params.mItems = paramArrayOfCharSequence;
      this.params.mOnCheckboxClickListener = paramOnMultiChoiceClickListener;
      this.params.mCheckedItems = paramArrayOfBoolean;
      this.params.mIsMultiChoice = true;
      return this;
    }

    public Builder setNegativeButton(int paramInt, DialogInterface.OnClickListener paramOnClickListener)
    {
      this.params.mNegativeButtonText = this.params.mContext.getText(paramInt);
      this.params.mNegativeButtonListener = paramOnClickListener;
      return this;
    }

    public Builder setNegativeButton(CharSequence paramCharSequence, DialogInterface.OnClickListener paramOnClickListener)
    {
      this.params.mNegativeButtonText = paramCharSequence;
      this.params.mNegativeButtonListener = paramOnClickListener;
      return this;
    }

    public Builder setNeutralButton(int paramInt, DialogInterface.OnClickListener paramOnClickListener)
    {
      this.params.mNeutralButtonText = this.params.mContext.getText(paramInt);
      this.params.mNeutralButtonListener = paramOnClickListener;
      return this;
    }

    public Builder setNeutralButton(CharSequence paramCharSequence, DialogInterface.OnClickListener paramOnClickListener)
    {
      this.params.mNeutralButtonText = paramCharSequence;
      this.params.mNeutralButtonListener = paramOnClickListener;
      return this;
    }

    public Builder setOnCancelListener(DialogInterface.OnCancelListener paramOnCancelListener)
    {
      this.params.mOnCancelListener = paramOnCancelListener;
      return this;
    }

    public Builder setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener paramOnCheckedChangeListener)
    {
      this.params.mCheckBoxListener = paramOnCheckedChangeListener;
      return this;
    }

    public Builder setOnDismissListener(DialogInterface.OnDismissListener paramOnDismissListener)
    {
      this.params.mOnDismissListener = paramOnDismissListener;
      return this;
    }

    public Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener paramOnItemSelectedListener)
    {
      this.params.mOnItemSelectedListener = paramOnItemSelectedListener;
      return this;
    }

    public Builder setOnKeyListener(DialogInterface.OnKeyListener paramOnKeyListener)
    {
      this.params.mOnKeyListener = paramOnKeyListener;
      return this;
    }

    public Builder setPairedItems(int titlesArrayId, int messagesArrayId)
    {
      return setPairedItems(titlesArrayId, messagesArrayId, 0);
    }

    /**
     * A resource id of 0 or less leaves that array as it was. The highlight is always overwritten.
     */
    public Builder setPairedItems(int titlesArrayId, int messagesArrayId, int itemHighlight)
    {
      if (titlesArrayId > 0) {
        params.mItemsTitle=(params.mContext.getResources().getTextArray(titlesArrayId));
      }
      if (messagesArrayId > 0) {
        params.mItemsMessage=(params.mContext.getResources().getTextArray(messagesArrayId));
      }
      params.mItemHighlight=itemHighlight;
      return this;
    }

    public Builder setPairedItems(PairedItemListAdapter adapter)
    {
      return setPairedItems(adapter, 0);
    }

    /**
     * The adapter is stored in its own field, apart from the title and message arrays.
     */
    public Builder setPairedItems(PairedItemListAdapter adapter, int highlight)
    {
      params.mPairedAdapter =adapter;
      params.mItemHighlight=highlight;
      return this;
    }

    public Builder setPairedItems(CharSequence[] titles, CharSequence[] messages)
    {
      return setPairedItems(titles, messages, 0);
    }

    public Builder setPairedItems(CharSequence[] titles, CharSequence[] messages, int itemHighlight)
    {
      params.mItemsTitle=(titles);
      params.mItemsMessage=(messages);
      params.mItemHighlight=(itemHighlight);
      return this;
    }

    public Builder setPositiveButton(int paramInt, DialogInterface.OnClickListener paramOnClickListener)
    {
      this.params.mPositiveButtonText = this.params.mContext.getText(paramInt);
      this.params.mPositiveButtonListener = paramOnClickListener;
      return this;
    }

    public Builder setPositiveButton(CharSequence paramCharSequence, DialogInterface.OnClickListener paramOnClickListener)
    {
      this.params.mPositiveButtonText = paramCharSequence;
      this.params.mPositiveButtonListener = paramOnClickListener;
      return this;
    }

    /**
     * The second int is the position marked as checked at start.
     */
    public Builder setSingleChoiceItems(int paramInt1, int paramInt2, DialogInterface.OnClickListener paramOnClickListener)
    {
      this.params.mItems = this.params.mContext.getResources().getTextArray(paramInt1);
      this.params.mOnClickListener = paramOnClickListener;
      this.params.mCheckedItem = paramInt2;
      this.params.mIsSingleChoice = true;
      return this;
    }

    public Builder setSingleChoiceItems(Cursor paramCursor, int paramInt, String paramString, DialogInterface.OnClickListener paramOnClickListener)
    {
      this.params.mCursor = paramCursor;
      this.params.mOnClickListener = paramOnClickListener;
      this.params.mCheckedItem = paramInt;
      this.params.mLabelColumn = paramString;
      this.params.mIsSingleChoice = true;
      return this;
    }

    public Builder setSingleChoiceItems(ListAdapter paramListAdapter, int paramInt, DialogInterface.OnClickListener paramOnClickListener)
    {
      this.params.mAdapter = paramListAdapter;
      this.params.mOnClickListener = paramOnClickListener;
      this.params.mCheckedItem = paramInt;
      this.params.mIsSingleChoice = true;
      return this;
    }

    public Builder setSingleChoiceItems(CharSequence[] paramArrayOfCharSequence, int paramInt, DialogInterface.OnClickListener paramOnClickListener)
    {
      this.params.mItems = paramArrayOfCharSequence;
      this.params.mOnClickListener = paramOnClickListener;
      this.params.mCheckedItem = paramInt;
      this.params.mIsSingleChoice = true;
      return this;
    }
    public Builder setTitle(int paramInt)
    {
      this.params.mTitle = this.params.mContext.getText(paramInt);
      return this;
    }
    public Builder setTitle(CharSequence paramCharSequence)
    {
      this.params.mTitle = paramCharSequence;
      return this;
    }

    /**
     * The resource id and the Drawable overload fill separate fields, so one does not clear the
     * other.
     */
    public Builder setTitleIcon(int paramInt) {
      this.params.mTitleIconId = paramInt;
      return this;
    }

    public Builder setTitleIcon(Drawable paramDrawable) {
      this.params.mTitleIcon = paramDrawable;
      return this;
    }

    /**
     * Resolves the attribute against the themed context. If it does not resolve, the fresh
     * TypedValue's resourceId stays 0.
     */
    public Builder setTitleIconAttribute(int paramInt) {
      TypedValue localTypedValue = new TypedValue();
      this.params.mContext.getTheme().resolveAttribute(paramInt, localTypedValue, true);
      this.params.mTitleIconId = localTypedValue.resourceId;
      return this;
    }

    /**
     * Clears any View so only the layout id remains. The View overload does the reverse, setting
     * the id to 0.
     */
    public Builder setView(int paramInt)
    {
      this.params.mView = null;
      this.params.mViewLayoutResId = paramInt;
      return this;
    }

    public Builder setView(View paramView)
    {
      this.params.mView = paramView;
      this.params.mViewLayoutResId = 0;
      return this;
    }

    /**
     * Shortcut for create() followed by show() that returns the shown dialog.
     */
    public MessageDialog show()
    {
      MessageDialog localMessageDialog = create();
      localMessageDialog.show();
      return localMessageDialog;
    }
  }

  /**
   * Callback for the three-argument setDescription, which hands it to the controller through
   * params.
   */
  public static abstract interface OnDescriptionClickableTextListener
  {
    public abstract void onClickableTextClicked(View paramView, CharSequence paramCharSequence1, CharSequence paramCharSequence2);
  }
}
