/*
 * Builds a preference row with a forward-arrow widget whose layout depends on where the summary
 * sits. Each constructor wires a helper whose refresh callback calls notifyChanged, then loads
 * title width limits for the current orientation. Views are created in onCreateView and padded by
 * the helper; onBindView caps the title width and reapplies any stored background. Background and
 * widget visibility setters store their value and apply it to a view already created or bound.
 */
package zui.preference;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import zui.platform.R;
import zui.util.PreferenceBase;

public class PreferenceWithArrow extends Preference {
    /**
     * LOCATION_RIGHT, which the zero-initialized field starts at, selects zui_preference_label;
     * any other value selects preference_zui.
     */
    public static int LOCATION_BOTTOM = 1;
    public static int LOCATION_RIGHT = 0;
    /**
     * Static, so shared by every instance; each construction overwrites both widths from the
     * orientation of its own context.
     */
    private static int titleMaxWidth;
    private static int titleMaxWidthWithIcon;
    private Drawable backGround;
    private View itemView;
    private PreferenceBase preferenceBase;
    private int summaryLocation;
    private LinearLayout widgetFrame;
    private int widgetVisibility;

    public PreferenceWithArrow(Context context) {
        super(context);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        loadAttributes(context,null,0,0);
    }

    public PreferenceWithArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        loadAttributes(context,attrs,0,0);
    }

    public PreferenceWithArrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        loadAttributes(context,attrs,defStyle,0);
    }

    public PreferenceWithArrow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        loadAttributes(context,attrs,defStyleAttr,defStyleRes);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Landscape alone is not enough: an Activity in multi-window mode gets the portrait
        // limits, while a non-Activity context in landscape counts as horizontal.
        if(isHorizontalLayout(context))  {
            titleMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.preference_title_maxWidth_horizontal);
            titleMaxWidthWithIcon = context.getResources().getDimensionPixelSize(R.dimen.preference_title_maxWidth_with_icon_horizontal);
        } else  {
            titleMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.preference_title_maxWidth);
            titleMaxWidthWithIcon = context.getResources().getDimensionPixelSize(R.dimen.preference_title_maxWidth_with_icon);
        }
        preferenceBase.init(context, attrs, defStyleAttr, defStyleRes);
    }

    private boolean isHorizontalLayout(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && (!(context instanceof Activity) || !((Activity)context).isInMultiWindowMode());
    }

    public int getSummaryLocation()
    {
        return this.summaryLocation;
    }

    public int getWidgetVisibility()
    {
        return this.widgetVisibility;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View titleView = view.findViewById(android.R.id.title);
        widgetFrame = ((LinearLayout)view.findViewById(android.R.id.widget_frame));

        if (titleView != null) {
            View iconView = view.findViewById(android.R.id.icon);
            int titleMaxWidthTemp = titleMaxWidth;
            // The icon limit applies only while the icon view is visible; a hidden or absent icon
            // uses the plain limit.
            if((iconView != null) && (iconView.getVisibility() == View.VISIBLE)) {
                titleMaxWidthTemp = titleMaxWidthWithIcon;
            }
            if(titleView instanceof TextView) {
                ((TextView)titleView).setMaxWidth(titleMaxWidthTemp);
            }
        }

        // Reapplied on each bind, so a background set before any view existed still reaches it.
        if((backGround != null) && (view != null)) {
            view.setBackground(backGround);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Resources are chosen at creation time, so setSummaryLocation only affects views created
        // after it.
        setLayoutResource(this.summaryLocation == LOCATION_RIGHT ? R.layout.zui_preference_label : R.layout.preference_zui);
        setWidgetLayoutResource(R.layout.preference_widget_forward);
        itemView = super.onCreateView(parent);

        preferenceBase.adjustPaddings(itemView);
        return itemView;
    }

    @Override
    public void setActivated(boolean activated) {
        boolean isCardStyle = false;
        // Card style comes from the parent category; any other parent, or none, counts as not card
        // style. itemView is the last created view, or null before the first.
        if(getParent() instanceof PreferenceCategory) {
            isCardStyle = ((PreferenceCategory)getParent()).isCardStyle();
        }
        preferenceBase.setActivated(itemView,activated, isCardStyle);
    }

    @Override
    public void setBackGround(Drawable bg) {
        this.backGround = bg;
        // Applied now only when a view exists and bg is non-null; a null bg is still stored, which
        // stops onBindView from reapplying a background.
        if(itemView != null && bg != null) {
            itemView.setBackground(bg);
        }
    }

    @Override
    public void setPreferencePadding(int paddingStart,int paddingEnd) {
        preferenceBase.setPreferencePadding(paddingStart,paddingEnd);
    }

    public void setSummaryLocation(int summaryLocation)
    {
        this.summaryLocation = summaryLocation;
    }

    public void setWidgetVisibility(int visibility)
    {
        this.widgetVisibility = visibility;
        // Applied only to the frame from the last bind; getWidgetVisibility returns the stored
        // value, but onBindView does not reapply it.
        if(widgetFrame != null) {
            widgetFrame.setVisibility(visibility);
        }
    }
}
