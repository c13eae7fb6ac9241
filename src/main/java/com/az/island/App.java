/*
 * Installs, at process start, a default uncaught-exception handler for every thread that hands the
 * throwable to CrashActivity.launch, and keeps the application context in a static field.
 */
package com.az.island;

import android.app.Application;
import android.content.Context;

/**
 * 全局未捕获异常处理：任何地方崩溃都弹出 CrashActivity（手机上可截图、
 * 写入 /sdcard/Download/az_island_crash.txt）。
 */
public class App extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        final Context ctx = this;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    CrashActivity.launch(ctx, e);
                } catch (Throwable ignored) {}
            }
        });
    }
}
