/*
 * ActionDialog is a themed dialog that lays itself out either pinned to the bottom of the screen
 * (bottom-right in landscape) or centered, clamping its width and height to values from its
 * ActionController and to the display or parent-context size. Builder collects every setting into
 * an ActionController.ActionParams and, in create(), applies them to a new dialog's controller,
 * then copies cancel, dismiss and parent-context settings onto the dialog. show() picks the mode,
 * position, background and window animation. The first focus change adds a layout listener that
 * re-runs the width, position and height clamps on every later layout, so sizes follow content and
 * rotation changes.
 */
package zui.app;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syteza.internal.app.ActionController;

import zui.platform.R;
import zui.util.CommonUtils;

public class ActionDialog extends BaseMessageDialog {
    /**
     * When true (the constructor default), onWindowFocusChanged adds the layout listener that
     * keeps re-clamping size and position.
     */
    private boolean adaptiveWidth;

    /**
     * Pixel margin from bottom_dialog_offset_zui, used as the y offset, as the x offset in
     * landscape, and subtracted twice from the screen width as left and right margins.
     */
    private int bottomOffset;

    /**
     * Chooses centered mode (updateWidth on layout, Animation_Zui_Dialog) over bottom mode
     * (updatePosition, count-based animations); setDialogCenter forwards it to the controller too.
     */
    private boolean dialogCenter;

    /**
     * Reused buffer that updateWidth and updatePosition refill from the default display before
     * reading widthPixels.
     */
    private DisplayMetrics displayMetrics;

    private final int itemCountLimit;

    /**
     * Read once from CommonUtils.isPCMode in the constructor; it switches updateWidth to the
     * 400/700 parent-width cap and focus gain to limitParentHeight.
     */
    private boolean pcMode;

    /**
     * Guard so repeated focus changes add the layout listener only once; it is never removed.
     */
    private boolean layoutListenerAdded;

    /**
     * Uses theme id 0, which the next constructor passes on to the base class unchanged.
     */
    protected ActionDialog(Context context) {
        this(context, 0);
    }

    /**
     * Asks the base class to create the content view and marks the title as not a message title.
     */
    protected ActionDialog(Context context, int i) {
        this(context, i, true, false);
    }

    ActionDialog(Context context, int i, boolean creatContentView,
            boolean isTitle) {
        // Passes the theme attribute and fallback style so the base class can resolve the theme
        // when i is 0.
        super(context, i, R.attr.actionDialogTheme,
                R.style.Theme_Zui_ActionDialog, creatContentView);

        this.itemCountLimit = 9;
        this.displayMetrics = new DisplayMetrics();
        this.pcMode = false;
        this.adaptiveWidth = true;

        // Without a created content view the parent context is set here; Builder.create always
        // passes true and sets the parent context itself afterwards.
        if (!creatContentView) {
            setParentContext(context);
        }

        // Built after super so getContext() and getWindow() already exist; later casts of
        // mController to ActionController rely on this assignment.
        this.mController = new ActionController(getContext(), this, getWindow(),
                isTitle);
        this.bottomOffset = context.getResources()
                .getDimensionPixelSize(R.dimen.bottom_dialog_offset_zui);
        // Overwrites the false set above with the platform check.
        this.pcMode = CommonUtils.isPCMode();
    }

    /**
     * Starts from the controller's centered width and clamps it. With a parent context in PC mode
     * the cap is 400/700 of the parent width: parent 1400 px gives 800, so a requested 900 becomes
     * 800. Otherwise the cap is the screen width minus two bottomOffsets: 1080 px with offset 24
     * gives 1032, so 1200 becomes 1032 and 900 stays. Without a parent context the default
     * display's width is used instead.
     */
    private void updateWidth() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        DisplayMetrics displayMetrics = this.displayMetrics;
        Display metrics = this.mWindowManager.getDefaultDisplay();
        // Refreshed every call so rotation changes are seen; only the no-parent branch reads it.
        metrics.getMetrics(displayMetrics);

        int newWidth = ((ActionController) this.mController)
                .getCenterDialogWidth();

        if (getParentContext() != null) {
            DisplayMetrics parentMetrics = getParentContext().getResources()
                    .getDisplayMetrics();
            int parentWidth;
            if (this.pcMode) {
                parentWidth = parentMetrics.widthPixels;
                // Multiplies before dividing so the integer ratio keeps precision; 700 px gives
                // exactly 400.
                newWidth = newWidth < (parentWidth * 400) / (700) ? newWidth
                        : (parentWidth * 400) / (700);
                lp.width = newWidth;
            } else {
                parentWidth = parentMetrics.widthPixels;

                if (newWidth < (parentWidth) - 2 * this.bottomOffset) {
                    lp.width = newWidth;
                } else {
                    lp.width = (parentWidth) - 2 * this.bottomOffset;
                }
            }
        } else {
            int nowWidth = this.displayMetrics.widthPixels;

            if (newWidth < (nowWidth) - 2 * this.bottomOffset) {
                lp.width = newWidth;
            } else {
                lp.width = (nowWidth) - 2 * this.bottomOffset;
            }
        }

        getWindow().setAttributes(lp);
    }

    /**
     * Picks a max height from the controller by mode and orientation (four getters) and only ever
     * shrinks the window: if the decor view is not taller than the cap, the height attribute is
     * left as it is, and it is never raised again here.
     */
    private void limitHeight() {
        int maxHeight;
        Display display = this.mWindowManager.getDefaultDisplay();
        int i = display.getRotation();
        boolean isCenter = this.dialogCenter;
        boolean landscape = isInLandscape(i);
        if (isCenter) {
            if (landscape) {
                maxHeight = ((ActionController) this.mController)
                        .getCenterDialogMaxHorizontalHeight();
            } else {
                maxHeight = ((ActionController) this.mController)
                        .getCenterDialogMaxHeight();
            }
        } else if (landscape) {
            maxHeight = this.mController.getAllowedMaxHorizontalHeight();
        } else {
            maxHeight = this.mController.getAllowedMaxHeight();
        }
        final View decorView = this.mWindow.getDecorView();

        // Before the first layout the decor height is 0, so nothing changes; the layout listener
        // calls this again once real sizes exist.
        if (decorView != null && decorView.getHeight() > maxHeight) {
            WindowManager.LayoutParams attr = this.mWindow.getAttributes();
            attr.height = maxHeight;
            this.mWindow.setAttributes(attr);
        }
    }

    /**
     * Places the dialog at the bottom with a bottomOffset gap, moving it to the bottom-right with
     * the same gap in landscape, then may set a width cap. The window's gravity is replaced rather
     * than combined with the old one.
     */
    private void updatePosition() {
        int screenOrientation = this.mWindowManager.getDefaultDisplay()
                .getRotation();
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        DisplayMetrics displayMetrics = this.displayMetrics;
        Display display = this.mWindowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int gravity = Gravity.BOTTOM;
        if (isInLandscape(screenOrientation)) {
            // In landscape the dialog sits in the bottom right corner
            gravity = Gravity.BOTTOM | Gravity.RIGHT;
            lp.x = this.bottomOffset;
        }
        getWindow().setGravity(gravity);
        lp.y = this.bottomOffset;

        final View decorView = this.mWindow.getDecorView();
        // Width is touched only while the decor view fits within the screen minus both margins; a
        // wider decor view keeps its current width.
        if (decorView != null && decorView.getWidth() <= displayMetrics.widthPixels - 2 * this.bottomOffset) {

            int maxWidth;

            // Rotation values 1 and 3 are Surface.ROTATION_90 and ROTATION_270; rotations 0 and
            // 180 take their cap from getAllowedMaxHeight, the others from
            // getAllowedHorizontalMaxWidth.
            if (screenOrientation != 1 && screenOrientation != 3) {
                maxWidth = this.mController.getAllowedMaxHeight();
            } else {
                maxWidth = ((ActionController) this.mController)
                        .getAllowedHorizontalMaxWidth();
            }

            // Example: width 1080 and offset 24 give 1032; a cap of 900 is used as is, while a cap
            // of 1100 becomes 1032.
            int screenWidth = (displayMetrics.widthPixels)
                    - 2 * this.bottomOffset;

            if (maxWidth < screenWidth) {
                lp.width = maxWidth;
            } else {
                lp.width = screenWidth;
            }
        }

        getWindow().setAttributes(lp);
    }

    /**
     * PC-mode height cap: 450/516 of the parent context's screen height, e.g. 1032 px gives 900.
     * It does nothing without a parent context and, like limitHeight, only shrinks the window.
     */
    private void limitParentHeight() {
        if (getParentContext() != null) {
            int maxHeight;
            DisplayMetrics parentMetrics = getParentContext().getResources()
                    .getDisplayMetrics();
            final View decorView = this.mWindow.getDecorView();

            int dialogHeight = parentMetrics.heightPixels;
            maxHeight = (450 * dialogHeight) / (516);

            if (decorView != null && decorView.getHeight() > maxHeight) {
                WindowManager.LayoutParams attr = this.mWindow.getAttributes();

                attr.height = maxHeight;

                this.mWindow.setAttributes(attr);
            }
        }
    }

    /**
     * Picks the enter/exit animation by list size: 1–2 items short, 3–5 medium, 0 or 6+ long, each
     * with a landscape variant. Without a list view the medium style is used; a list view with no
     * adapter returns and leaves the animation unchanged.
     */
    private void updateWindowAnimations() {
        int shortStyle = R.style.ActionBarShortMenu;
        int mediumStyle = R.style.ActionBarMediumMenu;
        int longStyle = R.style.ActionBarLongMenu;
        Display display = this.mWindowManager.getDefaultDisplay();
        int screenOrientation = display.getRotation();
        if (isInLandscape(screenOrientation)) {
            shortStyle = R.style.ActionBarShortMenuForLandscape;
            mediumStyle = R.style.ActionBarMediumMenuForLandscape;
            longStyle = R.style.ActionBarLongMenuForLandscape;
        }
        ListView listView = this.getListView();
        if (listView != null) {
            ListAdapter al = listView.getAdapter();
            if (al == null) {
                return;
            }

            int itemCount = al.getCount();
            if (itemCount > 0 && itemCount < 3) {
                getWindow().setWindowAnimations(shortStyle);
                return;
            } else if (itemCount < 3 || itemCount >= 6) {
                getWindow().setWindowAnimations(longStyle);
                return;
            }
        }
        getWindow().setWindowAnimations(mediumStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        ((ActionController) this.mController).postStop();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on any focus change, gained or lost, so the listener goes in at the first one while
        // adaptiveWidth is true.
        if (this.adaptiveWidth && getWindow().getDecorView() != null && !this.layoutListenerAdded) {
            this.layoutListenerAdded = true;
            getWindow().getDecorView().addOnLayoutChangeListener(
                    new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top,
                                int right, int bottom, int oldLeft, int oldTop,
                                int oldRight, int oldBottom) {
                            // Mirrors show(): bottom mode re-positions and centered mode re-clamps
                            // width. limitHeight follows in both modes, even in PC mode.
                            if (!ActionDialog.this.dialogCenter)
                                updatePosition();
                            else
                                updateWidth();
                            limitHeight();
                        }
                    });
        }
        // Only focus gain re-clamps height; PC mode caps against the parent screen instead of the
        // controller values.
        if (hasFocus) {
            if (this.pcMode)
                limitParentHeight();
            else
                limitHeight();
        }
    }

    /**
     * Takes effect only if set before the first focus change, because the listener is added once
     * and never removed.
     */
    public void setAdaptiveWidth(boolean adaptiveWidth) {
        this.adaptiveWidth = adaptiveWidth;
    }

    /**
     * Keeps the dialog's flag and the controller's flag in step; show() reads the flag after
     * super.show(), so set it before showing.
     */
    public void setDialogCenter(boolean isCenter) {
        this.dialogCenter = isCenter;
        ((ActionController) this.mController).setDialogCenter(isCenter);
    }

    /**
     * Unlike Builder.setTitle, which clears the controller's message-title flag, this sets it.
     */
    public void setMessageTitle(CharSequence title) {
        super.setTitle(title);
        ((ActionController) this.mController).mMessageTitle = true;
    }

    @Override
    public void show() {
        // Called first so the window and decor view exist before attributes, gravity and
        // animations are changed.
        super.show();
        // On pad products centered mode is forced, overriding any earlier setDialogCenter(false).
        if (CommonUtils.isPadProduct()) {
            setDialogCenter(true);
            updateWidth();
        }
        if (!this.dialogCenter) {
            updatePosition();
        }
        // Applied on every show, replacing any background set before.
        this.mWindow.setBackgroundDrawableResource(R.drawable.dialog_background_zui);
        if (!this.dialogCenter)
            updateWindowAnimations();
        else
            getWindow().setWindowAnimations(R.style.Animation_Zui_Dialog);
    }

    /**
     * Fluent setters store values in params only; nothing reaches a dialog until create(). Later
     * calls overwrite earlier ones, so setItems, setAdapter, setCursor and the single-choice
     * setters share one click listener and the last one wins.
     */
    public static class Builder {
        private boolean buttonTop;
        /**
         * Its context is a ContextThemeWrapper with the resolved theme, used for resource lookups,
         * while mParentContext keeps the caller's own context.
         */
        private final ActionController.ActionParams params;
        private int theme;

        public Builder(Context context) {
            // Theme id 0 lets resolveThemeAttr fall back to the actionDialogTheme attribute or the
            // default style.
            this(context, resolveThemeAttr(context, 0, R.attr.actionDialogTheme, R.style.Theme_Zui_ActionDialog));
        }

        public Builder(Context context, int id) {
            this.theme = resolveThemeAttr(context, id, R.attr.actionDialogTheme, R.style.Theme_Zui_ActionDialog);
            this.params = new ActionController.ActionParams(new ContextThemeWrapper(context, this.theme));
            this.params.mParentContext = context;
        }

        /**
         * Builds the dialog with the builder's themed context and theme, applies params to its
         * controller, then copies dialog-level settings. buttonTop is passed in the constructor's
         * isTitle position.
         */
        public ActionDialog create() {
            ActionDialog actionDialog = new ActionDialog(this.params.mContext, this.theme, true, this.buttonTop);
            this.params.apply((ActionController) actionDialog.mController);
            actionDialog.setCancelable(this.params.mCancelable);
            // Touch-outside cancel is switched on only for cancelable dialogs; it is not switched
            // off otherwise.
            if (this.params.mCancelable) {
                actionDialog.setCanceledOnTouchOutside(true);
            }
            actionDialog.setOnCancelListener(this.params.mOnCancelListener);
            actionDialog.setOnDismissListener(this.params.mOnDismissListener);
            // Needed because the dialog was built with creatContentView true, so its constructor
            // did not set the parent context.
            actionDialog.setParentContext(this.params.mParentContext);
            return actionDialog;
        }

        public Builder enableCustomizedLineFeed(boolean customizedLF) {
            this.params.mCustomizedLF = customizedLF;
            return this;
        }

        public Context getContext() {
            return this.params.mContext;
        }

        public Builder hideButtonPanelDivider(boolean hideBtnPanelDivider) {
            this.params.mHideBtnPanelDivider = hideBtnPanelDivider;
            return this;
        }

        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            this.params.mAdapter = adapter;
            this.params.mOnClickListener = listener;
            return this;
        }

        /**
         * Unlike the other setters it returns void and cannot be chained.
         */
        public void setButtonTop(boolean buttonTop) {
            this.buttonTop = buttonTop;
        }

        public Builder setButtonsVerticalAligned(boolean isVertical) {
            this.params.mIsVerticalBtn = isVertical;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.params.mCancelable = cancelable;
            return this;
        }

        public Builder setCursor(Cursor cursor, DialogInterface.OnClickListener listener, String labelColumn) {
            this.params.mCursor = cursor;
            this.params.mLabelColumn = labelColumn;
            this.params.mOnClickListener = listener;
            return this;
        }

        public Builder setCustomTitle(View customTitleView) {
            this.params.mCustomTitleView = customTitleView;
            return this;
        }

        public Builder setIcon(int iconId) {
            this.params.mTitleIconId = iconId;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.params.mTitleIcon = icon;
            return this;
        }

        /**
         * Resolves the attribute against the themed context; if it does not resolve, resourceId
         * stays 0.
         */
        public Builder setIconAttribute(int attrId) {
            TypedValue out = new TypedValue();
            this.params.mContext.getTheme().resolveAttribute(attrId, out, true);
            this.params.mTitleIconId = out.resourceId;
            return this;
        }

        public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            // Text is loaded at call time from the themed context's resources.
            this.params.mItems = this.params.mContext.getResources().getTextArray(itemsId);
            this.params.mOnClickListener = listener;
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.params.mItems = items;
            this.params.mOnClickListener = listener;
            return this;
        }

        public Builder setMenuAdapter(MenuAdapter adapter) {
            this.params.mMenuAdapter = adapter;
            return this;
        }

        public Builder setMenuAdapter(MenuAdapter adapter, View view) {
            this.params.mMenuAdapter = adapter;
            this.params.mAttachedView = view;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.params.mMessage = this.params.mContext.getText(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.params.mMessage = message;
            return this;
        }

        public Builder setMessageTitle(int messageId) {
            this.params.mTitle = this.params.mContext.getText(messageId);
            this.params.mMessageTitle = true;
            return this;
        }

        public Builder setMessageTitle(CharSequence title) {
            this.params.mTitle = title;
            this.params.mMessageTitle = true;
            return this;
        }

        /**
         * Both the checked array and the listener are stored as passed and marked multi-choice;
         * the single-choice flag is left as it is.
         */
        public Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
            this.params.mItems = this.params.mContext.getResources().getTextArray(itemsId);
            this.params.mOnCheckboxClickListener = listener;
            this.params.mCheckedItems = checkedItems;
            this.params.mIsMultiChoice = true;
            return this;
        }

        /**
         * Checked state comes from isCheckedColumn and labels from labelColumn of the cursor.
         */
        public Builder setMultiChoiceItems(Cursor cursor, String isCheckedColumn, String labelColumn, DialogInterface.OnMultiChoiceClickListener listener) {
            this.params.mCursor = cursor;
            this.params.mOnCheckboxClickListener = listener;
            this.params.mIsCheckedColumn = isCheckedColumn;
            this.params.mLabelColumn = labelColumn;
            this.params.mIsMultiChoice = true;
            return this;
        }

        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
            this.params.mItems = items;
            this.params.mOnCheckboxClickListener = listener;
            this.params.mCheckedItems = checkedItems;
            this.params.mIsMultiChoice = true;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            this.params.mNegativeButtonText = this.params.mContext.getText(textId);
            this.params.mNegativeButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.params.mNegativeButtonText = text;
            this.params.mNegativeButtonListener = listener;
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            this.params.mNeutralButtonText = this.params.mContext.getText(textId);
            this.params.mNeutralButtonListener = listener;
            return this;
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.params.mNeutralButtonText = text;
            this.params.mNeutralButtonListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.params.mOnCancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            this.params.mOnDismissListener = onDismissListener;
            return this;
        }

        public Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
            this.params.mOnItemSelectedListener = listener;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            this.params.mOnKeyListener = listener;
            return this;
        }

        public Builder setOptionItems(int arrayId, DialogInterface.OnClickListener listener) {
            this.params.mOptionItems = this.params.mContext.getResources().getTextArray(arrayId);
            this.params.mOnClickListener = listener;
            return this;
        }

        public Builder setOptionItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.params.mOptionItems = items;
            this.params.mOnClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            this.params.mPositiveButtonText = this.params.mContext.getText(textId);
            this.params.mPositiveButtonListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.params.mPositiveButtonText = text;
            this.params.mPositiveButtonListener = listener;
            return this;
        }

        /**
         * checkedItem is the index of the preselected row; the shared click listener is replaced.
         */
        public Builder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
            this.params.mItems = this.params.mContext.getResources().getTextArray(itemsId);
            this.params.mOnClickListener = listener;
            this.params.mCheckedItem = checkedItem;
            this.params.mIsSingleChoice = true;
            return this;
        }

        public Builder setSingleChoiceItems(Cursor cursor, int checkedItem, String labelColumn, DialogInterface.OnClickListener listener) {
            this.params.mCursor = cursor;
            this.params.mOnClickListener = listener;
            this.params.mCheckedItem = checkedItem;
            this.params.mLabelColumn = labelColumn;
            this.params.mIsSingleChoice = true;
            return this;
        }

        public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
            this.params.mAdapter = adapter;
            this.params.mOnClickListener = listener;
            this.params.mCheckedItem = checkedItem;
            this.params.mIsSingleChoice = true;
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            this.params.mItems = items;
            this.params.mOnClickListener = listener;
            this.params.mCheckedItem = checkedItem;
            this.params.mIsSingleChoice = true;
            return this;
        }

        /**
         * Clears the message-title flag, so whichever of setTitle or setMessageTitle is called
         * last decides the title style.
         */
        public Builder setTitle(int titleId) {
            this.params.mTitle = this.params.mContext.getText(titleId);
            this.params.mMessageTitle = false;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.params.mTitle = title;
            this.params.mMessageTitle = false;
            return this;
        }

        /**
         * Clears any View so the layout id is used; setView(View) does the reverse by zeroing the
         * id.
         */
        public Builder setView(int layoutResId) {
            this.params.mView = null;
            this.params.mViewLayoutResId = layoutResId;
            return this;
        }

        public Builder setView(View view) {
            this.params.mView = view;
            this.params.mViewLayoutResId = 0;
            return this;
        }

        /**
         * Convenience for create() followed by the dialog's show(), returning the shown dialog.
         */
        public ActionDialog show() {
            ActionDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    /**
     * Callback type stored in params by setMenuAdapter for the controller, with or without an
     * attached view.
     */
    public interface MenuAdapter {
        void onActionDialogItemSelected(MenuItem menuItem);

        void onCreateActionDialog(Menu menu, View view);
    }
}
