/*
 * Lists document files as rows with a file name, a formatted size and a selection checkbox. Each
 * row's checked state lives in its DataItemFileInfo, so recycled views stay correct. Each tap
 * writes the new state back to the model and then reports the row position to an optional
 * ItemClickListener.
 */
package com.syteza.clone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.ui.R;

import java.util.List;

public class DocumentAdapter extends AbstractCustomAdapter<DataItemFileInfo> {
    private final Context context;
    private final ItemClickListener listener;
    public DocumentAdapter(Context context, List<DataItemFileInfo> listData, ItemClickListener listener) {
        super(listData);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public List<DataItemFileInfo> getData() {
        return listData;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_doc_list, null);
            viewHolder = new Holder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (Holder) convertView.getTag();
        }
        final DataItemFileInfo dataItemFileInfo = listData.get(position);
        final String filePath = dataItemFileInfo.getFilePath();
        // The name is the text after the last '/', so "/sdcard/Docs/a.pdf" becomes "a.pdf". When
        // there is no slash, lastIndexOf returns -1 and the whole path is shown.
        String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
        viewHolder.tvTitle.setText(fileName);
        viewHolder.tvCountSize.setText(AppUtils.setFormatSize(dataItemFileInfo.getFileSize()));

        // Restored from the model on every bind, because a recycled row would otherwise show the
        // previous item's check.
        viewHolder.checkBox.setChecked(dataItemFileInfo.isSelected());
        final Holder holder = viewHolder;
        // Set again on each bind so the listener replaces the one from the row's previous item and
        // captures the current item and position.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs the checkbox has already toggled, so isChecked gives
                // the new state. The model is updated before the listener is told, so the listener
                // reads the new value.
                dataItemFileInfo.setSelected(holder.checkBox.isChecked());
                if (listener != null) {
                    listener.onItemSelectChanged(position);
                }
            }
        });
        return convertView;
    }

    static class Holder {
        CheckBox checkBox;
        TextView tvTitle, tvCountSize;
        public Holder(View view) {
            checkBox = (CheckBox) view.findViewById(R.id.page_data_check_list_item_img_select);
            tvTitle = (TextView) view.findViewById(R.id.page_data_check_list_item_tv_title);
            tvCountSize = (TextView) view.findViewById(R.id.page_data_check_list_item_tv_count_size);
        }
    }

    /**
     * Receives the position of a row whose selection was just changed by the user.
     */
    public interface ItemClickListener{
        void onItemSelectChanged(int position);
    }
}
