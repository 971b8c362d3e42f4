/*
 * A preference row that uses its own layout and hands padding and activated-state styling to a
 * shared PreferenceBase helper, whose callback rebinds the row through notifyChanged. Each
 * constructor calls the superclass and then init. onBindViewHolder keeps the bound row view so
 * that later setBackGround and setActivated calls can reach it. It also reapplies any stored
 * background on each bind, so a recycled row keeps it.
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

public class Preference extends androidx.preference.Preference {

    private Drawable  background;
    private View      itemView;
    private PreferenceBase base = new PreferenceBase(new PreferenceBase.PreferenceCallback() {
        @Override
        public void refreshSelf() {
            notifyChanged();
        }
    });

    public Preference(Context context) {
        super(context);
        init(context,null,0,0);
    }

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs,0,0);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs,defStyleAttr,0);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context,attrs,defStyleAttr,defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setLayoutResource(R.layout.preference_appcompat_zui);
        base.init(context,attrs,defStyleAttr,defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View icon = holder.findViewById(android.R.id.icon);
        if (icon != null) {
            int visibility = icon.getVisibility();
            // When the icon is hidden its end margin is set to zero, so the text does not start
            // after a gap left for a missing icon.
            if (visibility != View.VISIBLE) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
                params.setMarginEnd(0);
                icon.setLayoutParams(params);
            }
        }
        // Kept for setActivated and setBackGround, which act on the row outside binding; it stays
        // null until the first bind.
        itemView = holder.itemView;
        base.adjustPaddings(holder.itemView);
        if (background != null && itemView != null) {
            itemView.setBackground(background);
        }
    }

    public void setActivated(boolean activated) {
        boolean inCard = false;
        // inCard is true only when the direct parent is this package's PreferenceCategory and that
        // category has card style on.
        if (getParent() instanceof PreferenceCategory) {
            PreferenceCategory pc = (PreferenceCategory) getParent();
            inCard = pc.isCardStyle();
        }
        base.setActivated(itemView, activated, inCard);

    }

    public void setBackGround(Drawable background) {
        // Stored so the next bind reapplies it; it is applied at once only if a row has already
        // been bound.
        this.background = background;
        if (itemView != null && background != null) {
            itemView.setBackground(background);
        }
    }

    public void setPreferencePadding(int paddingLeft, int paddingRight) {
        base.setPreferencePadding(paddingLeft,paddingRight);
    }
}
