/*
 * Title-cases a space-separated line: each word's first letter is upper-cased and the rest
 * lower-cased, so "LIGHT rain" becomes "Light Rain".
 */
package com.peltera.watchface.chromeled.weather.OpenWeather;

public class StringFormater {
    public static String capitalize(String line) {
        // split drops trailing empty strings, so trailing spaces vanish. An empty line yields one
        // empty word and an empty result.
        String[] array = line.split(" ");
        StringBuilder sb = new StringBuilder();
        if (array[0].length() > 0) {
            sb.append(Character.toUpperCase(array[0].charAt(0))).append(
                    array[0].subSequence(1, array[0].length()).toString().toLowerCase());
            for (int i = 1; i < array.length; ++i) {
                sb.append(" ");
                // consecutive spaces yield empty words
                if (array[i].length() > 0) {
                    sb.append(Character.toUpperCase(array[i].charAt(0)))
                            .append(array[i].subSequence(1, array[i].length()).toString().toLowerCase());
                }
            }
        }
        return sb.toString();
    }
}
