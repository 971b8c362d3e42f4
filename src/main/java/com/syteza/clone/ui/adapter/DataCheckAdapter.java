/*
 * Binds each DataItemInfo to a row of the data-check list. A row shows the item's name, its count
 * and size, an icon and one status indicator picked from getItemDataStatus. Taps depend on the
 * task ID. APPS and AUDIO rows hand their file list to TransferDataCenter and open AppListActivity
 * for a result. DOC rows hand their list over and call the ItemClickListener, and other rows fold
 * their description open or shut. Selection taps take effect only after the owner calls
 * setFinishCheck(true). Handlers write selection and description state into the shared
 * DataItemInfo objects, so it survives view recycling.
 */
package com.syteza.clone.ui.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.ui.AppListActivity;
import com.syteza.clone.ui.DataCheckActivity;
import com.syteza.clone.ui.R;
import com.syteza.clone.ui.data.TransferDataCenter;
import com.syteza.clone.ui.multilanguage.DataItemBaseInfo;
import com.syteza.clone.ui.widget.RingLoadingView;
import com.syteza.clone.ui.widget.RingProgressBar;

import java.util.List;

public class DataCheckAdapter extends AbstractCustomAdapter<DataItemInfo> {
    private static final String TAG = "DataCheckAdapter";
    private final DataCheckActivity context;
    /**
     * Gate for every click handler below except the description toggle. It stays false until the
     * owner calls setFinishCheck(true). Handlers read it when the tap happens, not at bind time,
     * so changing it works without rebinding rows.
     */
    private boolean isFinishCheck = false;

    @Override
    public List<DataItemInfo> getData() {
        return listData;
    }

    public boolean isFinishCheck() {
        return isFinishCheck;
    }

    public void setFinishCheck(boolean finishCheck) {
        isFinishCheck = finishCheck;
    }

    /**
     * Callbacks into the owning screen. onItemSelectChanged follows a selection change made after
     * checking finished. onAppListSelectChanged follows the storing of a DOC row's file list in
     * TransferDataCenter.
     */
    public interface ItemClickListener {

        void onItemSelectChanged(int position, boolean isChecked);

        void onAppListSelectChanged();
    }

    /**
     * May be null; each call site checks it before use.
     */
    private final ItemClickListener itemClickListener;

    /**
     * The activity is kept so rows can inflate layouts, read strings and call
     * startActivityForResult on it.
     */
    public DataCheckAdapter(DataCheckActivity context, List<DataItemInfo> listData, ItemClickListener itemClickListener) {
        super(listData);
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Reuses the Holder stored as the row's tag, then sets every view and listener again from the
     * item, since a recycled row still carries the previous item's state.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_datacheck, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final DataItemInfo dataItemInfo = listData.get(position);
        holder.tvTitle.setText(DataItemBaseInfo.getDataItemNameByCode(dataItemInfo.getTaskID()));
        // Launcher and settings rows show only the formatted size. All others fill the
        // data_item_info format with the item count followed by the formatted size.
        if (dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.LAUNCHER.getValue() || dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.SETTING.getValue()) {
            holder.tvCountSize.setText(AppUtils.setFormatSize(dataItemInfo.getItemDataSize()));
        } else {
            holder.tvCountSize.setText(String.format(
                    context.getString(R.string.data_item_info), dataItemInfo.getItemDataCount(),
                    AppUtils.setFormatSize(dataItemInfo.getItemDataSize())));
        }
        // Hidden by default so only status 2 shows the checkbox. There it is enabled only when the
        // item's size is above zero.
        holder.checkBox.setVisibility(View.INVISIBLE);
        switch (dataItemInfo.getItemDataStatus()) {
            case 0:
                holder.ivItemStatusWait.setVisibility(View.VISIBLE);
                holder.ivItemStatusBeing.setVisibility(View.INVISIBLE);
                holder.ivItemStatusFailed.setVisibility(View.INVISIBLE);
                break;
            case 1:
                holder.ivItemStatusWait.setVisibility(View.INVISIBLE);
                holder.ivItemStatusBeing.setVisibility(View.VISIBLE);
                // The rate is truncated to an int, so 37.9 shows as 37.
                holder.ivItemStatusBeing.setProgress((int) dataItemInfo.getItemDataOnProcessRate());
                holder.ivItemStatusFailed.setVisibility(View.INVISIBLE);
                break;
            case 2:
                holder.ivItemStatusWait.setVisibility(View.INVISIBLE);
                holder.ivItemStatusBeing.setVisibility(View.INVISIBLE);
                holder.ivItemStatusFailed.setVisibility(View.INVISIBLE);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setEnabled(dataItemInfo.getItemDataSize() > 0);
                break;
            case 3:
                holder.ivItemStatusWait.setVisibility(View.INVISIBLE);
                holder.ivItemStatusBeing.setVisibility(View.INVISIBLE);
                holder.ivItemStatusFailed.setVisibility(View.VISIBLE);
                break;
        }
        if (dataItemInfo.getIconDrawable() != null) {
            holder.ivItemIcon.setBackground(dataItemInfo.getIconDrawable());
        } else {
            holder.ivItemIcon.setBackgroundResource(dataItemInfo.getIcon());
        }
        final int taskId = dataItemInfo.getTaskID();
        // Drops any listener left from the item this recycled row showed before, because the
        // branches below set a new one only for some task IDs.
        holder.itemView.setOnClickListener(null);
        String desc = DataItemBaseInfo.getDataItemDescByCode(taskId);
        holder.tvDesc.setText(desc);
        // Restores the expanded or collapsed description from the model, where the toggle handler
        // stores it.
        if (dataItemInfo.isShowDesc()) {
            holder.ivRightMore.setBackgroundResource(R.drawable.ic_arrow_listview_item_right_bg);
            holder.tvDesc.setVisibility(View.VISIBLE);
        } else {
            holder.ivRightMore.setBackgroundResource(R.drawable.ic_arrow_right_bg);
            holder.tvDesc.setVisibility(View.GONE);
        }
        if (taskId == TaskID.RetrievalTaskID.APPS.getValue() || taskId == TaskID.RetrievalTaskID.AUDIO.getValue()) {
            holder.ivRightMore.setVisibility(View.VISIBLE);
            // Overrides the arrow chosen from isShowDesc, so apps and audio rows always show the
            // plain right arrow.
            holder.ivRightMore.setBackgroundResource(R.drawable.ic_arrow_right_bg);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored until checking is finished and while the item has no files, so
                    // AppListActivity is never opened for an empty list.
                    if (!isFinishCheck) return;
                    if (dataItemInfo.getDataItemFileInfoList().size() <= 0) {
                        return;
                    }

                    // The file list travels through TransferDataCenter, not the intent. Only the
                    // task ID goes as an extra, and the request code is 201 for apps and 202 for
                    // audio.
                    int reqcode = 0;
                    if (dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.APPS.getValue()) {
                        TransferDataCenter.get().setAppFileInfoList(dataItemInfo.getDataItemFileInfoList());
                        reqcode = 201;
                    } else if (dataItemInfo.getTaskID() == TaskID.RetrievalTaskID.AUDIO.getValue()) {
                        TransferDataCenter.get().setAudioFileInfoList(dataItemInfo.getDataItemFileInfoList());
                        reqcode = 202;
                    }
                    Intent intent = new Intent(context, AppListActivity.class);
                    intent.putExtra("taskId", dataItemInfo.getTaskID());
                    context.startActivityForResult(intent, reqcode);
                }
            });
        } else if (taskId == TaskID.RetrievalTaskID.DOC.getValue()) {
            holder.ivRightMore.setVisibility(View.VISIBLE);
            holder.ivRightMore.setBackgroundResource(R.drawable.ic_arrow_right_bg);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same finish gate. With no listener or no files the tap does nothing;
                    // otherwise the doc list is stored before the callback fires.
                    if (!isFinishCheck) return;
                    if (itemClickListener != null) {
                        if (dataItemInfo.getDataItemFileInfoList().size() > 0) {
                            TransferDataCenter.get().setDocFileList(dataItemInfo.getDataItemFileInfoList());
                            itemClickListener.onAppListSelectChanged();
                        }
                    }
                }
            });
        } else {
            // Rows with no description get no arrow and no click handler, so the listener cleared
            // above stays cleared.
            if (TextUtils.isEmpty(desc)) {
                holder.ivRightMore.setVisibility(View.GONE);
            } else {
                holder.ivRightMore.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles from the view's current visibility and then flips the model
                        // flag, so the next bind of this item shows the same state.
                        if (holder.tvDesc.getVisibility() == View.VISIBLE) {
                            holder.ivRightMore.setBackgroundResource(R.drawable.ic_arrow_right_bg);
                            holder.tvDesc.setVisibility(View.GONE);
                        } else {
                            holder.ivRightMore.setBackgroundResource(R.drawable.ic_arrow_listview_item_right_bg);
                            holder.tvDesc.setVisibility(View.VISIBLE);
                        }
                        dataItemInfo.setShowDesc(!dataItemInfo.isShowDesc());
                    }
                });
            }
        }
        // setChecked does not fire the OnClickListener set next, so restoring the model state here
        // sends no callback.
        holder.checkBox.setChecked(dataItemInfo.isSelected());
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 结束传输后可以进行相应选择事件
                if (!isFinishCheck || dataItemInfo.getDataItemFileInfoList().size() == 0) {
                    // The box has already toggled itself by the time this runs. Before checking
                    // finishes, or for an item with no files, that toggle is undone: the item is
                    // forced back to selected and no callback is sent.
                    dataItemInfo.setSelected(true);
                    holder.checkBox.setChecked(true);
                    return;
                }

                // Copies the box's new state into the model before notifying, so the listener sees
                // the updated item. The position is the one captured when the row was bound.
                dataItemInfo.setSelected(holder.checkBox.isChecked());
                if (itemClickListener != null) {
                    itemClickListener.onItemSelectChanged(position, holder.checkBox.isChecked());
                }
            }
        });

        // The wider click area forwards to the checkbox, so taps on it go through the same toggle,
        // gate and callback as taps on the box.
        holder.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 结束传输后可以进行相应选择事件
                holder.checkBox.performClick();
            }
        });
        return convertView;
    }

    /**
     * Caches the row's child views once per inflated row so getView skips findViewById on reuse.
     * itemView is the row root that receives row taps.
     */
    static class Holder {
        View itemView;
        CheckBox checkBox;
        ImageView ivItemStatusFailed;
        RingLoadingView ivItemStatusWait;
        RingProgressBar ivItemStatusBeing;
        ImageView ivItemIcon;
        ImageView ivRightMore;
        TextView tvTitle;
        TextView tvCountSize;
        TextView tvDesc;
        View clickArea;

        public Holder(View view) {
            this.itemView = view;
            this.checkBox = (CheckBox) view.findViewById(R.id.page_data_check_list_item_img_select);
            this.clickArea = view.findViewById(R.id.view_clickArea);
            this.ivItemStatusWait = (RingLoadingView) view.findViewById(R.id.page_data_list_item_iv_status_wait);
            this.ivItemStatusBeing = (RingProgressBar) view.findViewById(R.id.page_data_list_item_iv_status_being);
            this.ivItemStatusFailed = (ImageView) view.findViewById(R.id.page_data_list_item_iv_status_failed);
            this.ivItemIcon = (ImageView) view.findViewById(R.id.page_data_list_item_app_icon);
            this.ivRightMore = (ImageView) view.findViewById(R.id.page_data_check_list_item_img_right_more);
            this.tvTitle = (TextView) view.findViewById(R.id.page_data_check_list_item_tv_title);
            this.tvCountSize = (TextView) view.findViewById(R.id.page_data_check_list_item_tv_count_size);
            this.tvDesc = (TextView) view.findViewById(R.id.page_data_check_list_item_tv_desc);
        }
    }
}
