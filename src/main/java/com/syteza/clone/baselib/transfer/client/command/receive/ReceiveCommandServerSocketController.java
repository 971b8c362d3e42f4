/*
 * Listens for incoming command connections on a fixed port and passes each accepted socket to the
 * file transfer. The constructor binds the server socket, so a failed bind surfaces as an
 * IOException, and then starts the accept loop on the transfer's command pool. The loop ends when
 * close() clears mRunning and closes the server, or on any IOException, which is reported to the
 * server socket error listeners.
 */
package com.syteza.clone.baselib.transfer.client.command.receive;

import com.syteza.clone.baselib.transfer.BaseOnServerSocketErrorListener;
import com.syteza.clone.baselib.transfer.Constant;
import com.syteza.clone.baselib.transfer.FileTransfer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * 指令端口开启控制器
 * 开启 close
 */
public class ReceiveCommandServerSocketController {

    private final FileTransfer transfer;
    private final ServerSocket server;
    /**
     * Volatile because close() writes it on one thread while the accept loop reads it on a pool
     * thread.
     */
    private volatile boolean mRunning = true;

    public ReceiveCommandServerSocketController(FileTransfer transfer) throws IOException {
        this.transfer = transfer;
        server = new ServerSocket(Constant.COMMAND_PORT.intValue());
        mRunning = true;
        run();
    }

    private void run() {
        transfer.commandPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    while (mRunning) {
                        Socket socket = server.accept();
                        // The read timeout is the heartbeat interval plus 30,000 ms, so reads on
                        // the socket fail when nothing arrives for longer than that.
                        socket.setSoTimeout((int) (Constant.HEART_BEAT_TIME_INTERNAL + 30 * 1000L));
                        transfer.clientSetReceiveCommandSocket(socket);
                    }
                } catch (IOException e) {
                    if (Constant.DEBUG) {
                        e.printStackTrace();
                    }

                    // close() clears the flag before closing the server, so the exception that
                    // ends the blocked accept() is not reported as an error.
                    if (mRunning) {
                        onError(e);
                    }
                }
            }
        });
    }

    private void onError(IOException e) {
        List<BaseOnServerSocketErrorListener> listenerList = transfer.getOnServerSocketErrorListeners();
        if (listenerList != null) {
            for (BaseOnServerSocketErrorListener listener : listenerList) {
                listener.onCommandSocketServerError(e);
            }
        }
    }

    public void close() {
        mRunning = false;
        try {
            server.close();
        } catch (IOException e) {
            if (Constant.DEBUG) {
                e.printStackTrace();
            }
        }
    }

}
