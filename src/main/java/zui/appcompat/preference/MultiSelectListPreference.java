/*
 * Multi-select list preference that uses the zui row layout and sends padding, activation and a
 * custom background through a PreferenceBase helper. All four constructors create the helper with
 * a callback that calls notifyChanged, then call initLayout with the given style values, or zeros
 * where none were passed. onBindViewHolder keeps the bound row view and applies the saved
 * background to it, so setActivated and setBackGround only take effect on a row that has been
 * bound at least once.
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

public class MultiSelectListPreference extends androidx.preference.MultiSelectListPreference {

    /**
     * Latest bound row view; null before the first bind.
     */
    private View itemView;
    /**
     * Drawable from setBackGround, applied again on each bind.
     */
    private Drawable background;
    private PreferenceBase preferenceBase;

    public MultiSelectListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Lets the helper request a rebind of this row through notifyChanged.
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        initLayout(context, attrs, defStyle, 0);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        initLayout(context, attrs, 0, 0);
    }

    public MultiSelectListPreference(Context context) {
        super(context);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        initLayout(context, null, 0, 0);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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
        // The layout is set before the helper's init, so the first bind already uses it.
        setLayoutResource(R.layout.preference_appcompat_zui);
        preferenceBase.init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // 取消显示图标后，得把左边的间隔取消
        View icon = holder.findViewById(android.R.id.icon);
        // A visible icon keeps its margin; the cast requires LinearLayout params on the icon.
        if (icon != null && icon.getVisibility() != View.VISIBLE) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) icon.getLayoutParams();
            lp.setMarginEnd(0);
            icon.setLayoutParams(lp);
        }

        itemView = holder.itemView;

        // The helper receives the newly bound view on each bind.
        preferenceBase.adjustPaddings(itemView);

        // Without this, a background set before the bind would not appear on the row.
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
        // Card style comes only from a parent of this package's PreferenceCategory type; any other
        // parent counts as not card style.
        if(parent instanceof PreferenceCategory)
            isInCardStyle = ((PreferenceCategory)parent).isCardStyle();

        // If the row has never been bound, itemView is passed as null.
        preferenceBase.setActivated(itemView, activated,isInCardStyle);
    }

    public void setBackGround(Drawable background) {
        this.background = background;
        // Applied at once only when the row is bound and the drawable is non-null; a null is
        // stored but never applied, and leaves the existing background.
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
