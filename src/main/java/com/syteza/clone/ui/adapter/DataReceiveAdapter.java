/*
 * Binds DataItemInfo rows for the receiving screen. A row shows the item's name, its count and
 * size, an icon and one status indicator picked from getItemDataStatus. updateItemData swaps in a
 * fresh item for its task ID and redraws the list. getItemId folds the task ID and status
 * together, so a row's ID changes whenever its status does. No row reacts to taps.
 */
package com.syteza.clone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.ui.R;
import com.syteza.clone.ui.multilanguage.DataItemBaseInfo;
import com.syteza.clone.ui.widget.RingLoadingView;
import com.syteza.clone.ui.widget.RingProgressBar;

import java.util.HashMap;
import java.util.List;

public class DataReceiveAdapter extends AbstractCustomAdapter<DataItemInfo> {
    private static final String TAG = "DataReceiveAdapter";
    /**
     * Latest item per task ID, filled by the constructor and by updateItemData. A later item with
     * the same ID replaces the earlier one.
     */
    private final HashMap<Integer, DataItemInfo> dataMap = new HashMap<>();
    private final Context context;
    /**
     * Indexes the starting items by task ID. A null list is allowed, but its entries must be
     * non-null because each one is asked for its task ID.
     */
    public DataReceiveAdapter(Context context, List<DataItemInfo> listData) {
        super(listData);
        this.context = context;
        if (listData != null) {
            for (DataItemInfo info : listData) {
                dataMap.put(info.getTaskID(), info);
            }
        }
    }

    /**
     * Replaces every list entry whose task ID matches, not just the first, then redraws all rows;
     * info must be non-null. If nothing matches, the list stays as it was, but the map update and
     * the redraw still happen.
     */
    public void updateItemData(final DataItemInfo info) {
        dataMap.put(info.getTaskID(), info);
        if (listData != null) {
            for (int i = 0; i < listData.size(); i++) {
                DataItemInfo item = listData.get(i);
                if (item != null && item.getTaskID() == info.getTaskID()) {
                    listData.set(i, info);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 for a null list or a null entry. Otherwise it hashes a string such as "7_2"
        // for task ID 7 in status 2, so the same item gets a new ID when its status moves on.
        if (listData == null || listData.get(position) == null) {
            return -1;
        }
        DataItemInfo dataItemInfo = listData.get(position);
        return (dataItemInfo.getTaskID() + "_" + dataItemInfo.getItemDataStatus()).hashCode();
    }

    @Override
    public List<DataItemInfo> getData() {
        return listData;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_datareceive, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final DataItemInfo dataItemInfo = listData.get(position);
        String name = DataItemBaseInfo.getDataItemNameByCode(dataItemInfo.getTaskID());
        holder.tvTitle.setText(name);

        // Launcher and settings rows show only the formatted size. All others fill the
        // data_item_info format with the count followed by the formatted size.
        if (dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.LAUNCHER.getValue() || dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.SETTING.getValue()) {
            holder.tvCountSize.setText(AppUtils.setFormatSize(dataItemInfo.getItemDataSize()));
        } else {
            holder.tvCountSize.setText( String.format(
                    context.getString(R.string.data_item_info), dataItemInfo.getItemDataCount(),
                    AppUtils.setFormatSize(dataItemInfo.getItemDataSize())));
        }

        if (dataItemInfo.getIconDrawable() != null) {
            holder.ivItemIcon.setBackground(dataItemInfo.getIconDrawable());
        }else {
            holder.ivItemIcon.setBackgroundResource(dataItemInfo.getIcon());
        }
        // Hidden first so a recycled row never keeps the progress ring of an earlier item; only
        // the status 1 branch below can show it again.
        holder.ivItemStatusBar.setVisibility(View.INVISIBLE);
        if (dataItemInfo.getItemDataStatus() == 0) {
            holder.ivItemStatusWait.setVisibility(View.VISIBLE);
            holder.ivItemStatusBeing.setVisibility(View.INVISIBLE);
            holder.ivItemStatusFailedOrSuccess.setVisibility(View.INVISIBLE);
        } else if(dataItemInfo.getItemDataStatus() == 1) {
            holder.ivItemStatusBeing.setVisibility(View.VISIBLE);
            holder.ivItemStatusWait.setVisibility(View.INVISIBLE);
            holder.ivItemStatusFailedOrSuccess.setVisibility(View.INVISIBLE);

            // For these restore tasks, a rate strictly between 0 and 100 swaps the loading view
            // for the ring progress bar; at exactly 0 or 100 the loading view stays. The cast
            // truncates, so 42.6 shows as 42.
            if(dataItemInfo.getTaskID() == TaskID.RestoreTaskID.APPS.getValue() ||
                    dataItemInfo.getTaskID() == TaskID.RestoreTaskID.CONTACT.getValue() ||
                    dataItemInfo.getTaskID() == TaskID.RestoreTaskID.SMS.getValue() ||
                    dataItemInfo.getTaskID() == TaskID.RestoreTaskID.CALLLOG.getValue()) {
                if(dataItemInfo.getItemDataOnProcessRate() > 0 && dataItemInfo.getItemDataOnProcessRate() < 100) {
                    holder.ivItemStatusBar.setVisibility(View.VISIBLE);
                    holder.ivItemStatusBar.setProgress((int)dataItemInfo.getItemDataOnProcessRate());
                    holder.ivItemStatusBeing.setVisibility(View.INVISIBLE);
                    holder.ivItemStatusWait.setVisibility(View.INVISIBLE);
                }
            }

        }else if (dataItemInfo.getItemDataStatus() == 2) {
            // Statuses 2 and 3 use the same image view and differ only in the image set on it.
            holder.ivItemStatusBeing.setVisibility(View.INVISIBLE);
            holder.ivItemStatusWait.setVisibility(View.INVISIBLE);
            holder.ivItemStatusFailedOrSuccess.setVisibility(View.VISIBLE);
            holder.ivItemStatusFailedOrSuccess.setImageResource(R.mipmap.icon_item_finished);
        }
        else if (dataItemInfo.getItemDataStatus() == 3) {
            holder.ivItemStatusBeing.setVisibility(View.INVISIBLE);
            holder.ivItemStatusWait.setVisibility(View.INVISIBLE);
            holder.ivItemStatusFailedOrSuccess.setVisibility(View.VISIBLE);
            holder.ivItemStatusFailedOrSuccess.setImageResource(R.drawable.ic_item_status_failed);
        }
        return convertView;
    }

    /**
     * Caches the row's child views once per inflated row. The being indicator here is a
     * RingLoadingView, with a separate RingProgressBar for measured progress.
     */
    static class Holder{
        ImageView ivItemStatusFailedOrSuccess;
        RingLoadingView ivItemStatusWait;
        RingLoadingView ivItemStatusBeing;
        RingProgressBar ivItemStatusBar;
        ImageView ivItemIcon;
        TextView tvTitle;
        TextView tvCountSize;

        public Holder(View view){
            this.ivItemStatusFailedOrSuccess = (ImageView) view.findViewById(R.id.page_data_check_list_item_img_select);
            this.ivItemStatusWait = (RingLoadingView) view.findViewById(R.id.page_data_list_item_iv_status_wait);
            this.ivItemStatusBeing = (RingLoadingView) view.findViewById(R.id.page_data_list_item_iv_status_being);
            this.ivItemStatusBar = (RingProgressBar) view.findViewById(R.id.page_data_list_item_iv_status_bar);
            this.ivItemIcon = (ImageView) view.findViewById(R.id.page_data_list_item_app_icon);
            this.tvTitle = (TextView) view.findViewById(R.id.page_data_check_list_item_tv_title);
            this.tvCountSize = (TextView) view.findViewById(R.id.page_data_check_list_item_tv_count_size);
        }
    }
}
