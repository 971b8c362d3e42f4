/*
 * Writes replies on the receive side's command socket, using the same frame layout the reader
 * expects: a 4-byte length, then a UTF-8 body ending in "###". Each public method builds its
 * output stream on the calling thread, returns silently when there is none, and otherwise posts a
 * named task to the shared SocketWriteScheduler. File and section replies are posted in normal
 * order, while raw and custom responses use postPriority. The writing itself happens in
 * checkStreamAndWriteData, which closes the writer and notifies the handle on any failure.
 */
package com.syteza.clone.baselib.transfer.client.command.receive;

import com.syteza.clone.baselib.transfer.BaseRunnableWithName;
import com.syteza.clone.baselib.transfer.Constant;
import com.syteza.clone.baselib.transfer.PacketUtil;
import com.syteza.clone.baselib.transfer.SocketWriteScheduler;
import com.syteza.clone.baselib.transfer.client.TransferClient;
import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.file.FileSectionInfo;
import com.syteza.clone.baselib.transfer.pojo.AcceptResponse;
import com.syteza.clone.baselib.transfer.pojo.FileFinishResponse;
import com.syteza.clone.baselib.transfer.pojo.FileSectionFinishResponse;
import com.syteza.clone.baselib.transfer.pojo.FileSectionResponse;
import com.syteza.clone.baselib.transfer.pojo.base.BaseCustomResponse;
import com.syteza.clone.baselib.transfer.utils.TransferLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * 接手指令socket的回写类。
 *
 */
public class ReceiveCommandSocketWrite {

    private final TransferClient client;
    private final Socket socket;
    private final ReceiveCommandClientHandle handle;
    /**
     * Created lazily by connection() and set to null by close(); a later write attempt recreates
     * it from the socket.
     */
    private DataOutputStream stream;

    public ReceiveCommandSocketWrite(TransferClient client, Socket socket, ReceiveCommandClientHandle handle) {
        this.client = client;
        this.socket = socket;
        this.handle = handle;
    }

    /**
     * Socket.isConnected() stays true after the socket is closed, so a closed socket only shows up
     * as an IOException during the write.
     */
    private Boolean isConnection() {
        return socket != null && socket.isConnected();
    }

    private void connection() {
        try {
            if (isConnection() && stream == null) {
                stream = new DataOutputStream(socket.getOutputStream());
            }
        } catch (IOException e) {
            if (Constant.DEBUG) {
                e.printStackTrace();
            }
            close();
        }
    }

    /**
     * Runs on the scheduler thread, after close() may already have cleared the stream, so it tries
     * to reconnect once before giving up.
     */
    private void checkStreamAndWriteData(byte[] data) {
        if (stream == null) {
            TransferLog.e("ReceiveCommandSocketWrite:checkAndWrite:stream is null.");
            connection();
        }
        // Reads the field once, so the null check and the writes below use the same stream even if
        // close() clears the field in between.
        DataOutputStream out = stream;
        if (isConnection() && out != null) {
            try {
                TransferLog.d("ReceiveCommandSocketWrite:data.length:" + data.length);
                // The length counts UTF-8 bytes including the 3-byte "###". For example, a 20-byte
                // JSON body gives a header of 23, followed by 23 body bytes.
                out.write(PacketUtil.intToByte(data.length));
                out.write(data);
                out.flush();
            } catch (IOException e) {
                if (Constant.DEBUG) {
                    e.printStackTrace();
                }
                // A failed write closes the stream, so the next call to any public method rebuilds
                // it through connection().
                close();
            }
        } else {
            TransferLog.e("ReceiveCommandSocketWrite:checkAndWrite:reconnect not success.");
            close();
        }
    }

    /**
     * 接收是否同意的文件指令。
     *
     * @param taskId 任务Id。
     * @param accept 是否同意。
     */
    public void receiveAcceptOrReject(Integer taskId, String fileHash, Boolean accept) {
        // The stream check runs on the caller's thread, so nothing is queued when the socket
        // cannot supply an output stream.
        connection();
        // 只写线程。
        if (!isConnection() || stream == null) {
            return;
        }
        SocketWriteScheduler.getInstance().post(new BaseRunnableWithName("receiveAcceptOrReject") {
            @Override
            public void run() {
                super.run();
                // The frame body is the response object's string form, and it carries
                // Constant.SEND_FILE_PORT alongside the task, hash and accept flag.
                String content = new AcceptResponse(taskId, fileHash, accept, Constant.SEND_FILE_PORT) + "###";
                byte[] orcByteArray = content.getBytes(StandardCharsets.UTF_8);
                checkStreamAndWriteData(orcByteArray);
            }
        });
    }

    /**
     * 接收文件完成指令。
     *
     * @param taskId   任务Id。
     * @param fileHash 文件的hash值。
     * @param success  传输是否成功。
     */
    public void receiveFileFinish(Integer taskId, String fileHash, Boolean success) {
        connection();
        // 只写线程。
        if (!isConnection() || stream == null) {
            return;
        }
        SocketWriteScheduler.getInstance().post(new BaseRunnableWithName("receiveFileFinish") {
            @Override
            public void run() {
                super.run();
                // Reports the whole-file result keyed by task id and file hash.
                String content = new FileFinishResponse(taskId, fileHash, success) + "###";
                byte[] orcByteArray = content.getBytes(StandardCharsets.UTF_8);
                checkStreamAndWriteData(orcByteArray);
            }
        });
    }

    /**
     * 返回文件的分段传输指令
     *
     * @param fileHash    文件的hash值。
     * @param sectionInfo 切片文件信息。
     * @param success     传输是否成功。
     */
    public void receiveFileSectionFinish(String fileHash, FileSectionInfo sectionInfo, Boolean success) {
        connection();
        // 只写线程。
        if (!isConnection() || stream == null) {
            return;
        }
        SocketWriteScheduler.getInstance().post(new BaseRunnableWithName("receiveFileSectionFinish") {
            @Override
            public void run() {
                super.run();
                // Reports the result of one section of the file identified by fileHash.
                String content = new FileSectionFinishResponse(fileHash, sectionInfo, success) + "###";
                byte[] orcByteArray = content.getBytes(StandardCharsets.UTF_8);
                checkStreamAndWriteData(orcByteArray);
            }
        });
    }

    /**
     * 发送继续接收指令。
     *
     * @param receiveFileInfo 文件传输状态信息。
     */
    public void sendFileReceiveInfo(FileInfo receiveFileInfo) {
        connection();
        // 只写线程。
        if (!isConnection() || stream == null) {
            return;
        }
        SocketWriteScheduler.getInstance().post(new BaseRunnableWithName("sendFileReceiveInfo") {
            @Override
            public void run() {
                super.run();
                // Sends the receiver's current FileInfo state back as a FileSectionResponse.
                String content = new FileSectionResponse(receiveFileInfo) + "###";
                byte[] orcByteArray = content.getBytes(StandardCharsets.UTF_8);
                checkStreamAndWriteData(orcByteArray);
            }
        });
    }

    /**
     * 回复服务端交过来的指令。
     *
     * @param response 服务端指定回复的指令。
     */
    public void writeResponse(String response) {
        connection();
        // 只写线程。
        if (!isConnection() || stream == null) {
            return;
        }
        // postPriority is used here instead of post, so this reply can be sent ahead of file
        // replies that are already queued.
        SocketWriteScheduler.getInstance().postPriority(new BaseRunnableWithName("writeResponse") {
            @Override
            public void run() {
                super.run();
                byte[] orcByteArray = (response + "###").getBytes(StandardCharsets.UTF_8);
                checkStreamAndWriteData(orcByteArray);
            }
        });
    }

    /**
     * 回复服务端交过来的指令。
     *
     * @param response 服务端指定回复的指令。
     */
    public void writeCustomResponse(String tag, String response) {
        connection();
        // 只写线程。
        if (!isConnection() || stream == null) {
            return;
        }
        SocketWriteScheduler.getInstance().postPriority(new BaseRunnableWithName("writeCustomResponse") {
            @Override
            public void run() {
                super.run();
                // Wraps the caller's tag and text in a BaseCustomResponse before framing.
                byte[] orcByteArray = (new BaseCustomResponse(tag, response) + "###").getBytes(StandardCharsets.UTF_8);
                checkStreamAndWriteData(orcByteArray);
            }
        });
    }

    /**
     * This close has no closed flag, so every call, including repeated ones, invokes
     * handle.streamClose().
     */
    public void close() {
        try {
            if (stream != null) {
                stream.close();
            }
            stream = null;
        } catch (IOException e) {
            if (Constant.DEBUG) {
                e.printStackTrace();
            }
        }
        handle.streamClose();
    }
}
