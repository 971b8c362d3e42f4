/*
 * Binds DataItemInfo rows for the sending screen. A row shows the item's name, its count and size,
 * an icon, a collapsible description and one status indicator picked from getItemDataStatus.
 * Tapping a row that has a description folds it open or shut and records the choice in the item,
 * so the state survives view recycling. updateItemData swaps in a fresh item for its task ID and
 * redraws the list. getItemId yields a new ID whenever an item's status changes.
 */
package com.syteza.clone.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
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

import java.util.HashMap;
import java.util.List;

public class DataSendAdapter extends AbstractCustomAdapter<DataItemInfo> {
    private static final String TAG = "DataSendAdapter";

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
    public DataSendAdapter(Context context, List<DataItemInfo> listData) {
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
     * info must be non-null. The null check sits in the loop condition, so a null list skips the
     * loop but still gets the map update and the redraw.
     */
    public void updateItemData(final DataItemInfo info) {
        dataMap.put(info.getTaskID(), info);
        for (int i = 0; listData != null && i < listData.size(); i++) {
            DataItemInfo item = listData.get(i);
            if (item != null && item.getTaskID() == info.getTaskID()) {
                listData.set(i, info);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 for a null list or a null entry. Otherwise it hashes a string such as "7_2"
        // for task ID 7 in status 2, so the same item gets a new ID when its status changes.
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_datasend, null);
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
            holder.tvCountSize.setText(String.format(
                    context.getString(R.string.data_item_info), dataItemInfo.getItemDataCount(),
                    AppUtils.setFormatSize(dataItemInfo.getItemDataSize())));
        }

        if (dataItemInfo.getIconDrawable() != null) {
            holder.ivItemIcon.setBackground(dataItemInfo.getIconDrawable());
        } else {
            holder.ivItemIcon.setBackgroundResource(dataItemInfo.getIcon());
        }
        String desc = DataItemBaseInfo.getDataItemDescByCode(dataItemInfo.getTaskID());
        holder.tvDesc.setText(desc);
        // With no description, the arrow and text are hidden and the row listener is cleared, so a
        // recycled row can't keep a toggle from an item that had one.
        if (TextUtils.isEmpty(desc)) {
            holder.ivRightMore.setVisibility(View.GONE);
            holder.tvDesc.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
        } else {
            holder.ivRightMore.setVisibility(View.VISIBLE);
            // Restores the expanded or collapsed state from the model, where the click handler
            // below stores it.
            if (dataItemInfo.isShowDesc()) {
                holder.ivRightMore.setBackgroundResource(R.drawable.ic_arrow_listview_item_right_bg);
                holder.tvDesc.setVisibility(View.VISIBLE);
            } else {
                holder.tvDesc.setVisibility(View.GONE);
                holder.ivRightMore.setBackgroundResource(R.drawable.ic_arrow_right_bg);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles from the view's current visibility, then flips the model flag so the
                    // next bind of this item matches what is on screen.
                    if (holder.tvDesc.getVisibility() == View.VISIBLE) {
                        holder.tvDesc.setVisibility(View.GONE);
                        holder.ivRightMore.setBackgroundResource(R.drawable.ic_arrow_right_bg);
                    } else {
                        holder.ivRightMore.setBackgroundResource(R.drawable.ic_arrow_listview_item_right_bg);
                        holder.tvDesc.setVisibility(View.VISIBLE);
                    }
                    dataItemInfo.setShowDesc(!dataItemInfo.isShowDesc());
                }
            });
        }

        // Only one of the three indicators is made visible. Statuses 2 and 3 share the same image
        // view and differ in the image set on it.
        if (dataItemInfo.getItemDataStatus() == 0) {
            holder.ivItemStatusWait.setVisibility(View.VISIBLE);
            holder.ivItemStatusBeing.setVisibility(View.INVISIBLE);
            holder.ivItemStatusFailedOrSuccess.setVisibility(View.INVISIBLE);
        } else if (dataItemInfo.getItemDataStatus() == 1) {
            holder.ivItemStatusBeing.setVisibility(View.VISIBLE);
            holder.ivItemStatusWait.setVisibility(View.INVISIBLE);
            holder.ivItemStatusFailedOrSuccess.setVisibility(View.INVISIBLE);
        } else if (dataItemInfo.getItemDataStatus() == 2) {
            holder.ivItemStatusBeing.setVisibility(View.INVISIBLE);
            holder.ivItemStatusWait.setVisibility(View.INVISIBLE);
            holder.ivItemStatusFailedOrSuccess.setVisibility(View.VISIBLE);
            holder.ivItemStatusFailedOrSuccess.setImageResource(R.mipmap.icon_item_finished);
        } else if (dataItemInfo.getItemDataStatus() == 3) {
            holder.ivItemStatusBeing.setVisibility(View.INVISIBLE);
            holder.ivItemStatusWait.setVisibility(View.INVISIBLE);
            holder.ivItemStatusFailedOrSuccess.setVisibility(View.VISIBLE);
            holder.ivItemStatusFailedOrSuccess.setImageResource(R.drawable.ic_item_status_failed);
        }
        return convertView;
    }

    /**
     * Caches the row's child views once per inflated row so getView skips findViewById on reuse.
     * itemView is the row root that takes the description toggle.
     */
    static class Holder {
        View itemView;
        ImageView ivItemStatusFailedOrSuccess;
        RingLoadingView ivItemStatusWait;
        RingLoadingView ivItemStatusBeing;
        ImageView ivItemIcon;
        ImageView ivRightMore;
        TextView tvTitle;
        TextView tvCountSize;
        TextView tvDesc;

        public Holder(View view) {
            this.itemView = view;
            this.ivItemStatusFailedOrSuccess = (ImageView) view.findViewById(R.id.page_data_check_list_item_img_select);
            this.ivItemStatusWait = (RingLoadingView) view.findViewById(R.id.page_data_list_item_iv_status_wait);
            this.ivItemStatusBeing = (RingLoadingView) view.findViewById(R.id.page_data_list_item_iv_status_being);
            this.ivItemIcon = (ImageView) view.findViewById(R.id.page_data_list_item_app_icon);
            this.ivRightMore = (ImageView) view.findViewById(R.id.page_data_check_list_item_img_right_more);
            this.tvTitle = (TextView) view.findViewById(R.id.page_data_check_list_item_tv_title);
            this.tvCountSize = (TextView) view.findViewById(R.id.page_data_check_list_item_tv_count_size);
            this.tvDesc = (TextView) view.findViewById(R.id.page_data_check_list_item_tv_desc);
        }
    }
}
