/*
 * Runs a fragment activity as a dialog-sized window. It picks a theme by orientation, installs a
 * layout with a toolbar and content panel, and sizes and places the window in updateLayoutParams
 * on every resume and configuration change. The toolbar menu is filled from onCreateOptionsMenu
 * and its clicks go to onOptionsItemSelected. The navigation icon, a tap released outside the
 * window area and finish all close the activity with the dialog animations. Accessibility events
 * describe the window as a Dialog.
 */
package zui.appcompat.app;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.Toolbar;

import androidx.fragment.app.FragmentActivity;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.widget.SimpleToolbar;

public class ModalFragmentActivity extends FragmentActivity implements View.OnClickListener, Toolbar.OnMenuItemClickListener {
    private static final String TAG = ModalFragmentActivity.class.getSimpleName();
    private int defaultWidth;
    private int defaultHeight;
    private int width;
    private int height;
    private WindowManager windowManager;
    private SimpleToolbar toolbar;
    private FrameLayout contentPanel;

    private DisplayMetrics metrics = new DisplayMetrics();

    /**
     * Picks size and gravity from display metrics: centered at defaultWidth by defaultHeight, or
     * by a screen-height ratio in multi-window mode. When the screen is narrower than
     * defaultWidth, the window spans the full width at the bottom with another ratio; for example,
     * a 480-pixel-wide screen against a 600-pixel default gives width 480 and BOTTOM gravity.
     */
    private void updateLayoutParams() {
        windowManager.getDefaultDisplay().getMetrics(metrics);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        int gravity = Gravity.CENTER;
        width = defaultWidth;
        height = (int) (metrics.heightPixels * CommonUtils.getFloatFromResource(this, R.dimen.modal_dialog_height_screenheight_ratio));
        if (!isInMultiWindowMode()) {
            height = defaultHeight;
        }
        if (metrics.widthPixels < defaultWidth) {
            gravity = Gravity.BOTTOM;
            width = metrics.widthPixels;
            height = (int) (metrics.heightPixels * CommonUtils.getFloatFromResource(this, R.dimen.modal_dialog_height_bottom_screenheight_ratio));
        }
        params.width = width;
        params.height = height;
        window.setGravity(gravity);
        window.setAttributes(params);
    }

    private void setupToolbar() {
        if (toolbar != null) {
            // Limits the toolbar to the current width field. The menu is cleared and rebuilt so
            // repeated calls from showToolbar don't duplicate items, and the menu click listener
            // is attached only when onCreateOptionsMenu returns true.
            toolbar.setMaxWidth(width);
            toolbar.setTitle(getTitle());
            Menu menu = toolbar.getMenu();
            menu.clear();
            if (onCreateOptionsMenu(menu)) {
                toolbar.setupMenu();
                toolbar.setOnMenuItemClickListener(this);
            }
        }
    }

    /**
     * Static so other activities can report themselves the same way; the event is marked full
     * screen only when both window dimensions are MATCH_PARENT, and false is always returned.
     */
    public static boolean dispatchPopulateAccessibilityEvent(Activity activity, AccessibilityEvent event) {
        event.setClassName(Dialog.class.getName());
        event.setPackageName(activity.getPackageName());
        ViewGroup.LayoutParams params = activity.getWindow().getAttributes();
        boolean isFullScreen = (params.width == ViewGroup.LayoutParams.MATCH_PARENT) &&
                (params.height == ViewGroup.LayoutParams.MATCH_PARENT);
        event.setFullScreen(isFullScreen);
        return false;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return dispatchPopulateAccessibilityEvent(this, event);
    }

    public void finish() {
        super.finish();
        // Set after super.finish so the closing transition uses the dialog animations.
        overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
    }

    public int getActivityHeight() {
        return height;
    }

    public int getActivityWidth() {
        return width;
    }

    public SimpleToolbar getToolbar() {
        // Returns null while the toolbar is hidden, so callers need a null check.
        return (toolbar != null && toolbar.getVisibility() == View.VISIBLE) ? toolbar : null;
    }

    public void onClick(View v) {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged:newConfig=" + newConfig);
        updateLayoutParams();
    }

    protected void onCreate(Bundle savedInstanceState) {
        int oriental = getResources().getConfiguration().orientation;
        boolean horizontal = oriental == Configuration.ORIENTATION_LANDSCAPE && !isInMultiWindowMode();
        int theme = horizontal ? R.style.Theme_AppCompat_Zui_ModalActivity_Horizontal : R.style.Theme_AppCompat_Zui_ModalActivity;
        setTheme(theme);

        super.onCreate(savedInstanceState);
        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        defaultWidth = getResources().getDimensionPixelSize(R.dimen.modal_dialog_default_width);
        defaultHeight = getResources().getDimensionPixelSize(R.dimen.modal_dialog_default_height);

        // Called before any setContentView, as window features must be requested before content is
        // installed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);

        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // The assignment replaces the whole flags field with this single flag rather than adding
        // it.
        windowParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        window.setAttributes(windowParams);
        window.setWindowAnimations(R.style.Animation_Zui_ModalActivity);

        super.setContentView(R.layout.activity_modal);
        contentPanel = (FrameLayout) this.findViewById(R.id.contentPanel);
        toolbar = (SimpleToolbar) this.findViewById(R.id.toolbar);
        setupToolbar();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLayoutParams();
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        // Coordinates are relative to the window, so a release left of or above it, or beyond the
        // stored width or height, counts as outside and closes the activity.
        if (event.getAction() == MotionEvent.ACTION_UP && (x < 0 || x > width || y < 0 || y > height)) {
            finish();
            return true;
        }

        return super.onTouchEvent(event);
    }

    public void setContentView(int layoutResID) {
        // Content goes into contentPanel, replacing earlier content, once onCreate has installed
        // the modal layout.
        if (contentPanel != null) {
            contentPanel.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this);
            inflater.inflate(layoutResID, contentPanel);
        } else {
            super.setContentView(layoutResID);
        }
    }

    public void setContentView(View view) {
        if (contentPanel != null) {
            contentPanel.removeAllViews();
            contentPanel.addView(view);
        } else {
            super.setContentView(view);
        }
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (contentPanel != null) {
            contentPanel.removeAllViews();
            contentPanel.addView(view, params);
        } else {
            super.setContentView(view, params);
        }
    }

    public void showHomeAsUpIndicator(boolean enable) {
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
            // Has an effect only while the toolbar is visible; enabling routes navigation clicks
            // to onClick, which finishes the activity.
            if (enable) {
                toolbar.useDefaultNavigationIcon(true);
                toolbar.setNavigationOnClickListener(this);
            } else {
                toolbar.setNavigationIcon(null);
            }
        }
    }

    public void showToolbar(boolean visible) {
        if (toolbar != null) {
            toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
            // Re-runs setupToolbar so the title, width and menu are refreshed after the visibility
            // change.
            setupToolbar();
        }
    }
}
