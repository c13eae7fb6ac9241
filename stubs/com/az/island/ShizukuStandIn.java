/*
 * STAND-IN for the Shizuku app and its privileged server, which can't be had here (tests and the
 * start only, never in the app). It implements the Shizuku service interface from the aidl AAR and
 * hands its binder to the app through SafeProvider's call, as the Shizuku app does. Each command
 * runs as a process of its own, its output through a pipe, on a stand-in device shell that keeps
 * the device's state in Robolectric: secure settings, the status bar's disable flags, the
 * notification listener list and granted permissions. When the
 * accessibility setting comes to hold AzIslandService, it binds and connects that service on the
 * main thread, as the system does.
 */
package com.az.island;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class ShizukuStandIn extends IShizukuService.Stub {
    /** Answer to the permission request: system property az.shizuku.allow, default allow. */
    public boolean allow = !"false".equals(System.getProperty("az.shizuku.allow"));
    private boolean granted;
    private long disabled1;
    private final Application app;
    private final Handler main = new Handler(Looper.getMainLooper());
    public AzIslandService bound;

    public ShizukuStandIn(Application app) { this.app = app; }

    /** Hands the binder in through SafeProvider, as the Shizuku app does. */
    public void sendBinder() {
        Bundle extras = new Bundle();
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(this));
        app.getContentResolver().call(Uri.parse("content://com.az.island.shizuku"), "sendBinder", null, extras);
    }

    @Override public int getVersion() { return 13; }
    @Override public int getUid() { return 2000; }
    @Override public int checkPermission(String permission) { return 0; }
    @Override public String getSELinuxContext() { return "u:r:shell:s0"; }
    @Override public boolean checkSelfPermission() { return granted; }
    @Override public boolean shouldShowRequestPermissionRationale() { return false; }

    @Override public void attachApplication(IShizukuApplication application, Bundle args) {
        this.application = application;
        Bundle reply = new Bundle();
        reply.putInt("shizuku:attach-reply-uid", 2000);
        reply.putInt("shizuku:attach-reply-version", 13);
        reply.putString("shizuku:attach-reply-secontext", "u:r:shell:s0");
        reply.putBoolean("shizuku:attach-reply-permission-granted", granted);
        reply.putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false);
        try { application.bindApplication(reply); } catch (Exception e) { throw new RuntimeException(e); }
    }
    private IShizukuApplication application;

    @Override public void requestPermission(int requestCode) {
        granted = allow;
        Bundle reply = new Bundle();
        reply.putBoolean("shizuku:request-permission-reply-allowed", allow);
        try { application.dispatchRequestPermissionResult(requestCode, reply); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Override public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        if (!granted) throw new SecurityException("Permission Denial: not granted");
        return new Running(cmd[cmd.length - 1].replace(" 2>/dev/null", "").trim());
    }

    /** The device shell: runs one command line, writes its output, returns its exit code. */
    int run(String line, StringBuilder out) {
        String[] a = line.split(" ", 5);
        if (line.startsWith("settings get secure ") && a.length == 4) {
            out.append(Settings.Secure.getString(app.getContentResolver(), a[3])).append('\n');
            return 0;
        }
        if (line.startsWith("settings put secure ") && a.length == 5) {
            String v = a[4].replaceAll("^'|'$", "");
            Settings.Secure.putString(app.getContentResolver(), a[3], v);
            if (a[3].equals("enabled_accessibility_services") && v.contains(StatusBarControl.A11Y)) main.post(this::bindA11y);
            return 0;
        }
        if (line.startsWith("cmd statusbar send-disable-flag")) {
            long f = 0;
            for (String flag : line.substring(31).trim().split(" ")) {
                if (flag.equals("clock")) f |= 0x00800000;
                else if (flag.equals("system-icons")) f |= 0x00100000;
                else if (flag.equals("notification-icons")) f |= 0x00020000;
                else if (!flag.equals("none")) { out.append("Unknown flag ").append(flag).append('\n'); return 1; }
            }
            disabled1 = f;
            return 0;
        }
        if (line.equals("dumpsys statusbar | grep -m1 mDisabled1")) {
            out.append("  mDisabled1=0x").append(Long.toHexString(disabled1)).append('\n');
            return 0;
        }
        if (line.startsWith("cmd notification allow_listener ") && a.length == 4) {
            String key = "enabled_notification_listeners";
            String cur = Settings.Secure.getString(app.getContentResolver(), key);
            if (cur == null || cur.isEmpty()) cur = a[3];
            else if (!(":" + cur + ":").contains(":" + a[3] + ":")) cur = cur + ":" + a[3];
            Settings.Secure.putString(app.getContentResolver(), key, cur);
            return 0;
        }
        if (line.startsWith("pm grant ") && a.length == 4 && a[2].equals(app.getPackageName())) {
            Shadows.shadowOf(app).grantPermissions(a[3]);
            return 0;
        }
        if (line.startsWith("appops set ") && a.length == 5) return 0;
        out.setLength(0);
        return 127;
    }

    private void bindA11y() {
        if (bound != null) return;
        bound = Robolectric.buildService(AzIslandService.class).create().get();
        bound.onServiceConnected();
    }

    /**
     * A process on the device shell. As a real one, it starts at once and runs on its own: its
     * command takes a short while (20 ms), then the output goes into its pipe and it exits.
     */
    class Running extends IRemoteProcess.Stub {
        private final ParcelFileDescriptor[] pipe;
        private final Thread thread;
        private volatile int code = 143;   // a process that is killed before it exits
        Running(String line) {
            try { pipe = ParcelFileDescriptor.createPipe(); } catch (IOException e) { throw new RuntimeException(e); }
            thread = new Thread(() -> {
                StringBuilder out = new StringBuilder();
                try (OutputStream o = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                    Thread.sleep(20);
                    int c = run(line, out);
                    o.write(out.toString().getBytes(StandardCharsets.UTF_8));
                    code = c;
                } catch (Exception killed) {}
            }, "azsh");
            thread.start();
        }
        @Override public ParcelFileDescriptor getOutputStream() {
            try { return ParcelFileDescriptor.open(File.createTempFile("azsh", ".in"), ParcelFileDescriptor.MODE_WRITE_ONLY); }
            catch (Exception e) { throw new RuntimeException(e); }
        }
        @Override public ParcelFileDescriptor getInputStream() { return pipe[0]; }
        @Override public ParcelFileDescriptor getErrorStream() { return getOutputStream(); }
        @Override public int waitFor() { waitForTimeout(0, "MILLISECONDS"); return code; }
        @Override public int exitValue() {
            if (thread.isAlive()) throw new IllegalThreadStateException("still running");
            return code;
        }
        @Override public void destroy() { thread.interrupt(); }
        @Override public boolean alive() { return thread.isAlive(); }
        @Override public boolean waitForTimeout(long timeout, String unit) {
            try { thread.join(TimeUnit.valueOf(unit).toMillis(timeout)); } catch (InterruptedException e) { throw new RuntimeException(e); }
            return !thread.isAlive();
        }
    }

    // The library never calls these for this app.
    @Override public String getSystemProperty(String name, String def) { return def; }
    @Override public void setSystemProperty(String name, String value) {}
    @Override public int addUserService(IShizukuServiceConnection c, Bundle b) { return -1; }
    @Override public int removeUserService(IShizukuServiceConnection c, Bundle b) { return -1; }
    @Override public void exit() {}
    @Override public void attachUserService(android.os.IBinder b, Bundle o) {}
    @Override public void dispatchPackageChanged(android.content.Intent i) {}
    @Override public boolean isHidden(int uid) { return false; }
    @Override public void dispatchPermissionConfirmationResult(int a, int b, int c, Bundle d) {}
    @Override public int getFlagsForUid(int uid, int mask) { return 0; }
    @Override public void updateFlagsForUid(int uid, int mask, int value) {}
}
