/*
 * THE DISPLAY'S SCREEN CAPTURE, the host's part (tests and the start only, never in the app):
 * Robolectric's AccessibilityService.takeScreenshot hands back a 1x1 hardware buffer with no pixels,
 * which Bitmap.wrapHardwareBuffer can't wrap here. This shadow of Bitmap, given in @Config shadows,
 * keeps every native method of ShadowNativeBitmap and answers wrapHardwareBuffer with a software
 * ARGB_8888 picture of what the display shows, at the display's size: the front screen (the last
 * activity window on the display, its decor view drawn), or with -Daz.screen=FILE the picture in that
 * file, as if another app were in front.
 */
package com.az.island;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@Implements(value = Bitmap.class, minSdk = Build.VERSION_CODES.O, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ScreenStandIn extends ShadowNativeBitmap {
    /** The last capture's buffer and the picture that wrapped it, as the system would still hold them. */
    static HardwareBuffer lastBuffer;
    static Bitmap lastPicture;

    @Implementation
    protected static Bitmap wrapHardwareBuffer(HardwareBuffer buffer, ColorSpace space) {
        DisplayMetrics m = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        String file = System.getProperty("az.screen", "");
        lastBuffer = buffer;
        if (!file.isEmpty()) return lastPicture = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file), m.widthPixels, m.heightPixels, true);
        Bitmap b = lastPicture = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
        View front = null;
        WindowManager wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) front = v;
        if (front != null) front.draw(new Canvas(b));
        return b;
    }
}
