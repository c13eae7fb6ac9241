/*
 * Runs the start and stop buttons of MainActivity against a ShizukuStandIn. An allowing binder
 * must lead to the full takeover status, a visible overlay and, after stop, a GONE overlay with
 * flags 0x0. A refusing binder and a missing binder each must produce their own log text. Every
 * test clears Shizuku's static state first.
 */
package com.az.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartStopTest {

    @org.junit.Before
    public void noBinderYet() throws Exception { Ui.noShizuku(); }

    /**
     * Sets allow before sending the binder and returns the ShizukuStandIn, so callers can reach
     * the service it bound.
     */
    static ShizukuStandIn shizuku(boolean allow) {
        ShizukuStandIn s = new ShizukuStandIn(RuntimeEnvironment.getApplication());
        s.allow = allow;
        s.sendBinder();
        return s;
    }

    @Test
    public void startTakesOverAndStopRestores() {
        ShizukuStandIn s = shizuku(true);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Ui.tap(a, "启动");
        // waitFor returns all the screen's texts once the self-check line appears, so the other
        // status lines are checked on that same snapshot.
        String screen = Ui.waitFor(a, "原生已屏蔽（自校验通过）");
        assertTrue(screen, screen.contains("已开启无障碍、通知与信号读取权限"));
        assertTrue(screen, screen.contains("Shizuku 已授权") && screen.contains("无障碍 已开")
                && screen.contains("通知 已开") && screen.contains("接管已生效"));
        assertEquals(View.VISIBLE, Ui.overlay(s).getVisibility());

        Ui.tap(a, "停止");
        screen = Ui.waitFor(a, "恢复原生：exit=0");
        assertEquals(View.GONE, Ui.overlay(s).getVisibility());
        // After stop, the overlay is GONE and the flag line is back to 0x0.
        assertEquals("mDisabled1=0x0", StatusBarControl.disabledLine());
    }

    @Test
    public void refusedPermissionIsLogged() {
        shizuku(false);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Ui.tap(a, "启动");
        Ui.waitFor(a, "Shizuku 授权被拒绝");
    }

    @Test
    public void noBinderShowsNotConnected() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Ui.tap(a, "启动");
        Ui.waitFor(a, "Shizuku 未连接，先打开 Shizuku 让服务跑起来");
    }
}
