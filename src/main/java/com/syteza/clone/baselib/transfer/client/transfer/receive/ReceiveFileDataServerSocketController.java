/*
 * Listens on the fixed send-file port and hands each accepted data connection to the FileTransfer.
 * The constructor opens the server socket and at once submits the accept loop to the transfer's
 * send-file pool, so a bind failure surfaces as the constructor's IOException. Before each accept,
 * the loop holds back while the shared receive task count is above MAX_RUNNING_TASK. close()
 * clears the running flag before it closes the socket, so the accept failure that follows is not
 * reported as an error.
 */
package com.syteza.clone.baselib.transfer.client.transfer.receive;

import com.syteza.clone.baselib.transfer.BaseOnServerSocketErrorListener;
import com.syteza.clone.baselib.transfer.Constant;
import com.syteza.clone.baselib.transfer.FileTransfer;
import com.syteza.clone.baselib.transfer.client.transfer.ReceiveLockUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * 接收文件数据连接的服务端Socket
 *
 */

public class ReceiveFileDataServerSocketController {

    private final FileTransfer transfer;
    private final ServerSocket server;
    /**
     * volatile because close() writes it on the caller's thread while the pool thread reads it.
     */
    private volatile boolean mRunning = true;

    public ReceiveFileDataServerSocketController(FileTransfer transfer) throws IOException {
        this.transfer = transfer;
        server = new ServerSocket(Constant.SEND_FILE_PORT);
        mRunning = true;
        run();
    }

    private void run() {
        transfer.sendFilePool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    while (mRunning) {
                        synchronized (ReceiveLockUtil.mLock) {
                            // Because each wait times out after 3 seconds, the count is rechecked
                            // at least that often; an interrupt is printed and the check simply
                            // repeats.
                            while (ReceiveLockUtil.getTaskCount() > ReceiveLockUtil.MAX_RUNNING_TASK) {
                                try {
                                    ReceiveLockUtil.mLock.wait(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Blocks until a sender connects. close() unblocks it by closing the
                        // server, which throws here; a normal close notifies no listener.
                        Socket socket = server.accept();
                        transfer.clientSetReceiveFileDataSocket(socket);
                    }
                } catch (IOException e) {
                    if (Constant.DEBUG) e.printStackTrace();
                    if (mRunning) {
                        onError(e);
                    }
                }
            }
        });
    }

    /**
     * Passes the failure to each registered server-socket error listener; a null list means nobody
     * is notified.
     */
    private void onError(final IOException e) {
        List<BaseOnServerSocketErrorListener> onServerSocketErrorListeners = transfer.getOnServerSocketErrorListeners();
        if (onServerSocketErrorListeners != null) {
            for (BaseOnServerSocketErrorListener baseOnServerSocketErrorListener : onServerSocketErrorListeners) {
                baseOnServerSocketErrorListener.onFileSocketServerError(e);
            }
        }
    }

    public void close() {
        mRunning = false;
        try {
            server.close();
        } catch (IOException e) {
            if (Constant.DEBUG) e.printStackTrace();
        }
    }

}
