/*
 * Holds the outcome of one backup task: its id and name, the number and total byte size of its
 * entries, an optional summary text and the list of produced backup files. Setting the byte size
 * through setEntriesSize also recomputes the readable formatSize string, which
 * setFormatSize(String) can replace afterwards. toString reads taskID.getValue(), so setTaskID
 * must be called before printing the object.
 */
package com.syteza.clone.contracts.common;

import java.util.ArrayList;
import java.util.List;

public class BackupItemSummary {
    private TaskID taskID;
    private long entriesNum;
    private long entriesSize;
    private String summary;
    private List<String> backupFiles;
    private String TaskName;
    private String formatSize;

    public TaskID getTaskID() {
        return taskID;
    }

    public void setTaskID(TaskID taskID) {
        this.taskID = taskID;
    }

    public long getEntriesNum() {
        return entriesNum;
    }

    public void setEntriesNum(long entriesNum) {
        this.entriesNum = entriesNum;
    }

    public long getEntriesSize() {
        return entriesSize;
    }

    public void setEntriesSize(long entriesSize) {
        this.entriesSize = entriesSize;
        // Keeps formatSize in step with the raw byte count; a later setFormatSize(String) call
        // overrides this text.
        setFormatSize(entriesSize);
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public List<String> getBackupFiles() {
        return backupFiles;
    }

    /**
     * Copies the elements into a new list, so later changes to the caller's list do not show here;
     * a null argument leaves the current list untouched.
     */
    public void setBackupFiles(List<String> backupFiles) {
        if (backupFiles != null) {
            this.backupFiles = new ArrayList<>();
            this.backupFiles.addAll(backupFiles);
        }
    }

    /**
     * Creates the list on first use, so files can be added without calling setBackupFiles first.
     */
    public void addBackupFile(String filePath) {
        if (backupFiles == null) {
            backupFiles = new ArrayList<>();
        }

        backupFiles.add(filePath);
    }

    public String getTaskName() {
        return TaskName;
    }

    public void setTaskName(String taskName) {
        TaskName = taskName;
    }

    public String getFormatSize() {
        return formatSize;
    }

    public void setFormatSize(String formatSize) {
        this.formatSize = formatSize;
    }

    /**
     * Divides by 1024 per step and stops at the first unit whose value is below 1, printing two
     * decimals: 500 gives "500Byte", 1536 gives k=1.5 and so "1.50K", and 3145728 gives m=3.0 and
     * so "3.00M". Zero or negative sizes are printed as the bare number, e.g. "0".
     */
    public void setFormatSize(long sSize) {
        if (sSize > 0) {
            double k = sSize / 1024.0;
            if (k < 1.0 && k > 0.0) {
                formatSize = sSize + "Byte";
            } else {
                double m = k / 1024.0;
                if (m < 1.0) {
                    formatSize = String.format("%.2fK", k);
                } else {
                    double g = m / 1024.0;
                    if (g < 1.0) {
                        formatSize = String.format("%.2fM", m);
                    } else {
                        double t = g / 1024.0;
                        if (t < 1.0) {
                            formatSize = String.format("%.2fG", g);
                        } else {
                            // Sizes of 1024^4 bytes and above all stay in terabytes, however
                            // large.
                            formatSize = String.format("%.2fT", t);
                        }
                    }
                }
            }

        } else {
            formatSize = String.valueOf(sSize);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("taskId = " + taskID.getValue());
        sb.append(", taskName = " + getTaskName());
        sb.append(", entriesNum = " + entriesNum);
        sb.append(", entriesSize = " + entriesSize);
        sb.append(", formatSize = " + formatSize);
        if (summary != null) {
            sb.append(", summary = " + summary);
        }

        if (backupFiles != null) {
            sb.append(", backupFilesSize = " + backupFiles.size());
        }

        return sb.toString();
    }
}
