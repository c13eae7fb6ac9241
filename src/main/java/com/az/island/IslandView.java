/*
 * Draws a custom status bar as one Android View: the clock on the left, and signal bars, a WiFi
 * fan or data label, and a battery on the right, all laid out in 1080-wide units and scaled to the
 * real width. State flows in three ways: broadcast receivers and a default-network callback push
 * battery, power-save and network changes; handler runnables poll signal, WiFi and the clock; and,
 * when the context is an AccessibilityService, a screenshot of the top strip chooses dark or light
 * icons. Tuning fields are loaded from the "az" preferences or set live by setters, and every
 * change ends in invalidate() so that onDraw repaints from the cached fields. Receivers and
 * polling start in onAttachedToWindow and stop in onDetachedFromWindow or pauseTicks.
 */
package com.az.island;

import android.accessibilityservice.AccessibilityService;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 灵动岛视图 —— 以 1080 宽为基准，全部按比例缩放绘制。
 */
public class IslandView extends View {

    /** 组件下标（tX/tY/tS/tW）：0时间 1信号格 2wifi 3电池 4网络标签 5标签单位。 */
    public static final int E_TIME = 0, E_SIG = 1, E_WIFI = 2, E_BAT = 3, E_NET = 4, E_NETA = 5;

    /**
     * Bound to the main looper, so every polled read and every invalidate() it triggers runs on
     * the UI thread; onDetachedFromWindow clears all of its queued work in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 24-hour hours:minutes; it is formatted on every frame, and the ticker's one-second alignment
     * keeps the minute change prompt.
     */
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.CHINA);

    private float nubX = 0f;   // 电池正极舌头 X 偏移（1080 基准）
    private float fontW = 1f;  // 字重·全局：时间/电池描边取 max(自身,全局)
    private float gX = 0f, gY = 0f, gS = 1f, gW = 1f;  // 网络标签「值」组（前两字）
    private float gScale = 1f;                          // 「值」组横向压缩（1=正常，<1 更窄）
    private float aX = 18f, aY = 0f, aS = 1f, aW = 1f;  // 标签「单位」组（第三字起），相对值组
    private float aScale = 1f;                          // 单位组横向压缩
    private String previewLabel = null;   // 非空时强制画它，无视当前网络态
    private boolean lockMode = false;   // 锁屏模式：先铺壁纸
    private Bitmap lockBg;

    // 基线（px，1080 宽基准）
    private static final float TIME_RIGHT = 261f, TIME_BASE = 89f, TIME_SIZE = 44f;
    private static final float BAT_RIGHT = 958f, BAT_CY = 72f;
    /**
     * Indexed by E_*; besides stroke weight, tW[1] also multiplies the signal bar width and tW[2]
     * drives how far the WiFi mask is smeared to thicken it.
     */
    private final float[] tW = {1f, 1f, 1f, 1f, 1f, 1f};  // 描边粗细微调（缺省=1.0），见 setWeight
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap wifiMask, batMask;  // WiFi 扇面遮罩 / 电池体
    private static final float WIFI_VERTEX = 88f;
    private static final float BARS_BOTTOM = 88f;

    /**
     * Placeholder until the first battery read; the constructor reads the sticky battery broadcast
     * at once, so it is normally replaced before the first draw.
     */
    private int batteryPct = 50;
    private boolean charging = false;
    private int signalLevel = 4;   // 信号格 0~4
    private boolean barsVisible = true;
    // 网络图标（WiFi 或文字），无网不画。
    private boolean wifiOn = false;
    private int wifiLevel = 0;     // 0~4
    private int netKind = 0;       // 0无 / 1wifi / 2文字
    private String netLabel = "";  // netKind=2 时显示的文字，如 "4G"
    private boolean dualBars = false;   // 信号格双卡两行叠放
    private float dGap = 6f;     // 双格：上下两行间距
    private float dScale = 0.45f;   // 双格：缩放比
    private float dDx = 0f;      // 双格：下行水平偏移
    private float bGap = 8f;      // 格间隙
    private float bRad = 8f;      // 双格圆角半径
    private float bRad1 = 2.5f;   // 单卡圆角
    /**
     * Static, so every instance writes the same diagnostic strings; readWifi and the screenshot
     * callback overwrite them on each run.
     */
    public static String netDebug = "未读取", themeDebug = "未读取";  // 诊断：WiFi/数据/类型/当前显示值；及 主题(亮度/判定)
    private float dBw = 16f;     // 双格：单格宽
    private float dTop = 1f;   // 双格：上行高度比
    private float dBot = 0.45f;   // 双格：下行高度比
    /**
     * Filled only when a second active subscription is found; onDraw substitutes signalLevel for
     * the lower row while this stays -1.
     */
    private int signal2 = -1;     // 第二张卡信号 0~4；-1=无
    private boolean powerSave = false;   // 省电模式
    /**
     * Static and shared by all instances; the screenshot callback flips it, and applyColors plus
     * drawWifi, drawNetLabel and drawBattery read it on each call.
     */
    public static boolean darkIcons = false;   // 浅底 → 黑字/黑图标
    /**
     * shift drives the slide-in positions and fade the alpha; both start at 1, so without replay()
     * everything draws in its final place at full opacity.
     */
    private float shift = 1f, fade = 1f;
    /**
     * Offsets are in 1080-base pixels and are multiplied by the scale factor s in onDraw, so one
     * tuning value looks the same on every screen width.
     */
    private final float[] tX = new float[6], tY = new float[6];  // 各组件位置微调，下标见 E_*
    private final float[] tS = {1f, 1f, 1f, 1f, 1f, 1f};          // 各组件缩放微调

    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint pill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private ValueAnimator animator;

    /**
     * Paints and masks are prepared here, then colours, saved tuning and the current battery level
     * are applied before the view is ever attached.
     */
    public IslandView(Context ctx) {
        super(ctx);
        text.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        icon.setStyle(Paint.Style.STROKE);
        pill.setStyle(Paint.Style.FILL);
        // Both assets share one try, so a failure on the first leaves both masks null; drawWifi
        // then falls back to drawing arcs.
        try {   // WiFi 扇面遮罩 / 电池体；缺失时 WiFi 回退直画
            InputStream is = getContext().getAssets().open("wifi_mask.png");
            wifiMask = BitmapFactory.decodeStream(is);
            is.close();
            InputStream bb = getContext().getAssets().open("bat_body.png");
            batMask = BitmapFactory.decodeStream(bb);
            bb.close();
        } catch (Throwable ignore) {}
        maskPaint.setFilterBitmap(true);
        // applyColors must run before the tuning and battery reads because it gives the text, icon
        // and bar paints their base colour.
        applyColors();
        loadTuning();
        readBatterySticky();
    }

    /** 读保存的微调参数。 */
    public void loadTuning() {
        // Any exception leaves the remaining fields at their earlier values, and invalidate still
        // runs.
        try {
            SharedPreferences p = getContext().getSharedPreferences("az", Context.MODE_PRIVATE);
            // Per-component keys are suffixed by the E_* index, for example t_x3 and t_s3 for the
            // battery offset and scale.
            for (int i = 0; i < 6; i++) {
                tX[i] = p.getFloat("t_x" + i, 0f);
                tY[i] = p.getFloat("t_y" + i, 0f);
                tS[i] = p.getFloat("t_s" + i, 1f);
                tW[i] = p.getFloat("t_w" + i, 1f);
            }
            dGap   = p.getFloat("d_gap",  6f);
            dScale = p.getFloat("d_scale",0.45f);
            dDx    = p.getFloat("d_dx",   0f);
            bGap   = p.getFloat("b_gap",  8f);
            bRad   = p.getFloat("b_rad",  8f);
            bRad1  = p.getFloat("b_rad1", 2.5f);
            dBw    = p.getFloat("d_bw",  16f);
            dTop   = p.getFloat("d_top", 1f);
            dBot   = p.getFloat("d_bot", 0.45f);
            // 迁移：style_v<3 → 双格参数重置为缺省，标记 v3。
            if (p.getInt("style_v", 0) < 3) {
                dGap = 6f; dDx = 0f; bGap = 8f; bRad = 8f;
                dBw = 16f; dTop = 1f; dBot = 0.45f;
                p.edit().putFloat("d_gap",dGap)
                        .putFloat("d_dx",dDx).putFloat("b_gap",bGap)
                        .putFloat("b_rad",bRad).putFloat("d_bw",dBw)
                        .putFloat("d_top",dTop).putFloat("d_bot",dBot)
                        .putInt("style_v", 3).apply();
            }
            // 迁移：style_v<4 → 圆角重置为 8，标记 v4。
            if (p.getInt("style_v", 0) < 4) {
                // Only the double-bar radius is overwritten here, and style_v is written in the
                // same edit, so this reset runs once per install.
                bRad = 8f;
                p.edit().putFloat("b_rad", bRad).putInt("style_v", 4).apply();
            }
            // 网络·值 g_* 缺省回退到旧键 t_*4。
            gX = p.getFloat("g_x", p.getFloat("t_x4", 0f));
            gY = p.getFloat("g_y", p.getFloat("t_y4", 0f));
            gS = p.getFloat("g_s", p.getFloat("t_s4", 1f));
            gW = p.getFloat("g_w", p.getFloat("t_w4", 1f));
            gScale = p.getFloat("g_scale", p.getFloat("net_w",  1f));   // 缺省回退到旧键 net_w
            aX = p.getFloat("a_x", 18f); aY = p.getFloat("a_y", 0f);
            aS = p.getFloat("a_s", 1f); aW = p.getFloat("a_w", 1f);
            aScale = p.getFloat("a_scale", p.getFloat("net_w2", 1f));   // 缺省回退到旧键 net_w2
            nubX = p.getFloat("nub_x", 0f);
            fontW = p.getFloat("font_w", 1f);
        } catch (Throwable ignore) {}
        // Repaints even when reading failed, so a caller can always rely on a fresh draw after
        // loadTuning.
        invalidate();
    }

    /** 临时微调组件位置/缩放（不落盘）。idx 见 E_*。 */
    public void setTuning(int idx, float tx, float ty, float s) {
        // Out-of-range indices are ignored silently rather than throwing.
        if (idx < 0 || idx > 5) return;
        // A non-positive scale is treated as 1, so a zero from a slider never collapses the
        // component to nothing; offsets are taken as given.
        tX[idx] = tx; tY[idx] = ty; tS[idx] = (s <= 0f ? 1f : s);
        invalidate();
    }
    /** 描边粗细微调（缺省=1.0）。 */
    public void setWeight(int idx, float w) {
        if (idx < 0 || idx > 5) return;
        // Non-positive weight resets to 1.0, the value at which the draw methods add no stroke
        // pass because they require weight above 1.02.
        tW[idx] = (w <= 0f ? 1f : w);
        invalidate();
    }
    /** 锁屏模式：铺壁纸背景。 */
    public void setLockBg(boolean on, Bitmap bg) { lockMode = on; lockBg = bg; invalidate(); }
    /** 字重（全局）：有效值=max(自身描边,全局描边)。 */
    public void setFontWeight(float fw) { fontW = (fw <= 0f ? 1f : fw); invalidate(); }
    /** 双格布局：行间距 + 缩放 + dx 微调 + 格间隙 + 圆角。 */
    public void setDualStyle(float gap, float scale, float dx, float barGap, float r) {
        // Values are stored as given, with no range checks; drawDualBars caps the radius at half a
        // bar width when it draws.
        dGap = gap; dScale = scale; dDx = dx; bGap = barGap; bRad = r;
        invalidate();
    }
    /** 双格几何：单格宽 + 上行高 + 下行高。 */
    public void setDualGeom(float bwPx, float top, float bot) {
        // Each non-positive argument falls back to its own default, so a partial update cannot
        // zero the bar width or either row height.
        dBw   = (bwPx <= 0f ? 16f : bwPx);
        dTop  = (top <= 0f ? 1f : top);
        dBot  = (bot <= 0f ? 0.2f : bot);
        invalidate();
    }
    /** 信号格圆角：单卡 / 双卡。 */
    public void setBarRadius(float single, float r) { bRad1 = single; bRad = r; invalidate(); }

    /** 网络标签值组变换。 */
    public void setNetGroup(float x, float y, float s, float w, float scaleX) {
        // Scale, weight and horizontal squeeze each reset to 1 when non-positive; the x and y
        // offsets accept any value, including negatives.
        gX = x; gY = y; gS = (s <= 0f ? 1f : s); gW = (w <= 0f ? 1f : w);
        gScale = (scaleX <= 0f ? 1f : scaleX);
        invalidate();
    }
    /** 预览文字（非空→画它；null→恢复实时）。 */
    public void setPreviewLabel(String t) { previewLabel = t; invalidate(); }
    /** 网络标签单位组变换。 */
    public void setAGroup(float x, float y, float s, float w, float scaleX) {
        aX = x; aY = y; aS = (s <= 0f ? 1f : s); aW = (w <= 0f ? 1f : w);
        // Unlike the other setters, a non-positive squeeze becomes 0.1 rather than 1, keeping the
        // unit group very narrow instead of restoring normal width.
        aScale = (scaleX <= 0f ? 0.1f : scaleX);
        invalidate();
    }
    /** 电池正极舌头 X 偏移。 */
    public void setNubX(float x) { nubX = x; invalidate(); }
    public float[] getTuning(int idx) {
        // Returns a new three-element array {x, y, scale}; for a bad index it returns the neutral
        // {0, 0, 1} rather than null.
        if (idx < 0 || idx > 5) return new float[]{0, 0, 1};
        return new float[]{tX[idx], tY[idx], tS[idx]};
    }

    /** 深浅切换：统一设置文字/图标颜色。 */
    public void applyColors() {
        // Sets all three shared paints in one place; paints derived later with new Paint(text) or
        // tmpP.set(text) pick up this colour on the next draw.
        int c = darkIcons ? 0xFF000000 : 0xFFFFFFFF;   // 浅底黑字，深底白字
        text.setColor(c); icon.setColor(c); bar.setColor(c);
        invalidate();
    }

    // ---- 省电检测（只查状态，2s 缓存）----
    private long lastPowerCheck = 0; private BroadcastReceiver powerReceiver;
    private void checkPowerSave() { checkPowerSave(false); }
    private void checkPowerSave(boolean force) {
        // Polled calls run at most once per 2000 ms; force bypasses the gap and still updates
        // lastPowerCheck, so the next polled call waits a full 2 s.
        if (!force && System.currentTimeMillis() - lastPowerCheck < 2000) return; lastPowerCheck = System.currentTimeMillis();
        boolean ps = false;   // 优先 PowerManager；否则读 Global low_power
        // A null PowerManager or any exception leaves ps false, so the Settings.Global fallback is
        // tried next.
        try { PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE); ps = pm != null && pm.isPowerSaveMode(); } catch (Throwable ignore) {}
        if (!ps) { try { ps = Settings.Global.getInt(getContext().getContentResolver(), "low_power", 0) == 1; } catch (Throwable ignore) {} }
        // Only a real change repaints, so the per-second ticker call costs no redraw while the
        // mode is steady.
        if (ps != powerSave) { powerSave = ps; invalidate(); }
    }
    private void registerPower() {
        // A non-null receiver means it is already registered; onDetachedFromWindow nulls it so the
        // next attach registers again.
        if (powerReceiver != null) return;
        try {
            // Broadcasts force a fresh read, so a mode change shows at once instead of waiting out
            // the 2 s cache.
            powerReceiver = new BroadcastReceiver() { public void onReceive(Context c, Intent i) { checkPowerSave(true); } };
            IntentFilter f = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            // API 33 and above require an explicit exported flag; the receiver is kept private to
            // this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getContext().registerReceiver(powerReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            else getContext().registerReceiver(powerReceiver, f);
        } catch (Throwable ignore) {}
    }

    private long lastShot = 0; private boolean paused = false;
    private boolean autoTheme = true;   // 自动主题
    private void checkTheme() {   // 2.5s 节流；仅自动主题开时才截屏
        if (!autoTheme) return;    // 关=不截屏、不改色
        // At most one screenshot per 2500 ms, whichever caller asks.
        if (System.currentTimeMillis() - lastShot < 2500) return; Context ctx = getContext();
        // takeScreenshot exists only on AccessibilityService, so in any other context theme
        // detection does nothing and darkIcons stays as it is.
        if (!(ctx instanceof AccessibilityService)) return;
        // The timestamp is set before the asynchronous request, so a failed or slow capture still
        // blocks retries for the full interval.
        lastShot = System.currentTimeMillis();
        try {
        final float density = getResources().getDisplayMetrics().density;
        ((AccessibilityService) ctx).takeScreenshot(Display.DEFAULT_DISPLAY, getContext().getMainExecutor(),
            new AccessibilityService.TakeScreenshotCallback() {
                public void onSuccess(AccessibilityService.ScreenshotResult r) {
                    try {
                        // The capture arrives as a hardware buffer; it is copied to a software
                        // ARGB_8888 bitmap because getPixel cannot read hardware bitmaps. The
                        // wrapper is recycled once copied, and the buffer closed at the end.
                        Bitmap hb = Bitmap.wrapHardwareBuffer(r.getHardwareBuffer(), r.getColorSpace());
                        if (hb == null) return;
                        Bitmap b = hb.copy(Bitmap.Config.ARGB_8888, false); hb.recycle(); if (b == null) return;
                        // 采样顶部 100dp 区域的平均亮度
                        int h = Math.min(b.getHeight(), (int)(100 * density));
                        // The strides give about a 36 × 14 grid; a 1080-wide, 275-high strip steps
                        // 30 px across and 19 px down, about 540 samples.
                        int sx = Math.max(1, b.getWidth() / 36), sy = Math.max(1, h / 14);
                        float sum = 0; int n = 0;
                        for (int y = 0; y < h; y += sy) for (int x = 0; x < b.getWidth(); x += sx) {
                            int c = b.getPixel(x, y);
                            // Rec. 601 luma weights, normalised to 0–1, so pure white adds 1.0 and
                            // pure black adds 0.
                            sum += (0.299f*Color.red(c) + 0.587f*Color.green(c) + 0.114f*Color.blue(c)) / 255f; n++;
                        }
                        if (n == 0) return; float avg = sum / n;
                        // An average above 0.58 counts as a light background and switches to black
                        // icons; the copied bitmap is recycled once it has been sampled.
                        boolean light = avg > 0.58f; b.recycle();
                        themeDebug = "亮度 " + String.format(Locale.CHINA, "%.2f", avg) + " → " + (light ? "黑字" : "白字");
                        // Colours are reapplied only when the decision changes, so repeated
                        // screenshots of the same background cause no extra repaints.
                        if (light != darkIcons) { darkIcons = light; applyColors(); }
                    } catch (Throwable ignore) {
                    } finally { r.getHardwareBuffer().close(); }   // 用完即释放截屏缓冲
                }
                // Failure only updates the diagnostic text; lastShot was already set, so the next
                // attempt waits the normal interval.
                public void onFailure(int code) { themeDebug = "截屏失败 code=" + code + "（需在系统设置里关一次再开无障碍）"; }
            });
        } catch (Throwable ignore) {}
    }

    private void readBatterySticky() {
        try {
            // Registering a null receiver returns the last sticky battery intent without
            // subscribing, giving an immediate reading.
            Intent i = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (i != null) applyBattery(i);
        } catch (Throwable ignore) {}
    }
    private void applyBattery(Intent i) {
        try {
            int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // A missing level (-1) or a zero scale keeps the previous percentage; for example,
            // level 45 with scale 50 gives round(90.0) = 90.
            if (level >= 0 && scale > 0) batteryPct = Math.round(level * 100f / scale);
            int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Counts as charging if any power source is plugged in, even when the status is not
            // CHARGING, for example when full on the charger.
            charging = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                    || status == BatteryManager.BATTERY_STATUS_CHARGING;
        } catch (Throwable ignore) {}
        invalidate();
    }
    private BroadcastReceiver batteryReceiver;
    private void registerBattery() {
        // Registered at most once per attachment; onDetachedFromWindow clears the field so that a
        // re-attach registers again.
        if (batteryReceiver != null) return;
        try {
            batteryReceiver = new BroadcastReceiver() {
                public void onReceive(Context c, Intent i) {
                    // Connect and disconnect intents are not battery-change intents, so for them
                    // the sticky battery intent is read again to refresh the level and plugged
                    // state.
                    if (Intent.ACTION_BATTERY_CHANGED.equals(i.getAction())) applyBattery(i);
                    else readBatterySticky();
                }
            };
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_BATTERY_CHANGED);
            f.addAction(Intent.ACTION_POWER_CONNECTED);
            f.addAction(Intent.ACTION_POWER_DISCONNECTED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getContext().registerReceiver(batteryReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            else getContext().registerReceiver(batteryReceiver, f);
        } catch (Throwable ignore) {}
    }

    private BroadcastReceiver wifiReceiver;
    private ConnectivityManager.NetworkCallback networkCallback; // 注册一次 → 事件驱动重读
    private void registerNetwork() {
        try {
            // Every WiFi or connectivity broadcast triggers a full readWifi, which only repaints
            // if the visible result changed.
            wifiReceiver = new BroadcastReceiver() { public void onReceive(Context c, Intent i) { readWifi(); } };
            IntentFilter f = new IntentFilter();
            f.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            f.addAction("android.net.wifi.STATE_CHANGE");
            f.addAction("android.net.wifi.supplicant.STATE_CHANGE");
            f.addAction("android.net.conn.CONNECTIVITY_CHANGE");   // 数据切换也触发重读
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getContext().registerReceiver(wifiReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            else getContext().registerReceiver(wifiReceiver, f);
        } catch (Throwable ignore) {}
        // 事件驱动：默认网络可用/丢失/能力变 → 重读。
        if (networkCallback != null) { readWifi(); return; }   // 已注册：只补读一次
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                public void onAvailable(Network n) { readWifi(); }
                // Loss is re-read 300 ms later rather than at once; available and capability
                // changes are read immediately.
                public void onLost(Network n) { postDelayed(new Runnable() { public void run() { readWifi(); } }, 300); }
                public void onCapabilitiesChanged(Network n, NetworkCapabilities c) { readWifi(); }
            };
            // Tracks only the system default network; WiFi that is not the default is still found
            // by the network scan inside readWifi. Callbacks run on the main looper's handler, so
            // readWifi touches the view on the UI thread only.
            cm.registerDefaultNetworkCallback(networkCallback, handler);
        } catch (Throwable ignore) {}
        // Initial read on first registration, so the icon is correct before any callback fires.
        readWifi();
    }
    private void readNetPrefs() {
        // Both flags default to true when unset or unreadable; readWifi calls this first, so the
        // WiFi poll also refreshes autoTheme every second.
        try { SharedPreferences p = getContext().getSharedPreferences("az", Context.MODE_PRIVATE); dualBars = p.getBoolean("dual", true); autoTheme = p.getBoolean("auto_theme", true); } catch (Throwable ignore) {}
    }
    /**
     * 网络：WiFi 已连 → 显示 WiFi；否则数据开 → 显示文字标签（net_label 可覆盖或关闭）；都没有 → 不画。
     */
    private void readWifi() {
        // Collects WiFi and data state separately, then chooses one indicator: WiFi first,
        // otherwise a data label, otherwise nothing.
        readNetPrefs();   // 内含 autoTheme
        int wkind = 0, lvl = 0;   // wifi 态
        String vname = "?";
        NetworkCapabilities nc = null;   // 默认网络
        int dkind = 0;            // 数据态
        int ndt = TelephonyManager.NETWORK_TYPE_UNKNOWN;   // 数据网络类型
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network or any failure leaves nc null, which counts as having neither
            // a WiFi nor a cellular default network.
            nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            Boolean wsw;   // WiFi 开关：true 开 / false 关 / null 切换中
            try {
                WifiManager wmm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A null manager maps to -1, which falls into the "switching" branch and leaves
                // wsw null.
                int ws = wmm == null ? -1 : wmm.getWifiState();
                if (ws == WifiManager.WIFI_STATE_ENABLED) { wsw = true; vname = "开"; }
                else if (ws == WifiManager.WIFI_STATE_DISABLED) { wsw = false; vname = "关"; }
                else { wsw = null; vname = "切换中"; }
            } catch (Throwable ignore) { wsw = null; }
            NetworkCapabilities wc = null;   // 已连的 WiFi
            // The default network counts as WiFi only if it also has the INTERNET capability.
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) wc = nc;
            // The scan is skipped only when the switch is known to be off; a null (switching)
            // state still allows it.
            if (wc == null && wsw != Boolean.FALSE) {   // 默认网络不是 WiFi：遍历全部网络找 WiFi
                try { for (Network nn : cm.getAllNetworks()) {
                    NetworkCapabilities c = cm.getNetworkCapabilities(nn);
                    if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) { wc = c; break; }
                } } catch (Throwable ignore) {}
            }
            // Even a connected WiFi network is hidden when the switch reads off, so wsw overrides
            // the network state.
            if (wc != null && wsw != Boolean.FALSE) {   // 仅 WiFi 未关时亮 WiFi 图标
                wkind = 1;
                int rssi = wc.getSignalStrength();   // 按 dBm 分级
                // Four bands by RSSI in dBm; for example, -60 fails the -55 test and passes -67,
                // giving level 3, while anything below -78 gives 1.
                lvl = rssi >= -55 ? 4 : rssi >= -67 ? 3 : rssi >= -78 ? 2 : 1;
            }
            // Data counts as on if any one of three sources says so: a cellular default network,
            // TelephonyManager.isDataEnabled, or the mobile_data global setting.
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) dkind = 1;
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                try { if (tm.isDataEnabled()) dkind = 1; } catch (Throwable ignore) {}
                try { ndt = tm.getDataNetworkType(); } catch (Throwable ignore) {}
            }
            // This setting can only turn dkind on; a zero here never clears a value set by the
            // earlier checks.
            try { if (Settings.Global.getInt(getContext().getContentResolver(), "mobile_data", 0) == 1) dkind = 1; } catch (Throwable ignore) {}
        } catch (Throwable ignore) {}
        String dlbl = "";
        int kind = 0;
        // WiFi wins; dkind is used only when no WiFi was accepted, so dlbl stays empty while WiFi
        // shows.
        if (wkind == 1) kind = 1;
        else if (dkind == 1) {
            String kp = "auto";
            try { kp = getContext().getSharedPreferences("az", Context.MODE_PRIVATE).getString("net_label", "auto"); } catch (Throwable ignore) {}
            if (!"off".equals(kp)) {   // off = 不显示数据标签
                // auto=按数据网络类型（读不到沿用上次或 4G）；其余=手选值直显
                dlbl = !"auto".equals(kp) ? kp : (ndt == TelephonyManager.NETWORK_TYPE_UNKNOWN ? (netLabel.length() > 0 ? netLabel : "4G") : autoLabel(ndt));
                kind = 2;
            }
        }
        // Diagnostic line rebuilt on every read, whether or not anything changed.
        netDebug = "WiFi " + (wkind == 1 ? "已连" : "无") + "（开关 " + vname + "） / 默认网 " + capsTransportDesc(nc) + " / 数据 " + (dkind == 1 ? "开" : "关") + " / 类型 " + ndt + " / 显示 " + (kind == 1 ? "WiFi" : kind == 2 ? dlbl : "无");
        // Repaints only when kind, WiFi level or label text differs, which keeps the one-second
        // poll cheap.
        if (kind != netKind || lvl != wifiLevel || !dlbl.equals(netLabel)) {
            netKind = kind; wifiLevel = lvl; netLabel = dlbl; invalidate();
        }
    }
    /** 网络类型诊断。 */
    private static String capsTransportDesc(NetworkCapabilities c) {
        // Checks transports in a fixed order and returns the first match, so a network reporting
        // several transports is labelled by the earliest one.
        if (c == null) return "无";
        if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "WiFi";
        if (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "蜂窝";
        if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "VPN";
        if (c.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) return "蓝牙";
        return "其他";
    }
    /** 自动网络名：1|2|4|7|11|16→2G；3|5|6|8|9|10|12|14|15|17→3G；LTE(13)|LTE_CA(19)→4G；其余→5G。 */
    private static String autoLabel(int t) {
        // Any type not listed, including unlisted newer values, maps to "5G"; readWifi never
        // passes 0 here because it handles the unknown case itself.
        if (t == TelephonyManager.NETWORK_TYPE_UMTS) return "3G";
        if (t == TelephonyManager.NETWORK_TYPE_LTE || t == 19) return "4G";
        if (t == TelephonyManager.NETWORK_TYPE_HSPAP || t == TelephonyManager.NETWORK_TYPE_HSDPA
                || t == TelephonyManager.NETWORK_TYPE_HSUPA || t == TelephonyManager.NETWORK_TYPE_HSPA
                || t == TelephonyManager.NETWORK_TYPE_EVDO_0 || t == TelephonyManager.NETWORK_TYPE_EVDO_A
                || t == TelephonyManager.NETWORK_TYPE_EVDO_B || t == TelephonyManager.NETWORK_TYPE_EHRPD
                || t == TelephonyManager.NETWORK_TYPE_TD_SCDMA) return "3G";
        if (t == TelephonyManager.NETWORK_TYPE_GPRS || t == TelephonyManager.NETWORK_TYPE_EDGE
                || t == TelephonyManager.NETWORK_TYPE_CDMA || t == TelephonyManager.NETWORK_TYPE_1xRTT
                || t == TelephonyManager.NETWORK_TYPE_IDEN || t == TelephonyManager.NETWORK_TYPE_GSM) return "2G";
        return "5G";
    }
    /**
     * 信号：SIM 就绪且非飞行模式时显示；读最多两张卡的信号级别。
     */
    private void readSignal() {
        // Hides the bars when the SIM is not ready or airplane mode is on; otherwise reads up to
        // two subscriptions and clamps every level to 0–4.
        boolean air = false;
        try { air = Settings.Global.getInt(getContext().getContentResolver(), "airplane_mode_on", 0) == 1; } catch (Throwable ignore) {}
        int lvl = 0, lvl2 = -1; boolean vis = true;
        try {
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            int ss = tm == null ? TelephonyManager.SIM_STATE_ABSENT : tm.getSimState();
            // A null TelephonyManager counts as an absent SIM, so vis is false and both levels
            // stay at their initial 0 and -1.
            vis = tm != null && ss == TelephonyManager.SIM_STATE_READY && !air;
            if (vis) {
                // -1 marks a slot that no subscription filled; a subscription whose strength is
                // null reads as 0 instead.
                int[] lv = {-1, -1};   // -1 = 未读到；[0]主卡 [1]副卡
                try {
                    SubscriptionManager sm = (SubscriptionManager) getContext().getSystemService("telephony_subscription_service");
                    List<SubscriptionInfo> subs = sm == null ? null : sm.getActiveSubscriptionInfoList();
                    // Only the first two active subscriptions are used, in list order; a third is
                    // ignored.
                    if (subs != null) for (int si = 0; si < subs.size() && si < 2; si++) {
                        TelephonyManager tmi = tm.createForSubscriptionId(subs.get(si).getSubscriptionId());
                        SignalStrength ssi = tmi == null ? null : tmi.getSignalStrength();
                        // getLevel is clamped to 0–4, matching the four bars drawn, where level n
                        // lights the first n bars.
                        lv[si] = ssi == null ? 0 : Math.max(0, Math.min(4, ssi.getLevel()));
                    }
                } catch (Throwable ignore) {}
                SignalStrength ss0 = tm.getSignalStrength();
                // When the subscription list gave nothing, the default TelephonyManager's strength
                // is used for the main level.
                lvl = lv[0] >= 0 ? lv[0] : (ss0 == null ? 0 : Math.max(0, Math.min(4, ss0.getLevel())));
                lvl2 = lv[1];
            }
        } catch (Throwable ignore) {}
        // All three fields are written and one repaint issued only when any of them changed.
        if (lvl != signalLevel || vis != barsVisible || lvl2 != signal2) { signalLevel = lvl; barsVisible = vis; signal2 = lvl2; invalidate(); }
    }
    private final Runnable signalTask = new Runnable() {
        // Returns without rescheduling while paused, so the loop stops until resumeTicks posts it
        // again.
        public void run() { if (paused) return; readSignal(); handler.postDelayed(this, 3000); }
    };
    private final Runnable wifiTask = new Runnable() {
        // Unlike signalTask, this reposts itself even when paused and only skips the read;
        // pauseTicks removes it explicitly.
        public void run() { if (!paused) readWifi(); handler.postDelayed(this, 1000L); }
    };
    /**
     * Starts receivers first, then forces fresh reads so the first frame is current, then starts
     * the three polling loops.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerBattery(); registerPower();
        registerNetwork();
        checkPowerSave(true);
        readBatterySticky();
        readSignal();
        // Each runnable is removed before posting, so a repeated attach never runs two copies of
        // the same loop.
        handler.removeCallbacks(ticker); handler.post(ticker);
        handler.removeCallbacks(signalTask); handler.post(signalTask);   // 信号 3s 轮询
        handler.removeCallbacks(wifiTask); handler.post(wifiTask);       // WiFi 1s 轮询 → readWifi 仅变才 invalidate
    }
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A null token removes every runnable and message this handler holds, including the ticker
        // and both polls.
        handler.removeCallbacksAndMessages(null);
        try { if (batteryReceiver != null) getContext().unregisterReceiver(batteryReceiver); } catch (Throwable ignore) {}
        batteryReceiver = null;
        try { if (powerReceiver != null) getContext().unregisterReceiver(powerReceiver); } catch (Throwable ignore) {}
        powerReceiver = null;
        try { if (wifiReceiver != null) getContext().unregisterReceiver(wifiReceiver); } catch (Throwable ignore) {}
        wifiReceiver = null;
        // The network callback is unregistered and nulled so that the next registerNetwork creates
        // and registers a new one.
        try { ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (networkCallback != null) cm.unregisterNetworkCallback(networkCallback); } catch (Throwable ignore) {}
        networkCallback = null;
    }

    /** 停掉所有 tick。 */
    public void pauseTicks() { paused = true; handler.removeCallbacks(ticker); handler.removeCallbacks(signalTask); handler.removeCallbacks(wifiTask); }
    /** 重启 tick。 */
    public void resumeTicks() { if (!paused) return; paused = false; handler.removeCallbacks(ticker); handler.post(ticker); handler.removeCallbacks(signalTask); handler.post(signalTask); handler.removeCallbacks(wifiTask); handler.post(wifiTask); }

    /** tick：对齐到秒边界刷新时间，顺带检查省电与主题。 */
    private final Runnable ticker = new Runnable() {
        // Reschedules to the next whole second; at a time ending in 567 ms the delay is 1000 - 567
        // = 433 ms, so the clock changes on second boundaries.
        public void run() { if (paused) return; checkPowerSave(); checkTheme(); invalidate(); handler.postDelayed(this, 1000L - (System.currentTimeMillis() % 1000)); }
    };

    /** 主动触发一次主题截屏（1.5s 节流）。 */
    public void pokeTheme() { if (!autoTheme) return; if (System.currentTimeMillis() - lastShot < 1500) return; checkTheme(); }
    /** 按持久态重读网络并重绘。 */
    public void reloadNetPrefs() { readNetPrefs(); readWifi(); invalidate(); }
    public void replay() {
        // A running animation is cancelled so that a new replay restarts from shift 0 instead of
        // racing the old one.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(560);
        animator.setInterpolator(new DecelerateInterpolator(1.8f));
        // shift follows the decelerating 0→1 curve over 560 ms, and every frame repaints with the
        // new offsets and alpha.
        animator.addUpdateListener(a -> {
            shift = (Float) a.getAnimatedValue();
            fade = Math.min(1f, shift * 3f);   // 前 1/3 完成淡入
            invalidate();
        });
        animator.start();
    }

    /**
     * Computes the scale from the current width, optionally paints the wallpaper, then places
     * time, bars, network and battery at their anchors.
     */
    @Override protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        if (w == 0) return;
        // Every 1080-base coordinate is multiplied by s; a 1440-px-wide view gives s = 1.333, so
        // the battery anchor of 958 becomes about 1277 px.
        final float s = w / 1080f;   // 以 1080 宽为基准缩放
        // Drawn first so that everything else sits on top of it; the battery's cut-out digits then
        // show this wallpaper through them.
        if (lockMode && lockBg != null) { // 锁屏：壁纸按 CENTER_CROP 铺满
            Rect dr = new Rect(0, 0, w, getHeight());
            // The float source rectangle is rounded into an int Rect because this drawBitmap
            // overload takes integer source bounds.
            Rect sr = new Rect(); wallpaperSrc(w, getHeight()).round(sr);
            Paint bp = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(lockBg, sr, dr, bp);
        }
        // 淡入
        int a = (int) (255 * fade);
        // The shared paints carry the fade alpha; helpers that copy them, or set alpha from fade
        // themselves, fade along with them.
        text.setAlpha(a); icon.setAlpha(a); bar.setAlpha(a);
        // 布局：以电池右缘为锚，随 shift 从右滑入；网络、信号格依次向左排。
        final float batBase = (1014f - 56f * shift) * s;   // 电池右缘
        float sgBase = batBase - 60f * s;
        float gap = 20f * s;
        final float sgW = 23.3f * s;
        final float valBase = sgBase - gap - sgW;   // 网络标签 / WiFi 锚点
        // When a network item is drawn, the bars move left past it: 854.7 - 23.3 = 831.4, so
        // barsBase becomes 811.4 at s = 1.
        if (netKind != 0) sgBase = valBase - sgW;
        else gap = 36f * s;   // 无网：信号格贴电池
        // With no network the wider 36-unit gap applies from sgBase 898, giving barsBase 862, so
        // the bars sit next to the battery.
        final float barsBase = sgBase - gap;   // 信号格右锚
        // The time slides right as shift rises; its right edge lands on 261, the same value as
        // TIME_RIGHT.
        final float timeBase = (185f + 76f * shift) * s;   // 时间右缘：185→261
        // ---- 时间（右对齐，baseline=TIME_BASE） ----
        {
            text.setTextSize(TIME_SIZE * s);text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // 字重：描边取 max(自身 tW, 全局 fontW)
            float efW=Math.max(tW[0],fontW);
            text.setStyle(Paint.Style.FILL);text.setStrokeWidth(0);
            // The text is drawn at x = -width, so its right edge sits on the translated anchor
            // whatever digits are shown.
            String t=clock.format(new Date());float timeW=text.measureText(t);
            canvas.save();
            // Translating before scaling makes tS[0] grow or shrink the text about its right-edge
            // baseline anchor rather than the view origin.
            canvas.translate(timeBase + tX[0] * s, TIME_BASE * s + tY[0] * s);canvas.scale(tS[0], tS[0]);
            // The stroke copy is drawn under the fill only above weight 1.02; weight 1.5 at s = 1
            // gives a stroke of max(0.6, 0.5 × 8) = 4 px.
            if(efW>1.02f){Paint op=new Paint(text);op.setStyle(Paint.Style.STROKE);op.setStrokeWidth(Math.max(0.6f,(efW-1f)*8f*s));canvas.drawText(t,-timeW,0,op);}canvas.drawText(t,-timeW,0,text);
            canvas.restore();
        }
        // ---- 信号格（底=BARS_BOTTOM，右=barsBase） ----
        {
            canvas.save();
            // The origin becomes the bars' bottom-right corner, and both bar drawers lay their
            // bars out leftwards from it.
            canvas.translate(barsBase + tX[1] * s, BARS_BOTTOM * s + tY[1] * s);canvas.scale(tS[1], tS[1]);
            // Dual rows need dualBars on and visible bars; with one SIM the lower row repeats the
            // main level.
            if (dualBars && barsVisible) drawDualBars(canvas, s, signalLevel, signal2 < 0 ? signalLevel : signal2);
            else drawBars(canvas, s, signalLevel);
            canvas.restore();
        }
        // ---- 网络：预览文字 / WiFi / 数据标签 ----
        if (previewLabel != null && previewLabel.length() > 0) {
            canvas.save();
            // The label baseline is 81 base units, with the value-group offsets and scale applied
            // on top of it.
            canvas.translate(valBase + gX * s, 81f * s + gY * s);canvas.scale(gS, gS);
            drawNetLabel(canvas, s, previewLabel);canvas.restore();
        }else if (netKind == 1) {
            canvas.save();
            canvas.translate(valBase + tX[2] * s, WIFI_VERTEX * s + tY[2] * s);canvas.scale(tS[2], tS[2]);
            drawWifi(canvas, s);canvas.restore();
        }else if (netKind == 2 && netLabel.length() > 0) {
            canvas.save();
            canvas.translate(valBase + gX * s, 81f * s + gY * s);canvas.scale(gS, gS);
            drawNetLabel(canvas, s, netLabel);canvas.restore();
        }
        // ---- 电池（右=batBase，cy=BAT_CY） ----
        canvas.save();
        // The origin moves to the battery's right anchor at its vertical centre, so drawBattery
        // works with cy = 0.
        canvas.translate(batBase + tX[3] * s, BAT_CY * s + tY[3] * s);canvas.scale(tS[3], tS[3]);
        drawBattery(canvas, s);
        canvas.restore();
    }


    /** WiFi：有遮罩图时按颜色着色绘制，否则直画三道弧。 */
    private void drawWifi(Canvas canvas, float s) {
        // SRC_IN tinting keeps the mask's shape and alpha but recolours it to the current icon
        // colour.
        int c = darkIcons ? 0xFF000000 : 0xFFFFFFFF;
        maskPaint.setColorFilter(new PorterDuffColorFilter(c, PorterDuff.Mode.SRC_IN));
        maskPaint.setAlpha((int) (fade * 245f));
        if (wifiMask != null) {
            final float HW = 23.5f * s, HH = 34f * s;
            // 加粗：在邻域内偏移重画遮罩
            float pen = Math.max(0f, (tW[2] - 1f) * 2.2f * s);
            canvas.save();
            if (pen > 0.3f) {
                // Eight copies are drawn at the corner and edge offsets of a 3 × 3 grid, skipping
                // the centre, so the mask's edges spread by pen in every direction.
                float[] ro = {-pen, 0, pen};
                for (float dx : ro) for (float dy : ro) {
                    if (dx == 0 && dy == 0) continue;
                    canvas.save(); canvas.translate(dx, dy);
                    // The mask is 47 × 34 base units, centred horizontally with its bottom on the
                    // origin, so the fan's vertex sits at WIFI_VERTEX.
                    rect.set(-HW, -HH, HW, 0);
                    canvas.drawBitmap(wifiMask, null, rect, maskPaint);
                    canvas.restore();
                }
            }
            maskPaint.setAlpha((int) (fade * 245f));
            rect.set(-HW, -HH, HW, 0f);
            canvas.drawBitmap(wifiMask, null, rect, maskPaint);
            canvas.restore(); return;
        }
        // Fallback when no mask was loaded: three stroked arcs plus a dot, using a copy of the
        // icon paint so its stroke width stays untouched.
        Paint arc = new Paint(icon);arc.setStrokeWidth(4.2f * s);
        arc.setAlpha((int) (255 * fade));
        float[] rr = {33f * s, 22f * s, 11f * s};
        for (float r : rr) {
            rect.set(-r, -r, r, r);
            // An arc starting at 225° and sweeping 90° covers the upper quarter of each circle,
            // from upper-left to upper-right, centred on the origin.
            path.reset(); path.addArc(rect, 225f, 90f); // 上开扇弧
            canvas.drawPath(path, arc);
        }
        canvas.drawCircle(0, -2f * s, 4.6f * s, bar);   // 底部圆点
    }

    /** 标签：前两字为值组，余下为单位组，各自独立变换。 */
    private void drawNetLabel(Canvas canvas, float s, String lbl) {
        // The first two characters form the value group and the rest the unit group; "5GA" splits
        // into "5G" and "A", while "4G" has no unit text.
        String valTxt= lbl.length() > 2 ? lbl.substring(0, 2) : lbl;String aTxt=lbl.length() > 2 ? lbl.substring(2) : "";
        // tmpP is a reused field paint, reset from text on every call, so colour and alpha are
        // always set again right after the copy.
        tmpP.set(text);tmpP.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));tmpP.setTextSize(30f * s);tmpP.setTextAlign(Paint.Align.LEFT);
        tmpP.setColor(darkIcons ? 0xFF000000 : 0xFFFFFFFF);tmpP.setAlpha((int) (fade * 250f));
        // --- 值组：横向压缩 gScale，以锚点居中 ---
        float vW=tmpP.measureText(valTxt)*gScale;   // 压缩后的宽度
        // Shifting left by half the squeezed width centres the value group on the anchor before
        // the squeeze is applied.
        canvas.save();canvas.translate(-vW/2f, 0);
        canvas.scale(gScale,1f);
        // The stroke pass uses tmpBar, a shared scratch paint, so it is reset from tmpP here
        // before the stroke style is applied.
        if(gW>1.02f){tmpBar.set(tmpP);tmpBar.setStyle(Paint.Style.STROKE);tmpBar.setStrokeWidth(Math.max(0.5f,(gW-1f)*6f*s));canvas.drawText(valTxt,0,0,tmpBar);}
        canvas.drawText(valTxt,0,0,tmpP);
        canvas.restore();
        // --- 单位组：独立 translate+scale 微调（a*）---
        if (aTxt.length() > 0) {
            canvas.save();
            // The unit offset is measured from the anchor, not from the end of the value text, so
            // a longer value can overlap it unless aX is tuned.
            canvas.translate(aX * s, aY * s);
            // Horizontal scale combines the squeeze with the group scale; vertical scale uses aS
            // alone.
            canvas.scale(aScale * aS, aS);
            if(aW>1.02f){tmpBar.set(tmpP);tmpBar.setStyle(Paint.Style.STROKE);tmpBar.setStrokeWidth(Math.max(0.5f,(aW-1f)*6f*s));canvas.drawText(aTxt,0,0,tmpBar);}
            canvas.drawText(aTxt,0,0,tmpP);
            canvas.restore();
        }
    }

    // 信号格高度（px，1080 基准）。未亮格 alpha 100。
    private static final float[] BAR = {13f, 19f, 26f, 34f};
    /**
     * Scratch paints allocated once and reused by every draw helper; each caller must reset them
     * with set() before use.
     */
    private final Paint tmpP=new Paint(Paint.ANTI_ALIAS_FLAG), tmpBar=new Paint(Paint.ANTI_ALIAS_FLAG), tmpCut=new Paint(), tmpHole=new Paint(Paint.ANTI_ALIAS_FLAG);
    private void drawBars(Canvas canvas, float s, int level) {
        if (!barsVisible) return;
        // A single-SIM row is drawn at full height with no shift, using the single-card radius
        // bRad1.
        drawBarRow(canvas, s, level, 1f, 0f, bRad1); // 单卡圆角 = bRad1
    }
    /** 单行信号格，右对齐到原点。 */
    private void drawBarRow(Canvas canvas, float s, int level, float hFac, float dx, float rPx) {
        // tW[1] widens each bar, and the corner radius is capped at half the bar width so that
        // narrow bars become round-ended pills.
        float bw0 = 9f * s; float bw = tW[1] * bw0;float gap=bGap * s;float cr=Math.min(rPx * s,bw/2f);
        for (int i = 0; i < 4; i++) {
            float hb = BAR[i] * s * hFac;
            // With s 1, weight 1 and gap 8, each step is 17: bar 0 starts at -60 and bar 3 at -9,
            // so the last bar ends exactly at x = 0.
            float barX = -(4-i)*(bw+gap) + gap - (bw-bw0) + dx;
            // Lit bars get full alpha and unlit ones 100, both multiplied by fade.
            tmpBar.set(bar);tmpBar.setAlpha((int) ((i < level ? 255 : 100) * fade));
            rect.set(barX, -hb, barX + bw, 0f);
            canvas.drawRoundRect(rect, cr, cr, tmpBar);
        }
    }

    /** 锁屏壁纸 src 矩形：按 CENTER_CROP 缩放居中，求可见窗口供 drawBitmap(src→dr)。 */
    private RectF wallpaperSrc(int vw, int vh) {
        // Scales against the full display height rather than the view height, so this strip shows
        // the top of the wallpaper as it looks full-screen.
        float bw = lockBg.getWidth(), bh = lockBg.getHeight(), srcH = getResources().getDisplayMetrics().heightPixels;
        // The larger factor covers both axes, as in a centre crop; the overflow on the other axis
        // is split evenly by the offsets below.
        float sc = Math.max(vw / bw, srcH / bh);
        float ox = (vw - bw * sc) / 2f, oy = (srcH - bh * sc) / 2f;   // offset(px)
        // A 1000 × 2000 wallpaper on a 1080-wide, 2400-high display gives sc 1.2 and ox -60; a
        // 150-px view then maps to source (50, 0, 950, 125).
        return new RectF(-ox / sc, -oy / sc, (vw - ox) / sc, (vh - oy) / sc);
    }
    /**
     * 双格信号：下行为副卡（等高），上行为主卡（阶梯高）。
     */
    private void drawDualBars(Canvas canvas, float s, int mainLevel, int secondLevel) {
        if (!barsVisible) return;
        // The cell width is at least 4 base units, scaled by s and by tW[1], which is floored at
        // 0.3 so a small weight cannot shrink the cells to nothing.
        float bw = Math.max(4f, dBw) * s * Math.max(0.3f, tW[1]);   // 单格宽，随信号格字重加宽
        float gap = bGap * s;float cr = Math.min(bRad * s, bw / 2f);
        // The upper row is capped at dTop × 34 and the lower row is uniformly dBot × 34; with the
        // 0.45 default the lower bars are 15.3 units high.
        float full = 34f * s, hUpper = dTop * full, hLower = full * dBot;   // 上行限高 / 下行高
        float vgap = dGap * s;
        tmpBar.set(bar);
        for (int i = 0; i < 4; i++) { // 下行：副卡
            // Only the lower row takes the dDx offset, and it uses the same right-aligned layout
            // as drawBarRow, with bw in place of the single bar width.
            float barX = -(4-i)*(bw+gap) + gap - (bw-9f*s) + dDx * s;
            int alpha = i < secondLevel ? 255 : 100;tmpBar.setAlpha((int) (alpha * fade));
            rect.set(barX, -hLower, barX + bw, 0f);canvas.drawRoundRect(rect, cr, cr, tmpBar);
        }
        canvas.save();
        // The upper row sits on top of the lower row's height plus dGap, so changing dBot also
        // moves the upper row.
        canvas.translate(0f, -(hLower + vgap));   // 上行：主卡，位于下行之上
        for (int i = 0; i < 4; i++) {
            float hb = BAR[i] * s * dTop;
            // Steps follow BAR × dTop but never exceed the row limit; with dTop 1 the tallest
            // step, 34, just reaches the 34 limit.
            if (hb > hUpper) hb = hUpper;
            float barX = -(4-i)*(bw+gap) + gap - (bw-s*9f);
            tmpBar.setAlpha((int) ((i < mainLevel ? 255 : 100) * fade));
            rect.set(barX, -hb, barX + bw, 0f);canvas.drawRoundRect(rect, cr, cr, tmpBar);
        }
        canvas.restore();
    }

    /** 电池：圆角电池体 + 电量填充 + 镂空百分比文字 + 正极舌头 + 充电闪电。右缘=原点左侧舌头宽处，cy=0。 */
    private void drawBattery(Canvas canvas, float s) {
        // Draws inside a saveLayer so the percentage digits can be punched out of the filled body;
        // the nub and the charging bolt are drawn after the layer closes.
        float bw = s * 52f, bh = 27.6f * s;       // 电池体宽/高
        float nubH = s * 7f, nubW = s * 2.3f;     // 舌头高/宽
        // The body's right edge sits one nub width left of the anchor, and the body is vertically
        // centred on y = 0.
        float right = -nubW, left = right - bw, top = -bh / 2f;
        // Clamped to 0–100 for the fill width; the digits still show batteryPct as stored.
        float pct = Math.max(0, Math.min(100, batteryPct));
        int fill;   // 电量色：低电红、省电/<20 黄、充电绿，其余随深浅
        // Order sets priority: low and not charging beats power-save, which beats charging, which
        // beats the below-20 case; otherwise the fill matches the icon colour.
        if (pct < 15f && !charging) fill = 0xFFFF453A;
        else if (powerSave) fill = 0xFFFFD60A;
        else if (charging) fill = 0xFF34C759;
        else if (pct < 20f) fill = 0xFFFFD60A;
        else fill = darkIcons ? 0xFF000000 : 0xFFFFFFFF;
        // A coloured fill gets the darker track and the plain icon-colour fill gets the lighter
        // one, so the fill edge stays visible on both themes.
        int track = fill != (darkIcons ? 0xFF000000 : 0xFFFFFFFF)
                ? (darkIcons ? 0xFF9A9AA0 : 0xFF8E8E93)
                : (darkIcons ? 0xFFB9B9BE : 0xFFD2D2D7);   // 电池体底色
        float r = 9.6f * s;
        float bottom = bh + top;
        rect.set(left, top, right, bottom);
        Paint tp = new Paint(text);
        tp.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tp.setTextSize(24f * s);
        String pctTxt = String.valueOf(batteryPct);
        float pad = 8f * s;
        float maxW = bw - pad;
        // Shrinks the digits to fit the body less padding; if "100" measured 50 px against a 44-px
        // limit at s = 1, the size would drop from 24 to 21.12.
        if (tp.measureText(pctTxt) > maxW) tp.setTextSize(tp.getTextSize() * maxW / tp.measureText(pctTxt));   // 超宽缩字
        // Centres the digits across the full body width, starting from the body's left edge.
        float tx = (bw - tp.measureText(pctTxt)) / 2f + left;
        // The baseline sits 0.37 × text size below centre, which places the digits roughly in the
        // middle of the body vertically.
        float ty = tp.getTextSize() * 0.37f;
        // A separate layer is needed so that DST_OUT clears pixels only from the body drawn inside
        // it, not from anything already on the canvas.
        int layer = canvas.saveLayer(null, null);
        path.reset();
        path.addRoundRect(rect, r, r, Path.Direction.CW);
        // Clipping to the rounded body keeps the square-cornered fill rectangle from spilling past
        // the round corners.
        canvas.clipPath(path);
        tmpP.set(pill);
        tmpP.setColor(track);
        tmpP.setAlpha((int) (fade * 250f));
        canvas.drawRoundRect(rect, r, r, tmpP);
        // A level at or below 0.5 draws no fill, only the track.
        if (pct > 0.5f) {
            tmpP.setColor(fill);
            // The fill width is proportional: 80 % of a 52-unit body fills 41.6 units from the
            // left edge.
            canvas.drawRect(left, top, left + bw * pct / 100f, bottom, tmpP);
        }
        // 百分比文字以 DST_OUT 镂空
        tmpHole.set(tp);
        tmpHole.setColor(0xFF000000);
        tmpHole.setAlpha((int) (fade * 255f));
        // DST_OUT with an opaque colour erases the layer where the digits fall, so the digits show
        // whatever lies beneath the view.
        tmpHole.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        float efW = Math.max(tW[3], fontW);
        if (efW > 1.02f) {
            tmpBar.set(tmpHole);
            tmpBar.setStyle(Paint.Style.STROKE);
            // The extra stroke also erases, widening the cut-out; weight 1.5 at s = 1 gives
            // max(0.5, 1.5) = 1.5 px.
            tmpBar.setStrokeWidth(Math.max(0.5f, (efW - 1f) * 3f * s));
            canvas.drawText(pctTxt, tx, ty, tmpBar);
        }
        canvas.drawText(pctTxt, tx, ty, tmpHole);
        // Restoring composites the layer, holes included, onto the canvas and also removes the
        // clip set inside it.
        canvas.restoreToCount(layer);
        // 正极舌头：左直右圆
        Paint np = new Paint(pill);
        np.setColor(track);
        np.setAlpha((int) (fade * 250f));
        float halfH = nubH / 2f;
        // The arc radius is the smaller of the nub width and half its height, so the nub's rounded
        // end never exceeds the nub's own size.
        float nr = Math.min(nubW, halfH);
        // With nubX 0 and s 1 this gives cx 0, so the nub spans x -2.3 to 2.3, starting flush with
        // the body's right edge.
        float cx = right + nr + nubX * s;
        float nl = cx - nr;
        float nt = -halfH;
        rect.set(nl, nt, nr + cx, halfH);
        path.reset();
        path.moveTo(nl, nt);
        path.lineTo(cx, nt);
        // Sweeping 180° from -90° traces the right half of the ellipse from top to bottom, giving
        // a straight left side and a rounded right end.
        path.arcTo(rect, -90f, 180f, false);
        path.lineTo(nl, halfH);
        path.close();
        canvas.drawPath(path, np);
        if (charging) {   // 闪电
            // The bolt sits at 35 % of the fill width, but at least 10 units in from the left; at
            // 80 % and s 1 that is 14.56 units from the body's left edge.
            float bx = Math.max(10f * s, bw * pct / 100f * 0.35f) + left;
            path.reset();
            float d = 1.5f * s;
            // The six points span from -pad to +pad vertically, so the bolt stays within the
            // 27.6-unit body height.
            path.moveTo(bx + d, 0f - pad);
            path.lineTo(bx - 3f * s, d);
            float mx = s * 0.5f + bx;
            path.lineTo(mx, d);
            path.lineTo(bx - 1f * s, pad);
            float y2 = 0f - s * 2f;
            path.lineTo(bx + 4.5f * s, y2);
            path.lineTo(mx, y2);
            path.close();
            Paint bp = new Paint(pill);
            // The bolt is always white regardless of darkIcons, and its alpha follows fade.
            bp.setColor(0xFFFFFFFF);
            bp.setAlpha((int) (fade * 245f));
            canvas.drawPath(path, bp);
        }
    }
}
