/*
 * List preference that uses the zui switch row layout with a forward widget, and sends padding,
 * activation and a custom background through a PreferenceBase helper. Each constructor creates the
 * helper with a callback that calls notifyChanged, then runs initLayout to set both layouts and
 * initialise the helper with the given style values. onBindViewHolder stores the bound row view
 * and reapplies the saved background, so setActivated and setBackGround only reach a row that has
 * already been bound.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.preference.PreferenceViewHolder;

import zui.platform.R;
import zui.util.PreferenceBase;

public class ListPreference extends androidx.preference.ListPreference {

    /**
     * Row view from the latest bind; null until onBindViewHolder runs.
     */
    private View itemView;
    /**
     * Set by setBackGround and reapplied on every bind.
     */
    private Drawable background;
    private PreferenceBase preferenceBase;

    public ListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The helper calls back into notifyChanged to have this row rebound.
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        initLayout(context, attrs, defStyle, 0);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        initLayout(context, attrs, 0, 0);
    }

    public ListPreference(Context context) {
        super(context);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        initLayout(context, null, 0, 0);
    }

    public ListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        initLayout(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The widget layout fills the row's widget area; both resources are set before the
        // helper's init.
        setLayoutResource(R.layout.preference_switch_appcompat_zui);
        setWidgetLayoutResource(R.layout.preference_widget_forward);
        preferenceBase.init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // 取消显示图标后，得把左边的间隔取消
        View icon = holder.findViewById(android.R.id.icon);
        // Only a hidden or gone icon loses its end margin; the cast needs LinearLayout params.
        if (icon != null && icon.getVisibility() != View.VISIBLE) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) icon.getLayoutParams();
            lp.setMarginEnd(0);
            icon.setLayoutParams(lp);
        }

        itemView = holder.itemView;

        // The helper receives the freshly bound view on every bind.
        preferenceBase.adjustPaddings(itemView);

        // Keeps a background set earlier on a row that is bound again.
        if (background != null && itemView != null) {
            itemView.setBackground(background);
        }
    }

    /**
     * 设置当前这一项的选中状态
     */
    public void setActivated(boolean activated){
        Object parent = getParent();

        boolean isInCardStyle = false;
        // Card style is true only under this package's PreferenceCategory; any other parent, or
        // none, gives false.
        if(parent instanceof PreferenceCategory)
            isInCardStyle = ((PreferenceCategory)parent).isCardStyle();

        // itemView reaches the helper as null if no bind has happened yet.
        preferenceBase.setActivated(itemView, activated,isInCardStyle);
    }

    public void setBackGround(Drawable background) {
        this.background = background;
        // A null drawable is stored but never applied, so an existing background stays; a non-null
        // one shows at once only if the row is bound.
        if (itemView != null && background != null) {
            itemView.setBackground(background);
        }
    }

    /**
     * @param paddingStart startPadding
     * @param paddingEnd   endPadding
     */
    public void setPreferencePadding(int paddingStart, int paddingEnd) {
        preferenceBase.setPreferencePadding(paddingStart, paddingEnd);
    }

}
