/*
 * Uses a FloatController to place and show the dialog, and passes the dialog's create and stop
 * lifecycle on to it. Every showAtLocation overload turns the anchor into a rectangle and ends in
 * showAtLocation(Rect). That method dismisses a dialog that is already showing, creates the
 * dialog, and gives the controller the orientation and the rectangle. It then shows the dialog and
 * lets the controller finish placing it. Builder collects options into FloatParams and applies
 * them to a new dialog's controller in create.
 */
package zui.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import com.syteza.internal.app.FloatController;

import zui.platform.R;

/**
 * A popup menu dialog placed next to an anchor: below it when there is room, above it otherwise.
 * Its list comes from items, an adapter or a {@link MenuAdapter}; a submenu item opens its
 * submenu in the same dialog.
 */
public class FloatDialog extends BaseMessageDialog {

    public interface MenuAdapter {
        void onCreateFloatDialog(Menu menu, View view);

        void onFloatDialogItemSelected(MenuItem item);
    }

    protected FloatDialog(Context context, int themeId) {
        super(context, themeId, R.attr.floatDialogTheme, R.style.Theme_Zui_FloatDialog, true);
        // Set after the base constructor has run, so the inherited mController holds a
        // FloatController that controller() can cast back.
        mController = new FloatController(getContext(), this, getWindow());
    }

    private FloatController controller() {
        return (FloatController) mController;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller().postCreate();
    }

    @Override
    protected void onStop() {
        super.onStop();
        controller().postStop();
    }

    /**
     * Shows the dialog at the anchor's place on the screen.
     */
    public void showAtLocation(View anchor) {
        int[] location = new int[2];
        // Uses screen coordinates; the offset overload below uses window coordinates instead. For
        // example, an anchor at (100, 300) sized 200 by 48 gives Rect(100, 300, 300, 348).
        anchor.getLocationOnScreen(location);
        showAtLocation(new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight()));
    }

    /**
     * @param hideAnchorMask true to show no mask window over the anchor
     */
    public void showAtLocation(View anchor, boolean hideAnchorMask) {
        // Must run before showAtLocation, because that call hands the rectangle to the controller
        // and shows the dialog straight away.
        controller().hideArchorView(hideAnchorMask);
        showAtLocation(anchor);
    }

    /**
     * Places the dialog by the anchor's place in its window, moved by the given offsets.
     */
    public void showAtLocation(View anchor, int xOffset, int yOffset, boolean hideAnchorMask) {
        controller().hideArchorView(hideAnchorMask);
        controller().setPositionOffset(xOffset, yOffset);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        showAtLocation(new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight()));
    }

    public void showAtLocation(Rect anchorRect) {
        // Dismissing first means a second call runs the whole create, place and show sequence
        // again for the new rectangle.
        if (isShowing()) {
            dismiss();
        }
        // The order matters: create, then the orientation and beforeShow, then show, then postShow
        // with the same rectangle.
        create();
        controller().setOrientation(getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE);
        controller().beforeShow(anchorRect);
        show();
        controller().postShow(anchorRect);
    }

    public static class Builder {
        private final FloatController.FloatParams params;
        private final int themeResId;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            // The resolved theme wraps the params' context and is also passed to the dialog in
            // create, so the views built from the params and the dialog share one theme.
            this.themeResId = resolveThemeAttr(context, themeResId, R.attr.floatDialogTheme,
                    R.style.Theme_Zui_FloatDialog);
            params = new FloatController.FloatParams(new ContextThemeWrapper(context, this.themeResId));
            // The caller's own, unwrapped context is kept apart and given to the dialog through
            // setParentContext.
            params.mParentContext = context;
        }

        /**
         * A menu popup keeps to its anchor in landscape too, instead of being centered.
         */
        public Builder setShowAsMenuPopup(boolean showAsMenuPopup) {
            params.mSystemStyle = showAsMenuPopup;
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            // setItems and setAdapter share mOnClickListener, so whichever is called last decides
            // which listener is kept.
            params.mItems = items;
            params.mOnClickListener = listener;
            return this;
        }

        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            params.mAdapter = adapter;
            params.mOnClickListener = listener;
            return this;
        }

        public Builder setMenuAdapter(MenuAdapter adapter) {
            return setMenuAdapter(adapter, null);
        }

        public Builder setMenuAdapter(MenuAdapter adapter, View anchorView) {
            params.mMenuAdapter = adapter;
            // The one-argument overload stores null as the anchor view.
            params.mArchorView = anchorView;
            return this;
        }

        /**
         * The background of the mask window laid over the anchor while the dialog shows.
         */
        public Builder setMaskWindowBackground(Drawable background) {
            params.mArchorMaskWinBg = background;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            params.mOnDismissListener = listener;
            return this;
        }

        public FloatDialog create() {
            FloatDialog dialog = new FloatDialog(params.mContext, themeResId);
            params.apply((FloatController) dialog.mController);
            dialog.setCancelable(params.mCancelable);
            // Touching outside cancels only a cancelable dialog; for any other dialog
            // setCanceledOnTouchOutside is not called.
            if (params.mCancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(params.mOnCancelListener);
            dialog.setOnDismissListener(params.mOnDismissListener);
            dialog.setParentContext(params.mParentContext);
            return dialog;
        }

        /**
         * Builds a new dialog on each call, so calling it twice gives two separate dialogs.
         */
        public FloatDialog showAtLocation(View anchor) {
            FloatDialog dialog = create();
            dialog.showAtLocation(anchor);
            return dialog;
        }
    }
}
