/*
 * Snapshot of send progress that IDataSendStatus.onProgress receives. It holds the sent size,
 * rate, time left and sent count as strings that are already formatted, the total item count as an
 * int, and the list of items. It is a plain holder with no checks. The constructor and the setter
 * keep the list reference they are given, so later changes to those items show through the bean.
 */
package com.syteza.clone.contracts;

import java.io.Serializable;
import java.util.List;

public class DataSendBean implements Serializable {
    private String sentDataSize;
    private String sentDataRate;
    private String leftTime;
    private String sentDataCount;
    /**
     * An int, while the matching sent count is a String, so comparing the two means parsing
     * sentDataCount first.
     */
    private int allDataCount;
    private List<DataItemInfo> dataItemInfoList;

    public DataSendBean() {
    }

    /**
     * The rate parameter fills sentDataRate. Every value is stored as given, and null is accepted.
     */
    public DataSendBean(String sentDataSize, String rate, String leftTime, String sentDataCount, int allDataCount, List<DataItemInfo> itemInfoList) {
        this.sentDataSize = sentDataSize;
        this.sentDataRate = rate;
        this.leftTime = leftTime;
        this.sentDataCount = sentDataCount;
        this.allDataCount = allDataCount;
        this.dataItemInfoList = itemInfoList;
    }

    public String getSentDataSize() {
        return sentDataSize;
    }

    public void setSentDataSize(String sentDataSize) {
        this.sentDataSize = sentDataSize;
    }

    public String getSentDataRate() {
        return sentDataRate;
    }

    public void setSentDataRate(String rate) {
        this.sentDataRate = rate;
    }

    public String getLeftTime() {
        return leftTime;
    }

    public void setLeftTime(String leftTime) {
        this.leftTime = leftTime;
    }

    public String getSentDataCount() {
        return sentDataCount;
    }

    public void setSentDataCount(String sentDataCount) {
        this.sentDataCount = sentDataCount;
    }

    public int getAllDataCount() {
        return allDataCount;
    }

    public void setAllDataCount(int allDataCount) {
        this.allDataCount = allDataCount;
    }

    /**
     * Null when the bean was built with the no-argument constructor and no list was set later.
     */
    public List<DataItemInfo> getDataItemInfoList() {
        return dataItemInfoList;
    }

    public void setDataItemInfoList(List<DataItemInfo> dataItemInfoList) {
        this.dataItemInfoList = dataItemInfoList;
    }

    /**
     * The item list is printed in full through the nested toString methods, so this text grows
     * with the number of items and files.
     */
    @Override
    public String toString() {
        return "DataSendBean{" +
                "sentDataSize='" + sentDataSize + '\'' +
                ", sentDataRate='" + sentDataRate + '\'' +
                ", leftTime='" + leftTime + '\'' +
                ", sentDataCount='" + sentDataCount + '\'' +
                ", allDataCount=" + allDataCount +
                ", dataItemInfoList=" + dataItemInfoList +
                '}';
    }
}
