/*
 * Shows the outcome of a data transfer as a list of DataItemInfo rows, each giving the item's
 * display name, its size or its count and size, and an icon. Every row view is inflated once and
 * then reused through a Holder kept in the view's tag. The constructor's isSuccess flag decides
 * whether rows also get the finished marker.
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

import java.util.List;

public class DataTransportSuccessAdapter extends AbstractCustomAdapter<DataItemInfo> {
    private static final String TAG = "DataTransportSuccessAdapter";
    private final Context context;
    /**
     * Fixed for the adapter's life. When false, getView never touches the status image, so it
     * keeps whatever state the layout gives it.
     */
    private final boolean isSuccess;
    public DataTransportSuccessAdapter(Context context , List<DataItemInfo> listData, boolean isSuccess) {
        super(listData);
        this.context = context;
        this.isSuccess = isSuccess;
    }

    @Override
    public List<DataItemInfo> getData() {
        return listData;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Inflates only when the list offers no recycled row. The Holder stored in the tag lets
        // later binds skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_datasuccess, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final DataItemInfo dataItem = listData.get(position);
        holder.tvTitle.setText(DataItemBaseInfo.getDataItemNameByCode(dataItem.getTaskID()));
        // Launcher and settings items show only the formatted size. Every other task ID fills the
        // data_item_info format string with the count first and then the size.
        if (dataItem.getTaskID() == TaskID.RetrievalTaskID.LAUNCHER.getValue() || dataItem.getTaskID() == TaskID.RetrievalTaskID.SETTING.getValue()) {
            holder.tvCountSize.setText(AppUtils.setFormatSize(dataItem.getItemDataSize()));
        } else {
            holder.tvCountSize.setText(String.format(context.getString(R.string.data_item_info), dataItem.getItemDataCount(), AppUtils.setFormatSize(dataItem.getItemDataSize())));
        }
        // A drawable carried by the item takes precedence over its icon resource id.
        if (dataItem.getIconDrawable() != null) {
            holder.ivItemIcon.setBackground(dataItem.getIconDrawable());
        } else {
            holder.ivItemIcon.setBackgroundResource(dataItem.getIcon());
        }
        if (isSuccess) {
            holder.ivItemStatusFailedOrSuccess.setVisibility(View.VISIBLE);
            holder.ivItemStatusFailedOrSuccess.setImageResource(R.mipmap.icon_item_finished);
        }
        return convertView;
    }

    /**
     * Caches the four child views of one row so that rebinding a recycled view needs no lookups.
     */
    static class Holder {
        ImageView ivItemIcon, ivItemStatusFailedOrSuccess;
        TextView tvTitle, tvCountSize;
        public Holder(View view) {
            ivItemStatusFailedOrSuccess = (ImageView) view.findViewById(R.id.page_data_check_list_item_img_select);
            ivItemIcon = (ImageView) view.findViewById(R.id.page_data_list_item_app_icon);
            tvTitle = (TextView) view.findViewById(R.id.page_data_check_list_item_tv_title);
            tvCountSize = (TextView) view.findViewById(R.id.page_data_check_list_item_tv_count_size);
        }
    }
}
