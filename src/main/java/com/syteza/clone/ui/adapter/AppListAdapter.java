/*
 * Shows one row per DataItemFileInfo with a title, a size text, an optional icon and a checkbox,
 * and taskId picks app mode (label and icon) or file mode (file name, icon hidden). Checkbox
 * clicks and whole-row clicks both go to handleItemClick, which toggles the item's selected flag,
 * redraws and tells the listener. selectAllOrNone sets every item's flag at once without telling
 * the listener.
 */
package com.syteza.clone.ui.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.ui.R;

import java.util.List;

/**
 * 应用列表 和 文件列表 复用
 *
 */
public class AppListAdapter extends AbstractCustomAdapter<DataItemFileInfo> {

    private static final String TAG = "AppListAdapter";

    private final Context context;

    /**
     * Compared with the APPS task value; any other value shows rows as files.
     */
    private int taskId;

    public AppListAdapter(Context context, List<DataItemFileInfo> listData, int id) {
        super(listData);
        this.context = context;
        taskId = id;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private ItemClickListener itemClickListener;

    public interface ItemClickListener {
        public void onItemSelectChanged(boolean isSelected);
    }

    @Override
    public List<DataItemFileInfo> getData() {
        return listData;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Recycled rows keep their Holder in the tag, and because they also keep old tags and
        // listeners, both are set again on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_app_list, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        DataItemFileInfo dataItemFileInfo = listData.get(position);

        if (taskId == TaskID.RetrievalTaskID.APPS.getValue()) {
            holder.tvTitle.setText(dataItemFileInfo.getAppLabel());
        } else {
            String pathName = dataItemFileInfo.getFilePath();
            String fileName = "";
            try {
                // A path with no slash gives lastIndexOf -1, so +1 yields 0 and the whole path; a
                // null path throws, which is caught and leaves an empty title.
                fileName = pathName.substring(pathName.lastIndexOf("/") + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.tvTitle.setText(fileName);
        }
        // A positive app data size fills the format string with both the file size and the data
        // size; otherwise only the file size is shown, each formatted and upper-cased.
        if (dataItemFileInfo.getAppDataSize() > 0) {
            holder.tvCountSize.setText(String.format(context.getString(R.string.data_app_list_item_info),
                    Formatter.formatFileSize(context, dataItemFileInfo.getFileSize()).toUpperCase(),
                    Formatter.formatFileSize(context, dataItemFileInfo.getAppDataSize()).toUpperCase()));
        } else {
            holder.tvCountSize.setText(Formatter.formatFileSize(context, dataItemFileInfo.getFileSize()).toUpperCase());
        }
        if (taskId == TaskID.RetrievalTaskID.APPS.getValue()) {
            holder.ivItemIcon.setVisibility(View.VISIBLE);
            if (dataItemFileInfo.getAppIcon() != null) {
                holder.ivItemIcon.setBackground(dataItemFileInfo.getAppIcon());
            } else {
                holder.ivItemIcon.setBackgroundResource(R.mipmap.icon_application_apk);
            }
        } else {
            holder.ivItemIcon.setVisibility(View.GONE);
        }
        holder.checkBox.setChecked(dataItemFileInfo.isSelected());
        // The position goes in the tag rather than being captured, so a click on a recycled view
        // reads the row it currently shows.
        holder.checkBox.setTag(Integer.valueOf(position));
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null && v.getTag() instanceof Integer) {
                    int checkPosition = (int) v.getTag();
                    handleItemClick(checkPosition);
                }
            }
        });

        // Uses the keyed tag list_item_first_tag because the plain tag of the row view holds the
        // Holder.
        holder.itemView.setTag(R.id.list_item_first_tag, Integer.valueOf(position));
        holder.itemView.setOnClickListener(v -> {
            final Object tagObj = v.getTag(R.id.list_item_first_tag);
            if (tagObj != null && tagObj instanceof Integer) {
                handleItemClick((int) tagObj);
            }
        });
        return convertView;
    }


    /**
     * Positions outside the list are ignored in case the list changed after binding; otherwise the
     * flag flips, the list redraws and the listener gets the new state.
     */
    private void handleItemClick(int itemPos) {
        if (listData != null) {
            if (itemPos >= 0 && itemPos < listData.size()) {
                DataItemFileInfo dataItemFileInfo = listData.get(itemPos);
                boolean isSelected = dataItemFileInfo.isSelected(); // 已被选中
                dataItemFileInfo.setSelected(!isSelected);
                notifyDataSetChanged();
                if (itemClickListener != null) {
                    itemClickListener.onItemSelectChanged(!isSelected);
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty list, and never calls the item click listener.
     */
    public void selectAllOrNone(boolean is) {
        if (listData != null && !listData.isEmpty()) {
            for (DataItemFileInfo dataItemFileInfo : listData) {
                dataItemFileInfo.setSelected(is);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the child views so findViewById runs once per inflated row rather than on every bind.
     */
    static class Holder {
        View itemView;
        ImageView ivItemIcon;
        TextView tvTitle;
        TextView tvCountSize;
        CheckBox checkBox;

        public Holder(View itemView) {
            this.itemView = itemView;
            ivItemIcon = (ImageView) itemView.findViewById(R.id.page_data_list_item_app_icon);
            tvTitle = (TextView) itemView.findViewById(R.id.page_data_check_list_item_tv_title);
            tvCountSize = (TextView) itemView.findViewById(R.id.page_data_check_list_item_tv_count_size);
            checkBox = (CheckBox) itemView.findViewById(R.id.page_data_check_list_item_img_select);
        }
    }

}
