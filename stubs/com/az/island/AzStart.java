/*
 * THE START, the host's part (tests and the start only, never in the app): runs MainActivity in
 * Robolectric through the app's own manifest and classes, with the Shizuku, update-server and
 * download stand-ins, presses the buttons named in az.tap (labels or tags, comma-separated, in
 * order; a showing dialog's buttons first; 返回 closes the screen on top), follows the screens that
 * the app starts, prints the screen's texts after each step and saves target/main.png; it prints
 * whether the overlay is shown and saves target/overlay.png only when it is. Settings:
 * az.binder=false hands in no Shizuku binder, az.shizuku.allow=false refuses the permission,
 * az.release is the update server's folder (default stubs/release; stubs/release-bad holds a package
 * that is not one), az.install.allow=true lets the app install unknown apps, az.locked=true then
 * locks the keyguard and presses power twice (screen off, screen on) as a step named 锁屏. The
 * wallpaper (az.wallpaper) and screen capture (az.screen) stand-ins are its shadows. Intents for the
 * system's screens are printed; the installer's reads the package through UpdateProvider.
 */
package com.az.island;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp", shadows = {WallpaperStandIn.class, ScreenStandIn.class})
public class AzStart {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadStandIn downloads = new DownloadStandIn();
    private final Deque<Activity> screens = new ArrayDeque<>();
    private Toast lastToast;

    @Test
    public void start() throws Exception {
        PackageManagerStandIn.signInstalled(app);
        Shadows.shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("az.install.allow"));
        ShizukuStandIn shizuku = new ShizukuStandIn(app);
        if (!"false".equals(System.getProperty("az.binder"))) shizuku.sendBinder();
        UpdateServer server = new UpdateServer(new File(System.getProperty("az.release", "stubs/release")));
        screens.push(Robolectric.setupActivity(MainActivity.class));
        step("打开");
        for (String label : System.getProperty("az.tap", "").split(",")) {
            if (label.isEmpty()) continue;
            if (label.equals("返回")) { screens.pop().finish(); ShadowLooper.idleMainLooper(); }
            else Ui.tap(screens.peek(), label);
            step(label);
        }
        if (Boolean.getBoolean("az.locked")) {
            Shadows.shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            ShadowLooper.idleMainLooper();
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            step("锁屏");
        }
        save(screens.peek().getWindow().getDecorView(), "target/main.png");
        View overlay = shizuku.bound != null ? Ui.overlay(shizuku) : null;
        boolean shown = overlay != null && overlay.getVisibility() == View.VISIBLE;
        System.out.println(shown ? "overlay: shown" : "overlay: hidden, no target/overlay.png saved");
        new File("target/overlay.png").delete();
        if (shown) save(overlay, "target/overlay.png");
        server.stop();
    }

    /** Lets the app run for three seconds, as the system would, then prints what the user sees. */
    private void step(String what) throws Exception {
        StringBuilder system = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            downloads.run(app);
            Intent next = Shadows.shadowOf(screens.peek()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName()))
                screens.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get());
            else if (next != null) system.append(started(next));
            Thread.sleep(50);
        }
        System.out.println("===== " + what + " =====");
        System.out.println(String.join("\n", MainScreenTest.texts(screens.peek().getWindow().getDecorView())));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing())
            System.out.println("----- 对话框 -----\n" + String.join("\n", MainScreenTest.texts(d.getWindow().getDecorView())));
        if (system.length() > 0) System.out.print("----- 系统界面 -----\n" + system);
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("----- 提示 -----\n" + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Prints an intent that the system's screens would take; the installer's (ACTION_VIEW on a
     * content URI) reads the package through the content resolver, as an installer does.
     */
    private String started(Intent i) throws Exception {
        String line = i.getAction() + (i.getData() != null ? " " + i.getData() : "") + (i.getType() != null ? " type " + i.getType() : "")
                + ((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 ? " read grant" : "") + "\n";
        if (!Intent.ACTION_VIEW.equals(i.getAction()) || !"content".equals(i.getData().getScheme())) return line;
        try (Cursor c = app.getContentResolver().query(i.getData(), null, null, null, null)) {
            c.moveToFirst();
            line += "installer: " + c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                    + ", size " + c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE));
        }
        try (InputStream in = app.getContentResolver().openInputStream(i.getData())) {
            return line + ", " + in.readAllBytes().length + " bytes read\n";
        }
    }

    private static void save(View v, String path) throws Exception {
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        try (FileOutputStream o = new FileOutputStream(path)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("saved " + path + " " + b.getWidth() + "x" + b.getHeight());
    }
}
