/*
 * Converts a whole Fahrenheit temperature to Celsius, dividing in float before rounding to
 * nearest.
 */
package com.peltera.watchface.chromeled.watchface;

public class ConverterUtil {
    /**
     * Rounded degrees Celsius: 50 gives 10, 0 gives -18.
     */
    public static int convertFahrenheitToCelsius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }
}
