/*
 * Sends command messages to the server over the shared socket and retries failed writes. Each
 * public send method opens the output stream if needed, then posts a task to SocketWriteScheduler;
 * heartbeat and auth are posted as priority. The task serializes the request, appends "###",
 * encodes it as UTF-8 and calls checkStreamAndWriteData. That method writes a length prefix and
 * the body, then reports success, interruption or final closing to SendCommandClientHandle. The
 * stream, the retry count and the pending retry task are state shared by the scheduler tasks and
 * close().
 */
package com.syteza.clone.baselib.transfer.client.command.send;

import com.syteza.clone.baselib.transfer.BaseRunnableWithName;
import com.syteza.clone.baselib.transfer.Constant;
import com.syteza.clone.baselib.transfer.PacketUtil;
import com.syteza.clone.baselib.transfer.SocketWriteScheduler;
import com.syteza.clone.baselib.transfer.client.TransferClient;
import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.pojo.AuthRequest;
import com.syteza.clone.baselib.transfer.pojo.ContinueRequest;
import com.syteza.clone.baselib.transfer.pojo.HeartBeatRequest;
import com.syteza.clone.baselib.transfer.pojo.SendFileRequest;
import com.syteza.clone.baselib.transfer.utils.TransferLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SendCommandSocketWrite {

    private final TransferClient client;

    private final Socket socket;

    private final SendCommandClientHandle handle;

    /**
     * Volatile so that a null set by a failed write or close() is seen by the next write; null
     * means the next write must reopen it through connection().
     */
    private volatile DataOutputStream stream;

    /**
     * The single pending retry; a new failure cancels it before posting another, so at most one
     * retry from this object is queued at a time.
     */
    Runnable reConnectRunnable;

    private static final int MAX_TRY_COUNT = 5;

    /**
     * Counts failed writes since the last close(); a successful write does not reset it, so
     * failures spread over a connection's life add up toward MAX_TRY_COUNT.
     */
    private int mTryCount = 0;

    public SendCommandSocketWrite(TransferClient client, Socket socket, SendCommandClientHandle handle) {
        this.client = client;
        this.socket = socket;
        this.handle = handle;
    }

    /**
     * Socket.isConnected() stays true after the socket is closed, so a closed socket shows up here
     * as a write failure, not as a missing connection.
     */
    private Boolean isConnection() {
        return socket != null && socket.isConnected();
    }

    /**
     * Synchronized so that two callers that both see a null stream do not each wrap the socket's
     * output stream.
     */
    private synchronized void connection() {
        try {
            if (isConnection() && stream == null) {
                stream = new DataOutputStream(socket.getOutputStream());
            }
        } catch (IOException e) {
            if (Constant.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Frames data as a length prefix followed by the bytes and flushes, the same framing
     * SendCommandSocketRead parses. On a missing stream or IOException it schedules itself again
     * after 3000 ms with the same bytes. For example, the first failure sets mTryCount to 1 and
     * calls streamInterrupted(), failures two to five only reschedule, and the sixth, with
     * mTryCount already 5, calls close(). That gives one attempt plus five retries over about 15
     * seconds.
     */
    private void checkStreamAndWriteData(byte[] data) {
        if (stream == null) {
            TransferLog.e("SendCommandSocketWrite:checkAndWrite:stream is null.");
            connection();
        }
        boolean isWriteException = false;
        if (!isConnection() || stream == null) {
            isWriteException = true;
        } else {
            try {
                TransferLog.d("SendCommandSocketWrite:data.length:" + data.length);
                stream.write(PacketUtil.intToByte(data.length));
                stream.write(data);
                stream.flush();
            } catch (IOException e) {
                if (Constant.DEBUG) {
                    e.printStackTrace();
                }
                isWriteException = true;
            }
        }
        if (isWriteException) {
            if (mTryCount < MAX_TRY_COUNT) {
                mTryCount++;
                if (reConnectRunnable != null){
                    SocketWriteScheduler.getInstance().removeCallback(reConnectRunnable);
                }
                reConnectRunnable = () -> checkStreamAndWriteData(data);
                // Clearing the stream makes the retry call connection() and wrap the socket's
                // output stream again; the socket itself is not reopened.
                stream = null;
                if (mTryCount==1){
                    handle.streamInterrupted();
                }
                SocketWriteScheduler.getInstance().postDelay(reConnectRunnable, 3 * 1000L);
                TransferLog.d("SendCommandSocketWrite:checkAndWrite:stream:go to retry");
            } else {
                close();
                TransferLog.d("SendCommandSocketWrite:checkAndWrite:stream:go to close");
            }
        }else{
            // Called after every successful write, not only after a recovery.
            handle.streamConnectted();
        }
    }

    public void sendFileInfoMessage(FileInfo sendFileInfo) {
        connection();
        // If the socket is not connected or the stream cannot be opened at call time, the message
        // is dropped with no retry and no callback; the other send methods behave the same way.
        if (isConnection() && stream != null) {
            SocketWriteScheduler.getInstance().post(new BaseRunnableWithName("sendFileInfoMessage") {
                @Override
                public void run() {
                    super.run();
                    SendFileRequest request = new SendFileRequest(sendFileInfo, Constant.COMMAND_PORT);
                    String json = request.toString() + "###";
                    byte[] data = json.getBytes(StandardCharsets.UTF_8);
                    checkStreamAndWriteData(data);
                }
            });
        }
    }

    public void sendCustomCommand(String command) {
        connection();
        if (isConnection() && stream != null) {
            SocketWriteScheduler.getInstance().post(new BaseRunnableWithName("sendCustomCommand") {
                @Override
                public void run() {
                    super.run();
                    // The caller's string is sent verbatim plus the marker, with no serialization
                    // step.
                    String json = command + "###";
                    byte[] data = json.getBytes(StandardCharsets.UTF_8);
                    checkStreamAndWriteData(data);
                }
            });
        }
    }

    /**
     * Posted with postPriority, as in sendAuthCommand, while file and custom messages use post.
     */
    public void sendHeartbeatCommand(HeartBeatRequest request) {
        connection();
        if (isConnection() && stream != null) {
            SocketWriteScheduler.getInstance().postPriority(new BaseRunnableWithName("sendHeartbeatCommand") {
                @Override
                public void run() {
                    super.run();
                    String json = request.toString() + "###";
                    byte[] data = json.getBytes(StandardCharsets.UTF_8);
                    checkStreamAndWriteData(data);
                }
            });
        }
    }

    public void sendAuthCommand(AuthRequest request) {
        connection();
        if (isConnection() && stream != null) {
            SocketWriteScheduler.getInstance().postPriority(new BaseRunnableWithName("sendAuthCommand") {
                @Override
                public void run() {
                    super.run();
                    String json = request.toString() + "###";
                    byte[] data = json.getBytes(StandardCharsets.UTF_8);
                    checkStreamAndWriteData(data);
                }
            });
        }
    }

    public void sendContinueMessage(FileInfo sendFileInfo) {
        connection();
        if (isConnection() && stream != null) {
            SocketWriteScheduler.getInstance().post(new BaseRunnableWithName("sendContinueMessage") {
                @Override
                public void run() {
                    super.run();
                    ContinueRequest request = new ContinueRequest(sendFileInfo);
                    String json = request.toString() + "###";
                    byte[] data = json.getBytes(StandardCharsets.UTF_8);
                    checkStreamAndWriteData(data);
                }
            });
        }
    }

    /**
     * Closes only the stream. Unlike close(), it leaves mTryCount and any pending retry in place
     * and does not call streamClose(), so a queued retry can reopen the stream.
     */
    public void closeStream() {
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
    }

    /**
     * Resets the retry count and cancels a pending retry before closing, so the next failure
     * starts a fresh cycle of five retries; streamClose() is called whether or not closing threw.
     */
    public void close() {
        TransferLog.d("SendCommandSocketWrite:close:mTryCount:"+mTryCount);
        mTryCount = 0;
        if (reConnectRunnable != null){
            SocketWriteScheduler.getInstance().removeCallback(reConnectRunnable);
        }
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
