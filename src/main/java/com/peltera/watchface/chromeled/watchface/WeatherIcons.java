/*
 * Maps a condition number to an icon resource through a switch whose cases fall through into
 * groups. Each call decodes the chosen drawable anew, with no cache, so every call returns a new
 * Bitmap.
 */
package com.peltera.watchface.chromeled.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.chromeled.R;

/**
 * Picks the icon for a condition number that ConvertCondition returns. 3200 (no condition), -1
 * (nothing fetched yet) and any other number get the "none" icon, so the result is never null.
 */
public class WeatherIcons {
    public static Bitmap getWeatherIcon(int condition, Context context) {
        int icon;
        // Cases without a break share the next icon: 2, 4 and 37 all give the storm icon, and 9,
        // 11 and 12 give rain.
        switch (condition) {
            case 2:
            case 4:
            case 37:
                icon = R.drawable.weather_storm;
                break;
            case 9:
            case 11:
            case 12:
                icon = R.drawable.weather_rain;
                break;
            case 5:
            case 8:
            case 10:
            case 17:
                icon = R.drawable.weather_sleet;
                break;
            case 14:
            case 16:
            case 41:
                icon = R.drawable.weather_snow;
                break;
            case 15:
                icon = R.drawable.weather_fog;
                break;
            case 20:
            case 24:
                icon = R.drawable.weather_wind;
                break;
            case 32:
                icon = R.drawable.weather_clear;
                break;
            case 44:
                icon = R.drawable.weather_clouds;
                break;
            case 36:
                icon = R.drawable.weather_hot;
                break;
            case 25:
                icon = R.drawable.weather_cold;
                break;
            // This default covers 3200, -1 and every number not listed, so icon is always set
            // before decoding.
            default:
                icon = R.drawable.weather_none;
        }
        // The bitmap comes at the drawable's own size; callers that need another size must scale
        // it themselves.
        return BitmapFactory.decodeResource(context.getResources(), icon);
    }
}
