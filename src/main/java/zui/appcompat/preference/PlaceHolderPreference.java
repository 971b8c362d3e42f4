/*
 * A non-selectable preference row that inflates a fixed placeholder layout. The three shorter
 * constructors chain down to the four-argument one, which sets the layout and turns selection off,
 * and binding allows a divider below the row but none above it.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import zui.platform.R;

public class PlaceHolderPreference extends androidx.preference.Preference {
    public PlaceHolderPreference(Context context) {
        this(context, null);
    }

    public PlaceHolderPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaceHolderPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PlaceHolderPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Set after the superclass constructor, so this layout replaces any android:layout value
        // read from the attributes.
        setLayoutResource(R.layout.preference_placeholder_zui);
        setSelectable(false);
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.setDividerAllowedAbove(false);
        holder.setDividerAllowedBelow(true);
    }

}
