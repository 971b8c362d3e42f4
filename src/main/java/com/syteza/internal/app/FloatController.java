/*
 * Sizes, positions and draws a floating list dialog next to an anchor rectangle, and can lay a
 * mask popup over that anchor. FloatParams.apply copies the builder settings into the controller.
 * When only a menu adapter is given, apply fills a MenuBuilder and uses the controller as the
 * list's adapter source and click listener. After installContent sets up the list, beforeShow
 * measures every item to set the width and height, picks a screen position and builds a rounded
 * background with a shadow frame. postShow then writes that geometry into the window attributes,
 * shows the mask popup and sets the animation chosen during positioning. postStop dismisses the
 * popup.
 */
package com.syteza.internal.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.syteza.internal.menu.MenuBuilder;

import zui.app.FloatDialog;
import zui.platform.R;
import zui.util.CommonUtils;
import zui.widget.ZuiMenuListAdapter;

public class FloatController extends DialogController implements DialogInterface.OnClickListener {
    /**
     * Fallback background for the anchor mask popup when FloatParams supplies no
     * anchorMaskBackground.
     */
    private static final int defaultBackgroundColor = Color.argb(230, 250, 250, 250);
    /**
     * These statics are shared by all instances and overwritten by each constructor. dividerHeight
     * is 0 when this dialog has no divider.
     */
    private static int dividerHeight = 0;
    private static int extraHeight = 0;
    private Drawable anchorMaskBackground;
    private Rect anchorRect;
    private View anchorView;
    private int anchorMaskLayout;
    private int bottomMargin;
    private int dialogBackgroundColor;
    private int dialogHeight;
    private ListView listView;
    private Drawable listDivider;
    /**
     * Added on both sides of the widest measured item in computeWidth.
     */
    private final int listItemPadding;
    private boolean hideArchorView;
    private boolean landscape;
    private Drawable maskWinBackground;
    private MenuBuilder menu;
    private FloatDialog.MenuAdapter menuAdapter;
    private ZuiMenuListAdapter menuListAdapter;
    private int minWidth;
    private int maxWidth;
    private int maxHeight;
    private int topMargin;
    private int dialogWidth;
    private PopupWindow popupWindow;
    private int shadowPadding;
    private boolean systemStyle;
    private int verticalPadding;
    int windowAnimations = 0;
    private WindowManager windowManager;
    private final int statusBarHeight;
    private final int statusBarHeightLandscape;
    /**
     * Shift the anchor point in the anchored placement. A negative X offset also moves the dialog
     * further left when it is clamped to the right screen edge.
     */
    private int positionOffsetX;
    private int positionOffsetY;
    private static int actionBarHeight = 0;
    private static int cornerRadius = 0;
    private static final String TAG = "FloatController";
    private int gaussBlurRadius = -1;
    private int maskWinColor = -1;
    /**
     * When set, only its x is read: it replaces the anchor-centered X before edge clamping.
     */
    private Point globalOffset = null;
    private int maxHeightHorizontal = 0;
    /**
     * Screen coordinates from updatePosition, staying -1 until it runs; applyWindowParams removes
     * the status bar height before using them.
     */
    private int dialogX = -1;
    private int dialogY = -1;

    /**
     * Each dimension comes from the FloatDialog style attributes, falling back to a platform
     * dimension resource. The constructor also overwrites the shared statics, so the latest
     * instance's theme decides cornerRadius, actionBarHeight and dividerHeight for all instances.
     */
    public FloatController(Context context, DialogInterface dialogInterface, Window window) {
        super(context, dialogInterface, window);
        TypedArray a = context.obtainStyledAttributes(null, R.styleable.FloatDialog, R.attr.floatDialogStyle, 0);
        this.mLayout = a.getResourceId(R.styleable.FloatDialog_android_layout, R.layout.float_dialog);
        this.mListItemLayout = a.getResourceId(R.styleable.FloatDialog_listItemLayoutX, R.layout.select_dialog_item_left_alignment);
        this.listDivider = a.getDrawable(R.styleable.FloatDialog_android_listDivider);
        this.maxHeight = a.getDimensionPixelSize(R.styleable.FloatDialog_android_maxHeight, context.getResources().getDimensionPixelSize(R.dimen.float_dialog_max_height_zui));
        this.verticalPadding = a.getDimensionPixelSize(R.styleable.FloatDialog_verticalPadding, context.getResources().getDimensionPixelSize(R.dimen.float_dialog_vertical_padding_zui));
        this.minWidth = a.getDimensionPixelSize(R.styleable.FloatDialog_android_minWidth, context.getResources().getDimensionPixelSize(R.dimen.float_dialog_min_width_zui));
        this.dialogWidth = this.minWidth;
        this.maxWidth = a.getDimensionPixelSize(R.styleable.FloatDialog_android_maxWidth, context.getResources().getDimensionPixelSize(R.dimen.float_dialog_max_width_zui));
        this.topMargin = a.getDimensionPixelSize(R.styleable.FloatDialog_topMargin, context.getResources().getDimensionPixelSize(R.dimen.float_dialog_top_margin_zui));
        this.bottomMargin = a.getDimensionPixelSize(R.styleable.FloatDialog_bottomMargin, context.getResources().getDimensionPixelSize(R.dimen.float_dialog_top_margin_zui));
        this.anchorMaskLayout = a.getResourceId(R.styleable.FloatDialog_anchorMaskWinLayout, R.layout.float_dialog_anchor_mask_window);
        this.maskWinBackground = a.getDrawable(R.styleable.FloatDialog_maskWinBackground);
        if (this.maskWinBackground == null) {
            this.maskWinBackground = context.getResources().getDrawable(R.drawable.float_dialog_mask_window_bg);
        }
        this.dialogBackgroundColor = a.getColor(R.styleable.FloatDialog_dialogBackgroundColor, context.getResources().getColor(R.color.float_dialog_background_color));
        this.shadowPadding = a.getDimensionPixelSize(R.styleable.FloatDialog_shadowPadding, context.getResources().getDimensionPixelSize(R.dimen.float_dialog_shadow_padding_zui));
        this.listItemPadding = a.getDimensionPixelSize(R.styleable.FloatDialog_listItemPadding, context.getResources().getDimensionPixelSize(R.dimen.float_dialog_item_padding_zui));
        cornerRadius = a.getDimensionPixelSize(R.styleable.FloatDialog_cornerRadiusZui, context.getResources().getDimensionPixelSize(R.dimen.common_corner_radius_zui));
        this.menuListAdapter = new ZuiMenuListAdapter(context, this.mListItemLayout);
        a.recycle();
        TypedValue outValue = new TypedValue();
        int actionBarSizeResId = R.dimen.action_bar_default_height_zui;
        // The theme's actionBarSize resource is used when it resolves; otherwise the default
        // action bar dimension is kept.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, outValue, true)) {
            actionBarSizeResId = outValue.resourceId;
        }
        actionBarHeight = context.getResources().getDimensionPixelSize(actionBarSizeResId);
        this.statusBarHeight = CommonUtils.getAndroidInternalResDimen("status_bar_height", 0);
        this.statusBarHeightLandscape = CommonUtils.getAndroidInternalResDimen("status_bar_height_landscape", 0);
        // The divider's intrinsic height is added per item in computeHeight, so it must be reset
        // to 0 when this dialog has no divider.
        if (this.listDivider != null) {
            dividerHeight = this.listDivider.getIntrinsicHeight();
        } else {
            dividerHeight = 0;
        }
        this.maxHeightHorizontal = context.getResources().getDimensionPixelSize(R.dimen.float_dialog_max_height_zui_horizontal);
        this.windowManager = (WindowManager) context.getSystemService("window");
    }

    // Sums the item heights until the allowed maximum would be exceeded.
    private int computeHeight(int screenHeight, boolean horizontal) {
        ListView listView = getListView();
        int totalHeight = 0;
        int allowedMaxHeight = this.maxHeight;
        // On a short screen (height at most maxHeight plus the action bar) the limit becomes the
        // space below the action bar, which is never larger than maxHeight.
        if (isHeightWithinLimit(screenHeight)) {
            allowedMaxHeight = screenHeight - actionBarHeight;
        }
        // The horizontal limit overrides both cases above.
        if (horizontal) {
            allowedMaxHeight = this.maxHeightHorizontal;
        }
        if (listView != null && this.mAdapter != null) {
            for (int i = 0; i < this.mAdapter.getCount(); i++) {
                // A null convertView is passed, so each item view is built fresh just for
                // measuring.
                View itemView = this.mAdapter.getView(i, null, listView);
                if (itemView != null) {
                    itemView.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
                    int h = itemView.getMeasuredHeight() + dividerHeight;
                    totalHeight += h;
                    // Example: with 48 px items, a 1 px divider and a 200 px limit, the totals run
                    // 49, 98, 147, 196; the fifth reaches 245, is taken back off, and later items
                    // are not counted.
                    if (totalHeight > allowedMaxHeight) {
                        totalHeight -= h;
                        break;
                    }
                }
            }
        }
        // shadowPadding is added four times and the shared extraHeight is subtracted, so with
        // shadowPadding 10 and extraHeight 0 the 196 above becomes 236.
        return totalHeight + (this.shadowPadding * 2) + (this.shadowPadding * 2) + (-extraHeight);
    }

    /**
     * Draws a rounded rectangle of the static cornerRadius on a transparent w by h bitmap, then
     * draws the source with SRC_IN so it is kept only inside that shape, clipping its corners.
     */
    private Bitmap createRoundedBitmap(Bitmap bitmap, int w, int h) {
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, w, h);
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-7829368);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        // Detaches the canvas from the output bitmap before it is returned.
        canvas.setBitmap(null);
        return output;
    }

    /**
     * Maps the edge ratios chosen in updatePosition to an animation style: x 1 picks a right
     * variant, anything else a left one, and y 1 picks bottom, otherwise top. Both ratios at 0.5
     * leave windowAnimations as it was.
     */
    private void updateAnimation(float xRatio, float yRatio) {
        if (xRatio != 0.5f || yRatio != 0.5f) {
            if (xRatio == 1.0f) {
                if (yRatio == 1.0f) {
                    this.windowAnimations = R.style.FloatDialogRightBottomAnim;
                    return;
                } else {
                    this.windowAnimations = R.style.FloatDialogRightTopAnim;
                    return;
                }
            }
            if (yRatio == 1.0f) {
                this.windowAnimations = R.style.FloatDialogLeftBottomAnim;
            } else {
                this.windowAnimations = R.style.FloatDialogLeftTopAnim;
            }
        }
    }

    /**
     * Sets dialogHeight, dialogX and dialogY from the display metrics and the anchor, and records
     * which edge the dialog was pushed against for updateAnimation.
     */
    private void updatePosition(int ori) {
        float xMoveOut = 0.0f;
        float yMoveOut = 0.0f;
        int x = this.dialogWidth;
        DisplayMetrics metrics = new DisplayMetrics();
        this.windowManager.getDefaultDisplay().getMetrics(metrics);
        boolean isPortrait = !this.landscape;
        int statusBarHeight = isPortrait ? this.statusBarHeight : this.statusBarHeightLandscape;
        // The horizontal height limit applies only in landscape with systemStyle.
        this.dialogHeight = computeHeight(metrics.heightPixels, !isPortrait && this.systemStyle);
        // Landscape without systemStyle ignores the anchor and centers the dialog: for a 1080 px
        // wide display and a 400 px dialog, dialogX is 340, and Y is centered in the space below
        // the action bar.
        if (!isPortrait && !this.systemStyle) {
            this.dialogX = (metrics.widthPixels - x) / 2;
            this.dialogY = ((metrics.heightPixels - actionBarHeight) - this.dialogHeight) / 2 + actionBarHeight + statusBarHeight;
            xMoveOut = 0.5f;
            yMoveOut = 0.5f;
        } else {
            // anchorRect must be non-null here; the dialog is centered on the anchor's horizontal
            // middle, just below its bottom edge.
            Rect r = this.anchorRect;
            int anchorMidX = r.left + ((r.right - r.left) / 2);
            int anchorMidY = r.bottom;
            if (this.positionOffsetX != 0) {
                anchorMidX += this.positionOffsetX;
            }
            if (this.positionOffsetY != 0) {
                anchorMidY += this.positionOffsetY;
            }
            this.dialogX = anchorMidX - (x / 2);
            if (this.globalOffset != null) {
                this.dialogX = this.globalOffset.x;
            }
            // Clamping keeps shadowPadding clear of each screen edge: an anchor from 100 to 300
            // gives middle 200, so a 400 px dialog starts at 0 and is moved to shadowPadding.
            if (this.dialogX < 0 + this.shadowPadding) {
                this.dialogX = 0 + this.shadowPadding;
                xMoveOut = 0.0f;
            } else if (this.dialogX + x + this.shadowPadding > metrics.widthPixels) {
                this.dialogX = (metrics.widthPixels - x) - this.shadowPadding;
                if (this.positionOffsetX < 0) {
                    this.dialogX += this.positionOffsetX;
                }
                xMoveOut = 1.0f;
            }
            // Too tall to fit below the anchor, so these are tried in order: above the anchor if
            // that clears topMargin, centered below the action bar on a short screen without
            // systemStyle, below the anchor, and finally pinned bottomMargin above the screen
            // bottom.
            if (anchorMidY + this.verticalPadding + this.dialogHeight + this.bottomMargin >= metrics.heightPixels) {
                int topTemp = (r.top - this.verticalPadding) - this.dialogHeight;
                if (topTemp - this.topMargin > 0) {
                    this.dialogY = topTemp;
                    yMoveOut = 1.0f;
                } else if (isHeightWithinLimit(metrics.heightPixels) && !this.systemStyle) {
                    this.dialogY = ((metrics.heightPixels - actionBarHeight) - this.dialogHeight) / 2 + actionBarHeight + statusBarHeight;
                } else if (anchorMidY + this.verticalPadding + this.dialogHeight < metrics.heightPixels) {
                    this.dialogY = anchorMidY + this.verticalPadding;
                } else {
                    this.dialogY = (metrics.heightPixels - this.bottomMargin) - this.dialogHeight;
                }
            } else {
                this.dialogY = anchorMidY + this.verticalPadding;
            }
        }
        updateAnimation(xMoveOut, yMoveOut);
    }

    /**
     * With a mask background, the drawable fills a bitmap larger than the content by shadowPadding
     * on every side, and the content is drawn inset by shadowPadding, so the frame shows around
     * it.
     */
    private Drawable createBackgroundDrawable(Bitmap src, int w, int h) {
        if (this.maskWinBackground instanceof Drawable) {
            Bitmap bp = Bitmap.createBitmap(w + (this.shadowPadding * 2), h + (this.shadowPadding * 2), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bp);
            Drawable bg = this.maskWinBackground;
            bg.setBounds(0, 0, w + (this.shadowPadding * 2), h + (this.shadowPadding * 2));
            bg.draw(canvas);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawBitmap(src, this.shadowPadding, this.shadowPadding, paint);
            canvas.setBitmap(null);
            return new BitmapDrawable(this.mContext.getResources(), bp);
        }
        return new BitmapDrawable(this.mContext.getResources(), src);
    }

    /**
     * True when the screen height is at most maxHeight plus the action bar height.
     */
    private boolean isHeightWithinLimit(int height) {
        return height <= this.maxHeight + actionBarHeight;
    }

    /**
     * Positions the window from its top-left using the values beforeShow computed, so beforeShow
     * must run first.
     */
    private void applyWindowParams() {
        this.mWindow.setGravity(51);
        WindowManager.LayoutParams attrs = this.mWindow.getAttributes();
        attrs.x = this.dialogX;
        // Subtracting the status bar height for the current orientation cancels the status bar
        // height added in the centered placements.
        attrs.y = this.landscape ? this.dialogY - this.statusBarHeightLandscape : this.dialogY - this.statusBarHeight;
        attrs.width = this.dialogWidth;
        attrs.height = this.dialogHeight;
        this.mWindow.setAttributes(attrs);
    }

    /**
     * Takes the widest item measured at its own size, adds listItemPadding on both sides and keeps
     * the result between minWidth and maxWidth.
     */
    private int computeWidth() {
        ListView listView = getListView();
        int newWidth = 0;
        if (listView != null && this.mAdapter != null) {
            for (int i = 0; i < this.mAdapter.getCount(); i++) {
                View itemView = this.mAdapter.getView(i, null, listView);
                if (itemView != null) {
                    itemView.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
                    int w = itemView.getMeasuredWidth();
                    if (w > newWidth) {
                        newWidth = w;
                    }
                }
            }
        }
        // Example: the widest item is 200 with padding 16, giving 232; with minWidth 160 and
        // maxWidth 280 the result is 232, while a 100 px item would give minWidth.
        int width = newWidth + (this.listItemPadding * 2);
        if (width >= this.minWidth) {
            return Math.min(width, this.maxWidth);
        }
        int width2 = this.minWidth;
        return width2;
    }

    /**
     * The popup is sized to the anchor rectangle, so anchorRect must be set first. It takes no
     * touches and no focus.
     */
    private void createPopupWindow() {
        this.popupWindow = new PopupWindow(this.mContext);
        View contentView = LayoutInflater.from(this.mContext).inflate(this.anchorMaskLayout, null);
        this.popupWindow.setContentView(contentView);
        this.popupWindow.setHeight(this.anchorRect.height());
        this.popupWindow.setWidth(this.anchorRect.width());
        this.popupWindow.setTouchable(false);
        this.popupWindow.setFocusable(false);
        Drawable background = this.anchorMaskBackground;
        if (background == null) {
            background = new ColorDrawable(defaultBackgroundColor);
        }
        this.popupWindow.setBackgroundDrawable(background);
    }

    /**
     * Builds a solid bitmap in dialogBackgroundColor at the content size, which is the dialog
     * minus shadowPadding on each side: a 300 by 200 dialog with padding 10 needs 280 times 180
     * pixels.
     */
    private BitmapDrawable createColorBackground() {
        int size = (this.dialogWidth - (this.shadowPadding * 2)) * (this.dialogHeight - (this.shadowPadding * 2));
        int[] bitmapColors = new int[size];
        for (int i = 0; i < size; i++) {
            bitmapColors[i] = this.dialogBackgroundColor;
        }
        Bitmap bitmap = Bitmap.createBitmap(bitmapColors, this.dialogWidth - (this.shadowPadding * 2), this.dialogHeight - (this.shadowPadding * 2), Bitmap.Config.ARGB_8888);
        return new BitmapDrawable(this.mContext.getResources(), bitmap);
    }

    /**
     * Clearing the reference makes the next showPopupWindow build a new popup.
     */
    private void dismissPopupWindow() {
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
        this.popupWindow = null;
    }

    /**
     * Inset by shadowPadding at the sides and twice that at top and bottom, so the content stays
     * inside the drawn shadow frame.
     */
    private void applyParentPadding() {
        View p = this.mWindow.findViewById(R.id.parentPanel);
        if (p != null) {
            p.setPadding(this.shadowPadding, this.shadowPadding * 2, this.shadowPadding, this.shadowPadding * 2);
        }
    }

    /**
     * Lazily creates the mask popup and shows it at the anchor's top-left over the dialog's decor
     * view, unless hideArchorView is set or it is already showing.
     */
    private void showPopupWindow() {
        if (!this.hideArchorView) {
            if (this.popupWindow == null) {
                createPopupWindow();
            }
            if (this.popupWindow.isShowing()) {
                return;
            }
            this.popupWindow.showAtLocation(this.mWindow.getDecorView(), 51, this.anchorRect.left, this.anchorRect.top);
        }
    }

    /**
     * Width is computed first because updatePosition centers on it; updatePosition then sets
     * dialogHeight, which the content-sized background below needs.
     */
    public void beforeShow(Rect anchorRect) {
        this.anchorRect = anchorRect;
        int ori = this.windowManager.getDefaultDisplay().getRotation();
        this.dialogWidth = computeWidth();
        updatePosition(ori);
        BitmapDrawable colorBackground = createColorBackground();
        if (colorBackground != null) {
            Bitmap bitmap = colorBackground.getBitmap();
            Bitmap roundedBitmap = createRoundedBitmap(bitmap, this.dialogWidth - (this.shadowPadding * 2), this.dialogHeight - (this.shadowPadding * 2));
            this.mWindow.setBackgroundDrawable(createBackgroundDrawable(roundedBitmap, this.dialogWidth - (this.shadowPadding * 2), this.dialogHeight - (this.shadowPadding * 2)));
        }
    }

    /**
     * This is the height from the last beforeShow, or 0 before the first one.
     */
    @Override
    public int getAllowedMaxHeight() {
        return this.dialogHeight;
    }

    public void hideArchorView(boolean hide) {
        this.hideArchorView = hide;
    }

    /**
     * Runs after the base content is installed, so the list view exists: its padding is cleared
     * and the themed divider is applied.
     */
    @Override
    public void installContent() {
        super.installContent();
        this.listView = getListView();
        if (this.listView != null) {
            this.listView.setPadding(0, 0, 0, 0);
        }
        if (this.listView != null && this.listDivider != null) {
            this.listView.setDivider(this.listDivider);
        }
        applyParentPadding();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only menu-built dialogs are handled, and only positions that exist in the shown list.
        if (this.menuAdapter != null && this.menu != null && which < this.menuListAdapter.getCount()) {
            if (this.menuListAdapter.onItemSelected(which)) {
                // Re-show the dialog at the same anchor after the menu content changed
                this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((FloatDialog) FloatController.this.mDialogInterface).showAtLocation(FloatController.this.anchorRect);
                    }
                }, 10L);
                return;
            }
            // Otherwise the selected position is turned back into its menu id and the matching
            // MenuItem is handed to the menu adapter.
            this.menuAdapter.onFloatDialogItemSelected(this.menu.findItem(this.menuListAdapter.getMenuId(which)));
        }
    }

    /**
     * Clears one window flag bit and sets dimAmount to 0 so the content behind the dialog is not
     * dimmed.
     */
    public void postCreate() {
        WindowManager.LayoutParams attrs = this.mWindow.getAttributes();
        attrs.flags &= -3;
        attrs.dimAmount = 0.0f;
        this.mWindow.setAttributes(attrs);
    }

    /**
     * The order is geometry, then the mask popup, then the animation chosen by the last
     * updatePosition.
     */
    public void postShow(Rect anchorRect) {
        applyWindowParams();
        showPopupWindow();
        this.mWindow.setWindowAnimations(this.windowAnimations);
    }

    /**
     * The menu list adapter is told about the dismissal only for menu-built dialogs.
     */
    public void postStop() {
        dismissPopupWindow();
        if (this.menuAdapter != null && this.menu != null && this.menuListAdapter != null) {
            this.menuListAdapter.onDismiss();
        }
    }

    public void setArchorView(View view) {
        this.anchorView = view;
    }

    public void setGlobalOffset(Point offset) {
        this.globalOffset = offset;
    }

    public void setOrientation(boolean landscape) {
        this.landscape = landscape;
    }

    public void setPositionOffset(int xOffset, int yOffset) {
        this.positionOffsetX = xOffset;
        this.positionOffsetY = yOffset;
    }

    /**
     * Builder-side settings that apply() copies into a FloatController; cancelable defaults to
     * true.
     */
    public static class FloatParams extends DialogController.DialogParams {
        public Drawable mArchorMaskWinBg;
        public View mArchorView;
        public int mDialogMaxHeight;
        public int mDialogMaxWidth;
        public Point mGlobalOffset;
        public FloatDialog.MenuAdapter mMenuAdapter;
        public boolean mSystemStyle;
        public boolean mHideArchorView = false;
        public int mGaussBlurRadius = -1;
        public int mMaskWinColor = -1;

        public FloatParams(Context context) {
            super(context);
            this.mCancelable = true;
        }

        /**
         * Max height and width override the themed values only when positive; systemStyle is
         * always copied.
         */
        public void apply(FloatController dialog) {
            dialog.gaussBlurRadius = this.mGaussBlurRadius;
            dialog.maskWinColor = this.mMaskWinColor;
            dialog.anchorMaskBackground = this.mArchorMaskWinBg;
            dialog.anchorView = this.mArchorView;
            dialog.menuAdapter = this.mMenuAdapter;
            dialog.globalOffset = this.mGlobalOffset;
            dialog.hideArchorView = this.mHideArchorView;
            // With no items and no adapter, the menu adapter fills a fresh MenuBuilder for the
            // anchor view, the controller's list adapter wraps that menu and becomes the dialog
            // adapter, and the controller receives item clicks.
            if (this.mItems == null && this.mAdapter == null && this.mMenuAdapter != null) {
                dialog.menu = new MenuBuilder(this.mContext);
                dialog.menuAdapter.onCreateFloatDialog(dialog.menu, dialog.anchorView);
                dialog.menuListAdapter.initMenu(dialog.menu);
                this.mAdapter = dialog.menuListAdapter;
                this.mOnClickListener = dialog;
            }
            dialog.systemStyle = this.mSystemStyle;
            if (this.mDialogMaxHeight > 0) {
                dialog.maxHeight = this.mDialogMaxHeight;
            }
            if (this.mDialogMaxWidth > 0) {
                dialog.maxWidth = this.mDialogMaxWidth;
            }
            // The base apply runs last, after mAdapter and mOnClickListener may have been replaced
            // above.
            super.apply(dialog);
        }
    }
}
