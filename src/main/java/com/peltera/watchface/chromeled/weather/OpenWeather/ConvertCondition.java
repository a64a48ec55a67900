package com.peltera.watchface.chromeled.weather.OpenWeather;

/**
 * Maps a weather condition code to an image index used by the display; codes fall into fixed
 * numeric ranges, checked in order, so the first matching range wins.
 */
public class ConvertCondition {
    public static int ConvertConditionResult(int code) {
        // Fallback for any code not covered below, including negatives and gaps such as 233-299,
        // 322-499 or 623-700; callers get 3200 rather than an error.
        int image = 3200;

        // Ranges are inclusive at both ends; changing a bound shifts which image neighbouring
        // codes receive.
        if (code >= 200 && code <= 232) {
            image = 4;
        } // 200-232 thunderstorm
        else if (code >= 300 && code <= 321) {
            image = 9;
        } // 300-321 drizzle
        else if (code >= 500 && code <= 501) {
            image = 11;
        } // 500-501 light and moderate rain
        else if (code >= 502 && code <= 504) {
            image = 12;
        } // 502-504 heavy rain
        else if (code == 511) {
            image = 10;
        } // 511 freezing rain
        else if (code >= 520 && code <= 521) {
            image = 11;
        } // 520-521 shower rain
        else if (code >= 522 && code <= 531) {
            image = 12;
        } // 522-531 heavy shower rain
        else if (code == 600) {
            image = 14;
        } // 600 light snow
        else if (code == 601) {
            image = 16;
        } // 601 snow
        else if (code == 602) {
            image = 41;
        } // 602 heavy snow
        else if (code >= 611 && code <= 612) {
            image = 8;
        } // 611-612 sleet
        else if (code >= 615 && code <= 620) {
            image = 5;
        } // 615-620 rain and snow, light shower snow
        else if (code >= 621 && code <= 622) {
            // 621-622 share image 10 with 511, so two different conditions draw the same picture.
            image = 10;
        }
        // 621-622 shower snow and heavy shower snow
        else if (code >= 701 && code <= 771) {
            image = 15;
        } // 701-771 fog, mist and dust, volcanic ash and squalls
        else if (code == 781) {
            image = 2;
        } // 781 tornado
        else if (code == 800) {
            image = 32;
        } // 800 clear sky
        else if (code >= 801 && code <= 804) {
            // 951 also maps to 44, the same image as 801-804.
            image = 44;
        } // 801-804 clouds
        else if (code >= 900 && code <= 902) {
            image = 2;
        } // 900-902 extreme
        else if (code == 903) {
            image = 25;
        } // 903 cold
        else if (code == 904) {
            image = 36;
        } // 904 hot
        else if (code == 905) {
            image = 24;
        } // 905 windy
        else if (code == 906) {
            image = 17;
        } // 906 hail
        else if (code == 951) {
            image = 44;
        } // 951 calm
        else if (code >= 952 && code <= 955) {
            image = 20;
        } // 952-955 light, fresh and strong breezes
        else if (code == 956) {
            // 956 and 957-959 both give 24, as does 905; merging these branches would not change
            // the result.
            image = 24;
        } // 956 high wind, near gale
        else if (code >= 957 && code <= 959) {
            image = 24;
        } // 957-959 gale, severe gale
        else if (code == 960) {
            image = 37;
        } // 960 storm
        else if (code == 961) {
            image = 2;
        } // 961 violent storm
        else if (code == 962) {
            image = 2;
        } // 962 hurricane
        return image;
    }
}
