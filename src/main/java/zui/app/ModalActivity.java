/*
 * Runs an activity as a dialog-like window. onCreate picks a theme by orientation and multi-window
 * state, then installs a frame with a toolbar and a content panel; later setContentView calls fill
 * that panel instead of replacing the frame. applyWindowSize sizes and places the window from
 * screen metrics and dimension resources, and runs again on each resume and configuration change,
 * so width and height hold the last applied size. onTouchEvent uses that stored size to spot a
 * release outside the window and finish the activity, as the toolbar's navigation click also does.
 */
package zui.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.Toolbar;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.widget.SimpleToolbar;

/**
 * 伪模态对话框 
 */
public class ModalActivity extends Activity implements View.OnClickListener, Toolbar.OnMenuItemClickListener {

    private static final String logTag = "ModalActivity";

    /**
     * Pixel sizes read once in onCreate from dimension resources; the window uses these unless the
     * narrow-screen or multi-window rules below override them.
     */
    private int defaultWidth;
    private int defaultHeight;
    private WindowManager windowManager;
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Size last written to the window by applyWindowSize, zero before its first call; it is used
     * as the toolbar's maximum width and as the bounds for outside-touch checks.
     */
    private int width;
    private int height;
    private FrameLayout contentPanel;
    private SimpleToolbar toolbar;

    /**
     * Reads fresh display metrics on each call, since the screen size can differ after rotation or
     * a multi-window change.
     */
    private void applyWindowSize() {
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        final Window window = getWindow();
        final LayoutParams layoutParams = window.getAttributes();
        width = defaultWidth;
        // In multi-window mode the height is a fraction of the screen height, so a ratio of 0.6 on
        // a 2000 px tall area gives 1200 px; otherwise the fixed default height replaces it.
        height = (int) (displayMetrics.heightPixels * CommonUtils.getFloatFromResource(this, R.dimen.modal_dialog_height_screenheight_ratio));
        if (!isInMultiWindowMode()) {
            height = defaultHeight;
        }
        int gravity;
        // Screens narrower than the default width show the dialog docked at the bottom
        if (displayMetrics.widthPixels < defaultWidth) {
            gravity = Gravity.BOTTOM;
            // The dialog spans the whole screen width and takes its height from a separate bottom
            // ratio, overriding the choice above; with a 1000 px default width on a 720 px wide
            // screen, width becomes 720.
            width = displayMetrics.widthPixels;
            height = (int) (displayMetrics.heightPixels * CommonUtils.getFloatFromResource(this, R.dimen.modal_dialog_height_bottom_screenheight_ratio));
        } else {
            gravity = Gravity.CENTER;
        }
        // Only width, height and gravity change; the flags set in onCreate stay because the
        // existing attributes are edited in place.
        layoutParams.width = width;
        layoutParams.height = height;
        window.setGravity(gravity);
        window.setAttributes(layoutParams);
    }

    /**
     * The menu is cleared first so repeated calls from showToolbar don't stack items, then filled
     * through the usual onCreateOptionsMenu hook; item clicks come back through onMenuItemClick to
     * onOptionsItemSelected.
     */
    private void setupToolbar() {
        if (toolbar != null) {
            toolbar.setMaxWidth(width);
            toolbar.setTitle(getTitle());
            final Menu menu = toolbar.getMenu();
            menu.clear();
            if (onCreateOptionsMenu(menu)) {
                toolbar.setupMenu();
                toolbar.setOnMenuItemClickListener(this);
            }
        }
    }

    /**
     * Describes the window to accessibility services as a Dialog, marked full screen only when
     * both dimensions are MATCH_PARENT; it adds no text and returns false.
     */
    public static boolean dispatchPopulateAccessibilityEvent(Activity activity,
                                                            AccessibilityEvent event) {

        event.setClassName(Dialog.class.getName());
        event.setPackageName(activity.getPackageName());

        final ViewGroup.LayoutParams params = activity.getWindow().getAttributes();
        final boolean isFullScreen = (params.width == ViewGroup.LayoutParams.MATCH_PARENT) &&
                (params.height == ViewGroup.LayoutParams.MATCH_PARENT);
        event.setFullScreen(isFullScreen);

        return false;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return ModalActivity.dispatchPopulateAccessibilityEvent(this, event);
    }

    @Override
    public void finish() {
        // The transition is overridden after super.finish so the dialog exit animation replaces
        // the default close animation.
        super.finish();
        overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
    }

    public int getActivityHeight() {
        return height;
    }

    public int getActivityWidth() {
        return width;
    }

    /**
     * Returns null when the layout has no toolbar or it was hidden with showToolbar(false), so
     * callers must check before use.
     */
    public SimpleToolbar getToolbar() {
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
            return toolbar;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(logTag, "onConfigurationChanged:newConfig=" + newConfig);
        applyWindowSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate because it has to be set before the window is
        // created; landscape outside multi-window gets the horizontal theme.
        final int theme =
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        && !isInMultiWindowMode() ? 1 : 0;
        setTheme(theme != 0 ? R.style.Theme_Zui_ModalActivity_Horizontal : R.style.Theme_Zui_ModalActivity);
        super.onCreate(savedInstanceState);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        defaultWidth = getResources().getDimensionPixelSize(R.dimen.modal_dialog_default_width);
        defaultHeight = getResources().getDimensionPixelSize(R.dimen.modal_dialog_default_height);
        // The title feature has to be requested before any content is set, which happens a few
        // steps below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
        final Window window = getWindow();
        final LayoutParams layoutParams = window.getAttributes();
        // Assigning replaces every existing window flag with FLAG_WATCH_OUTSIDE_TOUCH rather than
        // adding it.
        layoutParams.flags = LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        window.setAttributes(layoutParams);
        window.setWindowAnimations(R.style.Animation_Zui_ModalActivity);

        // The frame goes through super.setContentView because this class's overrides send content
        // into contentPanel, which is still null here.
        super.setContentView(R.layout.activity_modal);
        contentPanel = (FrameLayout) findViewById(R.id.contentPanel);
        toolbar = (SimpleToolbar) findViewById(R.id.toolbar);
        setupToolbar();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyWindowSize();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Close every kind of window when the user hits outside our window's
        // bounds:
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        // Coordinates are relative to the window, so a release left of or above it is negative and
        // one right of or below it exceeds the stored size; with width 800, an ACTION_UP at x =
        // 850 finishes the activity.
        if (event.getAction() == MotionEvent.ACTION_UP && (x < 0 || x > width
                || y < 0 || y > height)) {
            finish();
            return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Once onCreate has installed the frame, new content replaces whatever the panel held;
        // before that, the call falls through to the normal Activity behaviour.
        if (contentPanel != null) {
            contentPanel.removeAllViews();
            LayoutInflater.from(this).inflate(layoutResID, contentPanel);
        } else {
            super.setContentView(layoutResID);
        }
    }

    @Override
    public void setContentView(View view) {
        if (contentPanel != null) {
            contentPanel.removeAllViews();
            contentPanel.addView(view);
        } else {
            super.setContentView(view);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (contentPanel != null) {
            contentPanel.removeAllViews();
            contentPanel.addView(view, params);
        } else {
            super.setContentView(view, params);
        }
    }

    /**
     * Has no effect while the toolbar is hidden; when shown, a click on the navigation icon
     * reaches onClick and finishes the activity.
     */
    public void showHomeAsUpIndicator(boolean show) {
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
            if (show) {
                toolbar.useDefaultNavigationIcon(true);
                toolbar.setNavigationOnClickListener(this);
            } else {
                toolbar.setNavigationIcon(null);
            }
        }
    }

    /**
     * setupToolbar runs whether the toolbar is being shown or hidden, so the menu is rebuilt
     * either way.
     */
    public void showToolbar(boolean show) {
        if (toolbar != null) {
            toolbar.setVisibility(show ? View.VISIBLE : View.GONE);
            setupToolbar();
        }
    }

}
