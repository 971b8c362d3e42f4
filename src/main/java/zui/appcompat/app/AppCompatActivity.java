/*
 * Gives activities a landscape-aware theme. When that theme supplies no action bar, the activity
 * installs its own layout, sets its toolbar as the support action bar and fills a content panel
 * from every setContentView variant. While views are inflated it searches the decor view for a
 * plain list with id android.R.id.list. Each later key event is also passed to the selected item
 * of that list when the item is a SwitchPreferenceX or an InLineEditTextPreference.
 */
package zui.appcompat.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import zui.appcompat.widget.ZuiAppcompatToolbar;
import zui.platform.R;
import zui.preference.InLineEditTextPreference;
import zui.preference.SwitchPreferenceX;
import zui.widget.ListViewX;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
    private boolean horizontal;
    private ZuiAppcompatToolbar toolbar;
    private FrameLayout contentPanel;
    private ListView listView;

    /**
     * Runs on every onCreateView call; once a list is cached, later calls return at once, and
     * ListViewX instances are skipped.
     */
    private void findListView() {
        if (listView != null) {
            return;
        }
        View view = getWindow().getDecorView();
        if (view != null) {
            View viewList = view.findViewById(android.R.id.list);
            if (viewList instanceof ListView && !(viewList instanceof ListViewX)) {
                listView = (ListView) viewList;
            }
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // The selected preference receives the event after normal dispatch, and the result
        // returned is still only the superclass's.
        boolean handled = super.dispatchKeyEvent(event);
        if (listView != null) {
            Object selectedObject = listView.getSelectedItem();
            if (selectedObject instanceof SwitchPreferenceX) {
                SwitchPreferenceX switchSlideView = (SwitchPreferenceX) selectedObject;
                switchSlideView.onKey(event);
            } else if (selectedObject instanceof InLineEditTextPreference) {
                InLineEditTextPreference inLineEditTextPreference = (InLineEditTextPreference) selectedObject;
                inLineEditTextPreference.onKey(event);
            }
        }
        return handled;
    }

    public ZuiAppcompatToolbar getZuiToolbar() {
        return toolbar;
    }

    protected void onCreate(Bundle savedInstanceState) {
        int oriental = getResources().getConfiguration().orientation;
        // The activity counts as horizontal only in landscape outside multi-window mode; the theme
        // is set before super.onCreate so it applies to the window.
        horizontal = oriental == Configuration.ORIENTATION_LANDSCAPE && !isInMultiWindowMode();
        int theme = R.style.Theme_AppCompat_Zui_NoActionBar;
        if (horizontal) {
            theme = R.style.Theme_AppCompat_Zui_NoActionBar_Horizontal;
        }
        setTheme(theme);
        super.onCreate(savedInstanceState);
        // A null action bar means the theme has none, so the toolbar layout is installed and
        // contentPanel is set; otherwise contentPanel stays null and setContentView defers to the
        // superclass.
        if (getSupportActionBar() == null) {
            super.setContentView(R.layout.appcompat_activity_zui);
            contentPanel = (FrameLayout) findViewById(R.id.contentPanel);
            toolbar = (ZuiAppcompatToolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        }
    }

    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = super.onCreateView(name, context, attrs);
        findListView();
        return view;
    }

    protected void onResume() {
        int oriental = getResources().getConfiguration().orientation;
        // Recomputed on resume so setActionBarHorizontalPaddings sees the current orientation and
        // window mode.
        horizontal = oriental == Configuration.ORIENTATION_LANDSCAPE && !isInMultiWindowMode();
        super.onResume();
    }

    public void setActionBarHorizontalPaddings(int startSpace, int endSpace) {
        // Only applies in horizontal mode with a toolbar; a side value of 0 or less keeps that
        // side's current padding, so (32, 0) changes only the start padding.
        if (horizontal && toolbar != null && (startSpace > 0 || endSpace > 0)) {
            int start = startSpace > 0 ? startSpace : toolbar.getPaddingStart();
            int top = toolbar.getPaddingTop();
            int end = endSpace > 0 ? endSpace : toolbar.getPaddingEnd();
            int bottom = toolbar.getPaddingBottom();
            toolbar.setPadding(start, top, end, bottom);
        }
    }

    public void setContentView(int layoutResID) {
        // Each variant clears contentPanel first, so a new call replaces the earlier content
        // instead of stacking on it.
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
}
