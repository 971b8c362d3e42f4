/*
 * A preference row with a forward-arrow widget, whose summary sits beside the title or below it
 * depending on the layout chosen by summaryLocation. On each bind it caps the title width by
 * orientation and icon visibility, then applies the stored widget visibility and background. It
 * also lets PreferenceBase adjust padding and activation, and PreferenceBase calls notifyChanged
 * when it needs a rebind.
 */
package zui.appcompat.preference;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.preference.PreferenceViewHolder;

import zui.platform.R;
import zui.util.PreferenceBase;

public class PreferenceWithArrow extends Preference {

    /**
     * Values for setSummaryLocation; any value other than LOCATION_RIGHT selects the below-title
     * layout.
     */
    public static int LOCATION_RIGHT = 0;
    public static int LOCATION_BOTTOM = 1;

    /**
     * Static, so every instance shares the widths written by the most recent init, which come from
     * that instance's context orientation.
     */
    private static int titleMaxWidthHorizontal;
    private static int titleMaxWidth;
    /**
     * Defaults to 0, which is LOCATION_RIGHT.
     */
    private int summaryLocation;
    /**
     * Defaults to 0, which equals View.VISIBLE, so the arrow shows unless changed.
     */
    private int widgetVisibility;
    private View widgetFrame;
    /**
     * Row view from the latest bind, used by setActivated and setBackGround; it is null before the
     * first bind.
     */
    private View itemView2;

    private Drawable background2;
    private PreferenceBase preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
        @Override
        public void refreshSelf() {
            PreferenceWithArrow.this.notifyChanged();
        }
    });

    public PreferenceWithArrow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    public PreferenceWithArrow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public PreferenceWithArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public PreferenceWithArrow(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    /**
     * Landscape counts only outside multi-window; a non-Activity context cannot report
     * multi-window and is treated as single-window.
     */
    private boolean isLandscapeSingleWindow(Context context) {
        boolean landscape = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        boolean notInMultiWindow = !((context instanceof Activity) && ((Activity) context).isInMultiWindowMode());
        return landscape && notInMultiWindow;
    }

    public int getSummaryLocation() {
        return summaryLocation;
    }

    public int getWidgetVisibility() {
        return widgetVisibility;
    }

    /**
     * Public, and also run by each constructor; calling it again recomputes the shared widths and
     * resets the layouts to the summary-on-right defaults.
     */
    public void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        if (isLandscapeSingleWindow(context)) {
            titleMaxWidthHorizontal = context.getResources().getDimensionPixelSize(R.dimen.preference_title_maxWidth_horizontal);
            titleMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.preference_title_maxWidth_with_icon_horizontal);
        } else {
            titleMaxWidthHorizontal = context.getResources().getDimensionPixelSize(R.dimen.preference_title_maxWidth);
            titleMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.preference_title_maxWidth_with_icon);
        }
        setLayoutResource(R.layout.zui_preference_label_appcompat);
        setWidgetLayoutResource(R.layout.preference_widget_forward);
        preferenceBase.init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Reasserts the layout for the current summaryLocation; the holder being bound keeps the
        // view it was inflated with.
        setLayoutResource(summaryLocation == LOCATION_RIGHT ? R.layout.zui_preference_label_appcompat : R.layout.preference_appcompat_zui);
        setWidgetLayoutResource(R.layout.preference_widget_forward);
        widgetFrame = holder.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            widgetFrame.setVisibility(widgetVisibility);
        }
        View title = holder.findViewById(android.R.id.title);
        if (title != null) {
            View icon = holder.findViewById(android.R.id.icon);
            int maxWidth;
            // A visible icon selects titleMaxWidth, read from the with_icon dimensions; otherwise
            // titleMaxWidthHorizontal is used.
            if (icon != null && icon.getVisibility() == View.VISIBLE) {
                maxWidth = titleMaxWidth;
            } else {
                maxWidth = PreferenceWithArrow.titleMaxWidthHorizontal;
            }
            if (title instanceof AppCompatTextView) {
                ((AppCompatTextView) title).setMaxWidth(maxWidth);
            } else if (title instanceof TextView) {
                ((TextView) title).setMaxWidth(maxWidth);
            }
        }
        // The stored background is reapplied on every bind because a recycled row may carry
        // another item's background.
        itemView2 = holder.itemView;
        preferenceBase.adjustPaddings(itemView2);
        if (background2 != null && itemView2 != null) {
            itemView2.setBackground(background2);
        }
    }

    @Override
    public void setActivated(boolean isActivated) {
        // The row is treated as transparent when it sits inside a card-style PreferenceCategory.
        boolean transparent = getParent() instanceof PreferenceCategory && ((PreferenceCategory) getParent()).isCardStyle();
        preferenceBase.setActivated(itemView2, isActivated, transparent);
    }

    @Override
    public void setBackGround(Drawable background) {
        this.background2 = background;
        // A null background is stored, so later binds skip it, but the current view keeps its
        // existing background.
        if (itemView2 == null || background == null) return;
        itemView2.setBackground(background);
    }

    @Override
    public void setPreferencePadding(int left, int right) {
        preferenceBase.setPreferencePadding(left, right);
    }

    public void setSummaryLocation(int summaryLocation) {
        this.summaryLocation = summaryLocation;
        setLayoutResource(summaryLocation == LOCATION_RIGHT ? R.layout.zui_preference_label_appcompat : R.layout.preference_appcompat_zui);
    }

    /**
     * Stored for the next bind and applied at once if a widget frame has already been bound.
     */
    public void setWidgetVisibility(int visibility) {
        widgetVisibility = visibility;
        if (widgetFrame != null) {
            widgetFrame.setVisibility(visibility);
        }
    }
}
