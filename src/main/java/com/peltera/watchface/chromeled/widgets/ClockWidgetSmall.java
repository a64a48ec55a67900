/*
 * Handles the small home-screen widget's lifecycle in the same way as the large one, using its own
 * isSmallWidgetActive flag. Enabling it starts the refresh service, and the weather service too
 * when the switch is on. Disabling it stops weather only if no face is active. Each update redraws
 * the widgets.
 */
package com.peltera.watchface.chromeled.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.chromeled.utils.PelteraData;
import com.peltera.watchface.chromeled.utils.Utils;

public class ClockWidgetSmall extends AppWidgetProvider {
    static final String UPDATE_TIME = "com.peltera.watchface.chromeled.WIDGET_UPDATE";
    private final String TAG = "ClockWidgetSmall";
    /**
     * Static, but reloaded from the Context at the start of each callback before use.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private PelteraData pelteraData;
    private final String SHARED_PREF_NAME = "ChromeLED_Prefs";

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled()");
        super.onEnabled(context);

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // commit stores the flag synchronously before the services and updateWidgets run.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();
        pelteraData = new PelteraData(context, "data", "PELTERA_DATA_PASSWORD");
        Utils.refreshServiceAction(context, "Start");
        // A missing isWeatherSwitch key counts as false, so weather stays off.
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            Utils.weatherServiceAction(context, "Start", Utils.timeToCheck(pelteraData, "weatherLastChecked", Utils.WEATHER_INTERVAL));
        }
        Utils.updateWidgets(context, sharedPrefs);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled()");
        super.onDisabled(context);

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isSmallWidgetActive", false).commit();
        pelteraData = new PelteraData(context, "data", "PELTERA_DATA_PASSWORD");
        Utils.refreshServiceAction(context.getApplicationContext(), "");
        // Stopping weather and cancelling its alarm happen only when Utils.isFaceActive returns
        // false.
        if (!Utils.isFaceActive(sharedPrefs)) {
            Utils.weatherServiceAction(context.getApplicationContext(), "Stop", Utils.timeToCheck(pelteraData, "weatherLastChecked", Utils.WEATHER_INTERVAL));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate()");

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // Rewritten on every update, so the flag stays true while the widget exists.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();
        Utils.updateWidgets(context, sharedPrefs);
    }
}
