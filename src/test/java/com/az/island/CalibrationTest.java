/*
 * Opens the calibration screen through MainActivity's own button, presses the +/- buttons by their
 * tags and checks three things: the row labels, the floats in the "az" store, and what a fresh
 * IslandView reads back. One test also checks that a new activity shows the saved values; the
 * other checks that a reset restores only the current page.
 */
package com.az.island;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    /**
     * Building the activity from the intent MainActivity started makes the test fail if the button
     * stops opening this screen.
     */
    static ActivityController<CalibrationActivity> openFromMain() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Ui.tap(main, "自助适配（对齐位置 / 大小）");
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(CalibrationActivity.class, started).setup();
    }

    /**
     * Labels carry their preference key as tag, so the key finds the row's text.
     */
    static String label(CalibrationActivity a, String key) {
        return ((TextView) a.getWindow().getDecorView().findViewWithTag(key)).getText().toString();
    }

    /**
     * Button tags are the key plus "+" or "-", for example "t_x0+".
     */
    static void press(CalibrationActivity a, String tag, int times) {
        View b = a.getWindow().getDecorView().findViewWithTag(tag);
        for (int i = 0; i < times; i++) b.performClick();
    }

    @Test
    public void nudgesAreShownSavedDrawnAndKept() {
        ActivityController<CalibrationActivity> c = openFromMain();
        CalibrationActivity a = c.get();
        // Three presses of +1 from 0 give 3, then two presses of -0.05 on size from 1 give 0.9.
        press(a, "t_x0+", 3);
        press(a, "t_s0-", 2);
        Ui.tap(a, "全局");
        press(a, "font_w+", 2);
        assertEquals("全局字重  1.20", label(a, "font_w"));
        SharedPreferences p = a.getSharedPreferences("az", Context.MODE_PRIVATE);
        assertEquals(3f, p.getFloat("t_x0", 0f), 0f);
        assertEquals(0.9f, p.getFloat("t_s0", 1f), 1e-6f);
        assertEquals(1.2f, p.getFloat("font_w", 1f), 1e-6f);
        // A new IslandView reads the same store, and getTuning for E_TIME returns X, Y and size.
        assertArrayEquals(new float[]{3f, 0f, 0.9f}, new IslandView(a).getTuning(IslandView.E_TIME), 1e-6f);
        c.pause().stop().destroy();

        // A second activity, started without MainActivity, must show the values kept by the first.
        CalibrationActivity again = Robolectric.setupActivity(CalibrationActivity.class);
        assertEquals("X 偏移  3.00", label(again, "t_x0"));
        assertEquals("大小  0.90", label(again, "t_s0"));
    }

    @Test
    public void resetRestoresLoadTuningDefaultsForThePageOnly() {
        CalibrationActivity a = openFromMain().get();
        // Two + steps on the time page leave t_y0 at 2; four - steps take a_x from 18 to 14.
        press(a, "t_y0+", 2);
        Ui.tap(a, "网络·单位");
        press(a, "a_x-", 4);
        assertEquals("X 偏移  14.00", label(a, "a_x"));
        Ui.tap(a, "恢复缺省（本部件）");
        assertEquals("X 偏移  18.00", label(a, "a_x"));
        SharedPreferences p = a.getSharedPreferences("az", Context.MODE_PRIVATE);
        assertEquals(18f, p.getFloat("a_x", 0f), 0f);
        assertEquals(1f, p.getFloat("a_scale", 0f), 0f);
        // The reset acted only on the unit page, so t_y0 keeps its 2.
        assertEquals(2f, p.getFloat("t_y0", 0f), 0f);
    }
}
