/*
 * Gives a framework preference the zui row layout and hands padding, activation and attribute
 * setup to PreferenceBase, whose change callback is notifyChanged. The row view is kept from
 * onCreateView so that later background and activation calls can reach it.
 */
package zui.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import zui.platform.R;
import zui.util.PreferenceBase;

/**
 * Framework preference with the zui row layout; padding and activated state are handled by
 * PreferenceBase. A background set before the row exists is applied when it is created.
 */
public class Preference extends android.preference.Preference {

    private Drawable background;
    private View itemView;
    /**
     * Built with notifyChanged as its callback, so PreferenceBase can make the list rebind this
     * row.
     */
    private final PreferenceBase base = new PreferenceBase(this::notifyChanged);

    public Preference(Context context) {
        this(context, null);
    }

    public Preference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayoutResource(R.layout.preference_zui);
        base.init(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        itemView = super.onCreateView(parent);
        // itemView is replaced on every onCreateView, so only the latest row receives later
        // setBackGround and setActivated calls.
        base.adjustPaddings(itemView);
        if (background != null) {
            itemView.setBackground(background);
        }
        return itemView;
    }

    public void setActivated(boolean activated) {
        // Card-style activation applies only when the direct parent is a zui PreferenceCategory
        // with card style turned on.
        boolean inCard = getParent() instanceof PreferenceCategory
                && ((PreferenceCategory) getParent()).isCardStyle();
        // itemView is still null if no row has been created yet, and it is passed on as it is.
        base.setActivated(itemView, activated, inCard);
    }

    public void setBackGround(Drawable background) {
        this.background = background;
        if (itemView != null && background != null) {
            itemView.setBackground(background);
        }
    }

    public void setPreferencePadding(int paddingStart, int paddingEnd) {
        base.setPreferencePadding(paddingStart, paddingEnd);
    }
}
