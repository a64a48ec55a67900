/*
 * Checks the weather timing, resource scaling and date formatting utilities against worked
 * numbers. The tests run on Robolectric so resources and preferences are real.
 */
package com.peltera.watchface.chromeled.utils;

import static com.peltera.watchface.chromeled.TestHost.app;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.peltera.watchface.chromeled.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void timeToCheckIsWhatIsLeftOfTheIntervalAndNeverBelowZero() {
        PelteraData data = new PelteraData(app(), "data", "PELTERA_DATA_PASSWORD");
        // With nothing stored, the key reads as 0, and 0 + 2700000 - now is far below zero, so the
        // result is clamped to 0.
        assertEquals(0, Utils.timeToCheck(data, "weatherLastChecked", 2700000L));
        data.putLong("weatherLastChecked", System.currentTimeMillis() - 3000000L);
        // A stamp 3000000 ms old gives 2700000 - 3000000 = -300000, which is clamped to 0.
        assertEquals(0, Utils.timeToCheck(data, "weatherLastChecked", 2700000L));
        data.putLong("weatherLastChecked", System.currentTimeMillis() - 700000L);
        // A stamp 700000 ms old leaves 2000000 ms; the 1000 ms tolerance covers the time between
        // the put and the check.
        assertEquals(2000000L, Utils.timeToCheck(data, "weatherLastChecked", 2700000L), 1000);
    }

    @Test
    public void bitmapFromResourceFitsASquareAndKeepsItsShape() {
        // 190 x 62 fitted to 95: ratio = min(95/190, 95/62) = min(0.5, 1.53) = 0.5, giving 95 x
        // 31.
        Bitmap plate = Utils.getBitmapFromResource(app().getResources(), R.drawable.watch_bg_digital, 95f); // 190 x 62
        assertEquals(95, plate.getWidth());
        assertEquals(31, plate.getHeight());
        // 12 x 100 fitted to 50: ratio = min(4.17, 0.5) = 0.5, giving 6 x 50, so the tall side
        // sets the scale.
        Bitmap hand = Utils.getBitmapFromResource(app().getResources(), R.drawable.watch_hand_hour, 50f); // 12 x 100
        assertEquals(6, hand.getWidth());
        assertEquals(50, hand.getHeight());
    }

    @Test
    public void dateFormatPicksAPatternAndFallsBackToTheDefault() {
        // DateFormatter uses the default locale, so it is set to US to match the expected English
        // names.
        Locale.setDefault(Locale.US);
        String today = new SimpleDateFormat("EEEE, MMMM d", Locale.US).format(new Date());
        String[] lines = new DateFormatter(1, 1, false).getDateStringArray();
        assertEquals(1, lines.length);
        assertEquals(today, lines[0]);
        // Format 9 is outside the four patterns, so it falls back to pattern 1 and gives the same
        // text.
        assertEquals(today, new DateFormatter(1, 9, false).getDateStringArray()[0]);
        // Abbreviating pattern 0 turns "EEEE d MMMM" into "EEE d MMM".
        assertEquals(new SimpleDateFormat("EEE d MMM", Locale.US).format(new Date()), new DateFormatter(1, 0, true).getDateStringArray()[0]);
    }
}
