package com.peltera.watchface.chromeled.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.peltera.watchface.chromeled.R;
import com.peltera.watchface.chromeled.watchface.DrawWatchFace;
import com.peltera.watchface.chromeled.weather.OpenWeather.WeatherService;
import com.peltera.watchface.chromeled.widgets.ClockWidgetLarge;
import com.peltera.watchface.chromeled.widgets.ClockWidgetSmall;
import com.peltera.watchface.chromeled.widgets.RefreshService;

/**
 * Shared actions of the widgets and the face: starting and stopping the refresh and weather
 * services, the weather alarm, and drawing the face into the placed widgets.
 */
public class Utils {
    /**
     * This file name must match the one the services and tests open.
     */
    private static final String SHARED_PREF_NAME = "ChromeLED_Prefs";
    // 2700000 ms = 45 minutes, the interval the widgets give timeToCheck
    public static final long WEATHER_INTERVAL = 2700000L;
    /**
     * Face sizes in pixels for the large and small widgets.
     */
    private static final int LARGE_WIDGET_SIZE = 360;
    private static final int SMALL_WIDGET_SIZE = 180;
    // One face per widget size, made on the first update and redrawn after; the faces hold the
    // context they were made with, so a new application context makes them anew.
    private static Context widgetContext;
    private static DrawWatchFace largeWidgetFace;
    private static DrawWatchFace smallWidgetFace;

    /**
     * Decodes the resource and scales it to fit a size-by-size square, keeping its aspect ratio.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int resId, float size) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        // The smaller ratio keeps both sides within size. A 190 x 62 image at 95 gives 0.5, so 95
        // x 31; a 12 x 100 image at 50 gives 6 x 50.
        float ratio = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), true);
    }

    /**
     * Milliseconds left until the time stored under key plus interval; 0 when that time has come
     * or nothing is stored.
     */
    public static long timeToCheck(PelteraData data, String key, long interval) {
        // A missing time reads as 0, which is long past, so the result is 0. Checked 700000 ms ago
        // with a 2700000 interval, 2000000 ms are left.
        return Math.max(0, data.getLong(key, 0) + interval - System.currentTimeMillis());
    }

    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        return sharedPrefs.getBoolean("isLargeWidgetActive", false) || sharedPrefs.getBoolean("isSmallWidgetActive", false);
    }

    /**
     * "Start" starts the refresh service; any other action stops it unless a widget is still
     * placed.
     */
    public static void refreshServiceAction(Context context, String action) {
        Intent intent = new Intent(context, RefreshService.class);
        // Any action other than "Start" counts as a stop. The service keeps running while a widget
        // flag is set, because it redraws those widgets.
        if (action.equals("Start")) {
            context.startService(intent);
        } else if (!isFaceActive(context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE))) {
            context.stopService(intent);
        }
    }

    /**
     * "Start" sets the repeating alarm that starts the weather service first after delay ms, then
     * every 45 minutes; "Stop" stops the weather service.
     */
    public static void weatherServiceAction(Context context, String action, long delay) {
        if (action.equals("Start")) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake the device: an alarm that falls due during sleep fires at the next
            // wake. An equal PendingIntent replaces the earlier alarm instead of adding one.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + delay, WEATHER_INTERVAL, weatherIntent(context));
        } else if (action.equals("Stop")) {
            // This stops only a running service. The alarm keeps firing until cancelWeatherAlarm
            // is called.
            context.stopService(new Intent(context, WeatherService.class));
        }
    }

    public static void cancelWeatherAlarm(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(weatherIntent(context));
    }

    private static PendingIntent weatherIntent(Context context) {
        // The same request code and intent give an equal PendingIntent on every call, which is how
        // cancel finds the alarm set by setRepeating.
        return PendingIntent.getService(context, 0, new Intent(context, WeatherService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Draws the face into every placed widget of each size whose flag is set.
     */
    public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
        // The cached faces hold the application context rather than the calling service or
        // receiver.
        Context appContext = context.getApplicationContext();
        if (appContext != widgetContext) {
            widgetContext = appContext;
            largeWidgetFace = null;
            smallWidgetFace = null;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        // A size whose flag is unset gets no update, and its cached face is left as it is.
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            largeWidgetFace = updateWidget(appContext, appWidgetManager, ClockWidgetLarge.class, largeWidgetFace, LARGE_WIDGET_SIZE);
        }
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            smallWidgetFace = updateWidget(appContext, appWidgetManager, ClockWidgetSmall.class, smallWidgetFace, SMALL_WIDGET_SIZE);
        }
    }

    private static DrawWatchFace updateWidget(Context context, AppWidgetManager appWidgetManager, Class<?> provider, DrawWatchFace face, int size) {
        // The first call creates the face; later calls redraw the kept face instead of making a
        // new one.
        if (face == null) {
            face = new DrawWatchFace(context, null, true, size);
            face.createWatchWidget();
        } else {
            face.onDraw();
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_face);
        remoteViews.setImageViewBitmap(R.id.widget_face, face.getWidgetBitmap());
        // One bitmap goes to every placed widget of this provider, so all widgets of one size show
        // the same face.
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, provider)), remoteViews);
        return face;
    }
}
