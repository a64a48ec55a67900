/*
 * Handles the large home-screen widget's lifecycle by storing whether it is placed in
 * "ChromeLED_Prefs" and driving shared services through Utils. Enabling it starts the refresh
 * service and, if the weather switch is on, the weather service. Disabling it stops weather work
 * only when no face is active. Every update redraws the widgets.
 */
package com.peltera.watchface.chromeled.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.chromeled.utils.PelteraData;
import com.peltera.watchface.chromeled.utils.Utils;

    public class ClockWidgetLarge extends AppWidgetProvider {
        static final String UPDATE_TIME = "com.peltera.watchface.chromeled.WIDGET_UPDATE";
        private final String TAG = "ClockWidgetLarge";
        /**
         * Static, but reassigned from the Context at the start of every callback, so no callback
         * relies on a value left by an earlier one.
         */
        private static SharedPreferences sharedPrefs;
        private static SharedPreferences.Editor prefEditor;
        private PelteraData pelteraData;
        private final String SHARED_PREF_NAME = "ChromeLED_Prefs";

        @Override
        public void onEnabled(Context context) {
            Log.d(TAG, "onEnabled()");
            super.onEnabled(context);

            sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME,
                    Context.MODE_PRIVATE);
            prefEditor = sharedPrefs.edit();
            // commit writes synchronously, so the flag is stored before the services start and
            // before updateWidgets reads these preferences.
            prefEditor.putBoolean("isLargeWidgetActive", true).commit();

            // Built here only so timeToCheck can read the stored weatherLastChecked time.
            pelteraData = new PelteraData(context,
                    "data",
                    "PELTERA_DATA_PASSWORD");

            Utils.refreshServiceAction(context, "Start");
            // Weather starts only when isWeatherSwitch is true. A missing key counts as false.
            if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                Log.d(TAG, "isWeatherSwitch");
                Utils.weatherServiceAction(context, "Start", Utils.timeToCheck(pelteraData, "weatherLastChecked", Utils.WEATHER_INTERVAL));
            }
            Utils.updateWidgets(context, sharedPrefs);
        }

        @Override
        public void onDisabled(Context context) {
            Log.d(TAG, "onDisabled()");
            super.onDisabled(context);

            sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME,
                    Context.MODE_PRIVATE);
            prefEditor = sharedPrefs.edit();
            prefEditor.putBoolean("isLargeWidgetActive", false).commit();

            pelteraData = new PelteraData(context,
                    "data",
                    "PELTERA_DATA_PASSWORD");

            Utils.refreshServiceAction(context.getApplicationContext(), "");

            // The weather service is stopped and its alarm cancelled only when Utils.isFaceActive
            // returns false for these preferences.
            if (!Utils.isFaceActive(sharedPrefs)) {
                Utils.weatherServiceAction(context.getApplicationContext(), "Stop", Utils.timeToCheck(pelteraData, "weatherLastChecked", Utils.WEATHER_INTERVAL));
                Utils.cancelWeatherAlarm(context.getApplicationContext());
            }
        }

        @Override
        public void onUpdate(Context context,
                             AppWidgetManager appWidgetManager, int[] appWidgetIds) {
            Log.d(TAG, "onUpdate()");

            sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME,
                    Context.MODE_PRIVATE);
            prefEditor = sharedPrefs.edit();
            // Sets the flag again on every update, so it reads true while the provider is
            // updating.
            prefEditor.putBoolean("isLargeWidgetActive", true).commit();

            Utils.updateWidgets(context, sharedPrefs);
        }
    }
