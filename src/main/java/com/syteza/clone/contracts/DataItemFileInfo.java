/*
 * Holds one file or app in a clone transfer: its task id, path, sizes, package name, label and
 * icon, together with progress, a skip size and flags for selected, sent, received and restored.
 * It is Serializable and is also serialised with Gson, as StartCloneRequest does, so the transient
 * appIcon is left out and comes back null after either kind of copy. getAppNo returns the stored
 * number as a formatted six-digit string, not as the long that setAppNo takes.
 */
package com.syteza.clone.contracts;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.text.NumberFormat;

public class DataItemFileInfo implements Serializable {
    private int taskID;
    private double progress;
    private String filePath;
    protected long fileSize;
    protected long appDataSize;
    protected String appPkgName;
    protected String appLabel;
    /**
     * Transient, so neither Java serialisation nor Gson carries the Drawable.
     */
    protected transient Drawable appIcon;
    private boolean isSendSuccess = false;
    /**
     * Starts as true; Gson keeps that value when the JSON lacks the field, because the no-argument
     * constructor runs first.
     */
    private boolean isSelected = true;
    private boolean isReceivedDone = false;
    private boolean isRestoreSuccessed;
    private long skipSize = 0;
    private boolean exsitInAppMarket;
    private String iconAddressInAppMarket;
    protected long appNo;

    public void setAppNo(long appNo) {
        this.appNo = appNo;
    }
    public DataItemFileInfo(){}

    /**
     * Fields not given here keep their defaults: isSelected is true, every other flag is false and
     * the sizes are zero.
     */
    public DataItemFileInfo(int taskID, String filePath) {
        this.taskID = taskID;
        this.filePath = filePath;
    }

    public DataItemFileInfo(int taskID, String filePath, long fileSize) {
        this.taskID = taskID;
        this.filePath = filePath;
        this.fileSize = fileSize;
    }

    public long getAppDataSize() {
        return appDataSize;
    }

    public void setAppDataSize(long appDataSize) {
        this.appDataSize = appDataSize;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isSendSuccess() {
        return isSendSuccess;
    }

    public void setSendSuccess(boolean sendSuccess) {
        isSendSuccess = sendSuccess;
    }

    public int getTaskID() {
        return taskID;
    }

    public void setTaskID(int taskID) {
        this.taskID = taskID;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getAppPkgName() {
        return appPkgName;
    }

    /**
     * Takes its value from the long set by setAppNo. NumberFormat.getInstance follows the default
     * locale.
     */
    public String getAppNo() {
        // Zero-padded to exactly six digits
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(false);
        // With both limits at 6, appNo 42 gives "000042". Longer numbers lose their high digits,
        // so 1234567 gives "234567".
        numberFormat.setMaximumIntegerDigits(6);
        numberFormat.setMinimumIntegerDigits(6);
        return numberFormat.format(appNo);
    }

    public void setAppPkgName(String appPkgName) {
        this.appPkgName = appPkgName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public boolean isReceivedDone() {
        return isReceivedDone;
    }

    public void setReceivedDone(boolean receivedDone) {
        isReceivedDone = receivedDone;
    }

    public long getSkipSize() {
        return skipSize;
    }

    public void setSkipSize(long skipSize) {
        this.skipSize = skipSize;
    }

    /**
     * appNo, exsitInAppMarket and iconAddressInAppMarket are left out of this text.
     */
    @Override
    public String toString() {
        return "DataItemFileInfo{" +
                "taskID=" + taskID +
                ", progress=" + progress +
                ", filePath='" + filePath + '\'' +
                ", fileSize=" + fileSize +
                ", appDataSize=" + appDataSize +
                ", appPkgName='" + appPkgName + '\'' +
                ", appLabel='" + appLabel + '\'' +
                ", appIcon=" + appIcon +
                ", isSendSuccess=" + isSendSuccess +
                ", isSelected=" + isSelected +
                ", isReceivedDone=" + isReceivedDone +
                ", isRestoreSuccessed=" + isRestoreSuccessed +
                ", skipSize=" + skipSize +
                '}';
    }

    public boolean isRestoreSuccessed() {
        return isRestoreSuccessed;
    }

    public void setRestoreSuccessed(boolean restoreSuccessed) {
        isRestoreSuccessed = restoreSuccessed;
    }

    public boolean isExsitInAppMarket() {
        return exsitInAppMarket;
    }

    public void setExsitInAppMarket(boolean exsitInAppMarket) {
        this.exsitInAppMarket = exsitInAppMarket;
    }

    public String getIconAddressInAppMarket() {
        return iconAddressInAppMarket;
    }

    public void setIconAddressInAppMarket(String iconAddressInAppMarket) {
        this.iconAddressInAppMarket = iconAddressInAppMarket;
    }
}
