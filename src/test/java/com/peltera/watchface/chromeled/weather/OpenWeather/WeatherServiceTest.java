/*
 * Runs WeatherService against the loopback weather server started before each test, with coarse
 * location granted and AsyncTask work run inline. The first test follows the alarm that placing
 * the large widget schedules: it runs the service from that alarm's saved intent, then checks what
 * lands in the PelteraData store and what the redrawn widgets put in preferences. The second test
 * checks that without a location the service stops itself, and that a weather URL the server does
 * not serve stores nothing.
 */
package com.peltera.watchface.chromeled.weather.OpenWeather;

import static com.peltera.watchface.chromeled.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.peltera.watchface.chromeled.utils.PelteraData;
import com.peltera.watchface.chromeled.widgets.ClockWidgetLarge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import weatherstandin.CurrentWeatherServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherServiceTest {
    private CurrentWeatherServer server;
    /**
     * Reads the values WeatherService stores, so the name and password have to match the ones it
     * writes with.
     */
    private final PelteraData data = new PelteraData(app(), "data", "PELTERA_DATA_PASSWORD");

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which getPort reads back for the weather URL.
        server = new CurrentWeatherServer(0, "stubs/weatherstandin/places.csv");
        prefs().edit().putString("weatherUrl", "http://127.0.0.1:" + server.getPort()).putBoolean("isWeatherSwitch", true).commit();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // AsyncTask bodies run on the calling thread, so the fetch completes while the service is
        // starting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void setLocation(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Only the network provider gets a last-known fix here.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    private static ServiceController<WeatherService> run(Intent intent) {
        // startCommand passes flags 0 and start id 1. Idling the main looper then runs whatever
        // the service posted.
        ServiceController<WeatherService> service = Robolectric.buildService(WeatherService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void theAlarmFetchesTheWeatherForTheLocationAndTheFaceShowsIt() throws Exception {
        // 283.15 K is 10 °C or 50 °F, so the two temperature checks below differ only by the units
        // preference.
        setLocation(51.4, -0.2); // London in the places file: light rain, 283.15 K
        prefs().edit().putBoolean("isCelciusRadio", false).commit();
        int id = place(ClockWidgetLarge.class);
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to the intent it would start, so the service runs
        // exactly as the alarm would start it.
        Intent alarmIntent = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();

        long now = System.currentTimeMillis();
        run(alarmIntent);
        // With Celsius off, the stored temperature is in Fahrenheit. weatherCondition holds the
        // mapped image code, not the raw OpenWeather condition id.
        assertEquals(50, data.getInt("currentTemp", 0));
        assertEquals(11, data.getInt("weatherCondition", -1));
        // The last-checked time must be within 5 seconds of the time read just before the run.
        assertEquals(now, data.getLong("weatherLastChecked", 0), 5000);
        assertEquals("50°", prefs().getString("temp", null)); // the widgets were redrawn in F

        prefs().edit().putBoolean("isCelciusRadio", true).commit();
        send(ClockWidgetLarge.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Only the units preference changed before this update, and the widgets now show 10°, the
        // Celsius form of the same reading.
        assertEquals("10°", prefs().getString("temp", null));
    }

    @Test
    public void withoutALocationOrAnAnswerNothingIsStored() {
        ServiceController<WeatherService> service = run(new Intent(app(), WeatherService.class));
        // No last-known location has been set yet at this point.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        setLocation(40.7, -74.0);
        prefs().edit().putString("weatherUrl", "http://127.0.0.1:" + server.getPort() + "/missing").commit();
        run(new Intent(app(), WeatherService.class));
        // Both reads return their defaults, so neither key was written after the failed request.
        assertEquals(-1, data.getInt("currentTemp", -1));
        assertEquals(0, data.getLong("weatherLastChecked", 0));
    }
}
