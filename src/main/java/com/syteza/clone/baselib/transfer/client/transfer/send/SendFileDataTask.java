/*
 * Sends one file section over its own socket. run() connects if needed and writes a UTF header
 * built from the save path, file hash, a section hash from SHA256Util and the section info. It
 * then streams the bytes from the section's finish index through its inclusive end index. Progress
 * is written back into the section's finish index and reported through callProgress, which runs
 * the listener calls on the client's scheduler. close() can be called from another thread; it
 * stops the loop and releases the socket, stream and file.
 */
package com.syteza.clone.baselib.transfer.client.transfer.send;

import android.util.Log;

import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.Constant;
import com.syteza.clone.baselib.transfer.client.TransferClient;
import com.syteza.clone.baselib.transfer.client.command.send.BaseOnSendClientListener;
import com.syteza.clone.baselib.transfer.client.transfer.ReceiveLockUtil;
import com.syteza.clone.baselib.transfer.client.transfer.TransferState;
import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.file.FileSectionInfo;
import com.syteza.clone.baselib.transfer.pojo.TransferInfo;
import com.syteza.clone.baselib.transfer.utils.SHA256Util;
import com.syteza.clone.baselib.transfer.utils.TransferLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Task to send file
 *
 */

public class SendFileDataTask implements Runnable {

    private final TransferClient client;
    private final SendFileDataController sendFileDataController;
    private final FileInfo fileInfo;
    private final FileSectionInfo sectionInfo;
    /**
     * Progress already done before this task; it is added to the file's own progress when
     * reporting.
     */
    private final double doneProgress;
    private final String hostAddress;
    private final Integer port;
    private Socket socket;
    /**
     * Cleared by close(); the send loop checks it before each chunk.
     */
    private AtomicBoolean isStart;
    private DataOutputStream dataOutputStream;
    private RandomAccessFile randomAccessFile;

    public SendFileDataTask(TransferClient client,
                            FileInfo fileInfo,
                            FileSectionInfo sectionInfo, double doneProgress,
                            String hostAddress,
                            Integer port, SendFileDataController sendFileDataController) {
        this.doneProgress = doneProgress;
        if (doneProgress != 0d) {
            TransferLog.d("SendFileDataTask:doneProgress:" + doneProgress + ",fileHash:" + fileInfo.getFileHash());
        }
        this.client = client;
        this.fileInfo = fileInfo;
        this.sectionInfo = sectionInfo;
        this.hostAddress = hostAddress;
        this.port = port;
        this.sendFileDataController = sendFileDataController;
        this.isStart = new AtomicBoolean(true);
    }

    /**
     * Opens the socket, output stream and a read-only file handle in that order; any failure
     * releases whatever was opened and reports the file as failed. The send socket counter rises
     * right after the socket opens and falls in socketClose().
     */
    private void connection() {
        try {
            socket = new Socket(hostAddress, port);
            ZLog.d("SendFileDataTask", " connection counter:" + ReceiveLockUtil.onSendSocketCreated());
            ZLog.d("SendFileDataTask", " connection socket:" + socket + ", for:" + sectionInfo);
            dataOutputStream = new DataOutputStream(socket.getOutputStream());
            randomAccessFile = new RandomAccessFile(fileInfo.getFile(), "r");
        } catch (IOException e) {
            e.printStackTrace();
            socketClose();
            callProgress(fileInfo, false);
        }
    }

    private Boolean isConnection() {
        // Reads the field once, so a concurrent socketClose() cannot null it between the check and
        // the call.
        Socket socket = this.socket;
        return socket != null && socket.isConnected();
    }

    private Boolean isNotConnection() {
        Socket socket = this.socket;
        return socket == null || !socket.isConnected();
    }

    @Override
    public void run() {
        if (isNotConnection()) {
            connection();
        }
        if (isConnection()) {
            int readData = 0;
            boolean isFinished = true;
            try {
                // The hash covers the range from the current finish index, so a resumed section is
                // hashed only over the part still to send.
                String hashCode = SHA256Util.sha256HashCodeForSection(fileInfo.getFile(), sectionInfo.getFinishIndex(), sectionInfo.getEndIndex());
                TransferLog.d("send section MD5:" + hashCode);
                TransferInfo info = new TransferInfo(fileInfo.getSavePath(),
                        fileInfo.getFileHash(), hashCode, sectionInfo);
                // The header is written and flushed before any file bytes are sent.
                dataOutputStream.writeUTF(info.toString());
                dataOutputStream.flush();
                TransferLog.d("send section:" + info);
                randomAccessFile.seek(sectionInfo.getFinishIndex());
                long sentIndex = sectionInfo.getFinishIndex();
                byte[] dataBuffer = new byte[32768];
                long lastTime = System.currentTimeMillis();
                while (isStart.get()) {
                    // Reads a full 32768-byte chunk only while its last byte still lies before
                    // endIndex; otherwise the remaining bytes, endIndex included, go in one
                    // buffer. Example: with finish 0 and end 99999, full chunks start at 0, 32768
                    // and 65536; at 98304 the test 131071 < 99999 fails, so the last buffer is
                    // 99999 - 98304 + 1 = 1696 bytes, 100000 in all.
                    if (randomAccessFile.getFilePointer() + 32768 - 1 < sectionInfo.getEndIndex()) {
                        int read = randomAccessFile.read(dataBuffer);
                        if (read != -1) {
                            dataOutputStream.write(dataBuffer, 0, read);
                            sentIndex += read;
                            if (AppUtils.DEBUG_WJL) readData += 32768;
                            // The finish index and the listener are updated at most once per
                            // SEND_FILE_UPDATE_FREQUENCY milliseconds.
                            if (System.currentTimeMillis() - lastTime >= Constant.SEND_FILE_UPDATE_FREQUENCY) {
                                sectionInfo.setFinishIndex(randomAccessFile.getFilePointer());
                                lastTime = System.currentTimeMillis();
                                callProgress(fileInfo);
                            }
                        } else {
                            // A read of -1 before the section end means the file is shorter than
                            // the section, which is handled as a failure.
                            throw new IOException("Source file ended before section end");
                        }
                    } else {
                        dataBuffer = new byte[(int) (sectionInfo.getEndIndex() - randomAccessFile.getFilePointer() + 1)];
                        if (randomAccessFile.read(dataBuffer) != -1) {
                            dataOutputStream.write(dataBuffer);
                            if (AppUtils.DEBUG_WJL) readData += dataBuffer.length;
                            dataOutputStream.flush();
                            sectionInfo.setFinishIndex(randomAccessFile.getFilePointer());
                            callProgress(fileInfo);
                        }
                        // Returning still runs the finally block, which closes the connection and
                        // reports success a second time.
                        return;
                    }
                }
                // Reached only after close() stopped the loop; sentIndex records the point reached
                // as the new finish index.
                if (!isStart.get()) {
                    sectionInfo.setFinishIndex(sentIndex);
                    callProgress(fileInfo);
                }
            } catch (Exception e) {
                // Any failure marks the section unfinished and reports STOPPED to the controller's
                // state handler.
                isFinished = false;
                if (Constant.DEBUG) e.printStackTrace();
                if (AppUtils.DEBUG_WJL) {
                    Log.d("Devprobe", "The sending Exception " + e.getLocalizedMessage());
                    readData = 0;
                }
                sendFileDataController.getSendClientStateHandle().sendClientStateChange(TransferState.STOPPED);
            } finally {
                if (AppUtils.DEBUG_WJL) AppUtils.addProducedOf(readData);
                socketClose();
                callProgress(fileInfo, isFinished);
            }
        }
    }

    /**
     * 调用进度回调
     *
     * @param fileInfo 文件信息
     */
    private void callProgress(final FileInfo fileInfo) {
        callProgress(fileInfo, true);
    }

    /**
     * 调用进度回调
     *
     * @param fileInfo 文件信息
     * @param success  文件传输是否成功
     */
    private void callProgress(final FileInfo fileInfo, final boolean success) {
        // Runs on the client's RunnableScheduler and does nothing if there is no listener map or
        // no listener for this file hash. Example: doneProgress 0.4 plus file progress 0.3 gives
        // 0.7, so onProgress is called, plus onFinish(false) on failure; a sum of 1 or more calls
        // only onFinish with the success flag.
        client.getFileTransfer().getRunnableScheduler().run(new Runnable() {
            @Override
            public void run() {
                if (client.getOnSendClientListener() != null) {
                    BaseOnSendClientListener baseOnSendClientListener = client.getOnSendClientListener().get(fileInfo.getFileHash());
                    if (baseOnSendClientListener != null) {
                        double progress = doneProgress + fileInfo.getProgress();
                        if (progress < 1) {
                            baseOnSendClientListener.onProgress(fileInfo,
                                    progress);
                            if (!success)
                                baseOnSendClientListener.onFinish(fileInfo.getTaskId(),
                                        fileInfo.getFileHash(), false);
                        } else {
                            baseOnSendClientListener.onFinish(fileInfo.getTaskId(),
                                    fileInfo.getFileHash(), success);
                        }
                    }
                }
            }
        });
    }

    public void close() {
        // Only the first call flips the flag; socketClose() skips fields that are already null, so
        // repeated calls do nothing more.
        isStart.compareAndSet(true, false);
        socketClose();
    }

    /**
     * Each resource is set to null only after it closes without error, and the send socket counter
     * drops only when the socket closes.
     */
    private void socketClose() {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
                randomAccessFile = null;
            } catch (Exception e) {
                if (Constant.DEBUG) e.printStackTrace();
            }
        }
        if (dataOutputStream != null) {
            try {
                dataOutputStream.close();
                dataOutputStream = null;
            } catch (Exception e) {
                if (Constant.DEBUG) e.printStackTrace();
            }
        }
        if (socket != null) {
            try {
                ZLog.d("SendFileDataTask", " socketClose:" + socket);
                socket.close();
                socket = null;
                ZLog.d("SendFileDataTask", " socketClose counter:" + ReceiveLockUtil.onSendSocketClose());
            } catch (Exception e) {
                if (Constant.DEBUG) e.printStackTrace();
            }
        }
    }

}
