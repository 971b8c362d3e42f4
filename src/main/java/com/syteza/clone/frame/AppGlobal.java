/*
 * Process-wide holder that create() makes once from the Application. It maps interface classes to
 * ApiContainers for lazy API lookup and carries two app-level flags. It also owns one network
 * callback and one activity-lifecycle callback, which forward events to listeners installed
 * through the setters. The holder only hands these callbacks out through getters, so registering
 * them with ConnectivityManager and the Application is up to callers; unregisterNetworkCallback
 * removes the network one. getInstance returns null until create has run.
 */
package com.syteza.clone.frame;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;

import com.syteza.clone.baselib.ZLog;

import java.util.HashMap;
import java.util.List;

/**
 * 应用信息类
 */
public final class AppGlobal {
    private static final String TAG = "AppGlobal";
    /**
     * Set only by create(); stays null until then.
     */
    private static AppGlobal instance;
    private final Application appContext;
    /**
     * Keyed by the class passed to addApi; a second addApi for the same key replaces the container
     * and discards any instance the old one had built.
     */
    private final HashMap<Class<?>, ApiContainer> apiManager;
    // OnNetworkCallback
    private OnNetworkCallback mOnNetworkCallback;
    /**
     * 是否使用旧的wifi连接方式
     */
    private boolean mUseOldWifiApiConnection = false;
    /**
     * 是否来自dispatch调用
     */
    private boolean mFromDispatch = false;

    private AppGlobal(Application appContext) {
        this.appContext = appContext;
        this.apiManager = new HashMap<>(10);
    }

    public static AppGlobal getInstance() {
        return instance;
    }

    public Application getAppContext() {
        return appContext;
    }

    public void addApi(Class<?> clazz, Class<? extends AbstractApiSingleton> provider) {
        this.apiManager.put(clazz, new ApiContainer(this.appContext, provider));
    }

    /**
     * Unchecked cast: the result is whatever the registered provider builds, so that provider must
     * implement clazz. Returns null when nothing is registered for clazz or when the container
     * could not construct its instance.
     */
    public <T> T getApi(Class<T> clazz) {
        ApiContainer container = this.apiManager.get(clazz);
        return container == null ? null : (T) container.getInstance();
    }

    /**
     * Only the first call creates the holder; later calls, even with another Application, leave
     * the existing one in place.
     */
    public static void create(Application appContext) {
        if (instance == null) {
            instance = new AppGlobal(appContext);
        }
    }

    /**
     * 设置网络监听
     *
     * @param onNetworkCallback 监听回调
     */
    public void setOnNetworkCallback(OnNetworkCallback onNetworkCallback) {
        this.mOnNetworkCallback = onNetworkCallback;
    }

    /**
     * Events reach the listener from setOnNetworkCallback only after the caller registers this
     * object with ConnectivityManager.
     */
    public ConnectivityManager.NetworkCallback getNetworkCallback() {
        return this.networkCallback;
    }

    /**
     * 删除网络监听
     */
    public void unregisterNetworkCallback() {
        // Exceptions, such as unregistering a callback that was never registered, are logged and
        // swallowed.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.appContext.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception e) {
            ZLog.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * 设置Activity生命周期监听
     *
     * @param onActivityResumedCallback 监听回调
     */
    public void setOnActivityResumedCallback(OnActivityResumedCallback onActivityResumedCallback) {
        this.mOnActivityResumedCallback = onActivityResumedCallback;
    }

    /**
     * Of all lifecycle events, the returned callbacks act only on resume, forwarding it to the
     * listener from setOnActivityResumedCallback.
     */
    public Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        return this.activityLifecycleCallbacks;
    }

    /**
     * <pre>
     *     是否启动了应用,检查其启动的Activity数量是否大于1
     * </pre>
     *
     * @param distance 调试参数,仅用于日志输出
     * @return true/false
     */
    public boolean isAppRunning(final int distance) {
        // Returns true as soon as any of this app's tasks reports more than one activity: a task
        // with numActivities 1 gives false, and one with 2 gives true. No tasks, or only tasks
        // with null info, give false.
        ActivityManager am = (ActivityManager) this.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTaskList = am.getAppTasks();
        if (appTaskList == null || appTaskList.isEmpty()) {
            return false;
        }

        ZLog.d(TAG, "task info size=" + appTaskList.size());
        for (ActivityManager.AppTask task : appTaskList) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            if (info != null) {
                int count = info.numActivities;
                ZLog.d(TAG, "isAppRunning count=" + count + " dis=" + distance);
                if (count > 1) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isUseOldWifiApiConnection() {
        return mUseOldWifiApiConnection;
    }

    public void setUseOldWifiApiConnection(boolean useOldWifiApiConnection) {
        mUseOldWifiApiConnection = useOldWifiApiConnection;
    }

    public boolean isFromDispatch() {
        return mFromDispatch;
    }

    public void setFromDispatch(boolean fromDispatch) {
        mFromDispatch = fromDispatch;
    }

    /**
     * 网络监听
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        // Only onAvailable and onUnavailable reach mOnNetworkCallback; lost networks are just
        // logged and capability changes ignored. The listener field is read at each event, so
        // setOnNetworkCallback can swap it or set it to null at any time.
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            if (mOnNetworkCallback != null) {
                mOnNetworkCallback.onAvailable(network);
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            ZLog.d(TAG, "onUnavailable");
            if (mOnNetworkCallback != null) {
                mOnNetworkCallback.onUnavailable();
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            ZLog.d(TAG, "onLost" + network);
        }
    };

    /**
     * Activity生命周期监听
     */
    private OnActivityResumedCallback mOnActivityResumedCallback;
    private final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (mOnActivityResumedCallback != null) {
                mOnActivityResumedCallback.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    public interface OnNetworkCallback {
        void onAvailable(Network network);

        void onUnavailable();
    }

    public interface OnActivityResumedCallback {
        void onActivityResumed(Activity activity);
    }
}
