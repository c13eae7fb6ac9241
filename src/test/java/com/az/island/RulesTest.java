/*
 * Tests StatusBarControl against the ShizukuStandIn. Hidden state follows the flag line that hide
 * and show leave behind. enableAll adds the accessibility service to the comma-free, colon-joined
 * settings list exactly once, and the main screen's log keeps its last six lines.
 */
package com.az.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @org.junit.Before
    public void noBinderYet() throws Exception { Ui.noShizuku(); }

    private static String services() {
        return Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_accessibility_services");
    }

    /** A Shizuku binder that has granted the app, as after the user allows it. */
    private static void granted() {
        StartStopTest.shizuku(true);
        StatusBarControl.requestPermission(1);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void nativeHiddenFollowsDumpsysFlags() throws Throwable {
        // Without a grant, nothing counts as hidden.
        assertFalse(StatusBarControl.isNativeHidden());
        granted();
        StatusBarControl.runOut(StatusBarControl.CMD_HIDE);
        assertTrue(StatusBarControl.isNativeHidden());
        // After CMD_HIDE the flag line reads 0x920000; CMD_SHOW must clear the hidden state again.
        assertEquals("mDisabled1=0x920000", StatusBarControl.disabledLine());
        StatusBarControl.runOut(StatusBarControl.CMD_SHOW);
        assertFalse(StatusBarControl.isNativeHidden());
    }

    @Test
    public void enableAllJoinsTheServiceListOnce() throws Throwable {
        granted();
        assertEquals("已开启无障碍、通知与信号读取权限", StatusBarControl.enableAll());
        // An empty list becomes just A11Y; a list holding "x/Y" becomes "x/Y:" plus A11Y; a third
        // call leaves it unchanged.
        assertEquals(StatusBarControl.A11Y, services());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_accessibility_services", "x/Y");
        StatusBarControl.enableAll();
        assertEquals("x/Y:" + StatusBarControl.A11Y, services());
        StatusBarControl.enableAll();
        assertEquals("x/Y:" + StatusBarControl.A11Y, services());
    }

    @Test
    public void logKeepsSixLines() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // Seven refreshes must leave six log lines, so the oldest is dropped.
        for (int i = 0; i < 7; i++) Ui.tap(a, "刷新");
        String log = null;
        for (String t : MainScreenTest.texts(a.getWindow().getDecorView())) if (t.contains("已刷新状态")) log = t;
        assertEquals(String.join("\n", java.util.Collections.nCopies(6, "已刷新状态")), log);
    }
}
