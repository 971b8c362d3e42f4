/*
 * Tracks the receive tasks of one client. Each incoming data socket becomes a task run on the
 * transfer's file pool, and tasks look up announced files and report section and file results
 * through this controller. The controller reports STARTED when a task joins an empty list and
 * STOPPED when the list empties. Results go to the file handle, and state changes go to the state
 * handle.
 */
package com.syteza.clone.baselib.transfer.client.transfer.receive;

import com.syteza.clone.baselib.transfer.client.TransferClient;
import com.syteza.clone.baselib.transfer.client.transfer.TransferState;
import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.file.FileSectionInfo;
import com.syteza.clone.baselib.transfer.pojo.TransferInfo;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs one ReceiveFileDataTask per incoming data socket of a client and passes the tasks' results
 * on to it.
 */
public class ReceiveFileDataController {
    private final TransferClient client;
    private final ReceiveFileHandle fileHandle;
    private final ReceiveClientStateHandle stateHandle;
    private final List<ReceiveFileDataTask> tasks = new CopyOnWriteArrayList<>();

    public ReceiveFileDataController(TransferClient client, ReceiveFileHandle fileHandle,
                                     ReceiveClientStateHandle stateHandle) {
        this.client = client;
        this.fileHandle = fileHandle;
        this.stateHandle = stateHandle;
    }

    public void addTask(Socket socket) {
        ReceiveFileDataTask task = new ReceiveFileDataTask(client, socket, this);
        // STARTED is sent only when no task is tracked, so another socket arriving during a
        // transfer does not repeat it; it is sent before the new task is queued.
        if (tasks.isEmpty()) {
            stateHandle.receiveClientStateChange(TransferState.STARTED);
        }
        tasks.add(task);
        client.getFileTransfer().sendFilePool().execute(task);
    }

    /**
     * The file the sender announced under this hash.
     */
    public FileInfo verificationStart(String fileHash) {
        return client.getReceiveFileInfo(fileHash);
    }

    public void replyFileFinish(int taskId, String fileHash, boolean success) {
        fileHandle.handleFileReceiveResult(taskId, fileHash, success);
    }

    public void replyFileSectionFinish(String fileHash, TransferInfo info, boolean success) {
        // The task's start, end and finish indexes are copied into a new FileSectionInfo for the
        // handle.
        fileHandle.handleFileSectionReceiveResult(fileHash,
                new FileSectionInfo(info.getStartIndex(), info.getEndIndex(), info.getFinishIndex()), success);
    }

    /**
     * Drops the tasks that have ended; once none runs, receiving has stopped.
     */
    public void checkAllClose() {
        // A task counts as ended once isStart() is false; tasks still running stay in the list.
        tasks.removeIf(task -> !task.isStart());
        if (tasks.isEmpty()) {
            stateHandle.receiveClientStateChange(TransferState.STOPPED);
        }
    }

    public void close() {
        for (ReceiveFileDataTask task : tasks) {
            task.close();
        }
        tasks.clear();
        // STOPPED is reported even when no task was running.
        stateHandle.receiveClientStateChange(TransferState.STOPPED);
    }
}
