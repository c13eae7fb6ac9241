/*
 * THE WALLPAPER SERVICE, the host's part (tests and the start only, never in the app): Robolectric's
 * own WallpaperManager shadow can't load on SDK 35 (it needs android.app.wallpaper.WallpaperDescription),
 * so this shadow, given in @Config shadows, takes its place with only what the app calls. The device
 * has one wallpaper, for home and lock alike: the picture in the file that -Daz.wallpaper names,
 * by default stubs/wallpaper.png, a plain placeholder of one colour shaped like a phone's screen.
 */
package com.az.island;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class WallpaperStandIn {
    @Implementation
    protected Drawable getDrawable(int which) {
        return getDrawable();
    }

    @Implementation
    protected Drawable getDrawable() {
        Bitmap b = BitmapFactory.decodeFile(System.getProperty("az.wallpaper", "stubs/wallpaper.png"));
        return b == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), b);
    }
}
