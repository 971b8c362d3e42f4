/*
 * Checkbox preference that uses the zui row layout and sends padding, activation and a custom
 * background through a PreferenceBase helper. Every constructor builds the helper with a callback
 * that calls notifyChanged, so the helper can ask this row to be rebound, and then runs
 * initLayout. onBindViewHolder records the bound row view, and setActivated and setBackGround act
 * on that stored view, so they only reach a row that has been bound at least once.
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

public class CheckBoxPreference extends androidx.preference.CheckBoxPreference {
    /**
     * Row view from the most recent bind; null until onBindViewHolder has run, and replaced on
     * each later bind.
     */
    private View itemView;
    /**
     * Drawable from setBackGround, kept so it can be applied again on every bind.
     */
    private Drawable background;
    private PreferenceBase preferenceBase;

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The callback lets the helper call notifyChanged, which makes the list rebind this row.
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        initLayout(context, attrs, defStyleAttr, defStyleRes);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        initLayout(context, attrs, defStyleAttr, 0);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        initLayout(context, attrs, 0, 0);
    }

    public CheckBoxPreference(Context context) {
        super(context);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        initLayout(context, null, 0, 0);
    }

    private void initLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The layout is set before the helper's init, so the row uses the zui layout from its
        // first bind.
        setLayoutResource(R.layout.preference_appcompat_zui);
        preferenceBase.init(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // 取消显示图标后，得把左边的间隔取消
        View icon = holder.findViewById(android.R.id.icon);
        // Only a non-visible icon is changed; the cast requires the icon's layout params to be
        // LinearLayout.LayoutParams.
        if (icon != null && icon.getVisibility() != View.VISIBLE) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) icon.getLayoutParams();
            lp.setMarginEnd(0);
            icon.setLayoutParams(lp);
        }

        itemView = holder.itemView;

        preferenceBase.adjustPaddings(itemView);


        // The stored drawable is set again on every bind, so a rebound row still shows it.
        if (background != null && itemView != null) {
            itemView.setBackground(background);
        }
    }

    public void setActivated(boolean activated){
        Object parent = getParent();

        boolean isInCardStyle = false;
        // Card style applies only when the direct parent is this package's PreferenceCategory; any
        // other parent, or none, counts as not card style.
        if(parent instanceof PreferenceCategory)
            isInCardStyle = ((PreferenceCategory)parent).isCardStyle();

        // itemView is still null if the row has not been bound yet; the helper receives it as is.
        preferenceBase.setActivated(itemView,activated,isInCardStyle);
    }


    public void setBackGround(Drawable background) {
        this.background = background;
        // A null drawable is stored but not applied, so it does not clear a background already on
        // the view, and later binds skip it too.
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
