/*
 * The steps run in a fixed order. First the weather URL, location permission and location are set,
 * and AsyncTasks are made to run inline, so the weather fetch can succeed when it runs. Next the
 * widgets are placed, the refresh service started and a battery level broadcast, and the weather
 * service is started from the intent the scheduled alarm holds. After that the preview activity
 * and a wallpaper engine drawing into a bitmap are built. Last, each picture is written as a PNG
 * and the stored weather and battery values are printed.
 */
package com.peltera.watchface.chromeled;

import static com.peltera.watchface.chromeled.TestHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import com.peltera.watchface.chromeled.utils.PelteraData;
import com.peltera.watchface.chromeled.watchface.WatchFaceWallpaperService;
import com.peltera.watchface.chromeled.weather.OpenWeather.WeatherService;
import com.peltera.watchface.chromeled.widgets.ClockWidgetLarge;
import com.peltera.watchface.chromeled.widgets.ClockWidgetSmall;
import com.peltera.watchface.chromeled.widgets.RefreshService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import weatherstandin.CurrentWeatherServer;

/**
 * Starts the app on Robolectric, the host here, and does the host's part: the weather stand-in,
 * a last known location, the preferences a user would choose, the services and the alarm that
 * the app asks for. Saves what the preview, both widgets and the wallpaper show under target/.
 * Run by name: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        CurrentWeatherServer server = new CurrentWeatherServer(0, "stubs/weatherstandin/places.csv");
        // The weather URL takes the port the local server reports, so WeatherService sends its
        // request there.
        prefs().edit().putString("weatherUrl", "http://127.0.0.1:" + server.getPort())
                .putBoolean("isWeatherSwitch", true).putBoolean("isPhoneSwitch", true).commit();
        // With the permission granted, WeatherService's location reads pass their permission
        // checks.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location london = new Location(LocationManager.NETWORK_PROVIDER);
        london.setLatitude(51.5);
        london.setLongitude(-0.13);
        // WeatherService asks the network provider first, so this fix is the one it uses.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, london);
        // With this executor, WeatherTask's background work runs inside startCommand instead of on
        // another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The alarm read below must be scheduled by the steps before it; if none is,
        // getNextScheduledAlarm returns null and the test fails there.
        int large = place(ClockWidgetLarge.class);
        int small = place(ClockWidgetSmall.class);
        Robolectric.setupService(RefreshService.class);
        // The running RefreshService receives this broadcast, stores "87%" and redraws both
        // widgets.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 87).putExtra(BatteryManager.EXTRA_SCALE, 100));
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent's saved Intent is the one the app built for its alarm, so starting it
        // runs the app's weather service.
        Intent weatherAlarm = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        // Flags 0 and start id 1. The task's result is delivered on the main looper, which the
        // next line drains.
        Robolectric.buildService(WeatherService.class, weatherAlarm).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // setup runs create, start, resume and visible, so the preview's refresh loop is running.
        MainActivity preview = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        DisplayMetrics screen = app().getResources().getDisplayMetrics();
        Bitmap wallpaper = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        // The holder's canvas draws straight into the wallpaper bitmap, so the engine's frames end
        // up in that bitmap.
        SurfaceHolder holder = holderOn(wallpaper);
        WallpaperService.Engine engine = Robolectric.setupService(WatchFaceWallpaperService.class).onCreateEngine();
        // The order matters: create builds the face, surfaceCreated stores the holder, and
        // visibility draws the first frame. Drawing before the holder is stored would fail.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onVisibilityChanged(true);

        save(bitmapOf((ImageView) preview.findViewById(R.id.watch_face)), "preview");
        save(shown(large), "widget-large");
        save(shown(small), "widget-small");
        save(wallpaper, "wallpaper");
        // The file name matches the one WeatherService writes to, and PelteraData ignores the
        // password.
        PelteraData data = new PelteraData(app(), "data", "PELTERA_DATA_PASSWORD");
        // The defaults show when nothing was stored: 0 for the temperature, and -1, which
        // WeatherIcons treats as nothing fetched yet.
        System.out.println("currentTemp " + data.getInt("currentTemp", 0) + " F, weatherCondition " + data.getInt("weatherCondition", -1)
                + ", phoneBattery " + prefs().getString("phoneBattery", null));
        server.stop();
    }

    private static void save(Bitmap bitmap, String name) throws Exception {
        // FileOutputStream fails if the target directory does not exist; it is resolved against
        // the working directory.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file.getAbsolutePath());
    }
}
