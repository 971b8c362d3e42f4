/*
 * Receives one section of a file over a socket and writes its bytes into the local file, starting
 * at the section's resume offset. run() reads a UTF JSON header into a TransferInfo, checks it
 * against the controller's FileInfo and the receive folders, then copies raw socket bytes into a
 * RandomAccessFile until the stream ends or close() clears isStart. It then hashes the received
 * range, records a match in the transfer database and replies to the controller. Progress goes
 * through callProgress, which debounces via the scheduler and hands off to doProgressUpdate, where
 * completion is validated. socketClose is shared by run's finally block and close(), and is
 * synchronized so that both paths release the file, stream and socket.
 */
package com.syteza.clone.baselib.transfer.client.transfer.receive;

import android.util.Log;

import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.Utilities;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.Constant;
import com.syteza.clone.baselib.transfer.client.TransferClient;
import com.syteza.clone.baselib.transfer.client.command.receive.BaseOnReceiveClientListener;
import com.syteza.clone.baselib.transfer.client.transfer.ReceiveLockUtil;
import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.file.FileSectionInfo;
import com.syteza.clone.baselib.transfer.pojo.TransferInfo;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.baselib.transfer.utils.SHA256Util;
import com.syteza.clone.baselib.transfer.utils.TransferLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 接收文件分段数据
 */
public class ReceiveFileDataTask implements Runnable {

    private final ReceiveFileDataController controller;
    private final TransferClient client;
    private Socket socket;
    private FileInfo receiveFileInfo;
    private DataInputStream dataInputStream;
    private RandomAccessFile randomAccessFile;
    /**
     * Set true when run starts; cleared by close() from another thread or after the loop. The
     * receive loop checks it after each write so it can stop early.
     */
    private AtomicBoolean isStart;
    /**
     * Last progress update handed to the scheduler; callProgress cancels it while progress is
     * below 1, so only the newest pending update runs.
     */
    Runnable mRunnable;
    /**
     * Last value reported for large files; a later report must exceed it by more than 0.2.
     */
    double lastProgress = 0f;

    public ReceiveFileDataTask(TransferClient client, Socket socket, ReceiveFileDataController controller) {
        this.client = client;
        this.socket = socket;
        this.controller = controller;
        isStart = new AtomicBoolean(false);
    }

    /**
     * Returns 0 for unparsable or null input (a null makes Double.parseDouble throw, which is
     * caught here), so a missing done progress counts as a fresh start.
     */
    private double parseDouble(final String p) {
        double r = 0;
        try {
            r = Double.parseDouble(p);
        } catch (final Exception e) {
            ZLog.e("ReceiveFileDataTask","parseDouble error", e);
        }
        return r;
    }

    @Override
    public void run() {
        int readLen;
        int increaseLength = 0 ;
        ZLog.d("ReceiveFileDataTask"," read socket:"+socket);
        long receiveStartTime = System.currentTimeMillis();
        // The counter is raised only for a non-null socket, and socketClose lowers it only for a
        // non-null socket, so the two stay paired. A null socket makes getInputStream below throw
        // into the catch block.
        if(socket != null){
            int number = ReceiveLockUtil.onTaskAdd();
            ZLog.d("ReceiveFileDataTask"," connection counter:"+number);
        }else{
            Log.d("RecvDebug","Socket Met Exceptions");
        }
        isStart.set(true);
        // Records whether the final progress report was already made, so the finally block does
        // not report a second time.
        AtomicBoolean finish = new AtomicBoolean(false);
        TransferInfo sectionsInfo = null;
        double progress = 0d;
        int sectionCount = 0;
        try {
            dataInputStream = new DataInputStream(socket.getInputStream());
            // The header is length-prefixed modified UTF-8 and must precede the raw section bytes
            // on the same stream.
            final String jsonStr = dataInputStream.readUTF();
            sectionsInfo = TransferInfo.json2Model(jsonStr);
            TransferLog.d("ReceiveFileDataTask:sectionsInfo:" + sectionsInfo);
            final String fileHashCode = sectionsInfo.getFileHash();
            // Receiving goes ahead only when the controller's FileInfo carries the same hash as
            // the header. Otherwise nothing is written, and the finally block still calls
            // callProgress.
            receiveFileInfo = controller.verificationStart(fileHashCode);
            if (receiveFileInfo.getFileHash().equals(fileHashCode)) {
                final String savePath = sectionsInfo.getSavePath();
                final Long start = sectionsInfo.getStartIndex();
                final Long end = sectionsInfo.getEndIndex();
                final Long finishIndex = sectionsInfo.getFinishIndex();
                final String doneProgress = sectionsInfo.getDoneProgress();
                // Fraction already completed by earlier attempts; it is added to
                // receiveFileInfo.getProgress() wherever progress is computed.
                progress = parseDouble(doneProgress);
                TransferLog.d("ReceiveFileDataTask:transferInfo.getDoneProgress():" + sectionsInfo.getDoneProgress() + ", doneProgress:" + progress);
                if (sectionsInfo.getFileSectionCount() != null) {
                    sectionCount = sectionsInfo.getFileSectionCount();
                }
                FileSectionInfo fileSectionInfo = new FileSectionInfo(start, end, finishIndex);
                // Registered on the file's list so that the finish index updated below is
                // reachable through receiveFileInfo.
                receiveFileInfo.getFileSectionInfoList().add(fileSectionInfo);
                // The combined path is checked before createSaveFilePath makes any directories.
                if (!Utilities.isInsideReceiveFolders(new File(savePath, receiveFileInfo.getFileName()))) {
                    throw new IOException("Error, save path outside the receive folders: " + savePath);
                }
                String saveFilePath = createSaveFilePath(savePath);
                File file = new File(saveFilePath + receiveFileInfo.getFileName());
                // A resumed transfer (progress above 0) needs the partial file. If it is gone,
                // failure is replied and the run aborts into the catch block.
                if (progress > 0.0d && !file.exists()) {
                    controller.replyFileFinish(receiveFileInfo.getTaskId(),receiveFileInfo.getFileHash(), false);
                    throw new IOException("Error, last receive not finish, but file not found.");
                }
                receiveFileInfo.setFile(file);
                // "rwd" writes file content synchronously on each write. Seeking to finishIndex
                // resumes the section: with finishIndex 1048576, the first received byte lands at
                // offset 1048576.
                randomAccessFile = new RandomAccessFile(file, "rwd");
                randomAccessFile.seek(finishIndex);
                byte[] buff = new byte[32 * 1024];
                long lastUpdateTimeMillis = System.currentTimeMillis();
                // Reads from the raw socket stream, not from dataInputStream. This works because
                // DataInputStream adds no buffering, and readUTF consumed exactly the header
                // bytes.
                while ((readLen = socket.getInputStream().read(buff)) != -1) {
                    randomAccessFile.write(buff, 0, readLen);
                    if (AppUtils.DEBUG_WJL) {
                        increaseLength += readLen;
                    }

                    // Progress is pushed at most once per SEND_FILE_UPDATE_FREQUENCY. The finish
                    // index here is the last written byte, inclusive: after 4096 bytes from offset
                    // 0 the pointer is 4096 and the finish index is 4095.
                    if ((System.currentTimeMillis() - lastUpdateTimeMillis) >= Constant.SEND_FILE_UPDATE_FREQUENCY) {
                        fileSectionInfo.setFinishIndex(randomAccessFile.getFilePointer() - 1);
                        lastUpdateTimeMillis = System.currentTimeMillis();
                        // Once combined progress reaches 1, no intermediate report is sent; the
                        // final report is made after the loop.
                        finish.set(receiveFileInfo.getProgress() + progress >= 1);
                        if(!finish.get()) {
                            callProgress(receiveFileInfo, progress, sectionCount);
                        }
                    }

                    // Stops when close() has cleared the flag. close() also shuts the socket,
                    // which can make read throw into the catch block instead.
                    if (!isStart.get()) {
                        break;
                    }
                }
                isStart.compareAndSet(true,false);
                //所有块都发送关闭等待线程
                if (end == (randomAccessFile.getFilePointer() - 1)){
                    controller.checkAllClose();
                }
                // Hashes the range this run was asked to fill, from the header's finishIndex to
                // endIndex, and compares it with the sender's section hash. An empty result counts
                // as a mismatch.
                String sectionMd5 = SHA256Util.sha256HashCodeForSection(receiveFileInfo.getFile(), sectionsInfo.getFinishIndex(), sectionsInfo.getEndIndex());
                TransferLog.d("ReceiveFileDataTask:receive section MD5:"+sectionMd5+",send section md5:"+sectionsInfo.getSectionHash());
                boolean sectionMatchFlag = false;
                if(!"".equals(sectionMd5)){
                    sectionMatchFlag = sectionMd5.equals(sectionsInfo.getSectionHash());
                }
                if(sectionMatchFlag){
                    TransferLog.d("ReceiveFileDataTask:section MD5 match.");
                    // The key is "start_end" per section. doProgressUpdate compares the number of
                    // these entries with sectionCount.
                    client.getFileTransfer().getTransferDatabaseManager().putServerValue(fileHashCode,sectionsInfo.getStartIndex()+"_"+sectionsInfo.getEndIndex() ,sectionMd5);
                }else {
                    TransferLog.d("ReceiveFileDataTask:section MD5 not match.");
                    Log.d("RecvDebug","The MD5 not match sectionMD5:" + sectionMd5 + " transferInfo.getSectionHash() " + sectionsInfo.getSectionHash());
                    // A mismatched section is not added to the debug consumed-byte total.
                    increaseLength = 0;
                }
                // A per-section reply is sent only for multi-section files whose hash matched;
                // single-section files are confirmed only through replyFileFinish.
                if(sectionCount>1) {
                    if(sectionMatchFlag) {
                        TransferLog.d("ReceiveFileDataTask:sectionCount:" + sectionCount + ", replyFileSectionFinish");
                        controller.replyFileSectionFinish(receiveFileInfo.getFileHash(), sectionsInfo, true);
                    }
                }
                // After the loop the finish index is the pointer itself (exclusive), unlike the
                // in-loop pointer-minus-one.
                fileSectionInfo.setFinishIndex(randomAccessFile.getFilePointer());
                finish.set(receiveFileInfo.getProgress() + progress >= 1);
                // Reports completion once; finish stays true so the finally block skips its own
                // report.
                if(finish.get()) {
                    callProgress(receiveFileInfo, progress, sectionCount);
                    TransferLog.d("ReceiveFileDataTask:callProgress:2:");
                }
            }
        } catch (Exception e) {
            Log.d("RecvDebug","The Exception Met" + e.getLocalizedMessage());
            if (Constant.DEBUG) {
                e.printStackTrace();
            }

            // Marks this section as failed under the key "finishIndex_endIndex". The callProgress
            // call in finally then sees an error count above zero and reports the whole file as
            // failed.
            if (receiveFileInfo != null && sectionsInfo != null) {
                Cache.getCache().saveErrorFileSectionInfoForServer(receiveFileInfo.getFileHash(), sectionsInfo.getFinishIndex() + "_" + sectionsInfo.getEndIndex(),"");
            }else{
                TransferLog.e("ReceiveFileDataTask error:receiveFileInfo:"+receiveFileInfo+", transferInfo:"+sectionsInfo);
            }
            if (AppUtils.DEBUG_WJL) {
                Log.d("RecvDebug","The LengthIncrease is 0");
                increaseLength = 0;
            }
        } finally {
            if(AppUtils.DEBUG_WJL){
                Log.d("RecvDebug", "Finally The increaset"+ increaseLength +"Cost:" + (System.currentTimeMillis() - receiveStartTime));
                AppUtils.addConsumedOf(increaseLength);
            }
            // Resources are released before the last progress report, so the completion checks see
            // a closed file.
            socketClose();
            if(!finish.get()) {
                try {
                    callProgress(receiveFileInfo, progress, sectionCount);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                TransferLog.d("ReceiveFileDataTask:callProgress:3:");
            }
        }
    }

    /**
     * Runs on the scheduler. It reports the combined progress to the file's listener and, at
     * exactly 1, validates completion and replies to the controller. It does nothing when no
     * listener is registered for the hash.
     */
    private void doProgressUpdate(final FileInfo fileInfo, final double progress, final int sectionCount) throws IOException {
        BaseOnReceiveClientListener listener = client.getOnReceiveClientListeners().get(fileInfo.getFileHash());
        if (listener != null) {
            double callbackProgress = progress + fileInfo.getProgress();
            FileInfo copyInfo = new FileInfo(receiveFileInfo.getTaskId(), receiveFileInfo.getOrgPath(), receiveFileInfo.getSavePath(),
                    receiveFileInfo.getFileName(), receiveFileInfo.getFileSize(), receiveFileInfo.getLastModifiedTime(),
                    receiveFileInfo.getCreateTime(), receiveFileInfo.getFileHash(), receiveFileInfo.isResend());

            // Files at or below SEND_FILE_MIN_LENGTH report only at exactly 1. Larger files report
            // only after a rise above 0.2: with the last report at 0.3, a value of 0.45 is skipped
            // and 0.55 is sent. A jump from 0.9 to 1 is therefore not sent as progress, but
            // onFinish still follows.
            if (callbackProgress <= 1) {
                if(copyInfo.getFileSize() <= Constant.SEND_FILE_MIN_LENGTH && callbackProgress == 1) {
                    listener.onProgress(copyInfo, callbackProgress);
                }else if(copyInfo.getFileSize() > Constant.SEND_FILE_MIN_LENGTH && callbackProgress - lastProgress > 0.2){
                    lastProgress = callbackProgress;
                    listener.onProgress(copyInfo, callbackProgress);
                }
            }
            // Exact double equality: a sum landing slightly off 1 is neither completed nor, unless
            // above 1, logged.
            if (callbackProgress == 1) {
                long matchCount = client.getFileTransfer().getTransferDatabaseManager().getServerCount(fileInfo.getFileHash());
                TransferLog.d("ReceiveFileDataTask:callProgress receiveFileInfo: "+receiveFileInfo);
                // The section check holds when the number of stored matching section hashes equals
                // the header's section count.
                boolean sectionMatch = matchCount == sectionCount;
                boolean fileSizeMatch = receiveFileInfo.getFileSize() == fileInfo.getFile().length();
                TransferLog.d("ReceiveFileDataTask:callProgress:sectionMd5Match:"+sectionMatch+",fileLengthMatch:"+fileSizeMatch);
                TransferLog.d("ReceiveFileDataTask:callProgress:matchCount:"+matchCount+",sectionCount:"+sectionCount);
                TransferLog.d("ReceiveFileDataTask:callProgress:sendFileSize:"+receiveFileInfo.getFileSize()+",receiveFileSize:"+fileInfo.getFile().length());
                // Only logs diagnostics; the outcome is decided below.
                if(!sectionMatch && fileSizeMatch){
                    TransferLog.e("ReceiveFileDataTask:callProgress receiveFileInfo: "+receiveFileInfo);
                    TransferLog.e("ReceiveFileDataTask:callProgress:matchCount:"+matchCount+",sectionCount:"+sectionCount);
                    long errorCount = Cache.getCache().getErrorIndexCountForServer(fileInfo.getFileHash());
                    TransferLog.e("ReceiveFileDataTask:errorCount:"+errorCount);
                }
                File file = receiveFileInfo.getFile();
                if(file != null) {
                    // createTime is read as seconds. lastModifiedTime goes to
                    // File.setLastModified, which takes milliseconds. Both set the modification
                    // time.
                    if (receiveFileInfo.getCreateTime() > 0) {
                        Files.setLastModifiedTime(file.toPath(), FileTime.from(receiveFileInfo.getCreateTime(), TimeUnit.SECONDS));
                        TransferLog.d("ReceiveFileDataTask:callProgress setLastModified: "+receiveFileInfo.getCreateTime());
                    } else if (receiveFileInfo.getLastModifiedTime() > 0) {
                        file.setLastModified(receiveFileInfo.getLastModifiedTime());
                        TransferLog.d("ReceiveFileDataTask:callProgress setLastModified: "+receiveFileInfo.getLastModifiedTime());
                    }
                }
                // Success needs both the section count and the file length to match. The
                // controller is replied to before the listener is notified in both branches.
                if(sectionMatch && fileSizeMatch) {
                    controller.replyFileFinish(receiveFileInfo.getTaskId(), receiveFileInfo.getFileHash(), true);
                    listener.onFinish(copyInfo, fileInfo.getFile(), true);
                } else{
                    TransferLog.d("ReceiveFileDataTask:matchCount != sectionCount: failed.");
                    controller.replyFileFinish(receiveFileInfo.getTaskId(), receiveFileInfo.getFileHash(), false);
                    listener.onFinish(copyInfo, fileInfo.getFile(), false);
                }
                //延迟清除文件块数据库
                client.getFileTransfer().getRunnableScheduler().runDelay(() -> {
                    client.getFileTransfer().getTransferDatabaseManager().clearServerValue(fileInfo.getFileHash());
                },400);
            }else if(callbackProgress > 1 ){
                TransferLog.e("ReceiveFileDataTask:callProgress:progress over 1:"+callbackProgress+",receiveFileInfo:"+receiveFileInfo);
                TransferLog.e("ReceiveFileDataTask:callProgress:sendFileSize:"+receiveFileInfo.getFileSize()+",receiveFileSize:"+fileInfo.getFile().length());
            }
        }
    }

    /**
     * Ignores a null file, as when the header was never parsed. Any recorded section error for the
     * hash short-circuits to a failure reply and an onFinish(false) posted to the scheduler, with
     * no progress report.
     */
    private void callProgress(final FileInfo fileInfo, final double progress, final int sectionCount) throws IOException {
        if (fileInfo == null) {
            return;
        }
        long errorCount = Cache.getCache().getErrorIndexCountForServer(fileInfo.getFileHash());
        if(errorCount > 0){
            TransferLog.e("ReceiveFileDataTask:errorCount:"+errorCount);
            controller.replyFileFinish(receiveFileInfo.getTaskId(), receiveFileInfo.getFileHash(), false);
            BaseOnReceiveClientListener listener = client.getOnReceiveClientListeners().get(fileInfo.getFileHash());
            FileInfo copyInfo = new FileInfo(receiveFileInfo.getTaskId(), receiveFileInfo.getOrgPath(), receiveFileInfo.getSavePath(),
                    receiveFileInfo.getFileName(), receiveFileInfo.getFileSize(), receiveFileInfo.getLastModifiedTime(),
                    receiveFileInfo.getCreateTime(), receiveFileInfo.getFileHash(), receiveFileInfo.isResend());
            if(listener != null){
                client.getFileTransfer().getRunnableScheduler().run(() -> {
                    listener.onFinish(copyInfo, fileInfo.getFile(), false);
                });
            }
            return;
        }
        double callbackProgress = progress + fileInfo.getProgress();
        // A pending update is cancelled only while progress is below 1, so a scheduled completion
        // update is never dropped. The new update waits 100 ms below 1 and 10 ms at 1, so bursts
        // of calls collapse into one.
        if (mRunnable != null && callbackProgress < 1 && client.getFileTransfer().getRunnableScheduler().hasCallbacks(mRunnable)) {
            client.getFileTransfer().getRunnableScheduler().removeCallbacks(mRunnable);
        }
        mRunnable = () -> {
            try {
                doProgressUpdate(fileInfo, progress, sectionCount);
            } catch (IOException e) {
                e.printStackTrace();
            }
        };
        client.getFileTransfer().getRunnableScheduler().runDelay(mRunnable, callbackProgress < 1 ? 100 : 10);
    }

    private synchronized String createSaveFilePath(String savePath) {
        // Ensures a trailing separator: "/a/b" becomes "/a/b/", so the file name can be appended
        // directly.
        String saveFilePath = savePath + (savePath.endsWith(File.separator) ? "" : File.separator);
        File saveFilePathFile = new File(saveFilePath);
        if (!saveFilePathFile.exists()) {
            saveFilePathFile.mkdirs();
        }
        return saveFilePath;
    }

    /**
     * Can be called from another thread. It stops the receive loop and releases resources; the
     * loop then breaks, sees end of stream, or throws.
     */
    public void close() {
        isStart.compareAndSet(true,false);
        socketClose();
    }

    public boolean isStart() {
        return isStart.get();
    }

    /**
     * Each resource is closed in its own try, so one failure does not skip the rest. Each field is
     * nulled, so a second call does nothing.
     */
    private synchronized void socketClose() {
        try {
            if (randomAccessFile != null) {
                randomAccessFile.close();
                randomAccessFile = null;
            }
        } catch (Exception e) {
            if (Constant.DEBUG) {
                e.printStackTrace();
            }
        }
        try {
            if (dataInputStream != null) {
                dataInputStream.close();
                dataInputStream = null;
            }
        } catch (Exception e) {
            if (Constant.DEBUG) {
                e.printStackTrace();
            }
        }

        try {
            if (socket != null) {
                ZLog.d("ReceiveFileDataTask"," socketClose:"+socket);
                int number = ReceiveLockUtil.onSocketClose();
                ZLog.d("ReceiveFileDataTask"," socketClose counter:"+number);
                socket.close();
                socket = null;
                // Wakes threads waiting on the shared lock after the connection counter has been
                // lowered.
                synchronized (ReceiveLockUtil.mLock) {
                    ReceiveLockUtil.mLock.notifyAll();
                }
            }else{
                ZLog.d("ReceiveFileDataTask"," socketClose:socket is null.");
            }
        } catch (Exception e) {
            if (Constant.DEBUG) {
                e.printStackTrace();
            }
        }
    }
}
