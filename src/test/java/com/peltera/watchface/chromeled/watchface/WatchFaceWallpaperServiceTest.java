/*
 * Drives the wallpaper engine by hand through its create, surface, visibility and destroy
 * callbacks. The surface holder draws into an in-memory bitmap the size of the screen, and the
 * test reads pixels where the face should sit for two placements. A placement change takes effect
 * within one second of looper time. Once the engine is hidden, no further frames reach the bitmap.
 */
package com.peltera.watchface.chromeled.watchface;

import static com.peltera.watchface.chromeled.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceWallpaperServiceTest {
    @Test
    public void wallpaperDrawsTheFaceInItsFrameAtThePlacementChosen() {
        DisplayMetrics screen = app().getResources().getDisplayMetrics();
        int width = screen.widthPixels;
        int height = screen.heightPixels;
        // Same size math as the expected layout: width / 1.48 truncated, then times 1.48 and
        // rounded. For example, a width of 320 gives 216, then 319.68, which rounds to 320.
        int frame = Math.round((int) (width / 1.48f) * 1.48f);
        Bitmap wallpaper = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = holderOn(wallpaper);
        WallpaperService.Engine engine = Robolectric.setupService(WatchFaceWallpaperService.class).onCreateEngine();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onVisibilityChanged(true);

        // The face centre sits half a frame below 2.5% of the height. Going frame * 2 / 5 up from
        // that centre lands in the frame.
        int top = (int) (height * 0.025f + frame / 2); // placement 2, the default: near the top
        assertEquals(0xFFC8C8CE, wallpaper.getPixel(width / 2, top)); // the hands' centre
        assertEquals(Color.rgb(70, 70, 74), wallpaper.getPixel(width / 2, top - frame * 2 / 5)); // the frame

        prefs().edit().putInt("wallpaperPlacement", 3).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Placement 3 puts the face centre half a frame above 66% of the height.
        int middle = (int) (height * 0.66f - frame / 2);
        assertEquals(0xFFC8C8CE, wallpaper.getPixel(width / 2, middle));
        assertEquals(Color.rgb(70, 70, 74), wallpaper.getPixel(width / 2, middle - frame * 2 / 5));

        engine.onVisibilityChanged(false);
        // Erasing first means any later frame would show up. Two seconds of looper time with the
        // pixel still transparent shows that drawing stopped once the engine was hidden.
        wallpaper.eraseColor(Color.TRANSPARENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Color.TRANSPARENT, wallpaper.getPixel(width / 2, middle));
        engine.onDestroy();
    }
}
