package zui.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syteza.internal.app.DialogController;

import zui.platform.R;

/**
 * Dialog whose content, title, buttons, keys and orientation watching are delegated to a
 * DialogController.
 */
class BaseMessageDialog extends Dialog {

    private final static String TAG = "a";

    private Context parentContext;

    protected WindowManager mWindowManager;
    /**
     * Field initializers run after the Dialog constructor, so the window already exists here.
     */
    protected Window mWindow = getWindow();
    protected DialogController mController = new DialogController(getContext(),
            this, getWindow());

    protected BaseMessageDialog(Context context) {
        this(context, 0);
    }

    protected BaseMessageDialog(Context context, int themeId) {
        this(context, themeId, R.attr.messageDialogTheme,
                R.style.Theme_Zui_MessageDialog, true);
    }

    BaseMessageDialog(Context context, int themeId, int themeAttr, int defaultThemeId,
            boolean createConstraint) {
        // Without createConstraint the theme passed is 0, leaving the choice to Dialog; otherwise
        // it is resolved from themeId.
        super(context, (!createConstraint) ? 0 : resolveThemeAttr(context,
                themeId, themeAttr, defaultThemeId));

        mWindowManager = (WindowManager)context.getSystemService(
                Context.WINDOW_SERVICE);
    }

    /**
     * Returns themeId when it is a real resource ID. Otherwise looks up themeAttr in the context
     * theme and falls back to defaultThemeId when the attribute names no style, so a themeId of 0
     * always takes this path.
     */
    static int resolveThemeAttr(Context context, int themeId, int themeAttr,
            int defaultThemeId) {
        if (themeId >= 0x1000000) { // start of real resource IDs.
            return themeId;
        } else {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(themeAttr, outValue, true);
            int styleId = outValue.resourceId;
            return styleId == 0 ? defaultThemeId : styleId;
        }
    }

    /**
     * Gets one of the buttons used in the dialog.
     *
     * @param whichButton The identifier of the button
     * @return The button from the dialog, or null if a button does not exist
     */
    public Button getButton(int whichButton) {
        return mController.getButton(whichButton);
    }

    /**
     * @return The {@link ListView} from the dialog
     */
    public ListView getListView() {
        return mController.getListView();
    }

    /**
     * Get the parent context of this dialog.
     *
     * @return The context of parent window, or null is this dialog has no parent window.
     */
    public Context getParentContext() {
        return parentContext;
    }

    /**
     * @return The {@link TextView} of the title from the dialog
     */
    public TextView getTitleView() {
        return mController.getTitleView();
    }

    /**
     * Checks the orientation of the screen
     *
     * @param originOrientation The origin orientation
     */
    public boolean isInLandscape(int originOrientation) {
    	// With no parent context the answer is always false.
    	Context context = getParentContext();
        if (context != null) {
        	if (getParentContext() instanceof Activity) {
	        	Activity activity = (Activity)getParentContext();
	            int resOrientation = activity.getResources().getConfiguration().orientation;
	            // For an Activity parent, multi-window mode never counts as landscape, and
	            // originOrientation is ignored.
	            return (resOrientation == Configuration.ORIENTATION_LANDSCAPE) &&
	                    !activity.isInMultiWindowMode();
	        } else if (originOrientation == 1 ||
	        		originOrientation == 3) {
        		return true;
	        }
        }

        return false;
    }

    /**
     * Sets a click listener or a message to be sent when the button is clicked.
     * You only need to pass one of {@code listener} or {@code msg}.
     *
     * @param whichButton Which button, can be one of
     *            {@link zui.app.ActionDialog#BUTTON_POSITIVE}
     * @param text The text to display in positive button.
     * @param listener The {@link DialogInterface.OnClickListener} to use.
     */
    public void setButton(int whichButton, CharSequence text,
            DialogInterface.OnClickListener listener) {
        mController.setButton(whichButton, text, listener, null);
    }

    /**
     * Sets a click listener or a message to be sent when the button is clicked.
     * You only need to pass one of {@code listener} or {@code msg}.
     *
     * @param whichButton Which button, can be one of
     *            {@link zui.app.ActionDialog#BUTTON_POSITIVE}
     * @param text The text to display in positive button.
     * @param msg The {@link Message} to be sent when clicked.
     */
    public void setButton(int whichButton, CharSequence text, Message msg) {
        mController.setButton(whichButton, text, null, msg);
    }

    /**
     * Sets the buttons(such as OK/Cancel) orientation aligned with
     * vertically,or horizontal.
     *
     * @param aligned true if the buttons set to be aligned with vertically,
     *            false otherwise
     */
    public void setButtonsVerticalAligned(boolean aligned) {
        mController.setVerticalAlignedButtons(aligned);
    }

    /**
     * Sets whether the dialog is cancelable or not on orientation changes.
     */
    public void setCancelableOnOrientation(boolean cancelable) {
    	mController.setCancelableOnOrientation(cancelable);
    }

    /**
     * Sets the message to display.
     *
     * @param message The message to display in the dialog.
     */
    public void setMessage(CharSequence message) {
        mController.setMessage(message);
    }

    /**
     * Set the parent context of this dialog.
     *
     * @param context The context of parent window
     */
    public void setParentContext(Context context) {
        parentContext = context;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Updates both the window title and the controller's title view.
        super.setTitle(title);
        mController.setTitle(title);
    }

    /**
     * Set a custom view to be the contents of the Dialog.
     *
     * @param view The view to use as the contents of the Dialog.
     */
    public void setView(View view) {
        mController.setView(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is installed only after Dialog.onCreate, and before orientation watching is
        // prepared.
        mController.installContent();
        mController.prepareWatchOrientation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The controller sees each key first; a key it consumes never reaches Dialog.
        if (mController.onKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mController.onKeyUp(keyCode, event))
            return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mController.stopWatchScreenOrientation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        int allowdMaxHeight = mController.getAllowedMaxHeight();
        // Caps the height only when focus is gained and the controller reports a positive limit; a
        // shorter window is never stretched. Dialog's own handler is not called.
        if (hasFocus & allowdMaxHeight > 0) {
            View view = mWindow.getDecorView();
            if (view != null && view.getHeight() > allowdMaxHeight) {
                WindowManager.LayoutParams lp = mWindow.getAttributes();
                lp.height = allowdMaxHeight;
                mWindow.setAttributes(lp);
            }
        }
    }

    @Override
    public void show() {
        super.show();
        // Watching starts once the dialog is shown and stops in onStop.
        mController.watchScreenOrientation();
    }

}
