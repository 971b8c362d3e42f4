/*
 * Builds the edit-mode title bar for a ListViewX from a layout inflated against that list and
 * shows it in a PopupWindow as wide as the display and one action bar high. The cancel button
 * makes the list leave edit mode, and the right button checks or unchecks every item depending on
 * allSelected. updateTitle, given a selected count, sets the title text, recomputes allSelected
 * and relabels the right button, which keeps the toggle and its label in step.
 */
package zui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import zui.platform.R;

public class ListViewXEditBar {
    private Context context = null;
    private View barView;
    private ImageView cancelButton;
    private TextView selectAllButton;
    private TextView titleView;
    private PopupWindow popupWindow = null;
    private boolean allSelected = true;
    private ListViewX listView = null;
    private int barHeight;
    private final String selectAllText;
    private final String unselectAllText;
    private boolean titleSmall;
    private int[] location = {0, 0};
    private View dividerView;

    public ListViewXEditBar(ListView listView, int layoutRes) {
        super();
        // Because of the cast, only a ListViewX can be passed; any other ListView throws
        // ClassCastException here.
        this.listView = (ListViewX) listView;
        context = this.listView.getContext();
        // Inflated with the list as parent for its layout params but not attached; the popup
        // created below holds the view.
        View bottom = LayoutInflater.from(context).inflate(layoutRes, this.listView, false);

        barView = bottom.findViewById(R.id.parentPanel);
        cancelButton = (ImageView) bottom.findViewById(R.id.listviewx_cancel);

        ColorStateList color = this.listView.getCustomizedLeftTextColor();
        setLeftTextColor(color);
        selectAllButton = (TextView) bottom.findViewById(R.id.listviewx_select_all);

        color = this.listView.getCustomizedRightTextColor();
        setRightTextColor(color);
        titleView = (TextView) bottom.findViewById(R.id.listviewx_edit_title);
        selectAllText = context.getResources().getString(R.string.listview_x_title_select_all);
        unselectAllText = context.getResources().getString(R.string.listview_x_title_unselect_all);
        // titleView and both label strings must exist before this call, since updateTitle sets the
        // title and then the right button label.
        updateTitle(0);

        dividerView = bottom.findViewById(R.id.listviewx_edit_bar_divider);

        int start = this.listView.getExtraTitlePaddingStartInEditMode();
        int end = this.listView.getExtraTitlePaddingEndInEditMode();

        // Extra padding from the list replaces the bar's start or end padding only where it is
        // positive; zero keeps the layout's own value.
        if (start > 0 || end > 0) {
            barView.setPaddingRelative(start > 0 ? start : barView.getPaddingStart(),
                    barView.getPaddingTop(),
                    end > 0 ? end : barView.getPaddingEnd(),
                    barView.getPaddingBottom());
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ListViewXEditBar.this.listView.exitEditMode();
            }
        });
        selectAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });

        titleSmall = this.listView.isHorizontal();

        TypedValue tv = new TypedValue();
        // barHeight is the theme's action bar size in pixels; it sets the popup height and the
        // upward offset in show().
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        barHeight = (int) tv.getDimension(context.getResources().getDisplayMetrics());

        popupWindow = new PopupWindow(bottom);
        updatePopupSize();
    }

    /**
     * allSelected is not flipped here; it changes only when updateTitle runs with the new selected
     * count.
     */
    private void toggleSelectAll() {
        listView.checkAll(!allSelected);
    }

    private void updatePopupSize() {
        // Width comes from the current display width, so it is recomputed before each show;
        // horizontal lists also get the smaller toolbar title size.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        popupWindow.setWidth(dm.widthPixels);
        popupWindow.setHeight(barHeight);

        if (titleSmall && titleView != null) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_title_zui_toolbar_horizontal));
        }
    }

    private void updateSelectAllText() {
        String t;
        // The label names the opposite action: when everything is selected, the button shows the
        // unselect text.
        if (allSelected) {
            t = unselectAllText;
        } else {
            t = selectAllText;
        }
        selectAllButton.setText(t);
    }

    public void close() {
        popupWindow.dismiss();
    }

    public View getView() {
        return barView;
    }

    public void refresh() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        // Resizes an already shown popup to the current display width and the bar height.
        popupWindow.update(dm.widthPixels, barHeight);

    }

    /**
     * Set background color of EditBar
     *
     * @param color Color
     */
    public void setEditBarBackground(int color) {
        // Besides the background, the title colour, the right button colours and the cancel icon
        // are reset to fixed resources, replacing a colour set earlier through setRightTextColor.
        if (barView != null) {
            if (titleView != null) {
                titleView.setTextColor(context.getResources().getColor(R.color.primary_colorab_text_default_zui));
            }
            if (selectAllButton != null) {
                selectAllButton.setTextColor(context.getResources().getColorStateList(R.color.listview_x_color_edit_title_option_text_zui));
            }
            if (cancelButton != null) {
                cancelButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_color_clear_zui));
            }
            barView.setBackgroundColor(color);
        }
    }

    /**
     * Set the Cancel button enabled or not
     *
     * @param enabled The action state
     */
    public void setLeftButtonEnabled(boolean enabled) {
        if (cancelButton != null) {
            cancelButton.setEnabled(enabled);
        }
    }

    /**
     * Set customized color for the Cancel button, which shows an icon
     *
     * @param color Color state list
     */
    public void setLeftTextColor(ColorStateList color) {
        if (cancelButton != null && color != null) {
            cancelButton.setImageTintList(color);
        }
    }

    /**
     * Set the Select all button enabled or not
     *
     * @param enabled The action state
     */
    public void setRightButtonEnabled(boolean enabled) {
        if (selectAllButton != null) {
            selectAllButton.setEnabled(enabled);
        }
    }

    /**
     * Set customized color for Select all button text
     *
     * @param color Color state list
     */
    public void setRightTextColor(ColorStateList color) {
        if (selectAllButton != null) {
            if (color != null) {
                selectAllButton.setTextColor(color);
            }
        }
    }

    public void show() {
        // Places the popup one bar height above the list's top in window coordinates. Example: a
        // list top at y 300 with a 168 px bar shows it at y 132.
        listView.getLocationInWindow(location);
        updatePopupSize();
        popupWindow.showAtLocation(listView, Gravity.TOP, 0, location[1] - barHeight);
    }

    public void show(int x, int y) {
        updatePopupSize();
        popupWindow.showAtLocation(listView, Gravity.TOP, x, y);
    }

    public void showDivider(boolean show) {
        if (dividerView != null) {
            dividerView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void updateTitle(int selectedCount) {
        // A title from the list takes precedence; null falls back to the none, one or plural
        // string, so a count of 3 gives the plural string with 3 filled in.
        String title = listView.getCustomizedTitleAt(selectedCount);
        if (title == null) {
            Resources res = context.getResources();
            if (selectedCount > 1) {
                title = res.getString(R.string.listview_x_title_items_selected, selectedCount);
            } else {
                title = res.getString(selectedCount > 0 ? R.string.listview_x_title_one_item_selected : R.string.listview_x_title_no_item_selected);
            }
        }
        titleView.setText(title);

        // Headers and footers are left out of the total. Example: 12 rows with one header and one
        // footer give 10, so 10 selected makes allSelected true; an empty list with 0 selected
        // also counts as all selected.
        if (selectedCount == listView.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount()) {
            allSelected = true;
        } else {
            allSelected = false;
        }
        updateSelectAllText();
    }
}
