/*
 * Keeps one TransferClient per remote host address, plus the listener lists, the shared thread
 * pools, a main-thread scheduler and the database manager that those clients work with. Incoming
 * command and file-data sockets are matched to clients by the socket's remote host address, and
 * outgoing clients are looked up or created the same way. initSocketServer builds the two
 * receiving controllers and gives each of them this instance. The pools are static, so every
 * FileTransfer instance shares them. shutdown stops and detaches the clients, empties the lists,
 * closes the controllers and shuts the pools down.
 */
package com.syteza.clone.baselib.transfer;

import android.content.Context;
import android.os.Looper;

import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.thread.ZuiCloneThreadFactory;
import com.syteza.clone.baselib.transfer.client.TransferClient;
import com.syteza.clone.baselib.transfer.client.command.receive.ReceiveCommandServerSocketController;
import com.syteza.clone.baselib.transfer.client.transfer.ReceiveLockUtil;
import com.syteza.clone.baselib.transfer.client.transfer.receive.ReceiveFileDataServerSocketController;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.baselib.transfer.utils.TransferLog;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileTransfer {
    /**
     * Static and volatile so double-checked locking works across threads; shutdown shuts each pool
     * down and sets it to null, so the next accessor call builds a fresh pool.
     */
    private static volatile ExecutorService commandPoolInstance;
    private static volatile ExecutorService workingCommandPoolInstance;
    private static volatile ExecutorService heartBeatInstance;
    private static volatile ExecutorService sendFilePoolInstance;
    /**
     * Copy-on-write lists let loops run on a snapshot while other threads add or remove entries.
     * Writes to clients are still made under the FileTransfer.class lock so that each lookup and
     * its following add happen as one step.
     */
    private final List<TransferClient> clients = new CopyOnWriteArrayList<>();
    private final List<BaseOnClientListener> onClientListeners = new CopyOnWriteArrayList<>();
    private final List<BaseOnServerListener> onServerListeners = new CopyOnWriteArrayList<>();
    private final List<BaseOnServerSocketErrorListener> onServerSocketErrorListeners = new CopyOnWriteArrayList<>();

    private final RunnableScheduler runnableScheduler;

    private TransferDatabaseManager mTransferDatabaseManager;
    private ReceiveCommandServerSocketController receiveCommandServerSocketController;
    private ReceiveFileDataServerSocketController receiveFileDataServerSocketController;


    public FileTransfer(Context context, String saveFilePath) {
        Cache.getCache().setSaveFilePath(saveFilePath);
        runnableScheduler = new RunnableScheduler();
        mTransferDatabaseManager = TransferDatabaseManager.getTransferDatabaseManager(context);
    }

    public TransferDatabaseManager getTransferDatabaseManager() {
        return mTransferDatabaseManager;
    }

    /**
     * Each call builds new controllers and replaces the references; shutdown closes only the
     * controllers held in these fields when it runs.
     */
    public void initSocketServer() throws IOException {
        if(AppUtils.DEBUG_WJL){
            AppUtils.initConsumed();
            AppUtils.initProduced();
            ReceiveLockUtil.initTaskCount();
        }
        receiveCommandServerSocketController = new ReceiveCommandServerSocketController(this);
        receiveFileDataServerSocketController = new ReceiveFileDataServerSocketController(this);
    }

    /**
     * Compares thread ids rather than Looper objects and returns a boxed Boolean.
     */
    public Boolean isMainThread() {
        return (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId());
    }

    /**
     * The first null check skips the lock on the common path, and the second one inside the lock
     * stops two racing threads from each building a pool. The lock is FileTransfer.class, the same
     * lock that guards the client list.
     */
    public ExecutorService commandPool() {
        if (commandPoolInstance == null) {
            synchronized (FileTransfer.class) {
                if (commandPoolInstance == null) {
                    commandPoolInstance = Executors.newFixedThreadPool(
                            Constant.COMMAND_TASK_THREAD_MAX_COUNT, new ZuiCloneThreadFactory("command"));
                }
            }
        }
        return commandPoolInstance;
    }

    public ExecutorService workingCommandPool() {
        if (workingCommandPoolInstance == null) {
            synchronized (FileTransfer.class) {
                if (workingCommandPoolInstance == null) {
                    workingCommandPoolInstance = Executors.newFixedThreadPool(Constant.WORKING_COMMAND_TASK_THREAD_MAX_COUNT,
                            new ZuiCloneThreadFactory("workingcommand"));
                }
            }
        }
        return workingCommandPoolInstance;
    }

    public ExecutorService heartBeatPool() {
        if (heartBeatInstance == null) {
            synchronized (FileTransfer.class) {
                if (heartBeatInstance == null) {
                    heartBeatInstance = Executors.newSingleThreadExecutor(new ZuiCloneThreadFactory("heartBeat"));
                }
            }
        }
        return heartBeatInstance;
    }

    /**
     * With FIXED_THREAD_FOR_EACH_FILE_STRATEGY the size is threads per file times the maximum
     * number of files; for example, constants of 2 and 5 give 10 threads. Otherwise
     * SEND_FILE_TASK_THREAD_MAX_COUNT is used directly. The size is fixed once the pool exists,
     * until shutdown clears it.
     */
    public ExecutorService sendFilePool() {

        if (sendFilePoolInstance == null) {
            synchronized (FileTransfer.class) {
                if (sendFilePoolInstance == null) {
                    int sendFileThreadCount;
                    if (Constant.FIXED_THREAD_FOR_EACH_FILE_STRATEGY) {
                        sendFileThreadCount = Constant.SEND_FILE_TASK_THREAD_COUNT *
                                Constant.SEND_FILE_TASK_MAX_COUNT;
                    } else {
                        sendFileThreadCount = Constant.SEND_FILE_TASK_THREAD_MAX_COUNT;
                    }
                    sendFilePoolInstance = Executors.newFixedThreadPool(sendFileThreadCount
                                    , new ZuiCloneThreadFactory("sendFile"));
                    TransferLog.d("sendFilePool:" + sendFileThreadCount);
                }
            }
        }
        return sendFilePoolInstance;
    }


    public RunnableScheduler getRunnableScheduler() {
        return runnableScheduler;
    }

    /**
     * Uses Constant.COMMAND_PORT as the port.
     */
    public TransferClient createOrGetClient(String IPAddress) {
        return createOrGetClient(IPAddress, Constant.COMMAND_PORT);
    }

    /**
     * Matching is by host address alone, so an existing client is returned even when it was
     * created with a different port, and the port argument is then ignored.
     */
    public TransferClient createOrGetClient(String IPAddress, Integer port) {
        synchronized (FileTransfer.class) {
            for (TransferClient client : clients) {
                if (client.getHostAddress().equals(IPAddress)) {
                    return client;
                }
            }
            TransferClient client = new TransferClient(this, IPAddress, port);
            clients.add(client);
            return client;
        }
    }

    /**
     * A command socket from a known host replaces that client's receive command socket. A socket
     * from an unknown host creates a client through the constructor without a port.
     */
    public void clientSetReceiveCommandSocket(Socket socket) {
        synchronized (FileTransfer.class) {
            String IPAddress = socket.getInetAddress().getHostAddress();
            for (TransferClient client : clients) {
                if (client.getHostAddress().equals(IPAddress)) {
                    client.setReceiveCommandSocket(socket);
                    return;
                }
            }
            TransferClient client = new TransferClient(this, IPAddress);
            client.setReceiveCommandSocket(socket);
            clients.add(client);
        }
    }

    /**
     * Unlike command sockets, a data socket from an IP with no client is ignored: no client is
     * created and the socket is closed here.
     */
    public void clientSetReceiveFileDataSocket(Socket socket) {

        synchronized (FileTransfer.class) {
            String IPAddress = socket.getInetAddress().getHostAddress();
            for (TransferClient client : clients) {
                if (client.getHostAddress().equals(IPAddress)) {
                    TransferLog.d("addReceiveFileDataTask:" + socket);
                    client.addReceiveFileDataTask(socket);
                    return;
                }
            }
        }
        // Reached only when no client matched; a matched socket is handed to its client as a
        // receive task, and the method returns before this point. The close runs outside the lock.
        try {
            socket.close();
        } catch (IOException e) {
            if (Constant.DEBUG) e.printStackTrace();
        }
    }

    /**
     * Returns the live list, so clearing or adding through it changes this object's state.
     */
    public List<TransferClient> getClients() {
        return clients;
    }

    /**
     * The contains check uses equals, so registering the same listener twice keeps one entry; the
     * other add methods below follow the same rule.
     */
    public void addOnClientListeners(BaseOnClientListener onClientListener) {
        if (!onClientListeners.contains(onClientListener)) {
            onClientListeners.add(onClientListener);
        }
    }

    /**
     * Logs whether anything was removed and how many listeners remain.
     */
    public void removeClientListener(BaseOnClientListener onClientListener) {
        boolean remove = onClientListeners.remove(onClientListener);
        TransferLog.e("removeClientListener:" + remove + ",onClientListeners.size:" + onClientListeners.size());
    }

    public List<BaseOnClientListener> getOnClientListeners() {
        return onClientListeners;
    }

    public void addOnServerListener(BaseOnServerListener onServerListener) {
        if (!onServerListeners.contains(onServerListener)) {
            onServerListeners.add(onServerListener);
        }
    }

    public List<BaseOnServerListener> getOnServerListeners() {
        return onServerListeners;
    }

    public void removeServerListener(BaseOnServerListener onServerListener) {
        onServerListeners.remove(onServerListener);
    }

    public void addOnServerSocketErrorListener(BaseOnServerSocketErrorListener listener) {
        if (!onServerSocketErrorListeners.contains(listener)) {
            onServerSocketErrorListeners.add(listener);
        }
    }

    public List<BaseOnServerSocketErrorListener> getOnServerSocketErrorListeners() {
        return onServerSocketErrorListeners;
    }

    public void removeOnServerSocketErrorListener(BaseOnServerSocketErrorListener listener) {
        onServerSocketErrorListeners.remove(listener);
    }

    /**
     * Under the lock, each client first drops its send info map and then pauses sending; clients
     * added by other threads wait until the loop ends.
     */
    public void stopSend() {
        TransferLog.d("stopSend.");
        synchronized (FileTransfer.class) {
            for (TransferClient client : getClients()) {
                client.clearSendFileInfoMap();
                client.pauseSend();
            }
        }
    }

    /**
     * Only pauses receiving; client state and listeners are kept, unlike shutdown.
     */
    public void stopReceive() {
        TransferLog.d("stopReceive.");
        synchronized (FileTransfer.class) {
            for (TransferClient client : getClients()) {
               client.pauseReceive();
            }
        }
    }

    /**
     * The teardown runs in this order: clients are paused and closed and their listeners are
     * cleared under the lock, the connection-listener cleanup is scheduled, then the token, the
     * client list, the database, the listener lists, the controllers, the write queue and the
     * pools are cleared.
     */
    public void shutdown() {
        synchronized (FileTransfer.class) {
            for (final TransferClient client : getClients()) {
                client.pauseReceive();
                client.pauseSend();
                client.clearHeartBeat();
                client.close();
                client.getOnReceiveClientListeners().clear();
                client.clearOnAuthListener();
                client.clearOnHeartBeatListener();
                if (client.getOnSendClientListener() != null)
                    client.getOnSendClientListener().clear();
            }
            // This runs 500 ms later on the main thread. It clears every client's connection
            // listener, then clears the scheduler. After that the scheduler can no longer post.
            final List<TransferClient> closedClients = new ArrayList<>(getClients());
            // Posted to the main looper through runnableScheduler; after the final clear(), later
            // run or runDelay calls on this scheduler only log an error.
            runnableScheduler.runDelay(new Runnable() {
                @Override
                public void run() {
                    for (TransferClient client : closedClients) {
                        client.clearOnConnectionListener();
                    }
                    runnableScheduler.clear();
                }
            }, 500L);
        }
        // Reset outside the lock, after every client has been closed.
        Cache.getCache().setToken(null);
        synchronized (FileTransfer.class) {
            // The list is emptied after the loop; the delayed runnable still holds its own
            // copy of the clients.
            getClients().clear();
        }

        // Null-checked, although the constructor always assigns it.
        if(mTransferDatabaseManager != null){
            mTransferDatabaseManager.doClear();
        }

        getOnServerSocketErrorListeners().clear();
        getOnClientListeners().clear();
        getOnServerListeners().clear();
        if (receiveCommandServerSocketController != null) {
            receiveCommandServerSocketController.close();
        }
        if (receiveFileDataServerSocketController != null) {
            receiveFileDataServerSocketController.close();
        }
        // Passing false drops pending writes but keeps the write thread alive, so the shared
        // scheduler stays usable afterwards.
        SocketWriteScheduler.getInstance().clear(false);
        try {
            // ExecutorService.shutdown refuses new tasks but lets running and queued ones finish.
            // Setting each field to null makes the accessors build new pools. Any exception is
            // printed only when Constant.DEBUG is set.
            if (heartBeatInstance != null) {
                heartBeatInstance.shutdown();
                heartBeatInstance = null;
            }
            if (commandPoolInstance != null) {
                commandPoolInstance.shutdown();
                commandPoolInstance = null;
            }
            if (sendFilePoolInstance != null) {
                sendFilePoolInstance.shutdown();
                sendFilePoolInstance = null;
            }
            if (workingCommandPoolInstance != null) {
                workingCommandPoolInstance.shutdown();
                workingCommandPoolInstance = null;
            }
        } catch (Exception e) {
            if (Constant.DEBUG) e.printStackTrace();
        }
    }
}
