/*
 * The service holds one receiver, registered in onCreate and unregistered in onDestroy. The
 * receiver turns battery and minute-tick broadcasts into Utils.updateWidgets calls. Both
 * broadcasts are delivered only to receivers registered at run time, so the running service is
 * what keeps the widgets redrawn.
 */
package com.peltera.watchface.chromeled.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

import com.peltera.watchface.chromeled.utils.Utils;

/**
 * Keeps the placed widgets current: on each battery change it stores the phone's level as
 * "phoneBattery" (e.g. "87%"), and on each battery change and minute tick it redraws the widgets.
 * Started and stopped through Utils.refreshServiceAction.
 */
public class RefreshService extends Service {
    private final String SHARED_PREF_NAME = "ChromeLED_Prefs";
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // Missing extras default to level 0 and scale 100, which gives "0%".
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Multiplying before dividing keeps integer precision: level 87 of scale 100 gives
                // "87%", and 150 of 200 gives "75%".
                sharedPrefs.edit().putString("phoneBattery", level * 100 / scale + "%").commit();
            }
            // This redraw runs for both actions, so a battery change also refreshes the clock.
            Utils.updateWidgets(context, sharedPrefs);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_TIME_TICK arrives once a minute, which sets the widgets' clock resolution.
        filter.addAction(Intent.ACTION_TIME_TICK);
        // BATTERY_CHANGED is sticky, so the receiver also gets the current battery state right
        // after registering.
        registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
