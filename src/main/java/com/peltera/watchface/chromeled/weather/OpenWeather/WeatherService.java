/*
 * Each start of the service makes its own WeatherTask. doInBackground reads a location, calls the
 * HTTP API and parses the JSON off the main thread. onPostExecute runs on the main thread and
 * writes the results through PelteraData. It then redraws the widgets with Utils.updateWidgets and
 * stops the service for that start id. Only a two-element array passes from the background step to
 * the main-thread step, and null means nothing to store.
 */
package com.peltera.watchface.chromeled.weather.OpenWeather;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.chromeled.R;
import com.peltera.watchface.chromeled.utils.PelteraData;
import com.peltera.watchface.chromeled.utils.Utils;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Started by the weather alarm: off the main thread it asks the current-weather API for the last
 * known location, then stores the temperature in Fahrenheit ("currentTemp"), the condition as
 * ConvertCondition gives it ("weatherCondition") and the time ("weatherLastChecked"), and redraws
 * the widgets. Without a location, or when the request fails, it logs and stores nothing.
 */
public class WeatherService extends Service {
    private final String TAG = "WeatherService";
    private final String SHARED_PREF_NAME = "ChromeLED_Prefs";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The thread-pool executor lets tasks from overlapping starts run side by side instead of
        // queuing behind other AsyncTasks.
        new WeatherTask(startId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // If the process is killed, the service is not restarted; the repeating alarm starts it
        // again at its next firing.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works through started commands.
        return null;
    }

    private class WeatherTask extends AsyncTask<Void, Void, int[]> {
        private final int startId;

        WeatherTask(int startId) {
            this.startId = startId;
        }

        /**
         * Returns the rounded temperature and the converted condition, or null.
         */
        @Override
        protected int[] doInBackground(Void... params) {
            try {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Only cached fixes are read, network first and then passive. No location request
                // is made, so this depends on a fix some other component already obtained.
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }
                if (location == null) {
                    Log.d(TAG, "no last known location");
                    return null;
                }
                // The base URL can be replaced through preferences; StartApp points it at a local
                // server this way.
                String weatherUrl = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
                        .getString("weatherUrl", "https://api.openweathermap.org");
                // units=imperial makes the API report Fahrenheit, which is what currentTemp is
                // stored in.
                URL url = new URL(weatherUrl + "/data/2.5/weather?lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
                        + "&units=imperial&appid=" + getString(R.string.weather_api_key));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try (InputStream in = connection.getInputStream()) {
                    // The "\\A" delimiter makes Scanner return the whole stream as a single token.
                    // An empty body throws NoSuchElementException, which the catch below turns
                    // into null.
                    JSONObject weather = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    // The temperature is rounded to the nearest degree (59.6 gives 60). Only the
                    // first entry of the weather array decides the condition.
                    return new int[]{(int) Math.round(weather.getJSONObject("main").getDouble("temp")),
                            ConvertCondition.ConvertConditionResult(weather.getJSONArray("weather").getJSONObject(0).getInt("id"))};
                } finally {
                    // try-with-resources closes the stream before this finally block runs, so the
                    // connection is disconnected after the stream is closed.
                    connection.disconnect();
                }
            } catch (Exception e) {
                Log.e(TAG, "weather request failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(int[] weather) {
            // On null the stored values stay as they were and weatherLastChecked is not moved on,
            // so timeToCheck still reports the old time.
            if (weather != null) {
                PelteraData pelteraData = new PelteraData(WeatherService.this, "data", "PELTERA_DATA_PASSWORD");
                pelteraData.putInt("currentTemp", weather[0]);
                pelteraData.putInt("weatherCondition", weather[1]);
                // The stamp is the time of storing on the main thread, taken just after the fetch
                // finishes.
                pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
                Utils.updateWidgets(WeatherService.this, getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE));
            }
            // stopSelf with this start id stops the service only if no later start has arrived, so
            // a newer task is not cut off.
            stopSelf(startId);
        }
    }
}
