package com.az.island;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/** Test helper: press a button by its label, as a user would. */
final class Ui {
    /** Shizuku's library keeps its binder in static fields that outlive a test; each starts with none. */
    static void noShizuku() throws Exception {
        for (String name : new String[]{"binder", "service"}) {
            java.lang.reflect.Field f = rikka.shizuku.Shizuku.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        java.lang.reflect.Field g = rikka.shizuku.Shizuku.class.getDeclaredField("permissionGranted");
        g.setAccessible(true);
        g.set(null, false);
    }

    /** Presses the button with this label or tag, in the showing dialog first, then on the screen. */
    static void tap(Activity a, String label) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View b = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), label) : null;
        if (b == null) b = find(a.getWindow().getDecorView(), label);
        if (b == null) throw new AssertionError("no button " + label);
        b.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for up to 15 s. */
    static void until(java.util.function.BooleanSupplier ok) {
        for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        if (!ok.getAsBoolean()) throw new AssertionError("condition never held");
    }

    /** Runs the main looper until the screen shows text, for up to 15 s; returns the screen's texts. */
    static String waitFor(Activity a, String text) {
        String[] all = {""};
        try { until(() -> (all[0] = String.join("\n", MainScreenTest.texts(a.getWindow().getDecorView()))).contains(text)); }
        catch (AssertionError e) { throw new AssertionError("never showed " + text + " in:\n" + all[0]); }
        return all[0];
    }

    /** The overlay view of the service that the Shizuku stand-in bound. */
    static IslandView overlay(ShizukuStandIn s) {
        try {
            java.lang.reflect.Field f = AzIslandService.class.getDeclaredField("islandView");
            f.setAccessible(true);
            return (IslandView) f.get(s.bound);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static View find(View v, String label) {
        if (v instanceof Button && (label.equals(((Button) v).getText().toString()) || label.equals(v.getTag()))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }
}
