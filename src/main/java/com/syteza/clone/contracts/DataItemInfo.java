/*
 * Describes one category of data offered for cloning: its name, description, count, size, status,
 * progress rate and icon. It owns the list of DataItemFileInfo entries that make up the category.
 * The constructors each fill a different set of fields, and the others keep their defaults, with
 * usable and isSelected true. deepClone copies the summary fields into a new object but not the
 * file list. getDataItemFileInfoList creates an empty list on first use, so callers never get null
 * from it.
 */
package com.syteza.clone.contracts;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataItemInfo implements Serializable {
    private int taskID;
    private String itemName;
    private String itemDesc;
    private int itemDataCount;
    private long itemDataSize;
    /**
     * Takes any int; no code here limits it to a range.
     */
    private int itemDataStatus;
    private double itemDataOnProcessRate;
    private boolean usable = true;
    private boolean isSelected = true;

    private boolean isShowDesc = false;
    private int icon;
    private List<DataItemFileInfo> dataItemFileInfoList;

    public DataItemInfo() {
    }

    /**
     * The int rate is widened into the double field, so 50 is stored as 50.0. taskID, itemDesc and
     * icon keep their defaults.
     */
    public DataItemInfo(String itemName, int itemDataCount, long itemDataSize, int dataItemOnProcessStatusException,int proccessRate) {
        this.itemName = itemName;
        this.itemDataCount = itemDataCount;
        this.itemDataSize = itemDataSize;
        this.itemDataStatus = dataItemOnProcessStatusException;
        this.itemDataOnProcessRate = proccessRate;
    }
    /**
     * Transient, so both Gson and Java serialisation skip it; the drawable exists only in memory.
     */
    private transient Drawable iconDrawable;


    public DataItemInfo(String itemName, String itemDesc) {
        this.itemName = itemName;
        this.itemDesc = itemDesc;
    }

    public DataItemInfo(String itemName, String itemDesc, int itemDataStatus) {
        this.itemName = itemName;
        this.itemDesc = itemDesc;
        this.itemDataStatus = itemDataStatus;
    }

    public DataItemInfo(String itemName, String itemDesc, int itemDataStatus, int taskID, int icon) {
        this.itemName = itemName;
        this.itemDesc = itemDesc;
        this.itemDataStatus = itemDataStatus;
        this.taskID = taskID;
        this.icon = icon;
    }
    /**
     * The only constructor that sets iconDrawable; the other constructors leave it null.
     */
    public DataItemInfo(String itemName, String itemDesc, int itemDataStatus, int taskID, int icon,Drawable iconDrawable) {
        this.itemName = itemName;
        this.itemDesc = itemDesc;
        this.itemDataStatus = itemDataStatus;
        this.taskID = taskID;
        this.icon = icon;
        this.iconDrawable=iconDrawable;
    }

    /**
     * Lets a caller mark the item unusable when it is created, since usable otherwise starts as
     * true.
     */
    public DataItemInfo(String itemName, String itemDesc, int itemDataStatus, int taskID, boolean usable) {
        this.itemName = itemName;
        this.itemDesc = itemDesc;
        this.itemDataStatus = itemDataStatus;
        this.taskID = taskID;
        this.usable = usable;
    }

    /**
     * A null argument throws NullPointerException. The new object gets the same iconDrawable
     * reference, so the two items share one Drawable. The file list is not copied, so the clone's
     * list stays null until getDataItemFileInfoList creates an empty one.
     */
    public static DataItemInfo deepClone(DataItemInfo dataItemInfo) {
        DataItemInfo dataItemInfoNew = new DataItemInfo();

        dataItemInfoNew.setTaskID(dataItemInfo.getTaskID());
        dataItemInfoNew.setItemDataSize(dataItemInfo.getItemDataSize());
        dataItemInfoNew.setItemDataCount(dataItemInfo.getItemDataCount());
        dataItemInfoNew.setItemName(dataItemInfo.getItemName());
        dataItemInfoNew.setItemDesc(dataItemInfo.getItemDesc());
        dataItemInfoNew.setItemDataStatus(dataItemInfo.getItemDataStatus());
        dataItemInfoNew.setIconDrawable(dataItemInfo.getIconDrawable());
        dataItemInfoNew.setIcon(dataItemInfo.getIcon());
        dataItemInfoNew.setItemDataOnProcessRate(dataItemInfo.getItemDataOnProcessRate());
        dataItemInfoNew.setUsable(dataItemInfo.isUsable());
        dataItemInfoNew.setSelected(dataItemInfo.isSelected());
        dataItemInfoNew.setShowDesc(dataItemInfo.isShowDesc());

        return dataItemInfoNew;
    }

    /**
     * Returns the stored list itself, so callers can add to it or change its entries in place. A
     * null passed to setDataItemFileInfoList is replaced by a new empty list on the next call.
     */
    public List<DataItemFileInfo> getDataItemFileInfoList() {
        if (dataItemFileInfoList == null)
            dataItemFileInfoList = new ArrayList<>();
        return dataItemFileInfoList;
    }

    public void setDataItemFileInfoList(List<DataItemFileInfo> dataItemFileInfoList) {
        this.dataItemFileInfoList = dataItemFileInfoList;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isUsable() {
        return usable;
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getTaskID() {
        return taskID;
    }

    public void setTaskID(int taskID) {
        this.taskID = taskID;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public int getItemDataCount() {
        return itemDataCount;
    }

    public void setItemDataCount(int itemDataCount) {
        this.itemDataCount = itemDataCount;
    }

    public long getItemDataSize() {
        return itemDataSize;
    }

    public void setItemDataSize(long itemDataSize) {
        this.itemDataSize = itemDataSize;
    }

    public int getItemDataStatus() {
        return itemDataStatus;
    }

    public void setItemDataStatus(int itemDataStatus) {
        this.itemDataStatus = itemDataStatus;
    }

    public double getItemDataOnProcessRate() {
        return itemDataOnProcessRate;
    }

    public void setItemDataOnProcessRate(double itemDataOnProcessRate) {
        this.itemDataOnProcessRate = itemDataOnProcessRate;
    }

    public boolean isShowDesc() {
        return isShowDesc;
    }

    public void setShowDesc(boolean showDesc) {
        isShowDesc = showDesc;
    }

    /**
     * isShowDesc and iconDrawable are left out. The file list is printed through each
     * DataItemFileInfo's own toString.
     */
    @Override
    public String toString() {
        return "DataItemInfo{" +
                "taskID=" + taskID +
                ", itemName='" + itemName + '\'' +
                ", itemDesc='" + itemDesc + '\'' +
                ", itemDataCount=" + itemDataCount +
                ", itemDataSize=" + itemDataSize +
                ", itemDataStatus=" + itemDataStatus +
                ", itemDataOnProcessRate=" + itemDataOnProcessRate +
                ", usable=" + usable +
                ", isSelected=" + isSelected +
                ", icon=" + icon +
                ", dataItemFileInfoList=" + dataItemFileInfoList +
                '}';
    }

}
