/*
 * Runs one-off shell commands through Shizuku to read and change the system status bar and to
 * register the app's accessibility service, notification listener and phone permissions. runOut is
 * the single execution path that every command method builds on. hideNative sends the disable
 * flags and confirms them with isNativeHidden, which parses mDisabled1 from dumpsys. The check
 * methods return false instead of throwing when Shizuku is unavailable.
 */
package com.az.island;

import android.content.pm.PackageManager;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import rikka.shizuku.Shizuku;

/** 一次性命令集合：状态查询 + 隐藏原生栏 + 辅助服务注册。
 *  所有命令都经 Shizuku.newProcess 执行。 */
public class StatusBarControl {
    /** 隐藏原生状态栏：disable clock/system-icons/notification-icons。*/
    public static final String CMD_HIDE = "cmd statusbar send-disable-flag"
            + " clock system-icons notification-icons";
    /** 恢复原生状态栏：none 取消全部 disable 标志。 */
    public static final String CMD_SHOW = "cmd statusbar send-disable-flag none";

    /**
     * Component names in package/class form, matched against and appended to the secure settings
     * lists.
     */
    public static final String NOTIF = "com.az.island/com.az.island.AzNotifListener";
    public static final String A11Y  = "com.az.island/com.az.island.AzIslandService";

    /** Shizuku binder 是否存活。吞掉所有异常。 */
    public static boolean isBinderAlive() {
        try { return Shizuku.pingBinder(); } catch (Throwable t) { return false; }
    }

    /** 是否已获 Shizuku 授权。吞掉所有异常。 */
    public static boolean hasPermission() {
        try { return Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED; }
        catch (Throwable t) { return false; }
    }

    /** 弹 Shizuku 授权弹窗。 */
    public static void requestPermission(int code) {
        try { Shizuku.requestPermission(code); } catch (Throwable ignore) {}
    }

    /** 执行 sh 脚本并读取输出，最多等待约 5 秒。 */
    public static String runOut(String cmdStr) throws Throwable {
        // newProcess is looked up reflectively and made accessible before being invoked; if it
        // cannot be found, the exception propagates to the caller.
        Method newProcess = Shizuku.class.getDeclaredMethod("newProcess",
                String[].class, String[].class, String.class);
        newProcess.setAccessible(true);
        Process p = (Process) newProcess.invoke(null,
                new String[]{"sh", "-c", cmdStr}, null, null);
        StringBuilder out = new StringBuilder();
        boolean exited = false;
        try {
            InputStream in = p.getInputStream();
            byte[] buf = new byte[2048];
            // Polls for up to 5000 ms, draining any available output and then waiting 30 ms for
            // exit, so output is read while the process is still running.
            long deadline = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < deadline) {
                while (in.available() > 0) {
                    int n = in.read(buf);
                    if (n > 0) out.append(new String(buf, 0, n));
                }
                try {
                    if (p.waitFor(30, TimeUnit.MILLISECONDS)) { exited = true; break; }
                } catch (Throwable e) { break; }
            }
            // 退出、超时或等待出错后都再读一次剩余输出（进程退出前写的也在这里）
            while (in.available() > 0) {
                int n = in.read(buf);
                if (n > 0) out.append(new String(buf, 0, n));
            }
        } catch (Throwable ignore) {}
        try {
            // 超时未退出的进程先结束，免得 waitFor 一直等
            if (!exited) p.destroy();
            int code = p.waitFor();
            // A nonzero exit fails only when nothing was printed; any output is returned whatever
            // the exit code.
            if (code != 0 && out.length() == 0) throw new RuntimeException("exit=" + code);
            return out.toString().trim();
        } finally {
            // 用完即关输出流并销毁进程
            try { p.getInputStream().close(); p.destroy(); } catch (Throwable ignore) {}
        }
    }

    /** 读 mDisabled1 值。返：
     *   true  - 原生栏处于隐藏状态（mDisabled1 非 0）
     *   false - 原生栏处于显示状态（mDisabled1 == 0）
     *  只看，不做。用于诊断 send-disable-flag 是否生效。 */
    public static boolean isNativeHidden() {
        try {
            String lines = runOut("dumpsys statusbar 2>/dev/null | grep -m1 mDisabled1");
            if (lines == null) return false;
            lines = lines.trim();
            int idx = lines.indexOf("mDisabled1=");
            if (idx < 0) return false;
            String valStr = lines.substring(idx + "mDisabled1=".length()).trim();
            // 去掉前缀 0x，只取开头的十六进制数字
            if (valStr.startsWith("0x") || valStr.startsWith("0X")) valStr = valStr.substring(2);
            int p = 0;
            while (p < valStr.length() && "0123456789abcdefABCDEF".indexOf(valStr.charAt(p)) >= 0) p++;
            if (p == 0) return false;
            return Long.parseLong(valStr.substring(0, p), 16) != 0;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /** 返回 dumpsys statusbar 关键行原文或错误信息。用于在界面显示诊断。 */
    public static String disabledLine() {
        try { return runOut("dumpsys statusbar 2>/dev/null | grep -m1 mDisabled1"); }
        catch (Throwable e) { return "读取失败(" + e.getMessage() + ")"; }
    }

    /** 最多尝试 4 次隐藏原生状态栏，每次用 isNativeHidden() 验证，mDisabled1 非 0 才算成功。 */
    public static boolean hideNative() {
        // Each attempt sends the flags and checks them, and errors are swallowed; with 250 ms
        // pauses, four failed attempts take about a second before the final check.
        for (int i = 0; i < 4; i++) {
            try { runOut(CMD_HIDE); if (isNativeHidden()) return true; } catch (Throwable ignore) {}
            try { Thread.sleep(250); } catch (Throwable ignore) {}
        }
        return isNativeHidden();
    }

    /**
     * The exit=0 text is fixed; runOut has already thrown for a nonzero exit with no output.
     */
    public static String run(String cmdStr) throws Throwable {
        String out = runOut(cmdStr);
        return "exit=0" + (out.length() > 0 ? " " + out : "");
    }

    /** 注册辅助服务 + 通知监听 + READ_PHONE_STATE + READ_PHONE_NUMBERS。返状态字串。 */
    public static String enableAll() throws Throwable {
        // 1) 辅助服务（保留已有项，以 : 分隔）
        String cur = "";
        // A read failure leaves cur empty, and the literal "null" printed for an unset setting is
        // also treated as empty.
        try { cur = runOut("settings get secure enabled_accessibility_services"); } catch (Throwable ignore) {}
        if (cur == null || cur.equals("null")) cur = "";
        boolean has = false;
        // Entries are compared case-insensitively so the service is not appended twice; for
        // example "x/Y" without it becomes "x/Y:" followed by A11Y.
        for (String part : cur.split(":")) if (part.trim().equalsIgnoreCase(A11Y)) { has = true; break; }
        if (!has) {
            String nv = cur.length() == 0 ? A11Y : cur + ":" + A11Y;
            runOut("settings put secure enabled_accessibility_services '" + nv + "'");
            runOut("settings put secure accessibility_enabled 1");
        } else {
            runOut("settings put secure accessibility_enabled 1");
        }
        // 2) 通知监听
        runOut("cmd notification allow_listener " + NOTIF + " 2>/dev/null");
        // 3) 权限：经 Shizuku 静默授权
        try { runOut("pm grant com.az.island android.permission.READ_PHONE_STATE 2>/dev/null"); } catch (Throwable ignore) {}
        // The grants and the app-op change are best effort, while failures of the earlier settings
        // and listener commands propagate to the caller.
        try { runOut("appops set com.az.island READ_PHONE_STATE allow 2>/dev/null"); } catch (Throwable ignore) {}
        try { runOut("pm grant com.az.island android.permission.READ_PHONE_NUMBERS 2>/dev/null"); } catch (Throwable ignore) {}
        return "已开启无障碍、通知与信号读取权限";
    }
}
