/*
 * Shows a pick list of nearby hotspots as a DialogFragment and reports the user's choice to
 * OnWifiDialogListener. Each WifiData row has a type: 0 is a searching placeholder, 1 a no-hotspot
 * row with a retry button, and any other value a named entry with a signal icon. The caller pushes
 * rows through refreshData, and rows become clickable only when the first one has type 2. Choosing
 * a row notifies the listener and dismisses; onDismiss then reports whether the dismiss came from
 * such a choice.
 */
package com.syteza.clone.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.ui.R;

import java.util.ArrayList;
import java.util.List;

import zui.app.ActionDialog;

public class ScanWifiDialog extends DialogFragment {
    private static final String TAG = "ScanWifiDialog";

    public interface OnWifiDialogListener {
        void onWifiDialogDismiss(boolean clickItem);

        void onClickRetry();

        void onClickItem(WifiData wifiData);
    }

    /**
     * Held only in memory, so a recreated fragment has no listener until setOnWifiDialogListener
     * is called again.
     */
    private OnWifiDialogListener onWifiDialogListener;

    /**
     * Becomes true only when an item click reaches a listener; passed to onWifiDialogDismiss.
     */
    private boolean mClickItem = false;

    private MyAdapter myAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ZLog.d(TAG, "onCreateDialog: " + savedInstanceState);
        // Must exist before refreshData runs, since refreshData ignores calls while the adapter is
        // null.
        myAdapter = new MyAdapter(getActivity());
        ActionDialog.Builder builder = new ActionDialog.Builder(getActivity())
                .setTitle(getString(R.string.select_phone))
                .setAdapter(myAdapter, null);
        // getDialog still returns null inside onCreateDialog, so this only fills the adapter with
        // the searching row and sets no click listener.
        doSearchingStatus();
        // A fragment restored from saved state closes itself at once instead of rebuilding its
        // list.
        if (null != savedInstanceState) {
            ZLog.w(TAG, "not recreate");
            dismissAllowingStateLoss();
        }
        return builder.show();
    }

    private void doSearchingStatus() {
        // One type 0 row: the searching placeholder, shown without a retry button.
        WifiData wifiData = new WifiData();
        wifiData.type = 0;
        List<WifiData> wifiDataList = new ArrayList<>();
        wifiDataList.add(wifiData);
        refreshData(wifiDataList);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ZLog.d(TAG, "onDismiss");
        if (onWifiDialogListener != null) {
            onWifiDialogListener.onWifiDialogDismiss(mClickItem);
        }
    }

    /**
     * Replaces every row; calls made before onCreateDialog do nothing. Example: [type 2 "A", type
     * 2 "B"] installs the click listener, while [type 1] removes it so the retry row cannot be
     * picked.
     */
    public void refreshData(List<WifiData> wifiDataList) {
        if (null != myAdapter) {
            myAdapter.setWifiDataList(wifiDataList);
            // Only the first row's type decides whether clicks are enabled for the whole list.
            boolean setListener = wifiDataList != null && !wifiDataList.isEmpty() && wifiDataList.get(0).type == 2;
            ZLog.d(TAG, "set listener " + setListener);
            if (getDialog() instanceof ActionDialog) {
                ListView listView = ((ActionDialog) getDialog()).getListView();
                if (listView != null && setListener) {
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            WifiData wifiData = myAdapter.wifiDataList.get(position);
                            if (onWifiDialogListener != null) {
                                // Set before the callback and dismiss, so the later onDismiss
                                // reports true.
                                mClickItem = true;
                                onWifiDialogListener.onClickItem(wifiData);
                            }
                            ZLog.d(TAG, "click " + position + " " + wifiData);
                            // Dismissing leads to onDismiss, which calls
                            // onWifiDialogDismiss(true).
                            dismiss();
                        }
                    });
                } else {
                    if (listView != null) {
                        listView.setOnItemClickListener(null);
                    }
                    ZLog.d(TAG, "listview not set");
                }
            } else {
                ZLog.d(TAG, "not action dialog");
            }
        }
    }

    /**
     * The list shows the searching row again until the caller pushes new rows through refreshData.
     */
    private void clickRetry() {
        doSearchingStatus();
        if (onWifiDialogListener != null) {
            onWifiDialogListener.onClickRetry();
        }
    }

    public void setOnWifiDialogListener(OnWifiDialogListener onWifiDialogListener) {
        this.onWifiDialogListener = onWifiDialogListener;
    }

    /**
     * signal 0 and 1 pick the one- and two-bar icons, any other value three bars; name is shown
     * only for selectable rows.
     */
    public static class WifiData {
        public int signal;
        public int type;
        public String name;

        @Override
        public String toString() {
            return "WifiData{" +
                    "signal=" + signal +
                    ", type=" + type +
                    ", name='" + name + '\'' +
                    '}';
        }
    }

    private class MyAdapter extends BaseAdapter {

        private final Context context;
        private final List<WifiData> wifiDataList;

        public MyAdapter(Context context) {
            this.context = context;
            wifiDataList = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return wifiDataList == null ? 0 : wifiDataList.size();
        }

        @Override
        public Object getItem(int position) {
            // Item clicks read wifiDataList directly, so getItem and getItemId are never relied on
            // here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyViewHolder viewHolder;
            // Rows are recycled: a new view is inflated once and its child views are cached in a
            // MyViewHolder tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_wifi, parent, false);
                viewHolder = new MyViewHolder();
                viewHolder.imageView = convertView.findViewById(R.id.iv_signal);
                viewHolder.textView = convertView.findViewById(R.id.tv_name);
                viewHolder.retryView = convertView.findViewById(R.id.tv_retry);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MyViewHolder) convertView.getTag();
            }
            WifiData wifiData = wifiDataList.get(position);
            if (wifiData.type == 0) {
                viewHolder.textView.setText(R.string.hotspot_search);
                viewHolder.imageView.setImageResource(R.mipmap.icon_wifi_signal_three);
                viewHolder.retryView.setVisibility(View.GONE);
            } else if (wifiData.type == 1) {
                viewHolder.textView.setText(R.string.no_valid_hotspot);
                viewHolder.imageView.setImageResource(R.mipmap.icon_wifi_invalid);
                viewHolder.retryView.setVisibility(View.VISIBLE);
                viewHolder.retryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickRetry();
                    }
                });
            } else {
                viewHolder.textView.setText(wifiData.name);
                viewHolder.retryView.setVisibility(View.GONE);
                // Example: signal 1 shows two bars; values other than 0 and 1, such as 5 or -1,
                // show three.
                if (wifiData.signal == 0) {
                    viewHolder.imageView.setImageResource(R.mipmap.icon_wifi_signal_one);
                } else if (wifiData.signal == 1) {
                    viewHolder.imageView.setImageResource(R.mipmap.icon_wifi_signal_two);
                } else {
                    viewHolder.imageView.setImageResource(R.mipmap.icon_wifi_signal_three);
                }
            }
            return convertView;
        }

        public void setWifiDataList(List<WifiData> wifiDataList) {
            // Copies the entries into the adapter's own list, so later edits to the caller's list
            // do not show until refreshData runs again.
            this.wifiDataList.clear();
            this.wifiDataList.addAll(wifiDataList);
            notifyDataSetChanged();
        }
    }

    public static class MyViewHolder {
        public ImageView imageView;
        public TextView textView;
        public TextView retryView;
    }
}
