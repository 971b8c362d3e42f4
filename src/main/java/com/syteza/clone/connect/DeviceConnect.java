/*
 * Drives the connection handshake and clone-start exchange between two devices on top of
 * TransferManager, in two roles. On the side that calls startServer, clientListener answers
 * incoming business commands and the file-list file. On the side that calls connect,
 * checkConnectAndAuth leads to onAuthListenerWrapper; startTransmission then sends a
 * device-connect request, and onServerListener reacts to the replies. The UI hands in Runnables
 * that are stored in volatile fields and run when the matching network event arrives, so most are
 * missed if registered after their event; startSendFileCallback is the exception, because the
 * main-thread handler polls for it. Connection and auth events reach whichever BaseActivity was
 * last resumed, which needs registerActivityLifecycle first, and reset clears all of this state.
 */
package com.syteza.clone.connect;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.Executors;
import com.syteza.clone.baselib.Utilities;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.transfer.BaseOnClientListener;
import com.syteza.clone.baselib.transfer.BaseOnServerListener;
import com.syteza.clone.baselib.transfer.EncryptDecryptUtils;
import com.syteza.clone.baselib.transfer.TransferManager;
import com.syteza.clone.baselib.transfer.client.TransferClient;
import com.syteza.clone.baselib.transfer.client.command.OnAuthListener;
import com.syteza.clone.baselib.transfer.client.command.receive.AcceptController;
import com.syteza.clone.baselib.transfer.client.command.receive.CustomReplyController;
import com.syteza.clone.baselib.transfer.file.FileInfo;
import com.syteza.clone.baselib.transfer.pojo.DeviceConnectRequest;
import com.syteza.clone.baselib.transfer.pojo.base.BaseCustomRequest;
import com.syteza.clone.baselib.transfer.pojo.base.BaseCustomResponse;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.IDeviceConnect;
import com.syteza.clone.frame.AbstractApiSingleton;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.frame.MessageDialogUtil;
import com.syteza.clone.frame.mvp.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import zui.app.MessageDialog;

public class DeviceConnect extends AbstractApiSingleton implements IDeviceConnect {
    private static final String TAG = "DeviceConnect";
    /**
     * File lists whose total file count is strictly greater than this go as a JSON file instead of
     * inside the start-clone command; exactly 1000 files still go inline.
     */
    private static final int USE_FILE_TRANSFER_FOR_FILE_LIST_THRESHOLD = 1000;
    /**
     * The only message mHanler handles: check again whether startSendFileCallback has been set.
     */
    private static final int MSG_RECHECK = 1;

    //主动调用连接
    private volatile Runnable connectCallback;

    //主动开启服务端
    private volatile Runnable startServerCallback;
    //老设备可以主动发送文件
    private volatile Runnable startSendFileCallback;
    //新设备读取文件，处理后主动回调
    private volatile Runnable getFileListAndProcessCallback;
    //新设备在回调后等待检查完成
    private volatile Runnable waitCheckingCompleteCallback;
    //继续传输
    private volatile Runnable continueSendFileCallback;

    /**
     * Peer address given to connect. It is reused by reconnect, startCloneDevice and
     * startTransmission, and is null after reset.
     */
    private String serverIp;
    /**
     * This device's Wi-Fi IPv4 address, filled in on the executor thread by connect and sent to
     * the peer in the device-connect request.
     */
    private String clientIp;

    /**
     * When non-null, connectionCallback.onConnection reports only to this and skips the resumed
     * activity.
     */
    private IDeviceConnect.ReconnectCallback mReconnectCallback;

    /**
     * Latest received clone list. This class replaces it as a whole, from either the start-clone
     * command or the file-list file, rather than adding to it, so callers of receiveDataList keep
     * the list object they got.
     */
    private List<DataItemInfo> dataItemInfoList = new ArrayList<>();

    /**
     * Reply channel of the most recent business command, used later by onPrepareReceiveFile and by
     * the file-list completion to answer the peer.
     */
    private CustomReplyController mReplyController;


    public DeviceConnect(Context context) {
        super(context);
    }

    /**
     * Runs off the caller's thread: it initialises the server, then stores the callback and
     * listens for clients. An IOException from initServer is only printed, so the listener is
     * still added.
     */
    @Override
    public void startServer(Runnable startServerCallback, int clientNumber) {
        Executors.MODEL_EXECUTOR.execute(()->{
            //调用初始化服务端
            try {
                TransferManager.getTransferManager(appContext).initServer();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Stored before the listener is added so a device-connect request always finds it.
            this.startServerCallback = startServerCallback;
            //添加client监听
            TransferManager.getTransferManager(appContext).addClientListener(clientListener);

        });
    }

    /**
     * serverIp and the callback are set right away on the caller's thread, so they are in place
     * before the executor task runs; the local IP is only known inside that task. The auth result
     * arrives in onAuthListenerWrapper, whose success path calls startTransmission, and the peer's
     * tag_device_connect reply finally runs connectCallback.
     */
    @Override
    public void connect(Runnable connectCallback, String serverIp, int timeout) {
        this.serverIp = serverIp;
        this.connectCallback = connectCallback;

        Executors.MODEL_EXECUTOR.execute(()->{
            //保存目标IP
            Cache.getCache().setServerHostAddress(serverIp);
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            clientIp = getLocalIpAddress(wifiManager);
            TransferManager.getTransferManager(appContext)
                    .checkConnectAndAuth(clientIp, false, connectionCallback,
                            new onAuthListenerWrapper(clientIp,this.serverIp));
        });
    }

    /**
     * Repeats the auth check with the addresses saved by the last connect, passing true where
     * connect passes false; after reset both addresses are null. Setting mReconnectCallback first
     * diverts later onConnection events to it.
     */
    @Override
    public void reconnect(ReconnectCallback callback) {
        this.mReconnectCallback = callback;
        Executors.MODEL_EXECUTOR.execute(()->{
            ZLog.d(TAG,"reconnect:clientIp:"+clientIp+",serverIp:"+serverIp);
            TransferManager.getTransferManager(appContext)
                    .checkConnectAndAuth(clientIp, true, connectionCallback ,
                            new onAuthListenerWrapper(clientIp,serverIp));
        });
    }

    /**
     * Only stores the callback. It runs once when the clone list arrives by either path, after the
     * list has been stored or, on a JSON error in the inline path, left as it was.
     */
    @Override
    public void waitForOldDeviceCheckData(Runnable waitCheckingCompleteCallback) {
        this.waitCheckingCompleteCallback = waitCheckingCompleteCallback;
    }

    /**
     * Example: items holding 400, 500 and 200 files give 1100, which is above the threshold, so
     * the list is written to fileList.json and sent as a file. Items of 300 and 700 give 1000 and
     * go inline as a StartCloneRequest command. If writing the file fails, the inline command is
     * used anyway.
     */
    @Override
    public void startCloneDevice(List<DataItemInfo> dataItemInfoList) {
        int fileCount = 0;
        for(DataItemInfo dataItemInfo : dataItemInfoList){
            fileCount = fileCount+dataItemInfo.getDataItemFileInfoList().size();
        }

        if(fileCount>USE_FILE_TRANSFER_FOR_FILE_LIST_THRESHOLD){
            //写入到文件发送
            String fileListPath = Cache.getCache().getSaveFilePath()+"fileList.json";
            boolean result = FileListUtil.writeFileListToFile(dataItemInfoList, fileListPath);
            if(!result){
                ZLog.d(TAG,"write failed.");
                TransferManager.getTransferManager(appContext).doSendBusinessCommand(serverIp,new
                        StartCloneRequest(dataItemInfoList).toString());
                return;
            }

            // The file goes to the address kept in Cache, which connect set from the same
            // serverIp. The receiving clientListener handles only task id 0 files and replies
            // tag_start_clone once it has parsed the list.
            TransferManager.getTransferManager(appContext).doSendFile(Cache.getCache().getServerHostAddress(),
                    fileListPath
                    , 0, true, true,
                    null, false, new TransferManager.SendProgressCallback() {
                        @Override
                        public void onProgress(FileInfo fileInfo, double progress) {

                        }

                        @Override
                        public void onSendFinish(int failedCode, String fileHashCode, boolean success) {
                            ZLog.d(TAG, "startCloneDevice:onSendFinish:" + fileHashCode + ",success:" + success);
                            //fileList发送完
                        }

                        @Override
                        public void onSenderGetReceiveFinish(
                                int fileCount, String fileHashCode, Boolean isSaveSenderClientData) {
                            ZLog.d(TAG, "startCloneDevice:onSenderGetReceiveFinish:" + fileHashCode + ",success:" + isSaveSenderClientData);
                            //receiver收到fileList
                        }
                    });
        }else{
            TransferManager.getTransferManager(appContext).doSendBusinessCommand(serverIp,new
                    StartCloneRequest(dataItemInfoList).toString());
        }
    }

    /**
     * Only stores the callback. It runs once when the clone list arrives by either path, before
     * the list is parsed.
     */
    @Override
    public void getFileListAndProcess(Runnable getFileListAndProcessCallback) {
        this.getFileListAndProcessCallback = getFileListAndProcessCallback;
    }

    @Override
    public List<DataItemInfo> receiveDataList() {
        return dataItemInfoList;
    }

    /**
     * Tells the sending device, through the controller saved from its last command, that this side
     * is ready. The sender answers tag_prepare_send_file by starting its handler polling for
     * startSendFileCallback. Nothing is sent if no command has been received yet.
     */
    @Override
    public void onPrepareReceiveFile() {
        if(mReplyController != null){
            ZLog.d(TAG,"mReplyController:reply:receiver is ready.");
            mReplyController.reply("tag_prepare_send_file","receiver is ready.");
        }
    }

    /**
     * Only stores the callback; mHanler runs it once after the peer's tag_prepare_send_file reply,
     * and keeps polling until it is set.
     */
    @Override
    public void startSendFile(Runnable startSendFileCallback) {
        this.startSendFileCallback = startSendFileCallback;
    }

    /**
     * Only stores the callback. Unlike the others it is not cleared after running, so it runs on
     * every onReconnected(true) until reset.
     */
    @Override
    public void continueSendFile(Runnable continueSendFileCallback) {
        this.continueSendFileCallback = continueSendFileCallback;
    }

    /**
     * Drops every stored callback and both addresses, so a new session starts without stale
     * triggers.
     */
    @Override
    public void reset() {
        startServerCallback = null;
        connectCallback = null;
        startSendFileCallback = null;
        getFileListAndProcessCallback = null;
        waitCheckingCompleteCallback = null;
        continueSendFileCallback = null;
        mReplyController = null;
        mReconnectCallback = null;

        serverIp= null;
        clientIp = null;
        // A new list, since TransferDataCenter keeps the old one for the restore's results.
        dataItemInfoList = new ArrayList<>();

        mResumeActivityReference = null;

        // Cancels any pending 100 ms rechecks, so polling from an old session stops.
        mHanler.removeCallbacksAndMessages(null);
        AppGlobal.getInstance().unregisterNetworkCallback();
        // 取消activity监听
        AppGlobal.getInstance().setOnActivityResumedCallback(null);
        // Pairs with registerActivityLifecycle; after this, mResumeActivityReference stays null
        // and events bound for an activity are dropped.
        AppGlobal.getInstance().getAppContext().unregisterActivityLifecycleCallbacks(AppGlobal.getInstance().getActivityLifecycleCallbacks());

    }

    /**
     * Needed before connection and auth events can reach the UI: each such event looks up the
     * activity through mResumeActivityReference, which only this registration fills.
     */
    @Override
    public void registerActivityLifecycle() {
        AppGlobal.getInstance().setOnActivityResumedCallback(onActivityResumedCallback);
        AppGlobal.getInstance().getAppContext().registerActivityLifecycleCallbacks(AppGlobal.getInstance().getActivityLifecycleCallbacks());
    }

    /**
     * Held weakly so a finished activity can be collected; each use checks get() for null and
     * silently skips the event.
     */
    private WeakReference<Activity> mResumeActivityReference;
    private final AppGlobal.OnActivityResumedCallback onActivityResumedCallback = new AppGlobal.OnActivityResumedCallback() {
        @Override
        public void onActivityResumed(Activity activity) {
            mResumeActivityReference = new WeakReference<>(activity);
        }
    };

    /**
     * Receiving-side handler for the file-list file and the business commands sent by the peer's
     * startCloneDevice and startTransmission.
     */
    private final BaseOnClientListener clientListener = new BaseOnClientListener() {
        @Override
        public void onReceiveFileInfo(TransferClient client, FileInfo fileInfo, AcceptController controller) {
            //fileList传输
            if(fileInfo.getTaskId() != 0){
                ZLog.d(TAG,"only handle taskId 0.");
                return;
            }
            File saveFile = new File(fileInfo.getSavePath()+fileInfo.getFileName());
            if(!Utilities.isInsideFolder(fileInfo.getSavePath(), saveFile) || !Utilities.isInsideReceiveFolders(saveFile)){
                ZLog.d(TAG,"onReceiveFileInfo ignore:"+fileInfo.getFileName());
                return;
            }
            if(saveFile.exists()){
                ZLog.d(TAG,"onReceiveFileInfo del:"+saveFile);
                saveFile.delete();
            }
            controller.accept(fileInfo.getTaskId(), fileInfo.getFileHash());
            // Completion is tracked per file hash on this client, and onFinish runs the two
            // waiting callbacks around loading the list.
            TransferManager.OnReceiveClientListenerWrapper wrapper = new TransferManager.OnReceiveClientListenerWrapper(client,
                    fileInfo, new TransferManager.ReceiveProgressCallback() {
                @Override
                public void onProgress(FileInfo fileInfo, double progress) {

                }

                @Override
                public void onFinish(FileInfo fileInfo, File file, boolean success) {
                    // A failed or missing file returns early, so the waiting callbacks stay set
                    // and no reply is sent.
                    if (!success || file == null || !file.exists()) {
                        ZLog.d(TAG, "getFileList failed:success:" + success + ",file:" + file);
                        return;
                    }
                    // Runs before reading, so it fires even if the file then yields no list.
                    if(getFileListAndProcessCallback!=null){
                        ZLog.d(TAG, "getFileListAndProcessCallback.run().");
                        getFileListAndProcessCallback.run();
                        getFileListAndProcessCallback = null;
                    }
                    ZLog.d(TAG, "getFileList:onFinish:" + fileInfo.getFileHash() + ",success:" + success);
                    List<DataItemInfo> dataItemInfoList = FileListUtil.readFileListFromFile(file.getAbsolutePath());
                    ZLog.d(TAG,"getFileList:readData:"+(dataItemInfoList != null ? dataItemInfoList.size() : "null"));
                    // An unreadable file is stored as an empty list, which keeps receiveDataList
                    // non-null.
                    if (dataItemInfoList == null) {
                        dataItemInfoList = new ArrayList<>();
                    }
                    DeviceConnect.this.dataItemInfoList = dataItemInfoList;
                    // Runs after the field is replaced, so this callback can read the new list
                    // through receiveDataList.
                    if(waitCheckingCompleteCallback!=null){
                        ZLog.d(TAG, "waitCheckingCompleteCallback.run().");
                        waitCheckingCompleteCallback.run();
                        waitCheckingCompleteCallback = null;
                    }
                    // Same tag and text as the inline start-clone reply, so the sender gets the
                    // same answer for both delivery paths.
                    if(mReplyController != null){
                        mReplyController.reply("tag_start_clone","sender is ready.");
                    }
                }

                @Override
                public void onReceiveBusinessCommand(String command) {

                }
            });
            client.addOnReceiveClientListeners(fileInfo.getFileHash(), wrapper);
        }

        @Override
        public void onReceiveBusinessCommand(String tcpCmdContext, CustomReplyController controller) {
            ZLog.d(TAG, "onReceiveBusinessCommand:receive:" + tcpCmdContext);
            if (TextUtils.isEmpty(tcpCmdContext)) {
                return;
            }
            BaseCustomRequest baseRequest = new Gson().fromJson(tcpCmdContext,
                    BaseCustomRequest.class);
            if(baseRequest == null){
                ZLog.d(TAG, "onReceiveBusinessCommand: baseRequest is null.");
                return;
            }
            // Saved for every command that parses, including unknown tags, so later replies go
            // through the newest controller.
            mReplyController = controller;

            // Device-connect request: runs startServerCallback once, watches the requester's IP
            // for connection changes through connectionCallback, then replies so the peer's
            // onServerListener can run connectCallback.
            if ("tag_device_connect".equals(baseRequest.getTag())) {
                if(startServerCallback != null){
                    ZLog.d(TAG, "startServerCallback.run().");
                    startServerCallback.run();
                    startServerCallback = null;
                }

                DeviceConnectRequest deviceConnectRequest = new Gson().fromJson(tcpCmdContext,
                        DeviceConnectRequest.class);
                if(deviceConnectRequest != null){
                    TransferManager.getTransferManager(appContext).addServerConnectionLister(deviceConnectRequest.getIp(),
                            connectionCallback);
                }

                // The reply goes out even when startServerCallback was already used up or never
                // set.
                controller.reply(baseRequest.getTag(),"connection is ready.");

            }else if("tag_start_clone".equals(baseRequest.getTag())){
                if(getFileListAndProcessCallback!=null){
                    ZLog.d(TAG, "getFileListAndProcessCallback.run().");
                    getFileListAndProcessCallback.run();
                    getFileListAndProcessCallback = null;

                }
                String dataItemInfoListStr = null;
                try {
                    // The list arrives as a JSON string field. A missing field or bad JSON leaves
                    // the previous list in place, but the callback and reply below still run.
                    JSONObject jsonObject = new JSONObject(tcpCmdContext);
                    dataItemInfoListStr = jsonObject.getString("dataItemInfoList");


                    List<DataItemInfo> dataItemInfoList = new Gson().fromJson(dataItemInfoListStr,
                            new TypeToken<List<DataItemInfo>>() {
                            }.getType());
                    // File paths travel encrypted and are decrypted in place before the list is
                    // published.
                    for(DataItemInfo dataItemInfo : dataItemInfoList){
                        for (DataItemFileInfo dataItemFileInfo : dataItemInfo.getDataItemFileInfoList()){
                            dataItemFileInfo.setFilePath(EncryptDecryptUtils.decrypt(dataItemFileInfo.getFilePath()));
                        }
                    }
                    DeviceConnect.this.dataItemInfoList = dataItemInfoList;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(waitCheckingCompleteCallback!=null){
                    ZLog.d(TAG, "waitCheckingCompleteCallback.run().");
                    waitCheckingCompleteCallback.run();
                    waitCheckingCompleteCallback = null;
                }
                controller.reply(baseRequest.getTag(),"sender is ready.");
            }
        }

    };

    /**
     * Shared by both roles: connect and reconnect pass it to the auth check, and the server side
     * registers it for each requester IP.
     */
    private final TransferManager.ConnectionCallback connectionCallback = new TransferManager.ConnectionCallback() {
        @Override
        public void onConnection(boolean isConnected,boolean isServer,int reconnectCount) {
            ZLog.d(TAG,"on connect "+isConnected+" is send="+isServer);
            if(mReconnectCallback != null){
                mReconnectCallback.onConnect(isConnected);
                return;
            }

            if(mResumeActivityReference != null && mResumeActivityReference.get() != null) {
                Activity activity = mResumeActivityReference.get();
                if(activity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) activity;
                    boolean need = baseActivity.needHandleConnectionChange();
                    ZLog.d(TAG, "onConnection:needHandle:" + need);
                    if (need) {
                        baseActivity.onConnectionChange(isConnected, isServer, reconnectCount);
                    }
                }
            }
        }

        @Override
        public void onReconnected(boolean isReconnect) {
            ZLog.d(TAG,"onReconnected:"+isReconnect);
            if(isReconnect){
                if(continueSendFileCallback != null){
                    continueSendFileCallback.run();
                }
            }
        }

        @Override
        public void onConnectionInterrupted() {
            if(mResumeActivityReference != null && mResumeActivityReference.get() != null) {
                Activity activity = mResumeActivityReference.get();
                if(activity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) activity;
                    boolean need = baseActivity.needHandleConnectionInterrupted();
                    ZLog.d(TAG, "onConnectionInterrupted:needHandle:" + need);
                    if (need) {
                        baseActivity.onConnectionInterrupted();
                    }
                }
            }
        }
    };


    /**
     * Handles the auth result for connect and reconnect. On success it stores the peer's
     * capabilities in Cache, may ask the user about one app's data, and then starts the
     * device-connect exchange.
     */
    private class onAuthListenerWrapper implements OnAuthListener{

        private final String clientIp;
        private final String serverIp;

        public onAuthListenerWrapper(String clientIp, String serverIp) {
            this.clientIp = clientIp;
            this.serverIp = serverIp;
        }

        @Override
        public void onAuthResult(Boolean success, int errorCode, String msg, String jason) {
            ZLog.d(TAG, "onAuthListener:onAuthResult:" + success + " json:" + jason);
            if (success) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(jason);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                boolean isWifiDevice = false;
                boolean isTabletDevice = false;
                long weChatVersion = -1;
                long leftSpace = -1;
                boolean newDeviceFromOOBE = false;
                String deviceName = "";
                String deviceType = "";
                if(jsonObject != null){
                    try {
                        isWifiDevice = jsonObject.getBoolean("isWifiDevice");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        isTabletDevice = jsonObject.getBoolean("isTabletDevice");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        weChatVersion = jsonObject.getLong("weChatVersion");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        leftSpace = jsonObject.getLong("leftSpace");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        newDeviceFromOOBE = jsonObject.getBoolean("newDeviceFromOOBE");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        deviceName = jsonObject.getString("deviceName");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        deviceType = jsonObject.getString("deviceType");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ZLog.d(TAG,"isWifiDevice: " + isWifiDevice);
                    ZLog.d(TAG,"wechatVersion: " + weChatVersion);
                    ZLog.d(TAG,"newDeviceFromOOBE: " + newDeviceFromOOBE);
                    ZLog.d(TAG,"对端设备名: " + (TextUtils.isEmpty(deviceName) ? "NULL" : deviceName));
                    ZLog.d(TAG,"对端设备类型: " + (TextUtils.isEmpty(deviceType) ? "NULL" : deviceType));
                    Cache.getCache().setWifiDevice(isWifiDevice);
                    Cache.getCache().setTabletDevice(isTabletDevice);
                    Cache.getCache().setLeftSpace(leftSpace);
                    Cache.getCache().setNewDeviceFromOOBE(newDeviceFromOOBE);
                    Cache.getCache().setRemoteDeviceName(deviceName);
                    Cache.getCache().setRemoteDeviceType(deviceType);
                }

                // The version check runs only when this app has backup permission and AppUtils
                // reports support; in every other case transmission starts straight away.
                boolean isBackupEnable = Utilities.hasBackupPermission(appContext,appContext.getPackageName());
                if (isBackupEnable) {
                    boolean b = AppUtils.supportWeChatBackAndRestore(appContext);
                    if (!b) {
                        // 当前设别不支持微信分身,那就不搬微信, 直接搬
                        startTransmission();
                        return;
                    }
                    // 分身版本大于1, 确保当前设备有安装微信(也有可能分身是旧版的)
                    if (weChatVersion > 1 && AppUtils.getAppVersion(appContext, "com.tencent.mm") > 1) {
                        // Both versions must be above 1, so the -1 default from a missing key
                        // skips the dialog. Example: a peer at 800 with a local 700 gives the
                        // non-conflict tip, and a local 900 gives the conflict tip. With no
                        // resumed BaseActivity, control falls through to startTransmission without
                        // a dialog.
                        if (AppUtils.getAppVersion(appContext, "com.tencent.mm") <= weChatVersion) {
                            // 本机微信版本不高于对端
                            if (mResumeActivityReference != null && mResumeActivityReference.get() != null) {
                                Activity activity = mResumeActivityReference.get();
                                if (activity instanceof BaseActivity) {
                                    BaseActivity a = (BaseActivity) activity;
                                    showWechatTip(a, false);
                                    return;
                                }
                            }
                        } else if (AppUtils.getAppVersion(appContext, "com.tencent.mm") > weChatVersion
                                && mResumeActivityReference != null && mResumeActivityReference.get() != null) {
                            // 本机微信版本高于对端
                            Activity activity = mResumeActivityReference.get();
                            if (activity instanceof BaseActivity) {
                                BaseActivity a = (BaseActivity) activity;
                                showWechatTip(a, true);
                                return;
                            }
                        }
                    }
                }
                startTransmission();
            } else {
                //鉴权失败回调
                if (mResumeActivityReference != null && mResumeActivityReference.get() != null) {
                    // Auth failure is reported only to a resumed BaseActivity; without one,
                    // nothing else happens.
                    Activity activity = mResumeActivityReference.get();
                    if (activity instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) activity;
                        baseActivity.onAuthFailed(errorCode, msg);
                    }
                }
            }
        }
    }

    /**
     * Shows a dialog that can only be closed by its two buttons. Both start transmission; the
     * first sets the ignore-backup flag in Cache and the second clears it, while isConflict only
     * picks the message text.
     */
    private void showWechatTip(BaseActivity activity, boolean isConflict) {
        Log.d(TAG, "showWechatTip: hasConflict:" + isConflict);
        MessageDialog messageDialog = MessageDialogUtil.showMessageDialog(activity,
                com.syteza.clone.frame.R.string.we_chat_tip_title,
                isConflict ? com.syteza.clone.frame.R.string.we_chat_tip_msg :
                        com.syteza.clone.frame.R.string.we_chat_tip_msg_1,
                0,
                R.string.we_chat_tips_btn2,
                R.string.we_chat_tips_btn1,
                (dialog, which) -> {
                    Log.d(TAG, "onAuthResult: 取消备份");
                    Cache.getCache().setIgnoreBackupWeChat(true);
                    startTransmission();
                    dialog.dismiss();
                },
                (dialogInterface, i) -> {
                    Log.d(TAG, "onAuthResult: 仍要备份");
                    Cache.getCache().setIgnoreBackupWeChat(false);
                    startTransmission();
                    dialogInterface.dismiss();
                });
        //设置点外部区域dialog不消失
        messageDialog.setCanceledOnTouchOutside(false);
        //设置屏幕旋转或分屏切换时dialog不会自动消失
        messageDialog.setCancelableOnOrientation(false);
    }

    /**
     * The server listener is added before the request goes out, so the tag_device_connect reply is
     * not missed. The request carries this device's IP, which the peer uses to register
     * connectionCallback.
     */
    private void startTransmission() {
        TransferManager transferManager = TransferManager.getTransferManager(appContext);
        transferManager.addServerListener(onServerListener);
        //发送消息
        DeviceConnectRequest deviceConnectRequest = new DeviceConnectRequest();
        deviceConnectRequest.setIp(clientIp);
        transferManager.doSendBusinessCommand(serverIp,deviceConnectRequest.toString());
    }

    private final BaseOnServerListener onServerListener = new BaseOnServerListener() {

        @Override
        public void onReceiveCustomReply(String tcpCmdContext) {
            ZLog.d(TAG,"onReceiveCustomReply:receive:"+tcpCmdContext);
            if (TextUtils.isEmpty(tcpCmdContext)) {
                return;
            }
            BaseCustomResponse baseResponse = new Gson().fromJson(tcpCmdContext, BaseCustomResponse.class);
            if(baseResponse == null){
                ZLog.d(TAG,"onReceiveCustomReply: baseResponse is null.");
                return;
            }

            if("tag_device_connect".equals(baseResponse.getTag())){
                if(connectCallback != null){
                    ZLog.d(TAG,"connectCallback.run().");
                    connectCallback.run();
                    connectCallback = null;
                }
            }else if("tag_prepare_send_file".equals(baseResponse.getTag())){
                mHanler.sendEmptyMessage(MSG_RECHECK);
            }
        }
    };

    /**
     * Main-looper handler that polls. On MSG_RECHECK it runs startSendFileCallback once and
     * removes onServerListener, or posts itself again every 100 ms until the callback is set or
     * reset removes pending messages.
     */
    private Handler mHanler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MSG_RECHECK){
                if(startSendFileCallback != null){
                    ZLog.d(TAG, "startSendFileCallback.run().");
                    startSendFileCallback.run();
                    startSendFileCallback = null;
                    // Removing the listener after starting stops later replies from triggering the
                    // send again.
                    TransferManager.getTransferManager(appContext).removeServerListener(onServerListener);
                }else{
                    //未设置发送文件，等待100ms再次检查
                    ZLog.d(TAG, "startSendFileCallback null. 100ms recheck.");
                    mHanler.sendEmptyMessageDelayed(MSG_RECHECK,100);
                }
            }
        }
    };


    public static String getLocalIpAddress(WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int i = wifiInfo.getIpAddress();
        String ipAddress = null;

        try {
            ipAddress = InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i).array())
                    .getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return ipAddress;

    }

}
