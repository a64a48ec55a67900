/*
 * Starts RefreshService and sends battery and minute-tick broadcasts through the app context. It
 * checks that each broadcast redraws the placed large widget and that the battery percent is
 * stored. After onDestroy, the same broadcasts change neither the widget nor the stored percent.
 */
package com.peltera.watchface.chromeled.widgets;

import static com.peltera.watchface.chromeled.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RefreshServiceTest {
    private static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // Receivers run on the main looper, so idling it delivers the broadcast before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent battery(int level, int scale) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale);
    }

    @Test
    public void batteryChangesAndMinuteTicksRedrawThePlacedWidgets() throws Exception {
        int id = place(ClockWidgetLarge.class);
        RefreshService service = Robolectric.setupService(RefreshService.class);

        Bitmap before = shown(id);
        broadcast(battery(87, 100));
        assertEquals("87%", prefs().getString("phoneBattery", null));
        // assertNotSame compares bitmap objects, so any redraw that hands over a new bitmap
        // passes, even with identical pixels.
        assertNotSame(before, shown(id));

        broadcast(battery(50, 200));
        // The percent is level over scale: 50 of 200 is 25%, not 50%.
        assertEquals("25%", prefs().getString("phoneBattery", null));

        before = shown(id);
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertNotSame(before, shown(id));

        service.onDestroy();
        before = shown(id);
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        broadcast(battery(10, 100));
        // The same bitmap and the old percent show that the service no longer acts on broadcasts
        // after onDestroy.
        assertSame(before, shown(id));
        assertEquals("25%", prefs().getString("phoneBattery", null));
    }
}
