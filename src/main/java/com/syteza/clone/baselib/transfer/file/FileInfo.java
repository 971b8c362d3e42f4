/*
 * Describes one file in a transfer task: its source path, save location, name, size, hash and
 * timestamps, plus the byte sections it is split into. One constructor reads these from a local
 * File; the other rebuilds the object from stored values and leaves file null. Callers add
 * FileSectionInfo entries to the list returned by getFileSectionInfoList. getProgress and
 * getDoneProgress then sum those sections against fileSize to give a fraction from 0.0 to 1.0.
 */
package com.syteza.clone.baselib.transfer.file;

import com.google.gson.Gson;
import com.syteza.clone.baselib.transfer.utils.Cache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * 传输文件信息实体类
 */
public class FileInfo {
    private int taskId;

    private String orgPath;

    private String savePath;

    private final String fileName;

    private final Long fileSize;

    private final String fileHash;

    private File file;

    //是否保留源文件所在路径
    private final boolean keepSourcePath = false;

    /**
     * Callers fill this list through the getter. Iteration works on a snapshot, so a section added
     * mid-loop is counted on the next call.
     */
    private final List<FileSectionInfo> fileSectionInfoList = new CopyOnWriteArrayList<>();

    /*是否是断点续传 默认是 false*/
    private boolean isResend = false;

    /**
     * Creation time in seconds, while lastModifiedTime holds milliseconds as File.lastModified
     * returns them.
     */
    private long createTime;

    private long lastModifiedTime = 0L;

    /**
     * savePath is the file's parent directory plus a separator when keepSourcePath is true,
     * otherwise the cached save directory. A null or blank saveName falls back to the file's own
     * name.
     */
    public FileInfo(int taskId, File file, boolean keepSourcePath, String saveName, String fileHash, boolean isResend) {
        this.orgPath = file.getAbsolutePath();
        this.lastModifiedTime = file.lastModified();
        this.savePath = keepSourcePath ? file.getParent() + File.separator : Cache.getCache().getSaveFilePath();
        this.fileName = saveName == null || "".equals(saveName.trim()) ? file.getName() : saveName;
        this.fileSize = file.length();
        this.fileHash = fileHash;
        this.file = file;
        this.taskId = taskId;
        this.isResend = isResend;

        Path path = file.toPath();
        try {
            BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
            setCreateTime(attr.creationTime());
        } catch (IOException e) {
            e.printStackTrace();
            // The millisecond modification time is converted to seconds to match setCreateTime,
            // e.g. 1500000 ms becomes 1500.
            this.createTime = TimeUnit.MILLISECONDS.toSeconds(lastModifiedTime);//当获取失败的时候，创建时间使用修改时间
        }
    }

    public FileInfo(int taskId, String orgPath, String savePath, String fileName, Long fileSize, Long lastModifiedTime, Long createTime, String fileHash, Boolean isResend) {
        this.taskId = taskId;
        this.orgPath = orgPath;
        this.savePath = savePath;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.createTime = createTime;
        this.lastModifiedTime = lastModifiedTime;
        this.fileHash = fileHash;
        this.isResend = isResend == true && isResend;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public String getOrgPath() {
        return orgPath;
    }

    public void setOrgPath(String orgPath) {
        this.orgPath = orgPath;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getFileName() {
        return fileName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public String getFileHash() {
        return fileHash;
    }

    public List<FileSectionInfo> getFileSectionInfoList() {
        return fileSectionInfoList;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isResend() {
        return isResend;
    }

    public long getCreateTime() {
        return createTime;
    }

    private void setCreateTime(FileTime fileTime) {
        this.createTime = fileTime.to(TimeUnit.SECONDS);
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    /**
     * 发送进度，范围在 0.0~1.0
     *
     * @return 发送进度
     */
    public double getProgress() {
        long progress = 0;
        // The list is copy-on-write, so this lock only keeps out other code that synchronizes on
        // the same list.
        synchronized (fileSectionInfoList) {
            for (FileSectionInfo sectionInfo : fileSectionInfoList) {
                // finishIndex minus startIndex is the count of bytes sent in the section. A
                // section starting at 0 with finishIndex 500 adds 500, and with fileSize 1000 the
                // result is 0.5.
                progress += sectionInfo.getFinishIndex() - sectionInfo.getStartIndex();
            }
        }

        // With fileSize 0 and no progress this is 0.0/0.0, giving NaN.
        return (double) progress / (double) fileSize;
    }

    /**
     * 完成进度，代表已完成的文件片段所占比例，范围在 0.0~1.0
     *
     * @return 完成进度
     */
    public double getDoneProgress() {
        long finishProgress = 0;
        synchronized (fileSectionInfoList) {
            for (FileSectionInfo sectionInfo : fileSectionInfoList) {
                if (sectionInfo.isDone()) {
                    // endIndex is inclusive, hence the +1: a finished section 0..499 counts 500
                    // bytes.
                    finishProgress += sectionInfo.getEndIndex() - sectionInfo.getStartIndex() + 1;
                }
            }
        }
        return (double) finishProgress / (double) fileSize;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
