/*
 * Installs a process-wide handler for uncaught exceptions that writes the full stack trace to the
 * log under the CrashHandler tag, then hands the crash on to the default handler that was
 * installed before it, or kills the process when there was none. getInstance must be followed by
 * init for any of this to take effect.
 */
package com.syteza.clone;

import android.content.Context;

import com.syteza.clone.baselib.ZLog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类 来接管程序,收集到的日志会保持在tag为CrashHandler来展示
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler mInstance;
    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    /**
     * 初始化
     *
     * @param context
     */
    public void init(Context context) {
        mContext = context;
        // The previous handler is captured before being replaced, so the crash still reaches the
        // platform's own handling after logging.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        PrintWriter pw = null;
        try {
            StringWriter writer = new StringWriter();
            pw = new PrintWriter(writer);
            ex.printStackTrace(pw);
            ZLog.d("CrashHandler", "捕获到异常：" + writer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pw != null) {
                try {
                    pw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // With no previous handler, the process is killed directly once the trace has been logged.
        if (mDefaultHandler != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
