/*
 * Records user-experience events by inserting ContentValues rows into a content provider. A lazily
 * created singleton owns the resolver and a background HandlerThread. The public sendAppData and
 * sendFwData build the values from an event name and key-value pairs. sendData then posts the work
 * to the background thread, where sendDataInner picks the app or platform URI, adds a timestamp
 * and inserts the row. Success or failure goes to an optional callback on that same thread.
 */
package com.syteza.clone.ui.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.syteza.clone.baselib.ZLog;

public class DataUtils {
    /**
     * Base authority URI. The app and platform targets append "/app" and "/platform" to it.
     */
    private static final String UE_URI = "content://com.lenovo.ue.device.provider";
    private static final String UE_APP_URI = UE_URI + "/app";
    private static final String UE_PLT_URI = UE_URI + "/platform";

    public static final String TAG = "ZUIClone_UserExperience";

    public static final String EVENT = "Event";
    public static final String EVENT_ZLC101 = "ZLC101";
    public static final String EVENT_ZLC102 = "ZLC102";
    public static final String EVENT_ZLC103 = "ZLC103";
    public static final String EVENT_ZLC104 = "ZLC104";
    public static final String EVENT_ZLC105 = "ZLC105";

    /**
     * Volatile so that the double-checked lock in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile DataUtils sDataUtils;

    private ContentResolver mResolver;
    private HandlerThread mHandlerThread;
    private Handler mHandler;



    /**
     * The "send_data" thread starts here and serves the singleton from then on. Posted inserts run
     * one at a time, in the order they were posted.
     */
    private DataUtils(Context context){
        mResolver = context.getContentResolver();
        mHandlerThread = new HandlerThread("send_data");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * 单例模式
     */
    public static DataUtils getInstance(Context context){
        // Only the first caller's context is used. Later calls return the existing instance and
        // ignore the context they pass.
        if (sDataUtils == null){
            synchronized (DataUtils.class){
                if (sDataUtils == null){
                    sDataUtils = new DataUtils(context);
                }
            }
        }

        return sDataUtils;

    }

    /**
     * 回调接口
     */
    public interface CallBack{
        /**
         * UE埋点结果回调
         * @param isSuccess true : 写入成功 false 写入失败
         */
        void onResult(boolean isSuccess);
    }

    /**
     * 外部调用接口，调用将异步执行
     * @param callBack 回调接口，true: 数据存入成功 false: 数据存入失败
     *                 null: 不关心接口，可置为null
     * @param values 需要存入的内容
     */
    public void sendData(final CallBack callBack, final SendType tp, final ContentValues values) {
        // Both the insert and the callback run on the "send_data" thread, not the caller's thread.
        // A callback that touches views must post back to the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean result = sendDataInner(tp, values);
                if (callBack != null) {
                    callBack.onResult(result);
                }
            }
        });
    }

    /**
     * 实际调用数据存储功能的接口
     * @param tp 存储的类型
     * @param values 存储的内容
     * @return true: 数据存入成功 false: 数据存入失败
     */
    private boolean sendDataInner(final SendType tp, final ContentValues values){
        boolean result = false;
        // APP maps to /app and FW to /platform. Any other value, including null, falls back to the
        // base URI.
        String uri = tp == SendType.APP ? UE_APP_URI : tp == SendType.FW ? UE_PLT_URI : UE_URI;
        try {
            // The timestamp is taken when the insert runs, not when sendData was called. It is
            // written into the caller's ContentValues object itself.
            values.put("timestamp",System.currentTimeMillis());
            mResolver.insert(Uri.parse(uri), values);
            ZLog.d(TAG, "finished.");//数据成功存入 数据库
            result  = true;
        } catch (IllegalArgumentException e) {
            ZLog.d(TAG, "no UE installed");//ue未安装，插入数据库失败
        } catch (SecurityException e) {
            ZLog.d(TAG, "no permission");// 未声明ue写数据权限，插入数据库失败
        }

        return result;
    }

    /**
     * 存储的类型 应用类型还是系统类型
     */
    public enum  SendType{APP, FW}

    /**
     * 调用发送的简易接口，将执行新建一个有数据内容的 ContentValues
     * @param callBack 回调
     * @param tp 存储类型
     * @param eventTp 事件类型
     * @param values 需要插入存储的内容
     */
    private void sendData(final CallBack callBack, final SendType tp, final String eventTp, final KeyValue... values) {
        // Event is put first, so a KeyValue whose key is "Event" would replace it. For example,
        // sendAppData(null, EVENT_ZLC101, new KeyValue("k", "v")) inserts {Event=ZLC101, k=v,
        // timestamp} at the /app URI.
        ContentValues v = new ContentValues();
        v.put(EVENT, eventTp);
        ZLog.d(TAG, "EVENT-type:" + eventTp);
        for (KeyValue kv : values) {
            v.put(kv.key, kv.value);
        }
        sendData(callBack, tp, v);
    }

    /**
     * 写入应用内事件、属性
     * @param callBack 回调
     * @param eventTp 事件
     * @param values 属性
     */
    public void sendAppData(final CallBack callBack, final String eventTp, final KeyValue... values) {
        sendData(callBack, SendType.APP, eventTp, values);
    }

    /**
     * 写入系统事件、属性
     * @param callBack 回调
     * @param eventTp 事件
     * @param values 属性
     */
    public void sendFwData(final CallBack callBack, final String eventTp, final KeyValue... values) {
        sendData(callBack, SendType.FW, eventTp, values);
    }

    /**
     * 属性封装方法
     */
    public static class KeyValue {
        String key;
        String value;

        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
