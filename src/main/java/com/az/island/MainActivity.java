/*
 * Runs the app's single settings screen, built in code, for taking over the status bar through
 * Shizuku and this app's accessibility service. Button taps write preferences to the "az" store
 * and, when AzIslandService.instance exists, push the change to that service right away. The start
 * path checks the Shizuku binder and permission, then does the rest on a worker thread, which
 * posts log lines and a refresh back through the main-thread handler. refresh() reads the binder,
 * permission, accessibility and notification-listener states into the status card, and a short log
 * view at the bottom collects feedback.
 */
package com.az.island;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

import rikka.shizuku.Shizuku;

public class MainActivity extends Activity {

    /**
     * Request code passed to Shizuku; permListener ignores results that carry any other code.
     */
    private static final int REQ_SHIZUKU = 1001;
    /**
     * ARGB colours for ink text, page background, muted text and the green used for granted
     * states.
     */
    private static final int INK = 0xFF101613, BG = 0xFFF4F8F5, SUB = 0xFF7C8B83, GREEN = 0xFF12A150;

    private TextView diagView;
    /**
     * Main-looper handler through which worker threads reach views, since views may only be
     * touched on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Assigned in buildUi and statusCard; they stay null if building fails, which refresh and log
     * check for.
     */
    private TextView headline, headSub, dotShizuku, dotA11y, dotNotif, logView;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // If building the screen throws, CrashActivity.launch is called with the error instead of
        // letting the activity crash.
        try { buildUi(); } catch (Throwable t) { CrashActivity.launch(this, t); }
        // A failing update check is swallowed so it can never stop the screen from opening.
        try { Updater.check(this); } catch (Throwable ignored) {}
        // Registered here and removed in onDestroy, so the lambda holding this activity does not
        // outlive it.
        try { Shizuku.addRequestPermissionResultListener(permListener); } catch (Throwable ignored) {}
    }

    /**
     * Re-reads all states on every return to the screen, such as after granting a permission in
     * system settings.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    @Override protected void onDestroy() {
        try { Shizuku.removeRequestPermissionResultListener(permListener); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    // ── UI ────────────────────────────────────────────────────────────────

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(24), dp(56), dp(24), dp(32));
        scroll.addView(c);

        TextView title = new TextView(this);
        title.setText("Az Island");
        title.setTextSize(30); title.setTextColor(INK);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        c.addView(title);

        TextView sub = new TextView(this);
        sub.setText("iPhone 式状态栏 · 免 root 接管  ·  " + localVersion());
        sub.setTextSize(13); sub.setTextColor(SUB);
        sub.setPadding(0, dp(6), 0, dp(22));
        c.addView(sub);

        c.addView(statusCard());

        /* 主按钮：启动 = 授权 + 绑定 + 屏蔽原生，一键完成 */
        c.addView(primary("启动", this::startTap, dp(20)));
        // Stop hides the island, clears the "active" flag so refresh shows not taken over, then
        // restores the native bar in the background.
        c.addView(secondary("停止", () -> {
            if (AzIslandService.instance != null) AzIslandService.instance.setShown(false);
            getSharedPreferences("az", MODE_PRIVATE).edit().putBoolean("active", false).apply();
            stopAll();
        }, dp(10)));

        /* 辅助：并排两枚 */
        LinearLayout btns = new LinearLayout(this);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setPadding(0, dp(10), 0, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(46), 1);
        lp.setMargins(0, 0, dp(5), 0);
        btns.addView(small("黑白切换", this::toggleColor), lp);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, dp(46), 1);
        lp2.setMargins(dp(5), 0, 0, 0);
        btns.addView(small("刷新", () -> { refresh(); log("已刷新状态"); }), lp2);
        c.addView(btns);

        // Lock mode defaults to 2 when unset, and any value other than 0 or 1 reads as mode 2.
        java.util.function.Supplier<String> lockLabel = () -> {
            int m = getSharedPreferences("az", MODE_PRIVATE).getInt("lock_mode", 2);
            if (m == 0) return "锁屏：隐藏自绘（只留系统）";
            if (m == 1) return "锁屏：显示自绘（会重叠）";
            return "锁屏：壁纸补丁接管（推荐）";
        };
        /* 锁屏策略：隐藏自绘 / 显示自绘 / 壁纸补丁接管 */
        Button btnLock = secondary("", () -> {}, dp(10));
        btnLock.setText(lockLabel.get());
        btnLock.setOnClickListener(v -> {
            int m = getSharedPreferences("az", MODE_PRIVATE).getInt("lock_mode", 2);
            // Cycles 0→1→2→0; for example, stored 2 gives (2+1)%3 = 0.
            int next = (m + 1) % 3;
            getSharedPreferences("az", MODE_PRIVATE).edit().putInt("lock_mode", next).apply();
            btnLock.setText(lockLabel.get());
            // Lock-mode changes call syncLockScreen, while the style toggles below call
            // reloadStyle.
            if (AzIslandService.instance != null) AzIslandService.instance.syncLockScreen();
            log("锁屏模式：" + lockLabel.get());
        });
        c.addView(btnLock);

        java.util.function.Supplier<String> netLabel = () -> {
            String m = getSharedPreferences("az", MODE_PRIVATE).getString("net_label", "auto");
            if ("5G".equals(m))  return "流量制式：固定 5G";
            if ("5GA".equals(m)) return "流量制式：固定 5GA";
            if ("off".equals(m)) return "流量制式：不显示（只留信号+电池）";
            return "流量制式：自动（5G / 4G 跟随网络）";
        };
        /* 制式标签模式：auto 自动 → 5G → 5GA → off 不显示 */
        Button btnLabel = secondary("", () -> {}, dp(10));
        btnLabel.setText(netLabel.get());
        btnLabel.setOnClickListener(v -> {
            String m = getSharedPreferences("az", MODE_PRIVATE).getString("net_label", "auto");
            // Cycles auto→5G→5GA→off→auto; any value not in that list also moves to "auto".
            String next = "auto".equals(m) ? "5G" : "5G".equals(m) ? "5GA" : "5GA".equals(m) ? "off" : "auto";
            getSharedPreferences("az", MODE_PRIVATE).edit().putString("net_label", next).apply();
            btnLabel.setText(netLabel.get());
            if (AzIslandService.instance != null) AzIslandService.instance.reloadStyle();
            log("流量制式图标：" + netLabel.get());
        });
        c.addView(btnLabel);

        /* 双卡显示开关：开时两组竖杠，关时单卡 */
        java.util.function.Supplier<String> dualLabel = () -> {
            // Dual-SIM display defaults to on when the key has never been written.
            boolean on = getSharedPreferences("az", MODE_PRIVATE).getBoolean("dual", true);
            return on ? "信号：双卡（两组竖杠）" : "信号：单卡";
        };
        // This listener replaces the one that secondary() wrapped, so an exception thrown here is
        // not caught by wrap().
        Button btnDual = secondary("", () -> {}, dp(10));
        btnDual.setText(dualLabel.get());
        btnDual.setOnClickListener(v -> {
            boolean on = getSharedPreferences("az", MODE_PRIVATE).getBoolean("dual", true);
            getSharedPreferences("az", MODE_PRIVATE).edit().putBoolean("dual", !on).apply();
            btnDual.setText(dualLabel.get());
            if (AzIslandService.instance != null) AzIslandService.instance.reloadStyle();
            log("信号显示：" + dualLabel.get());
        });
        c.addView(btnDual);

        /* 主动申请一次读取电话状态权限 */
        try { if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 3001); } catch (Throwable ignored) {}

        /* 自适应黑白开关 */
        java.util.function.Supplier<String> themeLabel = () -> getSharedPreferences("az", MODE_PRIVATE).getBoolean("auto_theme", true)
                ? "自适应黑白：开（背景亮→黑字）" : "自适应黑白：关（手动切换）";
        Button btnTheme = secondary("", () -> {}, dp(10));
        btnTheme.setText(themeLabel.get());
        btnTheme.setOnClickListener(v -> {
            boolean on = getSharedPreferences("az", MODE_PRIVATE).getBoolean("auto_theme", true);
            getSharedPreferences("az", MODE_PRIVATE).edit().putBoolean("auto_theme", !on).apply();
            btnTheme.setText(themeLabel.get());
            if (AzIslandService.instance != null) AzIslandService.instance.reloadStyle();
            log("自适应黑白：" + (on ? "已关闭" : "已开启"));
        });
        c.addView(btnTheme);
        // Opens CalibrationActivity; the click passes through wrap(), so a failing start is only
        // logged.
        c.addView(secondary("自助适配（对齐位置 / 大小）", () ->
                startActivity(new Intent(this, CalibrationActivity.class)), dp(10)));

        logView = new TextView(this);
        logView.setTextSize(11); logView.setTextColor(0xFF95A29B);
        logView.setPadding(dp(4), dp(22), dp(4), 0);
        // Adds 3 dp of extra line spacing between log lines.
        logView.setLineSpacing(dp(3), 1f);
        c.addView(logView);

        setContentView(scroll);
        // Fills the status card once straight after building, because onResume may run before or
        // after this point.
        refresh();
    }

    /**
     * White rounded card with a green tick badge, a headline, a subline and three status labels
     * that refresh() fills in.
     */
    private View statusCard() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(18), dp(18), dp(18), dp(18));
        box.setBackground(round(0xFFFFFFFF, 20));

        TextView badge = new TextView(this);
        badge.setText("✓"); badge.setTextSize(26); badge.setTextColor(0xFFFFFFFF);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable(); bg.setShape(GradientDrawable.OVAL); bg.setColor(GREEN);
        badge.setBackground(bg);
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(dp(48), dp(48));
        badgeLp.setMargins(0, 0, dp(14), 0);
        box.addView(badge, badgeLp);

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        headline = new TextView(this); headline.setTextSize(17);
        headline.setTextColor(INK); headline.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        headSub = new TextView(this); headSub.setTextSize(12); headSub.setTextColor(SUB);
        headSub.setPadding(0, dp(5), 0, dp(10));

        LinearLayout dots = new LinearLayout(this);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        // Shizuku, accessibility and notification labels, in that order, each padded 12 dp on the
        // right.
        dotShizuku = dot(); dotA11y = dot(); dotNotif = dot();
        dots.addView(dotShizuku); dots.addView(dotA11y); dots.addView(dotNotif);

        text.addView(headline); text.addView(headSub); text.addView(dots);
        // Zero width with weight 1 lets the text column take all the space left after the 48 dp
        // badge.
        LinearLayout.LayoutParams tw = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        box.addView(text, tw);
        return box;
    }

    private TextView dot() {
        TextView t = new TextView(this);
        t.setTextSize(11); t.setTextColor(SUB);
        t.setPadding(0, 0, dp(12), 0);
        return t;
    }

    /**
     * Full-width 52 dp dark button; top is a margin already in pixels, so callers pass dp(...).
     */
    private Button primary(String s, Runnable r, int top) {
        Button b = new Button(this);
        b.setText(s); b.setAllCaps(false); b.setTextSize(16);
        b.setTextColor(0xFFFFFFFF);
        b.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        b.setBackground(round(0xFF111111, 16));
        // Clearing the state-list animator removes the default press elevation and shadow from the
        // flat rounded background.
        b.setStateListAnimator(null);
        b.setOnClickListener(wrap(r));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        lp.setMargins(0, top, 0, 0);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Built on small(), so it gets the white background and the wrapped click, then is enlarged to
     * full width and 52 dp height.
     */
    private Button secondary(String s, Runnable r, int top) {
        Button b = small(s, r);
        b.setTextSize(16);
        b.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        b.setTextColor(INK);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        lp.setMargins(0, top, 0, 0);
        b.setLayoutParams(lp);
        return b;
    }

    private Button small(String s, Runnable r) {
        Button b = new Button(this);
        b.setText(s); b.setAllCaps(false); b.setTextSize(14);
        b.setTextColor(INK);
        b.setBackground(round(0xFFFFFFFF, 16));
        b.setStateListAnimator(null);
        b.setOnClickListener(wrap(r));
        return b;
    }

    /** 按钮点击统一兜底：某步抛错不闪退，记入日志 */
    private View.OnClickListener wrap(Runnable r) {
        // Any Throwable from the action is turned into a log line with the exception's simple
        // class name instead of crashing the activity.
        return v -> { try { r.run(); } catch (Throwable t) { log("错误：" + t.getClass().getSimpleName()); } };
    }

    private GradientDrawable round(int color, int dp) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color); d.setCornerRadius(dp(dp));
        return d;
    }

    /**
     * Converts dp to pixels with rounding; for example 24 dp at density 2.75 gives round(66.0) =
     * 66 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private String localVersion() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // From API 28 the long version code is used and cast to int, since versionCode is
            // deprecated there.
            int code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) pi.getLongVersionCode() : pi.versionCode;
            return "v" + pi.versionName + " (" + code + ")";
        } catch (Throwable e) { return ""; }
    }

    // ── 核心操作 ──────────────────────────────────────────────────────────

    /** 一键接管 */
    private void startTap() {
        // First step: with no live Shizuku binder, it tries to open the Shizuku app's launcher,
        // then stops here.
        if (!StatusBarControl.isBinderAlive()) {
            log("Shizuku 未连接，先打开 Shizuku 让服务跑起来");
            toast("请先连接 Shizuku");
            try {
                Intent i = getPackageManager().getLaunchIntentForPackage("moe.shizuku.privileged.api");
                if (i != null) startActivity(i);
            } catch (Throwable ignored) {}
            refresh(); return;
        }
        if (!StatusBarControl.hasPermission()) {
            log("正在申请 Shizuku 授权，请在弹窗点允许");
            // Returns without starting; permListener calls startAll once the user allows the
            // request.
            StatusBarControl.requestPermission(REQ_SHIZUKU);
            return;
        }
        startAll();
    }

    /** 子权限 + 弹岛窗口 + 屏蔽原生（后台执行，失败不闪退只记日志） */
    private void startAll() {
        log("开始接管…");
        // enableAll, the wait for the service and hideNative run off the UI thread, so the sleep
        // loop below never blocks the screen.
        new Thread(() -> {
            try {
                postLog(StatusBarControl.enableAll());
            } catch (Throwable t) {
                postLog("开启权限失败：" + t.getMessage());
            }
            /* 等无障碍服务绑定 */
            for (int i = 0; i < 30 && AzIslandService.instance == null; i++) {
                try { Thread.sleep(200); } catch (Throwable ignored) {}
            }
            if (AzIslandService.instance != null) {
                // setShown is posted to the UI thread, and "active" is saved only after the
                // service exists.
                ui.post(() -> AzIslandService.instance.setShown(true));
                getSharedPreferences("az", MODE_PRIVATE).edit().putBoolean("active", true).apply();
                try {
                    // hideNative's result decides the message; on failure the current disabled
                    // line is logged for diagnosis.
                    boolean ok = StatusBarControl.hideNative();
                    postLog(ok ? "原生已屏蔽（自校验通过）" : "屏蔽失败，当前 disabled=" + StatusBarControl.disabledLine());
                } catch (Throwable t) {
                    postLog("屏蔽异常：" + t.getMessage());
                }
            } else {
                postLog("无障碍还没绑上，请再点一次「启动」");
            }
            // Runs after every path, including a failed wait, so the card always shows the final
            // state.
            postRefresh();
        }).start();
    }

    private void stopAll() {
        log("正在恢复…");
        new Thread(() -> {
            try {
                // Sends the disable flag "none" through StatusBarControl.run and logs its output.
                postLog("恢复原生：" + StatusBarControl.run(StatusBarControl.CMD_SHOW));
            } catch (Throwable t) {
                postLog("恢复失败：" + t.getMessage());
            }
            postRefresh();
        }).start();
    }

    /** 黑白切换：关闭自适应，翻转图标颜色并立即生效 */
    private void toggleColor() {
        // A manual switch turns automatic theming off first, so the chosen colour is not
        // overridden.
        getSharedPreferences("az", MODE_PRIVATE).edit().putBoolean("auto_theme", false).apply();
        // Stored icon colour defaults to dark; with that default the first tap switches to white
        // icons.
        boolean next = !getSharedPreferences("az", MODE_PRIVATE).getBoolean("dark", true);
        getSharedPreferences("az", MODE_PRIVATE).edit().putBoolean("dark", next).apply();
        // Sets the shared static flag on IslandView as well as telling the running service.
        IslandView.darkIcons = next;
        if (AzIslandService.instance != null) AzIslandService.instance.setDarkIcons(next);
        toast(next ? "黑色图标（浅色壁纸）" : "白色图标（深色壁纸）");
        refresh();
    }

    /**
     * Shizuku calls this when the user answers; a grant goes straight on to startAll without
     * another tap.
     */
    private final Shizuku.OnRequestPermissionResultListener permListener = (code, res) -> {
        if (code != REQ_SHIZUKU) return;
        if (res == PackageManager.PERMISSION_GRANTED) { log("Shizuku 授权成功"); startAll(); }
        else { log("Shizuku 授权被拒绝"); }
        refresh();
    };

    // ── 状态 ──────────────────────────────────────────────────────────────

    private void refresh() {
        // All states are read before the headline check, so the checks still run when the views
        // are null.
        boolean binder = StatusBarControl.isBinderAlive();
        boolean perm = StatusBarControl.hasPermission();
        boolean a11y = isA11yEnabled();
        boolean notif = isNotifEnabled();
        // Counts as active only when the service instance exists and the saved "active" flag is
        // true.
        boolean active = AzIslandService.instance != null
                && getSharedPreferences("az", MODE_PRIVATE).getBoolean("active", false);

        // Skipped when buildUi has not set the views, for example if it threw.
        if (headline == null) return; // 界面未建好时略过
        if (diagView != null) diagView.setText("网络：" + IslandView.netDebug + "\n黑白：" + IslandView.themeDebug);
        // The headline needs both the active flag and the accessibility service enabled.
        headline.setText((active && a11y) ? "接管已生效" : "尚未接管");
        headSub.setText((active && a11y) ? "状态栏已由 Az Island 接手" : "点「启动」一次性配好全部权限");

        // Three states: binder and permission gives granted, binder only gives waiting for grant,
        // no binder gives not connected.
        dotShizuku.setText("Shizuku" + ((binder && perm) ? " 已授权" : (binder ? " 待授权" : " 未连接")));
        dotA11y.setText("无障碍" + (a11y ? " 已开" : " 未开"));
        dotNotif.setText("通知" + (notif ? " 已开" : " 未开"));
        dotShizuku.setTextColor(binder && perm ? GREEN : SUB);
        dotA11y.setTextColor(a11y ? GREEN : SUB);
        dotNotif.setTextColor(notif ? GREEN : SUB);
    }

    private void postRefresh() { ui.post(this::refresh); }
    private void postLog(String msg) { ui.post(() -> log(msg)); }

    /**
     * Keeps at most the last five old lines and adds msg, so the view never shows more than six
     * lines.
     */
    private void log(String msg) {
        if (logView == null) return;
        String old = logView.getText().toString();
        String[] lines = old.split("\n");
        StringBuilder sb = new StringBuilder();
        int start = Math.max(0, lines.length - 5);
        // Empty lines, such as the single "" from splitting an empty view, are dropped.
        for (int i = start; i < lines.length; i++) if (lines[i].length() > 0) sb.append(lines[i]).append('\n');
        sb.append(msg);
        logView.setText(sb.toString());
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ── 状态检测 ──────────────────────────────────────────────────────────

    private boolean isA11yEnabled() {
        try {
            AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am != null) {
                // Checks the enabled services from AccessibilityManager first; FEEDBACK_ALL_MASK
                // includes every feedback type.
                for (AccessibilityServiceInfo si : am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                    String id = si.getId();
                    // Matches any service whose id begins with the package name, whatever its
                    // class part.
                    if (id != null && id.startsWith("com.az.island")) return true;
                }
            }
        } catch (Throwable ignored) {}
        // 兜底：直接读系统设置
        try {
            // Fallback reads the enabled-services setting and only looks for the package name
            // anywhere in the text.
            String s = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            return s != null && s.contains("com.az.island");
        } catch (Throwable ignored) { return false; }
    }

    private boolean isNotifEnabled() {
        try {
            android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // getEnabledListenerPackages is called by reflection, and any failure falls
                // through to the settings read below.
                java.lang.reflect.Method m = nm.getClass().getMethod("getEnabledListenerPackages");
                Object r = m.invoke(nm);
                if (r instanceof Set && ((Set<?>) r).contains("com.az.island")) return true;
            }
        } catch (Throwable ignored) {}
        try {
            // Fallback reads the listener list from secure settings under its raw key name.
            String s = Settings.Secure.getString(getContentResolver(),
                    "enabled_notification_listeners");
            return s != null && s.contains("com.az.island");
        } catch (Throwable ignored) { return false; }
    }
}
