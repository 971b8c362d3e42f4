/*
 * Edit-text preference that uses the zui row layout and sends padding, activation and a custom
 * background through a PreferenceBase helper. Each of the four constructors creates the helper
 * with a callback that calls notifyChanged and then runs initLayout with whatever style values it
 * was given, or zeros. onBindViewHolder stores the bound row view and reapplies the saved
 * background, so setActivated and setBackGround only affect a row after its first bind.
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

public class EditTextPreference extends androidx.preference.EditTextPreference {

    /**
     * Set in onBindViewHolder; null before the first bind.
     */
    private View itemView;
    /**
     * Kept so each new bind can apply it again.
     */
    private Drawable background;
    private PreferenceBase preferenceBase;

    public EditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The helper uses this callback to make the list rebind this row through notifyChanged.
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        initLayout(context, attrs, defStyle, 0);
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        initLayout(context, attrs, 0, 0);
    }

    public EditTextPreference(Context context) {
        super(context);
        preferenceBase = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
            @Override
            public void refreshSelf() {
                notifyChanged();
            }
        });
        initLayout(context, null, 0, 0);
    }

    public EditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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
        // The layout resource is set before the helper's init runs.
        setLayoutResource(R.layout.preference_appcompat_zui);
        preferenceBase.init(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // 取消显示图标后，得把左边的间隔取消
        View icon = holder.findViewById(android.R.id.icon);
        // A visible icon keeps its margin; the cast assumes LinearLayout params on the icon.
        if (icon != null && icon.getVisibility() != View.VISIBLE) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) icon.getLayoutParams();
            lp.setMarginEnd(0);
            icon.setLayoutParams(lp);
        }

        itemView = holder.itemView;

        // The helper receives the freshly bound view on every bind.
        preferenceBase.adjustPaddings(itemView);

        // Without this, a rebound row would lose a background set earlier through setBackGround.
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
        // Only a parent of this package's PreferenceCategory type can turn card style on;
        // otherwise false is passed.
        if(parent instanceof PreferenceCategory)
            isInCardStyle = ((PreferenceCategory)parent).isCardStyle();

        // Before any bind, itemView is null when it reaches the helper.
        preferenceBase.setActivated(itemView, activated,isInCardStyle);
    }

    public void setBackGround(Drawable background) {
        this.background = background;
        // Applied at once only if the row is bound and the drawable is non-null; otherwise it
        // waits for the next bind, and a null is never applied.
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
