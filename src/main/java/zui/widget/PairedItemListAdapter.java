package zui.widget;

import android.widget.BaseAdapter;

/**
 * Adapter of title/message pairs that a MessageDialog lists; a data change redraws the rows.
 */
public abstract class PairedItemListAdapter extends BaseAdapter {

    public abstract CharSequence getItemTitle(int position);

    public abstract CharSequence getItemMessage(int position);
}
