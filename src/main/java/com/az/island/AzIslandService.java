/*
 * Runs an IslandView overlay as a full-width accessibility window at the top of the screen, adding
 * it hidden and showing it only when the "active" preference in the "az" file is set. Screen
 * broadcasts, a 5-second watchdog and reHideSoon retries all lead to StatusBarControl, to keep the
 * native bar hidden, and to syncLockScreen. syncLockScreen decides visibility and the lock
 * background on a worker thread and applies them on the main thread. Other code reaches the
 * overlay through the static instance, whose tuning setters only forward to the view.
 */
package com.az.island;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

public class AzIslandService extends AccessibilityService {
    /**
     * Set on connect and cleared in onDestroy; callers must null-check it, since it is null
     * whenever the service is not connected.
     */
    public static AzIslandService instance;

    private WindowManager windowManager;
    private IslandView islandView;
    /**
     * Main-looper handler; worker threads post every view change through it so views are touched
     * only on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Keeps startWatchdog from starting a second loop; onDestroy clears it so the loop ends after
     * its current sleep.
     */
    private volatile boolean watchdogRunning = false;
    /**
     * Only one syncLockScreen worker runs at a time; calls that arrive while it is set mark
     * lockSyncAgain instead, and one more sync runs when the worker releases it.
     */
    private volatile boolean lockSyncBusy = false;
    private volatile boolean lockSyncAgain = false;
    /**
     * Scaled wallpaper cached after the first successful load and reused for the rest of the
     * service's life.
     */
    private Bitmap lockWallpaper;

    /** 亮/灭屏监听：灭屏暂停刷新，亮屏/解锁时重播入场动画。 */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            boolean screenOn = Intent.ACTION_SCREEN_ON.equals(action);
            boolean screenOff = Intent.ACTION_SCREEN_OFF.equals(action);
            boolean userPresent = Intent.ACTION_USER_PRESENT.equals(action);
            // Replay only applies to a visible island; a hidden one stays hidden until
            // syncLockScreen decides otherwise.
            if ((screenOn || userPresent) && islandView != null
                    && islandView.getVisibility() == View.VISIBLE) {
                islandView.replay();
                islandView.invalidate();
            }
            syncLockScreen();
            if (islandView != null) {
                // Ticks stop on screen off and resume on screen on or user present.
                if (screenOff) islandView.pauseTicks();
                else           islandView.resumeTicks();
            }
            // 亮屏/解锁/灭屏后补一次隐藏原生栏
            if (screenOn || userPresent) {
                // Screen on retries at once; user present waits 300 ms first.
                reHideSoon(screenOn ? 0 : 300);
            }
            if (screenOff) {
                reHideSoon(0);
            }
        }
    };

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        SharedPreferences sp = getSharedPreferences("az", MODE_PRIVATE);
        // Icons default to dark when the preference was never written.
        IslandView.darkIcons = sp.getBoolean("dark", true);

        islandView = new IslandView(this);
        // Height fixed at 130 dp, e.g. 390 px at density 3.
        int h = dp(130);
        // These flags keep the overlay from taking focus or touches, so taps reach the apps below;
        // they also let it sit at the very top edge and stay over the lock screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, h,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                android.graphics.PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = 0;
        lp.y = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On P and later the window may also draw into the display cutout area.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On R and later, fitting no inset types keeps the window from being pushed below the
            // system bars.
            lp.setFitInsetsTypes(0);
        }
        // The view is added first and then hidden, so it only appears once the active flag has
        // been read.
        windowManager.addView(islandView, lp);
        // 仅在激活时可见：默认隐藏
        islandView.setVisibility(View.GONE);

        // 监听亮/灭屏与解锁
        IntentFilter sf = new IntentFilter(Intent.ACTION_SCREEN_ON);
        sf.addAction(Intent.ACTION_SCREEN_OFF);
        sf.addAction(Intent.ACTION_USER_PRESENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and later require an export flag; screen broadcasts come from the system, so
            // a non-exported receiver is enough.
            registerReceiver(screenReceiver, sf, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver, sf);
        }

        // 读开关状态，对齐显隐；原生栏的后续隐藏由 reHideSoon/watchdog 处理。
        boolean active = sp.getBoolean("active", false);
        // The watchdog starts even when inactive, because it rereads the active flag on every
        // pass.
        startWatchdog();
        if (active) {
            islandView.setVisibility(View.VISIBLE);
            islandView.replay();
            // 已授权时关闭原生状态栏的时钟与图标
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (StatusBarControl.isBinderAlive() && StatusBarControl.hasPermission()) {
                            StatusBarControl.run(StatusBarControl.CMD_HIDE);
                        }
                    } catch (Throwable ignored) {}
                }
            }).start();
        }
    }

    /** 亮屏/灭屏后（可延迟）重试隐藏原生栏，最多 4 次；已隐藏即停止。 */
    public void reHideSoon(final long delayMs) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Returns at once when inactive; the check happens before the delay.
                if (!getSharedPreferences("az", MODE_PRIVATE).getBoolean("active", false)) return;
                if (delayMs > 0) try { Thread.sleep(delayMs); } catch (Throwable ignored) {}
                // Up to 4 attempts 600 ms apart; stops early once the binder is dead, permission
                // is missing or the native bar is already hidden.
                for (int i = 0; i < 4; i++) {
                    try {
                        if (!StatusBarControl.isBinderAlive() || !StatusBarControl.hasPermission()
                                || StatusBarControl.isNativeHidden()) return;
                        StatusBarControl.hideNative();
                        syncLockScreen();
                    } catch (Throwable ignored) {}
                    try { Thread.sleep(600); } catch (Throwable ignored) {}
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Any failure while reading the keyguard counts as unlocked.
     */
    private boolean locked() {
        try {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            return km != null && km.isKeyguardLocked();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 按激活状态与锁屏模式同步岛的显隐与锁屏背景：
     * 未锁屏时激活即显示；锁屏时 lock_mode 为 0 则隐藏，为 2 时用锁屏壁纸作背景。
     */
    public void syncLockScreen() {
        if (lockSyncBusy) { lockSyncAgain = true; return; }
        lockSyncBusy = true;
        lockSyncAgain = false;
        new Thread(new Runnable() {
            public void run() {
                try {
                    boolean active = getSharedPreferences("az", MODE_PRIVATE).getBoolean("active", false);
                    boolean show = active;
                    boolean onLock = active && locked();
                    // Example traces: active and locked with lock_mode 2 (the default) loads the
                    // wallpaper and shows the island over it. lock_mode 1 calls setLockBg(false,
                    // null) and shows the island. lock_mode 0 hides it and clears the background.
                    if (onLock) {
                        int mode = getSharedPreferences("az", MODE_PRIVATE).getInt("lock_mode", 2);
                        if (mode != 0) {
                            final boolean hasWp = (mode == 2);
                            // The wallpaper is loaded and drawn on this worker thread, off the UI
                            // thread.
                            Bitmap wp = hasWp ? loadLockWallpaper() : null;
                            final boolean wpOk = hasWp && wp != null;
                            ui.post(new Runnable() { public void run() {
                                if (islandView != null) islandView.setLockBg(wpOk, wp);
                            }});
                        }
                        show = mode != 0;
                    }
                    // The lock background is cleared whenever the island will be hidden or the
                    // screen is unlocked.
                    if (!show || !onLock) {
                        ui.post(new Runnable() { public void run() {
                            if (islandView != null) islandView.setLockBg(false, null);
                        }});
                    }
                    final boolean vis = show;
                    ui.post(new Runnable() { public void run() {
                        // This runnable is posted last, and the handler runs posts in order, so
                        // the setLockBg posts above have already run when the flag is released.
                        lockSyncBusy = false;
                        if (lockSyncAgain) syncLockScreen();
                        if (islandView == null) return;
                        islandView.setVisibility(vis ? View.VISIBLE : View.GONE);
                        if (vis) islandView.resumeTicks();
                        else     islandView.pauseTicks();
                        islandView.invalidate();
                    }});
                } catch (Throwable t) {
                    // Released on failure as well, so later syncs are not blocked forever.
                    lockSyncBusy = false;
                    if (lockSyncAgain) syncLockScreen();
                }
            }
        }).start();
    }

    private Bitmap loadLockWallpaper() {
        if (lockWallpaper != null) return lockWallpaper;
        try {
            WallpaperManager wm = WallpaperManager.getInstance(this);
            Drawable d = null;
            try {
                // The lock-screen drawable comes first; when that throws or returns null, the
                // system wallpaper is used.
                d = wm.getDrawable(WallpaperManager.FLAG_LOCK);
            } catch (Throwable ignored) {}
            if (d == null) d = wm.getDrawable();
            if (d == null) return null;
            int maxW = getResources().getDisplayMetrics().widthPixels;
            int srcW = d.getIntrinsicWidth();
            int srcH = d.getIntrinsicHeight();
            // Only scales down to screen width, keeping the aspect ratio: a 2160x3840 source on a
            // 1080 px screen gives 0.5, so 1080x1920; narrower sources stay unscaled.
            float scale = srcW > maxW ? maxW / (float) srcW : 1f;
            // max(1) guards against a drawable with no intrinsic size, which reports -1.
            int dstW = Math.max(1, Math.round(srcW * scale));
            int dstH = Math.max(1, Math.round(srcH * scale));
            Bitmap b = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            d.setBounds(0, 0, dstW, dstH);
            d.draw(canvas);
            // Cached only on success; a null result is retried on the next call.
            lockWallpaper = b;
            return b;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 外部触发入场动画重播 */
    public void replay() {
        if (islandView != null) islandView.replay();
    }

    /** 外部触发重绘（不重播动画） */
    public void refresh() {
        if (islandView != null) islandView.invalidate();
    }

    /** 看门狗：每 5 秒检查一次，激活且已授权时确保原生栏隐藏并同步锁屏状态。 */
    private void startWatchdog() {
        if (watchdogRunning) return;
        watchdogRunning = true;
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (watchdogRunning) {
                    // Sleeps first, so the first check comes 5 s after start.
                    try { Thread.sleep(5000); } catch (Throwable ignored) {}
                    if (!watchdogRunning) break;
                    try {
                        boolean active = getSharedPreferences("az", MODE_PRIVATE).getBoolean("active", false);
                        if (active && StatusBarControl.isBinderAlive() && StatusBarControl.hasPermission()) {
                            // Only acts while active and permitted; when inactive it leaves
                            // visibility to the other paths.
                            if (!StatusBarControl.isNativeHidden()) StatusBarControl.hideNative();
                            syncLockScreen();
                        }
                    } catch (Throwable ignored) {}
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // ===== 调参 =====
    public void applyTuning(int group, float tx, float ty, float s) {
        // Each tuning setter only forwards to the view and does nothing while no overlay exists;
        // no values are kept here.
        if (islandView != null) islandView.setTuning(group, tx, ty, s);
    }
    public void applyWeight(int group, float weight) {
        if (islandView != null) islandView.setWeight(group, weight);
    }
    public void setFontWeight(float weight) {
        if (islandView != null) islandView.setFontWeight(weight);
    }
    public void setNetGroup(float x, float y, float s, float w, float scaleX) {
        if (islandView != null) islandView.setNetGroup(x, y, s, w, scaleX);
    }
    public void setAGroup(float x, float y, float s, float w, float scaleX) {
        if (islandView != null) islandView.setAGroup(x, y, s, w, scaleX);
    }
    public void setDualGeom(float bwPx, float top, float bot) {
        if (islandView != null) islandView.setDualGeom(bwPx, top, bot);
    }
    public void setBarRadius(float single, float r) {
        if (islandView != null) islandView.setBarRadius(single, r);
    }
    public void setDualStyle(float gap, float scale, float dx, float barGap, float r) {
        if (islandView != null) islandView.setDualStyle(gap, scale, dx, barGap, r);
    }
    public void setNubX(float nubX) {
        if (islandView != null) islandView.setNubX(nubX);
    }
    /** 切换深/浅色图标并重新着色 */
    public void setDarkIcons(boolean dark) {
        // The static flag is set even without a view, so it is in place for the next one.
        IslandView.darkIcons = dark;
        if (islandView != null) islandView.applyColors();
    }

    public boolean isShown() {
        return islandView != null && islandView.getVisibility() == View.VISIBLE;
    }

    /**
     * Unlike syncLockScreen, this ignores preferences and the lock state.
     */
    public void setShown(boolean shown) {
        if (islandView == null) return;
        islandView.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown) {
            islandView.resumeTicks();
            islandView.replay();
        } else {
            islandView.pauseTicks();
        }
    }

    /** 重新加载网速配置 */
    public void reloadStyle() {
        if (islandView != null) islandView.reloadNetPrefs();
    }

    private int dp(int v) {
        // Rounds to whole pixels, e.g. 130 dp at density 2.75 gives 357.5, which becomes 358.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        // 可见时由无障碍事件驱动主题检查
        if (islandView != null && islandView.getVisibility() == View.VISIBLE) {
            // Every accessibility event while visible asks the view to check its theme; a hidden
            // island ignores events.
            islandView.pokeTheme();
        }
    }
    @Override public void onInterrupt() {}

    @Override
    public void onDestroy() {
        // Stops the watchdog loop before teardown.
        watchdogRunning = false;
        try { unregisterReceiver(screenReceiver); } catch (Throwable ignored) {}
        if (islandView != null && windowManager != null) {
            try { windowManager.removeView(islandView); } catch (Throwable ignored) {}
        }
        // Nulled so that runnables still queued on the handler, and later setter calls, do
        // nothing.
        islandView = null;
        instance = null;
        super.onDestroy();
    }
}
