/*
 * Wraps the Shizuku provider so a failed call is logged and answered with an empty Bundle instead
 * of throwing to the caller.
 */
package com.az.island;

import android.os.Bundle;
import android.util.Log;

import rikka.shizuku.ShizukuProvider;

/** ShizukuProvider 子类：只负责 Shizuku 唤醒，不做原生隐藏。 */
public class SafeProvider extends ShizukuProvider {
    /** 调用失败时记录日志并返回空 Bundle。 */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        try {
            return super.call(method, arg, extras);
        } catch (Throwable t) {
            Log.e("AzIsland", "provider call " + method + " failed", t);
            return new Bundle();
        }
    }

    @Override
    public boolean onCreate() {
        // Reports success without running the superclass onCreate.
        return true;
    }
}
