/*
 * Checks MainActivity's first screen with no Shizuku binder: the app name, the version text, and
 * status lines that say nothing is connected or taken over. It also checks that the screen asks
 * for READ_PHONE_STATE with request code 3001. The texts helper here is shared by the other tests
 * for reading whole screens.
 */
package com.az.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Depth-first, a view's own text before its children's; buttons are TextViews, so their labels
     * are included.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @org.junit.Before
    public void noBinderYet() throws Exception { Ui.noShizuku(); }

    @Test
    public void opensWithManifestResourcesAndStatusCard() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Az Island", a.getString(R.string.app_name));
        String all = String.join("\n", texts(a.getWindow().getDecorView()));
        assertTrue(all, all.contains("v1.0 (1)"));
        assertTrue(all, all.contains("Shizuku 未连接"));
        assertTrue(all, all.contains("无障碍 未开"));
        assertTrue(all, all.contains("尚未接管"));
    }

    @Test
    public void opensAskingForPhoneState() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest r = org.robolectric.Shadows.shadowOf(a).getLastRequestedPermission();
        assertEquals(3001, r.requestCode);
        assertTrue(java.util.Arrays.asList(r.requestedPermissions).contains(android.Manifest.permission.READ_PHONE_STATE));
    }
}
