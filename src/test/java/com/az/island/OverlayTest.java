/*
 * Starts a real takeover through MainActivity with a ShizukuStandIn that allows it, then takes the
 * bound service's IslandView. Each test drives MainActivity buttons or system broadcasts and
 * checks the overlay's visibility, its private paused flag, or pixel colours counted after drawing
 * it into a Bitmap. Native graphics mode is needed so the drawing yields real pixels. Ui.until
 * polls the main looper, because the service reacts asynchronously.
 */
package com.az.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperStandIn.class)
public class OverlayTest {
    /**
     * The application context, which receives the broadcasts and owns the same "az" store the app
     * uses.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private IslandView island;

    /** Starts the takeover as a user does: the system stand-in then connects the service. */
    @Before
    public void start() throws Exception {
        // The order matters: clear Shizuku state, send an allowing binder, open the screen, tap
        // 启动, and wait for the self-check before reading the overlay.
        Ui.noShizuku();
        ShizukuStandIn s = StartStopTest.shizuku(true);
        main = Robolectric.setupActivity(MainActivity.class);
        Ui.tap(main, "启动");
        Ui.waitFor(main, "原生已屏蔽（自校验通过）");
        island = Ui.overlay(s);
    }

    private SharedPreferences prefs() { return app.getSharedPreferences("az", Context.MODE_PRIVATE); }

    /** Draws the overlay and counts its pixels of exactly this colour; 0 counts every drawn pixel. */
    private int pixels(int color) {
        // The bitmap has the overlay's laid-out size, so the overlay must already have a nonzero
        // width and height.
        Bitmap b = Bitmap.createBitmap(island.getWidth(), island.getHeight(), Bitmap.Config.ARGB_8888);
        island.draw(new Canvas(b));
        int n = 0;
        // With color 0 it counts every non-transparent pixel, which measures how much is drawn at
        // all.
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) if (color == 0 ? b.getPixel(x, y) != 0 : b.getPixel(x, y) == color) n++;
        return n;
    }

    private boolean paused() {
        try {
            // paused is private in IslandView, so it is read by reflection.
            java.lang.reflect.Field f = IslandView.class.getDeclaredField("paused");
            f.setAccessible(true);
            return f.getBoolean(island);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    @Test
    public void lockModeCyclesAndKeyguardFollowsIt() {
        // With the keyguard locked, each tap sets the mode the button names (0, 1, 2), and the
        // button then names the next mode, wrapping back to 0's label.
        Shadows.shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(true);
        Ui.tap(main, "锁屏：壁纸补丁接管（推荐）");
        assertEquals(0, prefs().getInt("lock_mode", -1));
        Ui.until(() -> island.getVisibility() == View.GONE);
        Ui.tap(main, "锁屏：隐藏自绘（只留系统）");
        assertEquals(1, prefs().getInt("lock_mode", -1));
        Ui.until(() -> island.getVisibility() == View.VISIBLE);
        Ui.tap(main, "锁屏：显示自绘（会重叠）");
        assertEquals(2, prefs().getInt("lock_mode", -1));
        assertTrue(Ui.find(main.getWindow().getDecorView(), "锁屏：壁纸补丁接管（推荐）") != null);
        Ui.until(() -> island.getVisibility() == View.VISIBLE);
    }

    /** Locks the screen and turns it on, until the island shows the wallpaper; returns its colour. */
    private int lockOverWallpaper() {
        // The island counts as showing the wallpaper once more than half its pixels match the
        // top-left pixel of stubs/wallpaper.png.
        int wallpaper = BitmapFactory.decodeFile("stubs/wallpaper.png").getPixel(0, 0);
        Shadows.shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Ui.until(() -> pixels(wallpaper) > island.getWidth() * island.getHeight() / 2);
        return wallpaper;
    }

    @Test
    public void lockedIslandShowsTheWallpaperUntilShownPlain() {
        int wallpaper = lockOverWallpaper();
        Ui.tap(main, "锁屏：壁纸补丁接管（推荐）");
        Ui.tap(main, "锁屏：隐藏自绘（只留系统）");
        assertEquals(1, prefs().getInt("lock_mode", -1));
        // In mode 1 the locked island must be visible again and show no wallpaper pixels.
        Ui.until(() -> island.getVisibility() == View.VISIBLE && pixels(wallpaper) == 0);
    }

    @Test
    public void unlockingDropsTheLockWallpaper() {
        int wallpaper = lockOverWallpaper();
        Shadows.shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(false);
        // USER_PRESENT with the keyguard unlocked must remove the wallpaper from a visible island.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Ui.until(() -> island.getVisibility() == View.VISIBLE && pixels(wallpaper) == 0);
    }

    /** The front screen's colour, which the screen-capture stand-in hands to the theme check. */
    private void screen(int color) {
        main.getWindow().getDecorView().setForeground(new ColorDrawable(color));
    }

    @Test
    @Config(shadows = ScreenStandIn.class)
    public void autoThemeFollowsTheScreenUntilManualSwitch() {
        // A black screen must give light icons and a white one dark icons; each change arrives
        // through ScreenStandIn.
        screen(0xFF000000);
        Ui.until(() -> !IslandView.darkIcons);
        screen(0xFFFFFFFF);
        Ui.until(() -> IslandView.darkIcons);
        screen(0xFF000000);
        // The manual switch turns auto theme off, so a later white screen must not make icons
        // dark.
        Ui.tap(main, "黑白切换");
        assertFalse(IslandView.darkIcons);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        screen(0xFFFFFFFF);
        // The 4 s bound lets until return instead of throwing, so the following assert is the real
        // check that darkIcons stayed false.
        long end = System.currentTimeMillis() + 4000;
        Ui.until(() -> IslandView.darkIcons || System.currentTimeMillis() > end);
        assertFalse(IslandView.darkIcons);
        // The last capture's buffer must be closed and its bitmap recycled after use.
        assertTrue(ScreenStandIn.lastBuffer.isClosed() && ScreenStandIn.lastPicture.isRecycled());
    }

    @Test
    public void screenOffPausesAndScreenOnResumes() throws Exception {
        // Screen off must set the paused flag, and screen on must clear it and leave the island
        // visible.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Ui.until(this::paused);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Ui.until(() -> !paused());
        assertEquals(View.VISIBLE, island.getVisibility());
    }

    @Test
    public void themeToggleRecoloursTheOverlay() {
        // The default theme draws black; after the toggle, dark and auto_theme are both false and
        // only white ink is drawn.
        assertTrue(pixels(0xFF000000) > 0);
        Ui.tap(main, "黑白切换");
        assertFalse(prefs().getBoolean("dark", true));
        assertFalse(prefs().getBoolean("auto_theme", true));
        assertTrue(pixels(0xFFFFFFFF) > 0);
        assertEquals(0, pixels(0xFF000000));
    }

    @Test
    public void netLabelAndDualButtonsCycleAndRedraw() {
        // Tapping labels[i] stores prefs[i + 1] and the button then shows labels[i + 1]; four taps
        // wrap back to auto.
        String[] labels = {"流量制式：自动（5G / 4G 跟随网络）", "流量制式：固定 5G", "流量制式：固定 5GA",
                "流量制式：不显示（只留信号+电池）", "流量制式：自动（5G / 4G 跟随网络）"};
        String[] prefs = {"auto", "5G", "5GA", "off", "auto"};
        int ink = pixels(0);
        for (int i = 0; i < 4; i++) {
            Ui.tap(main, labels[i]);
            assertEquals(prefs[i + 1], prefs().getString("net_label", null));
            assertTrue(Ui.find(main.getWindow().getDecorView(), labels[i + 1]) != null);
            // The "off" setting must draw fewer pixels than the starting one.
            if (prefs[i + 1].equals("off")) assertTrue(pixels(0) < ink);
        }
        // Switching dual off must relabel the button 单卡 and change the drawn pixel count.
        Ui.tap(main, "信号：双卡（两组竖杠）");
        assertFalse(prefs().getBoolean("dual", true));
        assertTrue(Ui.find(main.getWindow().getDecorView(), "信号：单卡") != null);
        assertTrue(pixels(0) != ink);
        Ui.tap(main, "自适应黑白：开（背景亮→黑字）");
        assertFalse(prefs().getBoolean("auto_theme", true));
        assertTrue(Ui.find(main.getWindow().getDecorView(), "自适应黑白：关（手动切换）") != null);
    }

    @Test
    public void batteryShowsLowChargingAndPowerSave() {
        // Level 10 unplugged must draw 0xFFFF453A; 50 on USB must drop it and draw 0xFF34C759;
        // unplugged with power save must draw 0xFFFFD60A instead.
        battery(10, 0);
        assertTrue(pixels(0xFFFF453A) > 0);
        battery(50, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(0, pixels(0xFFFF453A));
        assertTrue(pixels(0xFF34C759) > 0);
        battery(50, 0);
        Shadows.shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(0, pixels(0xFF34C759));
        assertTrue(pixels(0xFFFFD60A) > 0);
    }

    private void battery(int level, int plugged) {
        // A sticky broadcast also reaches receivers that register later; idling the looper
        // delivers it before the pixels are counted.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
