/*
 * Process-wide uncaught-exception handler. It writes a report (time, SDK version, device, stack
 * trace) to a new crash-<millis>.log in the app's files directory, then hands the exception to the
 * handler that was installed before it. init must run before any crash is handled, because it
 * supplies the Context and records that earlier handler.
 */
package com.lk.sdk.exception;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * 未捕获异常写入崩溃日志（应用files目录下），再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static CrashHandler instance;

    private Context mContext;
    private String mSdkVersion;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static synchronized CrashHandler getInstance() {
        if (null == instance) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context, String sdkVersion) {
        mContext = context;
        mSdkVersion = sdkVersion;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping when this handler is already installed stops a repeated init from recording it
        // as its own predecessor, which would make uncaughtException call itself endlessly.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        writer.println("time: " + new Date());
        writer.println("sdk version: " + mSdkVersion);
        writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        ex.printStackTrace(writer);
        writer.close();
        try {
            FileOutputStream fos = new FileOutputStream(new File(mContext.getFilesDir(), "crash-" + System.currentTimeMillis() + ".log"));
            fos.write(text.toString().getBytes("UTF-8"));
            fos.close();
        } catch (IOException e) {
            Log.e(TAG, "write crash log failed", e);
        }
        // The earlier handler gets the same thread and exception. With none recorded, the log file
        // is the only trace left.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
