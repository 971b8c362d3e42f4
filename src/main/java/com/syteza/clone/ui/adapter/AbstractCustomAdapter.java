/*
 * Base list adapter that holds a list of items; the count is 0 for a null list, each item id is
 * its position, and subclasses supply getView and getData.
 */
package com.syteza.clone.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class AbstractCustomAdapter<T> extends BaseAdapter {

    private int type;
    public List<T> listData;

    public AbstractCustomAdapter(List<T> listData) {
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return listData == null ? 0 : listData.size();
    }

    @Override
    public Object getItem(int position) {
        // Has no null check, unlike getCount, so call it only when getCount is positive.
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    /**
     * Neither setData calls notifyDataSetChanged, so the caller must refresh the list.
     */
    public void setData(List<T> listData) {
        this.listData = listData;
    }

    public void setData(List<T> listData, int type){
        this.listData = listData;
        this.type = type;
    }

    public abstract List<T> getData();
}
