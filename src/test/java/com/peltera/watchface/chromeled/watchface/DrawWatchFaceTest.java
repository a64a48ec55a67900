/*
 * Checks DrawWatchFace's drawing by changing settings in shared preferences and then reading
 * single pixels of its widget bitmap. Each drawing test first sets the face up with
 * createWatchWidget or createWatch. drawnAt then redraws and shifts face coordinates past the 40
 * px border. Changes made through set are stored before the next draw. The last test calls the
 * weather icon table and the Fahrenheit-to-Celsius conversion directly, without drawing.
 */
package com.peltera.watchface.chromeled.watchface;

import static com.peltera.watchface.chromeled.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Draws a 200 px face in widget mode: its widget bitmap (280 px) holds the face 40 px in, under
 * the frame. Points are given on the face.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawWatchFaceTest {
    /**
     * JUnit makes a new test instance for each test method, so every test starts from a fresh
     * face.
     */
    private final DrawWatchFace face = new DrawWatchFace(app(), null, true, 200);

    /**
     * Redraws before every read so that a preference set just before is reflected. The 40 px shift
     * maps face point (167, 33) to bitmap pixel (207, 73), and (100, -18) to (140, 22), which lies
     * in the frame above the face.
     */
    private int drawnAt(int x, int y) {
        face.onDraw();
        return face.getWidgetBitmap().getPixel(40 + x, 40 + y);
    }

    private void set(String key, int value) {
        // commit stores the value before returning, so the draw that follows reads it.
        prefs().edit().putInt(key, value).commit();
    }

    private void set(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    @Test
    public void themeColourAndScreenModesColourTheRim() {
        face.createWatchWidget();
        assertEquals(0xFF33B5E5, drawnAt(167, 33)); // holo_blue_light glow
        set("backgroundColorPicker", Color.GREEN);
        assertEquals(Color.GREEN, drawnAt(167, 33));
        set("isAlwaysAmbient", true);
        set("screenMode", 2); // grayscale
        // Always-ambient with screen mode 2 turns the rim white, even though the background colour
        // is still green.
        assertEquals(Color.WHITE, drawnAt(167, 33));
        set("screenMode", 0); // outline: black face, no glow
        assertEquals(Color.BLACK, drawnAt(167, 33));
    }

    @Test
    public void frameAndSwitchesPickWhatIsDrawn() {
        face.createWatchWidget();
        // y = -18 lies 18 px above the face, inside the frame. The default frame and widgetImage 5
        // give different frame colours there.
        assertEquals(Color.rgb(70, 70, 74), drawnAt(100, -18));
        set("widgetImage", 5);
        assertEquals(Color.rgb(205, 140, 150), drawnAt(100, -18));

        assertEquals(Color.rgb(200, 200, 206), drawnAt(100, 100)); // hands' centre
        set("isAnalogSwitch", false);
        // Turning analog off leaves the centre in the face's background colour instead of the
        // hands' colour.
        assertEquals(Color.rgb(28, 34, 44), drawnAt(100, 100));

        assertEquals(Color.rgb(28, 34, 44), drawnAt(135, 81));
        set("isPhoneSwitch", true);
        assertEquals(Color.rgb(232, 228, 244), drawnAt(135, 81)); // phone plate
    }

    @Test
    public void thirdPartySlotDrawsItsIconInTheTextColour() throws Exception {
        // The face is expected to load the slot's icon from icons/ under the app's data directory,
        // named after the slot.
        File icons = new File(Environment.getDataDirectory() + "/data/" + app().getPackageName() + "/icons/");
        icons.mkdirs();
        Bitmap icon = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(icons, "ChromeLED_COMPLICATION_PHONE_icon.png"))) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        set("isThirdPartyCompPhone", true);
        set("textColorPicker", Color.BLUE);
        prefs().edit().putString("COMPLICATION_PHONE_DATA", "true_TYPE-ICON_1_-1_-1_-1_false").commit();
        face.createWatchWidget();
        // The icon file is pure red, yet the point reads blue, so the icon is tinted with the text
        // colour.
        assertEquals(Color.BLUE, drawnAt(143, 89));
    }

    @Test
    public void asyncSetupInWidgetModeDrawsOnce() {
        // The AsyncTask body runs on the calling thread, and idling the main looper delivers its
        // posted result. As a result, createWatch alone leaves a drawn rim without an explicit
        // onDraw.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        face.createWatch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF33B5E5, face.getWidgetBitmap().getPixel(40 + 167, 40 + 33));
    }

    @Test
    public void thirdPartyTextMayHoldUnderscores() {
        set("isThirdPartyCompDigital", true);
        face.createWatchWidget();
        // The description part holds underscores. This string and the next differ only in one
        // later field, 0 then 5, so a changed drawing shows that field is still found.
        prefs().edit().putString("COMPLICATION_DIGITAL_DATA", "false_Next_meeting_min_0_-1_10_false").commit();
        face.onDraw();
        // A copy is kept because getWidgetBitmap may return the same object after the next draw,
        // and comparing that object with itself would always match.
        Bitmap empty = face.getWidgetBitmap().copy(Bitmap.Config.ARGB_8888, false);
        prefs().edit().putString("COMPLICATION_DIGITAL_DATA", "false_Next_meeting_min_5_-1_10_false").commit();
        face.onDraw();
        assertFalse(empty.sameAs(face.getWidgetBitmap())); // the ranged value fills half its arc
    }

    @Test
    public void weatherIconsAndCelsius() {
        // Codes -1, 3200 and 999 all give the same fallback icon, while 4 and 37 share one icon.
        Bitmap none = WeatherIcons.getWeatherIcon(-1, app());
        assertTrue(none.sameAs(WeatherIcons.getWeatherIcon(3200, app())));
        assertTrue(none.sameAs(WeatherIcons.getWeatherIcon(999, app())));
        assertTrue(WeatherIcons.getWeatherIcon(4, app()).sameAs(WeatherIcons.getWeatherIcon(37, app())));
        assertFalse(WeatherIcons.getWeatherIcon(4, app()).sameAs(WeatherIcons.getWeatherIcon(32, app())));
        assertFalse(none.sameAs(WeatherIcons.getWeatherIcon(44, app())));

        // Results are rounded to the nearest degree: 0 F is -17.78 C, giving -18, and 33 F is 0.56
        // C, giving 1.
        assertEquals(10, ConverterUtil.convertFahrenheitToCelsius(50));
        assertEquals(-18, ConverterUtil.convertFahrenheitToCelsius(0));
        assertEquals(1, ConverterUtil.convertFahrenheitToCelsius(33));
    }
}
