/*
 * Checks the widget providers' lifecycle through Robolectric's shadows. Placing a widget sets its
 * active flag in preferences, draws the face and starts RefreshService. With the weather switch
 * off no alarm is set; with it on, a repeating WeatherService alarm is timed from the last check.
 * Disabling one of two widgets leaves the shared services and alarm running, while disabling the
 * last one stops both services and cancels the alarm. An update intent redraws the widget and sets
 * its flag again.
 */
package com.peltera.watchface.chromeled.widgets;

import static com.peltera.watchface.chromeled.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.peltera.watchface.chromeled.utils.PelteraData;
import com.peltera.watchface.chromeled.weather.OpenWeather.WeatherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest {
    /**
     * The field is initialised for each test, since JUnit makes a fresh instance per test method.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));

    private static String serviceOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void placedLargeWidgetShowsTheFaceInItsFrameAndStartsTheRefresh() throws Exception {
        int id = place(ClockWidgetLarge.class);

        assertTrue(prefs().getBoolean("isLargeWidgetActive", false));
        Bitmap shown = shown(id);
        int size = shown.getWidth();
        assertEquals(Color.rgb(200, 200, 206), shown.getPixel(size / 2, size / 2)); // the hands' centre
        // The frame is checked size * 42 / 100 above the centre. For a 280 px bitmap that is 117
        // px up, at y = 23.
        assertEquals(Color.rgb(70, 70, 74), shown.getPixel(size / 2, size / 2 - size * 42 / 100)); // the frame
        assertEquals(RefreshService.class.getName(), serviceOf(shadowOf(app()).getNextStartedService()));
        // The weather switch was never set in this test, and no alarm is scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void placingWithWeatherOnSchedulesTheAlarmFromTheLastCheck() throws Exception {
        prefs().edit().putBoolean("isWeatherSwitch", true).commit();
        long now = System.currentTimeMillis();
        place(ClockWidgetSmall.class);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(WeatherService.class.getName(), serviceOf(shadowOf(alarm.operation).getSavedIntent()));
        // 2 700 000 ms is 45 minutes between fetches.
        assertEquals(2700000L, alarm.interval);
        assertTrue(alarm.triggerAtTime - now < 1000); // never checked: due at once

        // The last check is 15 minutes ago, so the next trigger is the last check plus 45 minutes,
        // which is now plus 30 minutes (1 800 000 ms). The delay counts from the last check, not
        // from now.
        new PelteraData(app(), "data", "PELTERA_DATA_PASSWORD").putLong("weatherLastChecked", now - 900000L);
        send(ClockWidgetSmall.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        alarm = alarms.getNextScheduledAlarm();
        assertEquals(now + 1800000L, alarm.triggerAtTime, 1000);
    }

    @Test
    public void removingAWidgetKeepsWhatTheOtherUsesAndTheLastStopsAll() throws Exception {
        prefs().edit().putBoolean("isWeatherSwitch", true).commit();
        place(ClockWidgetLarge.class);
        place(ClockWidgetSmall.class);
        // Drops the start records the two placements left, so later checks see only what disabling
        // does.
        shadowOf(app()).clearStartedServices();

        send(ClockWidgetSmall.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(prefs().getBoolean("isSmallWidgetActive", true));
        // The large widget is still active, so no service is stopped and the weather alarm
        // remains.
        assertNull(shadowOf(app()).getNextStoppedService());
        assertEquals(1, alarms.getScheduledAlarms().size());

        send(ClockWidgetLarge.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(prefs().getBoolean("isLargeWidgetActive", true));
        // RefreshService is expected to stop first, then WeatherService.
        assertEquals(RefreshService.class.getName(), serviceOf(shadowOf(app()).getNextStoppedService()));
        assertEquals(WeatherService.class.getName(), serviceOf(shadowOf(app()).getNextStoppedService()));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void updateRedrawsTheWidgetAndReassertsItsFlag() throws Exception {
        int id = place(ClockWidgetSmall.class);
        Bitmap before = shown(id);
        // The flag is cleared by hand so the assertion below shows that the update sets it again.
        prefs().edit().putBoolean("isSmallWidgetActive", false).commit();

        send(ClockWidgetSmall.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        assertTrue(prefs().getBoolean("isSmallWidgetActive", false));
        // This compares object identity, not pixels, so it shows that a new bitmap was pushed.
        assertNotSame(before, shown(id));
    }
}
