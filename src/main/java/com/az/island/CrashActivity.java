/*
 * Shows crashes on screen. launch formats a timestamped trace, appends it to a file in the
 * Download folder, and starts this activity with the trace as an extra. onCreate renders that
 * trace as selectable, scrolling text. Each step ignores its own failure.
 */
package com.az.island;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃上屏：显示堆栈，并追加写入 /sdcard/Download/az_island_crash.txt。
 */
public class CrashActivity extends Activity {
    /**
     * Intent extra key shared by launch and onCreate.
     */
    static final String EXTRA = "trace";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String trace = getIntent() == null ? null : getIntent().getStringExtra(EXTRA);
        // An intent without the extra shows "no trace".
        if (trace == null) trace = "no trace";
        TextView tv = new TextView(this);
        tv.setText(trace);
        tv.setTextSize(11);
        // Padding values are raw pixels, not dp.
        tv.setPadding(24, 60, 24, 24);   // 顶部留出状态栏空间
        tv.setTextIsSelectable(true);
        // 包 ScrollView：崩溃堆栈一屏装不下，可滚动完整阅读
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);
        setContentView(sv);
    }

    static void launch(Context ctx, Throwable t) {
        // Layout: a yyyy-MM-dd HH:mm:ss timestamp line, then class name and message (which may
        // print as null), a blank line, and the full stack.
        String trace = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            .format(new Date()) + "\n"
            + t.getClass().getName() + ": " + t.getMessage() + "\n\n"
            + Log.getStackTraceString(t);
        try {   // 追加写入崩溃文件
            File f = new File("/sdcard/Download/az_island_crash.txt");
            // Append mode keeps earlier crashes, each preceded by a "=====" separator line.
            FileOutputStream os = new FileOutputStream(f, true);
            try { os.write(("\n=====\n" + trace + "\n").getBytes("UTF-8")); } finally { os.close(); }
        } catch (Throwable ignored) {}
        try {   // 上屏
            Intent i = new Intent(ctx, CrashActivity.class);
            i.putExtra(EXTRA, trace);
            // NEW_TASK lets the activity start from a non-activity context such as the
            // application.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(i);
        } catch (Throwable ignored) {}
    }
}
