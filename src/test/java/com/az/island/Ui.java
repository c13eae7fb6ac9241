package com.az.island;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/** Test helper: press a button by its label, as a user would. */
final class Ui {
    static void tap(Activity a, String label) {
        View b = find(a.getWindow().getDecorView(), label);
        if (b == null) throw new AssertionError("no button " + label);
        b.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    static View find(View v, String label) {
        if (v instanceof Button && label.equals(((Button) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }
}
