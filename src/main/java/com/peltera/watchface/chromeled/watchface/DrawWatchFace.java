/*
 * Renders an analog-and-digital watch face into one square bitmap and hands that frame to an
 * ImageView, a home-screen widget composite or a live-wallpaper canvas. Setup runs once, either on
 * the calling thread (createWatchWidget) or in a background task (createWatch). setupEverything
 * builds the preferences and paints, scaleAllImages decodes and scales every asset by one factor
 * taken from the mask drawable, and setPaintTextSizes sizes the text. Each onDraw then paints the
 * background, the four complication slots and the hands onto the shared canvas, crops the result
 * with the mask and publishes it. Almost every choice is read again from SharedPreferences on each
 * frame, so a changed preference shows on the next frame; a non-widget face redraws in a Handler
 * loop.
 */
package com.peltera.watchface.chromeled.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltera.watchface.chromeled.R;
import com.peltera.watchface.chromeled.utils.DateFormatter;
import com.peltera.watchface.chromeled.utils.PelteraData;
import com.peltera.watchface.chromeled.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Besides drawing, the class acts as a Google API client listener; the three callbacks below log
 * the connection state, and onConnected also clears stepsRequested.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Message code that updateSeconds puts on the refresh handler's queue.
     */
    private static final int MSG_UPDATE_TIME = 0;
    private final String TAG = "DrawWatchFace";
    /**
     * Set through setLiveWallpaper(boolean). When it is true and the face is not a widget, onDraw
     * leaves the finished frame in palletBitmap for setLiveWallpaper(Canvas, float) to copy, and
     * does not push it into the ImageView.
     */
    private boolean isLiveWallpaper = false;
    /**
     * Values of the "screenMode" preference. In the ambient or always-ambient state, OUTLINE_MODE
     * switches to the reduced ring-and-ticks face. GRAYSCALE_MODE keeps the artwork with white
     * multiply tints and black text, and any other value keeps the theme colours.
     */
    private final int OUTLINE_MODE = 0;
    private final int FULL_COLOR_MODE = 1;
    private final int GRAYSCALE_MODE = 2;
    private int messageIncrement = 0;
    /**
     * Separator between the hour and minute parts of the digital time string.
     */
    static final String DIGITAL_COLON_STRING = ":";
    private final static long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000;
    /**
     * Item keys for setupOptions. Only BACKGROUND, NUMBER, HANDS, SECONDS, MINUTES, HOURS,
     * HIGHLIGHT, TEXT and AMBIENT have a branch there; any other key leaves every paint as it is.
     */
    public static final int BACKGROUND_COLOR = 0;
    public static final int BACKGROUND1_COLOR = 1;
    public static final int BACKGROUND2_COLOR = 2;
    public static final int HIGHLIGHT_COLOR = 3;
    public static final int HIGHLIGHT1_COLOR = 4;
    public static final int HIGHLIGHT2_COLOR = 5;
    public static final int GLOW_COLOR = 6;
    public static final int GLOW1_COLOR = 7;
    public static final int GLOW2_COLOR = 8;
    public static final int AMBIENT_COLOR = 9;
    public static final int NUMBER_COLOR = 10;
    public static final int TEXT_COLOR = 11;
    public static final int TEXT1_COLOR = 12;
    public static final int TEXT2_COLOR = 13;
    public static final int HANDS_COLOR = 14;
    public static final int SECONDS_COLOR = 15;
    public static final int MINUTES_COLOR = 16;
    public static final int HOURS_COLOR = 17;
    /**
     * Temperature text drawn in the built-in weather item; setTemp rewrites it from the stored
     * reading, with a degree sign appended.
     */
    private String currentTemp = "-°";
    /**
     * Slot ids passed to drawComplications and getIcon. drawComplications handles the first four;
     * WEATHER and STEP only select icon file names in getIcon.
     */
    public static final int COMPLICATION_DIGITAL = 0;
    public static final int COMPLICATION_DATE = 1;
    public static final int COMPLICATION_WATCH = 2;
    public static final int COMPLICATION_PHONE = 3;
    public static final int COMPLICATION_WEATHER = 4;
    public static final int COMPLICATION_STEP = 5;
    /**
     * Paint for the solid black disc drawn while bitmaps load and behind the outline face, and for
     * the centre cap drawn over the full-colour hands.
     */
    private Paint backgroundPaint;
    /**
     * Base face artwork and its glow layer. The glow is drawn through backgroundColorTintPaint, so
     * only that layer takes the background colour.
     */
    private Bitmap backgroundBitmap;
    private Bitmap backgroundGlowBitmap;
    private Paint watchBatteryTextPaint;
    private Paint phoneBatteryTextPaint;
    private Paint weatherTextPaint;
    private Paint stepTextPaint;
    /**
     * Icon paints. Their SRC_ATOP filters recolour every opaque icon pixel, so once
     * setupOptions(TEXT_COLOR) or setColor has run the icons match the text beside them.
     * weatherBitmapPaint also draws the step icon and several third-party icons.
     */
    private Paint phoneBitmapPaint;
    private Paint watchBitmapPaint;
    private Paint weatherBitmapPaint;
    /**
     * Paint for the three hand shadows. It carries the ambient MULTIPLY filter after
     * setupOptions(AMBIENT_COLOR) and no filter after resetHandsFilter.
     */
    private Paint clockHandBitmapPaint;
    private Paint clockHandTintBitmapPaint;
    /**
     * Per-part MULTIPLY tint paints. Seconds tints the second hand and the sweep layer, minutes
     * and hours tint their hands, and highlight tints the coloured tick layer.
     */
    private Paint colorSecondsTintBitmapPaint;
    private Paint colorMinutesTintBitmapPaint;
    private Paint colorHoursTintBitmapPaint;
    private Paint colorHighlightTintBitmapPaint;
    /**
     * Tints the numbers layer with the number colour through a MULTIPLY filter set in
     * setupOptions.
     */
    private Paint numbersBitmapPaint;
    /**
     * Plain filtered paint for untinted layers, and for copying the frame into the widget
     * composite and the wallpaper canvas.
     */
    private Paint backgroundBitmapPaint;
    /**
     * Carries the background-colour MULTIPLY filter; the glow face layer, every glow plate and the
     * small ticks are drawn through it.
     */
    private Paint backgroundColorTintPaint;
    /**
     * Carries the ambient-colour MULTIPLY filter for the ambient plates and the outline hands.
     */
    private Paint ambientColorTintPaint;
    /**
     * Ring and centre-dot paint for the outline face. Its style and colour are switched between
     * draws, so each user sets both before drawing.
     */
    private Paint ambientCircleCenterPaint;
    private Paint mHandCenterPaintBitmap;
    /**
     * Paints for third-party small images: the plain one on the full face, and the zero-saturation
     * one on the outline face so the images draw in gray.
     */
    private Paint shortcutPaint;
    private Paint shortcutBWPaint;
    private boolean isRound;
    /**
     * Icon and text positions shared by the step counter and the built-in weather item; each is
     * recomputed just before it is used.
     */
    private float mXOffset_weatherIcon;
    private float mYOffset_weatherIcon;
    private float mXOffset_weatherText;
    private float mYOffset_weatherText;
    /**
     * Cleared by onConnected.
     */
    private boolean stepsRequested;
    /**
     * Two calendars let the hands and the digital time show different zones. analogCalendar drives
     * the hands and the seconds sweep; digitalCalendar drives the digital time and the date
     * formats.
     */
    private Calendar analogCalendar;
    private Calendar digitalCalendar;
    /**
     * Gate for onDraw. It is false while scaleAllImages or setWeather loads bitmaps, and then
     * onDraw paints only a black disc.
     */
    private boolean drawClock;
    /**
     * Widget mode has no refresh loop, no receiver and no seconds. Each onDraw reloads the
     * weather, device frame, colours and zones, and builds widgetBitmap.
     */
    private boolean isWidget;
    private String steps;
    /**
     * Listens for time and time-zone change broadcasts while registerReceiver has it registered.
     */
    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A zone chosen through the preference is kept; only a calendar left on "default"
            // follows the new device zone.
            if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
                digitalCalendar.setTimeZone(TimeZone.getDefault());
            }
            if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
                analogCalendar.setTimeZone(TimeZone.getDefault());
            }
            // The zone-change broadcast carries the new zone id in the "time-zone" extra.
            // Time.clear switches time to that zone before setToNow reads the clock in it.
            if (intent.getStringExtra("time-zone") != null) {
                time.clear(intent.getStringExtra("time-zone"));
            }
            time.setToNow();
            // New formats are built, bound to digitalCalendar and in the current default locale.
            initFormats();
        }
    };
    /**
     * Set to the current time on each onDraw and passed to drawAnalog, which reads analogCalendar
     * for the hand angles.
     */
    protected Time time;
    /**
     * Drawing surface bound to palletBitmap; every drawing method paints into this one frame.
     */
    private Canvas canvas;
    /**
     * Square frame of screenSize × screenSize pixels, reused by every onDraw. It is what the
     * ImageView, the widget composite and the live wallpaper receive.
     */
    private Bitmap palletBitmap;
    private Bitmap numbersBitmap;
    /**
     * The face assets below are decoded and scaled by `scale` in scaleAllImages, so they share the
     * mask's layout. Most are drawn at the canvas origin or centred on the face.
     */
    private Bitmap ticksSmallBitmap;
    private Bitmap chromeTicksBitmap;
    private Bitmap chromeTicksColorBitmap;
    /**
     * Each slot has three plate layers: the plain plate, a glow plate tinted with the background
     * colour drawn over it, and an ambient plate used alone on the outline face.
     */
    private Bitmap digitalPlateBitmap;
    private Bitmap phonePlateBitmap;
    private Bitmap watchPlateBitmap;
    private Bitmap dateWeatherPlateBitmap;
    private Bitmap digitalGlowPlateBitmap;
    private Bitmap phoneGlowPlateBitmap;
    private Bitmap watchGlowPlateBitmap;
    private Bitmap dateWeatherGlowPlateBitmap;
    private Bitmap digitalAmbientPlateBitmap;
    private Bitmap phoneAmbientPlateBitmap;
    private Bitmap watchAmbientPlateBitmap;
    private Bitmap dateWeatherAmbientPlateBitmap;
    /**
     * Cap drawn last, over the hand pivots.
     */
    private Bitmap centerBitmap;
    private Bitmap hourHandBitmap;
    private Bitmap minuteHandBitmap;
    private Bitmap secondHandBitmap;
    /**
     * Outline-face hands; analogAmbient positions them with the sizes of the full-colour hands.
     */
    private Bitmap hourHandAmbientBitmap;
    private Bitmap minuteHandAmbientBitmap;
    /**
     * Shadows rotate with their hands but are shifted by the hour, minute and second shadow
     * offsets.
     */
    private Bitmap hourHandShadowBitmap;
    private Bitmap minuteHandShadowBitmap;
    private Bitmap secondHandShadowBitmap;
    /**
     * Alpha mask applied through canvasMaskPaint at the end of each onDraw.
     */
    private Bitmap canvasMaskBitmap;
    /**
     * Rotating sweep layer that drawAnimation draws under the ticks.
     */
    private Bitmap secondHandAnimationBitmap;
    /**
     * Rebuilt by setWeather from the stored weather condition.
     */
    private Bitmap weatherIconBitmap;
    private Bitmap watchIconBitmap;
    private Bitmap stepCounterBitmap;
    private Bitmap phoneIconBitmap;
    /**
     * DST_IN keeps the frame only where the mask is opaque: frame alpha is multiplied by mask
     * alpha, and everything else is cleared.
     */
    private Paint canvasMaskPaint;
    private Paint datePaint;
    private Paint digitalHourPaint;
    private Paint digitalMinutePaint;
    private Paint digitalAmPmPaint;
    private Paint digitalColonPaint;
    private Paint digitalSecondsPaint;
    /**
     * Ranged-value paints: value 1 draws the full track and value 2 the filled part in the seconds
     * colour. Both are strokes with round caps.
     */
    private Paint compRangedValue1Paint;
    private Paint compRangedValue2Paint;
    /**
     * Stroke for the twelve outline-face ticks; setupOptions(AMBIENT_COLOR) gives it the ambient
     * colour.
     */
    private Paint tickPaint;
    /**
     * Matrices reused every frame. Each use resets the matrix, rotates about the hand's pivot,
     * then translates the pivot onto the face centre.
     */
    private Matrix handHourMatrix = new Matrix();
    private Matrix handMinuteMatrix = new Matrix();
    private Matrix handSecondMatrix = new Matrix();
    private Matrix handSecondAnimationMatrix = new Matrix();
    /**
     * Second-hand angle in degrees. drawAnimation writes it, and drawAnalog reads it later in the
     * same onDraw.
     */
    float secondsRotation;
    private Matrix handHourMatrixShadow = new Matrix();
    private Matrix handMinuteMatrixShadow = new Matrix();
    private Matrix handSecondMatrixShadow = new Matrix();
    /**
     * Target for finished frames outside widget and wallpaper mode. It may be null, and then
     * frames stay only in palletBitmap.
     */
    private ImageView imageView;
    /**
     * Main-thread handler that runs the redraw loop. It is null in widget mode and until the setup
     * task finishes, so start, updateSeconds and endWatchRefresh check it.
     */
    private Handler mHandler;
    private Runnable refreshWatchRunnable;
    private Context context;
    private SharedPreferences sharedPrefs;
    /**
     * Every write through this editor uses commit, which writes the preferences to disk before
     * returning.
     */
    private SharedPreferences.Editor prefEditor;
    /**
     * Baseline position of the built-in date text.
     */
    private float date_yOffset;
    private float date_xOffset;
    /**
     * Name of the preferences file. The text before its first underscore also prefixes the
     * complication icon file names in getIcon.
     */
    private final String SHARED_PREF_NAME = "ChromeLED_Prefs";
    private PutDataRequest requestToSend;
    /**
     * Reports whether onVisibilityChanged has run; until then onDraw paints none of the face and
     * only applies the mask and delivers the frame.
     */
    public boolean isWatchfaceReady()
    {
        return isWatchfaceReady;
    }
    /**
     * Slot centres in frame pixels. Each is set whenever its slot draws in third-party mode and
     * otherwise keeps its last value.
     */
    public float phoneCenterX;
    public float phoneCenterY;
    public float watchCenterX;
    public float watchCenterY;
    public float digitalCenterX;
    public float digitalCenterY;
    public float dateCenterX;
    public float dateCenterY;
    public float weatherCenterX;
    public float weatherCenterY;

    public float stepCenterX;
    public float stepCenterY;

    /**
     * Face centre, half of screenSize; the hands, ticks and sweep all pivot around it.
     */
    private float mCenterX;
    private float mCenterY;
    /**
     * Device frame image drawn over the face in widget and wallpaper output, chosen by the
     * "widgetImage" preference.
     */
    private Bitmap emptyWatch;
    /**
     * Widget composite rebuilt by every widget-mode onDraw and read by getWidgetBitmap.
     */
    private Bitmap widgetBitmap;
    /**
     * Both units are kept, and setTemp picks one of them for currentTemp.
     */
    private int tempInCelcius;
    private int tempInFahrenheit;
    private int weatherCondition;
    /**
     * Battery item positions shared by the watch and phone slots and recomputed whenever a slot
     * draws.
     */
    private float batteryIcon_xOffset;
    private float batteryText_xOffset;
    private float watchBatteryIcon_yOffset;
    private float watchBatteryText_yOffset;
    private float phoneBatteryIcon_yOffset;
    private float phoneBatteryText_yOffset;
    /**
     * First date line from DateFormatter; it keeps its last value when the formatter returns null.
     */
    private String dateString1;
    private String dateString2;
    /**
     * Passed to DateFormatter as its abbreviation flag.
     */
    private boolean isAbrev = true;
    /**
     * Last step text fitted to stepTextPaint. An empty value forces a refit on the next steps
     * draw.
     */
    private String tempSteps = "";
    private ComponentName thisWidget;
    private AppWidgetManager appWidgetManager;
    private RemoteViews remoteViews;
    private PelteraData pelteraData;
    /**
     * Both equal screenSize once scaleAllImages runs. Text sizes and complication image limits
     * scale with screenWidth.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * True while the outline ambient face is drawn. drawBackground sets it each frame, before the
     * complications read it.
     */
    private boolean drawAmbient;
    /**
     * Read once in setupEverything; the drawing code reads the "screenMode" preference again on
     * every frame.
     */
    private int screenMode;
    /**
     * Side of the square frame in pixels, from the constructor.
     */
    private int screenSize;
    /**
     * Text paints shared by every third-party slot; each draw resets and refits their size before
     * drawing.
     */
    private Paint complicationTextPaint;
    private Paint complicationLongTextPaint;
    private int stepsTotal;
    /**
     * Theme colours that setThemeColors loads from the colour-picker preferences.
     */
    private int backgroundColor;
    private int numbersColor;
    private int secondsColor;
    private int textColor;
    private int minutesColor;
    private int handsColor;
    private int hoursColor;
    private int highlightColor;
    private int ambientColor;
    private int textColor2;
    /**
     * Number of date lines requested from DateFormatter.
     */
    private int dateLines = 1;
    private boolean isWatchfaceReady;
    /**
     * Guards registerReceiver and unregisterReceiver, so the receiver is registered at most once
     * and removed only when present.
     */
    private boolean isReceiverRegistered;
    /**
     * Loaded in setupEverything before any text paint is created, because createTextPaint(int)
     * applies it.
     */
    private Typeface DIGITAL_NORMAL_TYPEFACE;
    private String digital_mAmString;
    private String digital_mPmString;
    private float digital_mLineHeight;
    private boolean digital_mLowBitAmbient;
    private float digital_time_xOffset;
    private float digital_time_yOffset;
    private float digital_amPm_xOffset;
    private float digital_amPm_yOffset;
    private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;
    private boolean digitalMute;
    static final int DIGITAL_MUTE_ALPHA = 255;
    static final int DIGITAL_NORMAL_ALPHA = 255;
    /**
     * Built by initFormats and bound to digitalCalendar, so they format in that calendar's zone.
     */
    private SimpleDateFormat dayOfWeekFormat;
    private DateFormat dateFormat;
    private Date date;
    /**
     * Shadow shifts in frame pixels: fixed art offsets multiplied by `scale` in scaleAllImages.
     */
    private float hourShadowX;
    private float hourShadowY;
    private float minuteShadowX;
    private float minuteShadowY;
    private float secondShadowX;
    private float secondShadowY;
    /**
     * Frame width divided by the mask drawable's width, set by setImageScale; every scaleImage
     * call multiplies asset sizes by it.
     */
    private float scale;


    /**
     * Stores its arguments only; nothing can draw until createWatch or createWatchWidget has run
     * setupEverything and scaleAllImages. screenSize is the side of the square frame in pixels,
     * and imageView may be null.
     */
    public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize) {
        this.context = context;
        this.imageView = imageView;
        this.isWidget = isWidget;
        this.screenSize = screenSize;
    }

    /**
     * Builds the face on the calling thread and draws one frame before it returns. No redraw loop
     * is started, so later frames need further onDraw calls.
     */
    public synchronized void createWatchWidget() {
        // The order is required: setupEverything makes the preferences and paints that
        // scaleAllImages tints, and scaleAllImages sets screenWidth, which setPaintTextSizes
        // scales by.
        setupEverything();
        scaleAllImages();
        setPaintTextSizes();
        // Registers the receiver unless in widget mode, sets the hands to the device zone, and
        // marks the face ready so that onDraw paints it.
        onVisibilityChanged(true);
        // Calls Utils.refreshServiceAction with "Start" only while the stored phone battery text
        // equals its default, "100%".
        if(sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
            Utils.refreshServiceAction(context, "Start");
        }
        // setupEverything set this flag false when it began; it turns true only here, once setup
        // has finished.
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
        onDraw();
    }

    /**
     * Runs the same setup on the thread-pool executor, off the calling thread. The first frame is
     * drawn and the loop started in onPostExecute.
     */
    public synchronized void createWatch() {
        new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Background setup for createWatch; onPostExecute runs on the main thread after doInBackground
     * completes without cancelling.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Errors, including OutOfMemoryError, are logged and cancel the task, so
            // onPostExecute does not run and nothing draws with bitmaps that were never created.
            try {
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "OutOfMemoryError");
                e.printStackTrace();
                cancel(false);
            } catch (Exception e) {
                Log.d(TAG, "Exception");
                e.printStackTrace();
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Same finishing steps as createWatchWidget, plus the redraw loop for a non-widget
            // face.
            onVisibilityChanged(true);
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
            if (!isWidget) {
                // The Handler binds to the thread running onPostExecute, the main thread, so every
                // redraw and every ImageView update happen there.
                mHandler = new Handler();
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        // The delay is read again on every run, so a new "updateTime" value
                        // applies from the next frame; the default of 20 ms gives about 50 frames
                        // a second.
                        mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 20));
                    }
                }
                ;
            }
            // Runs after onVisibilityChanged has put the analog calendar on the device zone, so
            // any zone chosen in preferences takes its place.
            setTimeZones();
            onDraw();
            // Starts the loop; each run draws one frame and posts the next. A widget has no loop.
            if (!isWidget) {
                refreshWatchRunnable.run();
            }
        }
    }

    /**
     * Resumes the redraw loop after endWatchRefresh by posting the runnable once. It does nothing
     * before the setup task has created the handler.
     */
    public void start() {
        if (mHandler != null) {
            mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 20));
        }

    }

    /**
     * Creates the preferences, the data store, the clock objects, the frame bitmap and every paint
     * with default colours. It must run before scaleAllImages and setPaintTextSizes, which adjust
     * what it creates.
     */
    private void setupEverything() {
        final Resources resources = context.getResources();
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // Source of the "currentTemp" and "weatherCondition" readings used by setWeather.
        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
        // Stays false in preferences until createWatchWidget or onPostExecute has finished setup.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();
        this.time = new Time();
        // Must come before the createTextPaint calls below, which apply this typeface.
        DIGITAL_NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/ticking-timebomb-bb.regular.ttf");
        // ARGB_8888 takes four bytes per pixel, so a 400 px face needs 640,000 bytes.
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        // All later drawing goes through this canvas into palletBitmap.
        canvas = new Canvas(palletBitmap);
        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);
        backgroundColorTintPaint = new Paint();
        // The paint colour does not tint the glow layers; setupOptions(BACKGROUND_COLOR) installs
        // the MULTIPLY filter that colours them.
        backgroundColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        backgroundColorTintPaint.setAntiAlias(true);
        backgroundColorTintPaint.setStyle(Paint.Style.FILL);
        backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);
        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientColorTintPaint.setAlpha(255);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setStrokeWidth(3.0f);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);
        ambientColorTintPaint.setFilterBitmap(true);
        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientCircleCenterPaint.setAlpha(255);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setStrokeWidth(3.0f);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);
        ambientCircleCenterPaint.setFilterBitmap(true);
        // The colours set here on the text paints are replaced when scaleAllImages applies theme
        // and ambient colours through setThemeOptions and setAmbientScreenColors.
        complicationTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationTextPaint.setTextAlign(Paint.Align.CENTER);
        complicationLongTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);
        // Track and value strokes for ranged complications. Widgets get a 15 px stroke, other
        // targets 4 px.
        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        if (isWidget) {
            compRangedValue1Paint.setStrokeWidth(15.0f);
        } else {
            compRangedValue1Paint.setStrokeWidth(4.0f);
        }
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);
        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        if (isWidget) {
            compRangedValue2Paint.setStrokeWidth(15.0f);
        } else {
            compRangedValue2Paint.setStrokeWidth(4.0f);
        }
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);
        tickPaint = new Paint();
        // setupOptions(AMBIENT_COLOR) later replaces this colour.
        tickPaint.setColor(context.getResources().getColor(R.color.digital_hour));
        tickPaint.setStrokeWidth(2.0f);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);
        // setupEverything creates analogCalendar here; onVisibilityChanged and setTimeZones set
        // its zone later.
        analogCalendar = Calendar.getInstance();
        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        digital_mAmString = "AM";
        digital_mPmString = "PM";
        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);
        datePaint = createTextPaint(resources.getColor(R.color.digital_date));
        datePaint.setColor(resources.getColor(R.color.digital_date));
        datePaint.setTextAlign(Paint.Align.CENTER);
        digitalHourPaint = createTextPaint(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setColor(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);
        digitalMinutePaint = createTextPaint(resources.getColor(R.color.digital_minute));
        digitalMinutePaint.setColor(resources.getColor(R.color.black));
        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);
        digitalColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));
        digitalColonPaint.setColor(resources.getColor(R.color.black));
        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);
        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);
        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.black));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // SRC_ATOP with black turns every opaque icon pixel black until TEXT_COLOR or setColor
        // installs the text colour. The watch, phone and weather icon paints share this one filter
        // object.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(colorFilter);
        stepTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);
        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.black));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(colorFilter);
        weatherTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);

        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.black));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(colorFilter);
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.black));
        clockHandBitmapPaint.setFilterBitmap(true);
        clockHandTintBitmapPaint = new Paint();
        clockHandTintBitmapPaint.setColor(resources.getColor(R.color.black));
        clockHandTintBitmapPaint.setFilterBitmap(true);
        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);
        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);
        colorHoursTintBitmapPaint = new Paint();
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);
        colorHighlightTintBitmapPaint = new Paint();
        colorHighlightTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorHighlightTintBitmapPaint.setFilterBitmap(true);
        numbersBitmapPaint = new Paint();
        numbersBitmapPaint.setStyle(Paint.Style.FILL);
        numbersBitmapPaint.setColor(resources.getColor(R.color.black));
        numbersBitmapPaint.setFilterBitmap(true);
        // Drawn last in onDraw; see canvasMaskPaint.
        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);
        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);
        // Zero saturation turns each pixel into its luminance, so third-party images draw in gray
        // on the outline face.
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        shortcutBWPaint.setColorFilter(filter);
        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);
        // Loads the theme colours into fields only; they reach the paints when scaleAllImages
        // calls setThemeOptions.
        setThemeColors();
        screenMode = sharedPrefs.getInt("screenMode", FULL_COLOR_MODE);
        digitalCalendar = Calendar.getInstance();
        date = new Date();
        // Read into a field here; setWeather reads the condition from the store again when it
        // picks the icon.
        weatherCondition = pelteraData.getInt("weatherCondition", -1);
        // setTemp overwrites this once scaleAllImages calls setWeather.
        currentTemp = "13°";

    }

    /**
     * Reads eight colour-picker preferences, falling back to resource colours when a preference is
     * unset.
     */
    private void setThemeColors() {

        backgroundColor = sharedPrefs.getInt("backgroundColorPicker", context.getResources().getColor(R.color.holo_blue_light));
        numbersColor = sharedPrefs.getInt("numberColorPicker", context.getResources().getColor(R.color.white));
        secondsColor = sharedPrefs.getInt("secondsColorPicker", context.getResources().getColor(R.color.red));
        textColor = sharedPrefs.getInt("textColorPicker", context.getResources().getColor(R.color.black));
        minutesColor = sharedPrefs.getInt("minutesColorPicker", context.getResources().getColor(R.color.white));
        hoursColor = sharedPrefs.getInt("hoursColorPicker", context.getResources().getColor(R.color.white));
        highlightColor = sharedPrefs.getInt("highlightColorPicker", context.getResources().getColor(R.color.dark_red));
        ambientColor = sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white));
    }

    private Resources getResources() {

        return context.getResources();
    }



    /**
     * Reloads the theme from preferences and applies seven colour items. The ambient and hands
     * items are not applied here, so clockHandBitmapPaint keeps whatever filter it already had.
     */
    public void setThemeOptions() {
        setThemeColors();
        setupOptions(BACKGROUND_COLOR, backgroundColor);
        setupOptions(NUMBER_COLOR, numbersColor);
        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(TEXT_COLOR, textColor);
        setupOptions(MINUTES_COLOR, minutesColor);
        setupOptions(HOURS_COLOR, hoursColor);
        setupOptions(HIGHLIGHT_COLOR, highlightColor);
    }

    /**
     * Applies one colour item to its paints. Bitmap tints use MULTIPLY, which multiplies each
     * channel by the colour: white becomes the colour, black stays black, and a mid gray of 128
     * under pure red becomes (128, 0, 0). Text items set plain paint colours instead.
     */
    public void setupOptions(int item, int intColor) {
        if (item == BACKGROUND_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(intColor, PorterDuff.Mode.MULTIPLY);
            backgroundColorTintPaint.setColorFilter(colorFilter);
        } else if (item == NUMBER_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(intColor, PorterDuff.Mode.MULTIPLY);
            numbersBitmapPaint.setColorFilter(colorFilter);
        } else if (item == HANDS_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(intColor, PorterDuff.Mode.MULTIPLY);
            clockHandTintBitmapPaint.setColorFilter(colorFilter);
        } else if (item == SECONDS_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(intColor, PorterDuff.Mode.MULTIPLY);
            colorSecondsTintBitmapPaint.setColorFilter(colorFilter);
            // The seconds colour also colours the digital seconds text and the filled part of
            // ranged complications.
            digitalSecondsPaint.setColor(intColor);
            compRangedValue2Paint.setColor(intColor);
        } else if (item == MINUTES_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(intColor, PorterDuff.Mode.MULTIPLY);
            colorMinutesTintBitmapPaint.setColorFilter(colorFilter);
        } else if (item == HOURS_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(intColor, PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(colorFilter);
        } else if (item == HIGHLIGHT_COLOR) {
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(intColor, PorterDuff.Mode.MULTIPLY);
            colorHighlightTintBitmapPaint.setColorFilter(colorFilter);
        } else if (item == TEXT_COLOR) {
            // The text colour goes to all text paints and, through SRC_ATOP, to the icon paints.
            // stepTextPaint gets both the colour and the filter.
            digitalHourPaint.setColor(intColor);
            digitalMinutePaint.setColor(intColor);
            digitalAmPmPaint.setColor(intColor);
            digitalColonPaint.setColor(intColor);
            watchBatteryTextPaint.setColor(intColor);
            phoneBatteryTextPaint.setColor(intColor);
            weatherTextPaint.setColor(intColor);
            complicationTextPaint.setColor(intColor);
            complicationLongTextPaint.setColor(intColor);
            datePaint.setColor(intColor);
            stepTextPaint.setColor(intColor);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(intColor, PorterDuff.Mode.SRC_ATOP);
            watchBitmapPaint.setColorFilter(colorFilter);
            phoneBitmapPaint.setColorFilter(colorFilter);
            weatherBitmapPaint.setColorFilter(colorFilter);
            stepTextPaint.setColorFilter(colorFilter);
        } else if (item == AMBIENT_COLOR) {
            // The ambient colour tints the outline face: ambient plates and hands, the ring and
            // centre dot, the ticks and the hand shadows.
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(intColor, PorterDuff.Mode.MULTIPLY);
            ambientColorTintPaint.setColorFilter(colorFilter);
            ambientCircleCenterPaint.setColorFilter(colorFilter);
            tickPaint.setColor(intColor);
            // The same filter goes to clockHandBitmapPaint, which draws the hand shadows, so in
            // outline mode the shadows take the ambient colour.
            clockHandBitmapPaint.setColorFilter(colorFilter);
        }

    }

    /**
     * Replaces the shadow paint with a fresh white paint that has no filter. This drops any
     * ambient filter, so the shadows draw in their own colours on the full face.
     */
    private void resetHandsFilter() {
        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(Color.WHITE);
        clockHandBitmapPaint.setFilterBitmap(true);
    }

    /**
     * Chooses colours from three preference states in this order: "inAmbientMode", then
     * "isAlwaysAmbient", then normal. onDraw calls it on every frame only for widgets; other faces
     * apply it in scaleAllImages or when a caller invokes it.
     */
    public void setAmbientScreenColors() {
        // The "screenMode" default here is OUTLINE_MODE (0), while setupEverything reads it with
        // default FULL_COLOR_MODE (1), so an unset preference is treated differently in the two
        // places.
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            // Outline mode: text, icons, seconds and every ambient paint take the single ambient
            // colour, white when the preference is unset.
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setupOptions(BACKGROUND_COLOR, Color.WHITE);
                setupOptions(NUMBER_COLOR, Color.WHITE);
                setupOptions(SECONDS_COLOR, Color.WHITE);
                setupOptions(TEXT_COLOR, Color.BLACK);
                setupOptions(MINUTES_COLOR, Color.WHITE);
                setupOptions(HOURS_COLOR, Color.WHITE);
                setupOptions(HIGHLIGHT_COLOR, Color.WHITE);
            } else {
                resetHandsFilter();
                setThemeOptions();

            }
        } else {
            // Always-ambient makes the same three-way choice as the ambient state above.
            if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                    setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                    setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                    setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                    setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                } else if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
                    resetHandsFilter();
                    setupOptions(BACKGROUND_COLOR, Color.WHITE);
                    setupOptions(NUMBER_COLOR, Color.WHITE);
                    setupOptions(SECONDS_COLOR, Color.WHITE);
                    setupOptions(TEXT_COLOR, Color.BLACK);
                    setupOptions(MINUTES_COLOR, Color.WHITE);
                    setupOptions(HOURS_COLOR, Color.WHITE);
                    setupOptions(HIGHLIGHT_COLOR, Color.WHITE);
                } else {
                    resetHandsFilter();
                    setThemeOptions();
                }
            } else {
                resetHandsFilter();
                setThemeOptions();

            }
        }
    }

    /**
     * Shortcut that applies the face typeface loaded in setupEverything.
     */
    private Paint createTextPaint(int textColor) {
        return createTextPaint(textColor, DIGITAL_NORMAL_TYPEFACE);
    }

    /**
     * Anti-aliased paint with the given colour and typeface; resetTextPaint sets its size later.
     */
    protected Paint createTextPaint(int defaultInteractiveColor, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(defaultInteractiveColor);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Puts ten text paints back to their base sizes, each scale × screenWidth / 300. It also runs
     * at the start of every resizePaintTextSize call, so any fit first returns these paints to
     * base.
     */
    public void setPaintTextSizes() {
        isRound = true;
        // On a 300 px face the date is 20 px and the digital hour 50 px; on a 600 px face both
        // double.
        resetTextPaint(datePaint, 90, 20);
        resetTextPaint(digitalHourPaint, 220, 50);
        resetTextPaint(digitalMinutePaint, 80, 50);
        resetTextPaint(digitalAmPmPaint, 80, 20);
        resetTextPaint(digitalColonPaint, 94, 50);
        resetTextPaint(digitalSecondsPaint, 80, 22);
        resetTextPaint(watchBatteryTextPaint, 95, 20);
        resetTextPaint(phoneBatteryTextPaint, 95, 20);
        resetTextPaint(weatherTextPaint, 95, 20);
        resetTextPaint(stepTextPaint, 95, 25);
        // The step paint is back at its base size, so the next steps draw fits it again.
        tempSteps = "";
    }


    /**
     * Sets all text paints and icon filters to one colour, as the outline face uses. The digital
     * seconds paint and the ranged paints are left as they are.
     */
    public void setColor(int color) {
        digitalHourPaint.setColor(color);
        digitalColonPaint.setColor(color);
        digitalMinutePaint.setColor(color);
        digitalAmPmPaint.setColor(color);
        datePaint.setColor(color);
        watchBatteryTextPaint.setColor(color);
        phoneBatteryTextPaint.setColor(color);
        complicationTextPaint.setColor(color);
        complicationLongTextPaint.setColor(color);
        weatherTextPaint.setColor(color);
        stepTextPaint.setColor(color);
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(colorFilter);
        phoneBitmapPaint.setColorFilter(colorFilter);
        weatherBitmapPaint.setColorFilter(colorFilter);
        stepTextPaint.setColorFilter(colorFilter);
    }

    /**
     * Pads to two digits with a leading zero: 7 gives "07" and 42 stays "42".
     */
    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    /**
     * Any value other than Calendar.AM gives the PM text.
     */
    private String getAmPmString(int amPm) {
        return amPm == Calendar.AM ? digital_mAmString : digital_mPmString;
    }

    /**
     * Loads every face bitmap at frame scale and applies the colours. drawClock stays false during
     * the load, so an onDraw in that time paints only the black disc.
     */
    public void scaleAllImages() {
        drawClock = false;
        // The frame is square, so width and height are both screenSize and the centre is half of
        // it, for example 200 on a 400 px face.
        screenWidth = screenSize;
        screenHeight = screenSize;
        mCenterX = screenSize / 2f;
        mCenterY = screenSize / 2f;
        // Must run before any scaleImage call, because it sets `scale` from the mask width.
        setImageScale(context.getResources(), R.drawable.watch_bg_mask);
        // Theme first, then the ambient state, so the outline or grayscale choice replaces theme
        // colours where it applies.
        setThemeOptions();
        setAmbientScreenColors();
        setNumbers();
        // Each asset is scaled by `scale`; on a 400 px face with an 800 px mask drawable every
        // asset is drawn at half size.
        backgroundBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background), screenWidth, false);
        backgroundGlowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_glow), screenWidth, false);
        numbersBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers), screenWidth, false);
        chromeTicksBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_ticks), screenWidth, false);
        chromeTicksColorBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_ticks_color), screenWidth, false);
        ticksSmallBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_ticks_small), screenWidth, false);
        digitalPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_digital), screenWidth, false);
        dateWeatherPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_date_weather), screenWidth, false);
        watchPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_watch), screenWidth, false);
        phonePlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_phone), screenWidth, false);

        digitalGlowPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_digital_glow), screenWidth, false);
        phoneGlowPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_phone_glow), screenWidth, false);
        watchGlowPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_watch_glow), screenWidth, false);
        dateWeatherGlowPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_date_weather_glow), screenWidth, false);

        digitalAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_digital_ambient), screenWidth, false);
        phoneAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_phone_ambient), screenWidth, false);
        watchAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_watch_ambient), screenWidth, false);
        dateWeatherAmbientPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_date_weather_ambient), screenWidth, false);
        centerBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_center), screenWidth, false);
        hourHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour), screenWidth, false);
        minuteHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute), screenWidth, false);
        secondHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second), screenWidth, false);
        hourHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_ambient), screenWidth, false);
        minuteHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_ambient), screenWidth, false);
        hourHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_shadow), screenWidth, false);
        minuteHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_shadow), screenWidth, false);
        secondHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_shadow), screenWidth, false);
        secondHandAnimationBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_animation), screenWidth, false);
        // The device frame loads only in widget mode. setLiveWallpaper also draws emptyWatch, so
        // the wallpaper path builds through createWatchWidget with widget mode on.
        if (isWidget) {
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
        }

        watchIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_watch), screenWidth, false);
        phoneIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_phone), screenWidth, false);
        stepCounterBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter), screenWidth, false);
        // Loads the weather icon and temperature text, and sets drawClock back to true.
        setWeather();
        // The mask is decoded last; onDraw catches any error thrown while drawing it.
        canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);
        // Shadow shifts scale with the art: at scale 0.5 the hour shadow sits 3 px right and 4.5
        // px down.
        hourShadowX = 6 * scale;
        hourShadowY = 9 * scale;
        minuteShadowX = 6 * scale;
        minuteShadowY = 9 * scale;
        secondShadowX = 8 * scale;
        secondShadowY = 12 * scale;

        drawClock = true;
    }
    /**
     * Decodes the given drawable only to read its width, then sets scale = screenWidth / width.
     * screenWidth must already be set.
     */
    private void setImageScale(Resources resources, int resId) {
        Log.d(TAG,"setImageScale()");
        backgroundBitmap = BitmapFactory.decodeResource(resources, resId);
        // Example: a 400 px frame and an 800 px mask give 0.5; a 320 px frame and a 400 px mask
        // give 0.8.
        scale = (float) screenWidth / backgroundBitmap.getWidth();

        Log.d(TAG,"screenWidth:"+screenWidth);
        Log.d(TAG,"backgroundBitmap.getWidth():"+backgroundBitmap.getWidth());
        Log.d(TAG,"Image Scale:"+scale);

        // Only the factor is kept. The decoded bitmap is recycled at once, and scaleAllImages
        // assigns backgroundBitmap again later.
        recycleBitmap(backgroundBitmap);
    }

    /**
     * Resizes by `scale`, truncating each side to an int: 801 × 0.5 = 400.5 becomes 400. With
     * filter true, a bitmap no wider than screenWidth + 1 comes back unscaled; every call in this
     * class passes false.
     */
    private Bitmap scaleImage(Bitmap bm, int screenWidth, boolean filter) {
        Bitmap result;
        if (filter) {
            if (bm.getWidth() > screenWidth + 1) {
                result = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * scale), (int) (bm.getHeight() * scale), true);
            } else {
                result = bm;
            }
        } else {
            result = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * scale), (int) (bm.getHeight() * scale), true);
        }
        return result;
    }

    /**
     * Frees the bitmaps and rebuilds in widget mode so that the device frame loads. It then
     * switches to live-wallpaper output and clears the step cache.
     */
    public void resetEverything() {
        recycleAllBitmaps();
        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);
        tempSteps = "";
    }

    /**
     * Copies the last frame and the device frame onto a wallpaper canvas, both centred on one
     * point. The caller's centerX is used only when "wallpaperSize" is 0; otherwise the face is
     * centred horizontally.
     */
    public void setLiveWallpaper(Canvas canvas, float centerX) {
        if(canvas != null) {
            try {
                if (sharedPrefs.getInt("wallpaperSize", 1) != 0) {
                    centerX = canvas.getWidth() / 2;
                }
                float centerY;
                // "wallpaperPlacement" sets the height. 2, the default, puts the frame's top 2.5%
                // below the canvas top; 3 puts its bottom at 66% of the height; any other value
                // puts its bottom at 86%. With a 2000 px canvas and an 800 px frame, centerY is
                // 450, 920 or 1320.
                if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
                    centerY = 0f + canvas.getHeight() * 0.025f + (emptyWatch.getHeight() / 2);
                } else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
                    centerY = (canvas.getHeight() * 0.66f) - (emptyWatch.getHeight() / 2);
                } else {
                    centerY = (canvas.getHeight() - canvas.getHeight() * 0.14f) - (emptyWatch.getHeight() / 2);

                }
                // Face first and device frame second, both centred on the same point, so the frame
                // artwork lies over the face.
                canvas.drawBitmap(palletBitmap, centerX - palletBitmap.getWidth() / 2, centerY - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
                canvas.drawBitmap(emptyWatch, centerX - emptyWatch.getWidth() / 2, centerY - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                recycleAllBitmaps();
                setWidget(true);
                createWatchWidget();
                setWidget(false);
                setLiveWallpaper(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fits the last widget composite to the display, using the smaller of the two sizes. If
     * that size is above the bitmap width, the bitmap is returned as it is. Otherwise it
     * is scaled to a square of that size. Example: on a 1080×1920 display a 1400 px composite
     * becomes 1080×1080. Returns null if scaling fails.
     */
    public Bitmap getWidgetBitmap() {
        // Reads the default display's size through WindowManager on each call.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        int realScreenWidth = size.x;
        int realScreenHeight = size.y;
        // widgetBitmap is created by onDraw in widget mode, so at least one such draw must come
        // before this call.
        int bitmapWidth = widgetBitmap.getWidth();
        if (smaller(realScreenWidth, realScreenHeight) > bitmapWidth) {
            return widgetBitmap;
        } else {
            try {
                return Bitmap.createScaledBitmap(widgetBitmap, smaller(realScreenWidth, realScreenHeight), smaller(realScreenWidth, realScreenHeight), true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Loads one of eight device frame drawables, for indices 0 to 7, through
     * Utils.getBitmapFromResource with a size of 1.48 × screenSize. Any other index keeps the
     * previous frame, which is null before the first valid load.
     */
    public void setupWidgetImage(int screenImage) {
        switch (screenImage) {
            case 0:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize * 1.48f);
                break;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * 1.48f);
                break;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize * 1.48f);
                break;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize * 1.48f);
                break;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * 1.48f);
                break;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * 1.48f);
                break;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * 1.48f);
                break;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize * 1.48f);
                break;
        }
    }

    /**
     * Scales to the exact size given, without keeping the aspect ratio; returns null when scaling
     * fails.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        try {
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws the twelve outline-face ticks as radial lines reaching inward from the rim at radius
     * mCenterX.
     */
    private void drawTicks(Canvas canvas) {
        float innerTickRadius;
        float outerTickRadius;
        // Length of the tick lines drawn inward from the edge.
        float tickRectLength;
        // Example: a 400 px face gives ticks from radius 150 to 200; a 280 px face gives ticks
        // from 130 to 140.
        if (screenSize > 300) {
            tickRectLength = 50;
        } else {
            tickRectLength = 10;
        }
        innerTickRadius = mCenterX - tickRectLength;
        outerTickRadius = mCenterX;

        // One tick per hour, 30 degrees apart.
        for (int i = 0; i < 12; i++) {
            double tickRot = (float) (i * Math.PI * 2.0f / 12);
            float innerX = (float) Math.sin(tickRot) * innerTickRadius;
            // Sine for x and minus cosine for y put i = 0 at twelve o'clock and move clockwise,
            // since canvas y grows downward; i = 3 gives (radius, 0), three o'clock.
            float innerY = (float) -Math.cos(tickRot) * innerTickRadius;
            float outerX = (float) Math.sin(tickRot) * outerTickRadius;
            float outerY = (float) -Math.cos(tickRot) * outerTickRadius;
            canvas.drawLine(mCenterX + innerX, mCenterY + innerY, mCenterX + outerX, mCenterY + outerY, tickPaint);
        }
    }

    /**
     * Draws one frame: refreshes the clocks, paints background, complications and hands into
     * palletBitmap, crops it with the mask and delivers it. The redraw loop and setup call it, and
     * it is public for other callers.
     */
    public void onDraw() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDraw");
        }
        // One clock read for the frame; drawAnalog and the digital slot each read the clock again.
        long timeMs = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(timeMs);
        time.setToNow();
        // A widget has no receiver or loop, so each draw reloads weather, frame image, colours and
        // time zones from preferences.
        if (isWidget) {
            setWeather();
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
            setAmbientScreenColors();
            setTimeZones();
        }
        // The face needs both the loaded bitmaps (drawClock) and a prior onVisibilityChanged
        // (isWatchfaceReady).
        if (drawClock) {
                if (isWatchfaceReady) {
                    drawBackground(canvas);
                    // Complications are skipped only in the ambient state with "isDrawCompsSwitch"
                    // off.
                    if (drawComps()) {
                        drawDigital(canvas, timeMs);
                    }
                    // The hands are drawn after the complications, so they lie on top.
                    drawAnalog(canvas, time);
                }
        } else {
            // Shown while bitmaps load: a black disc the size of the frame.
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundPaint);
        }
        // Errors here are logged, and the frame is still delivered without the crop.
        try {
            canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
            if (isWidget) {
                // The composite measures 1.4 × screenSize per side, for example 700 px for a 500
                // px face, with the face and then the device frame centred on it. A new bitmap is
                // made on every widget draw.
                widgetBitmap = Bitmap.createBitmap((int)(screenSize*1.4), (int)(screenSize*1.4), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(widgetBitmap);
                // This local canvas hides the field, so these draws go into widgetBitmap, not
                // palletBitmap.
                canvas.drawBitmap(palletBitmap, canvas.getWidth() / 2 - palletBitmap.getWidth() / 2, canvas.getHeight() / 2 - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
                canvas.drawBitmap(emptyWatch, canvas.getWidth() / 2 - emptyWatch.getWidth() / 2, canvas.getHeight() / 2 - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
            } else if (!isLiveWallpaper) {

                // Live-wallpaper mode takes neither branch; the frame waits in palletBitmap for
                // setLiveWallpaper(Canvas, float).
                if (imageView != null) {
                    imageView.setImageBitmap(palletBitmap);
                }
            }
    }

    /**
     * Picks the background and sets drawAmbient. The outline face is used when "inAmbientMode" or
     * "isAlwaysAmbient" is on and "screenMode" is OUTLINE_MODE; the full face is used otherwise.
     * drawAmbient then steers every complication plate in the same frame.
     */
    private void drawBackground(Canvas canvas) {

        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else {
            if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                    drawAmbient = true;
                    backgroundAmbient(canvas);
                } else {
                    drawAmbient = false;
                    backgroundNonAmbient(canvas);
                }
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        }
    }

    /**
     * Outline face: a black disc, a ring at 90% of the radius, then the twelve ticks.
     */
    private void backgroundAmbient(Canvas canvas) {
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundPaint);
        ambientCircleCenterPaint.setStyle(Paint.Style.STROKE);
        // Style and colour are set before each use because analogAmbient changes them too. White
        // under the ambient MULTIPLY filter draws in the ambient colour.
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
        // Ring radius example: a 400 px face gives 180 px.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.9f, ambientCircleCenterPaint);
        drawTicks(canvas);
    }

    /**
     * Full face in paint order: base, tinted glow, second sweep, chrome ticks, tinted tick
     * highlights, small ticks and numbers. Later layers cover earlier ones.
     */
    private void backgroundNonAmbient(Canvas canvas) {
        canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundBitmapPaint);
        canvas.drawBitmap(backgroundGlowBitmap, 0, 0, backgroundColorTintPaint);
        // The sweep is left out in the always-ambient state; drawAnimation itself also skips it in
        // the ambient state and for widgets.
        if (!sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            drawAnimation(canvas);
        }
        canvas.drawBitmap(chromeTicksBitmap, 0, 0, backgroundBitmapPaint);
        canvas.drawBitmap(chromeTicksColorBitmap, 0, 0, colorHighlightTintBitmapPaint);
        // The small ticks follow the numbers switch and are centred on the face rather than placed
        // at the origin.
        if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
            canvas.drawBitmap(ticksSmallBitmap, canvas.getWidth() / 2 - ticksSmallBitmap.getWidth() / 2, canvas.getHeight() / 2 - ticksSmallBitmap.getHeight() / 2, backgroundColorTintPaint);
        }
        drawNumbers(canvas);
    }


    /**
     * Fits a bitmap inside an outputSize square, keeping its aspect: 200 × 100 fitted to 50 uses
     * factor min(0.25, 0.5) = 0.25 and gives 50 × 25. A null bitmap raises an error that is
     * caught, and null is returned.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, float outputSize, boolean filter) {
        try {
            float result = Math.min(outputSize / bitmap.getWidth(), outputSize / bitmap.getHeight());
            return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * result), Math.round(bitmap.getHeight() * result),
                    filter);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only on failure; the input comes back unscaled.
        return bitmap;
    }

    /**
     * Draws one of the four complication slots. Each slot has a built-in mode (time and steps,
     * date and weather, or battery) and a third-party mode. The third-party mode reads
     * "COMPLICATION_<slot>_DATA": an underscore-separated string with at least seven fields:
     * isInit, text, subtype, start, end, range and a long-text flag. The digital and date slots
     * read that flag; the watch and phone slots ignore it. With fewer fields, the passed type is
     * shown and start stays −1. Underscores inside the text stay in the text (splitComplicationData).
     */
    private void drawComplications(int complicationId, Bitmap img_complication, String complication_type, String complication_subType, Canvas canvas) {
        // A null type or subtype becomes empty, so the length and equals tests below never meet
        // null.
        if (complication_type == null) {
            complication_type = "";
        }
        if (complication_subType == null) {
            complication_subType = "";
        }
        switch (complicationId) {
            case COMPLICATION_DIGITAL:
                // Built-in mode: the time and the step counter share one plate.
                if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                    // The plate is drawn when either item is on, so the step counter alone still
                    // sits on a plate.
                    if (sharedPrefs.getBoolean("isDigitalSwitch", true) || sharedPrefs.getBoolean("isStepSwitch", false)) {
                        if (drawAmbient) {
                            canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() / 2 - digitalAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.76953125f - digitalAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(digitalPlateBitmap, canvas.getWidth() * 0.5f - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.76953125f - digitalPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(digitalGlowPlateBitmap, canvas.getWidth() * 0.5f - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.76953125f - digitalPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                        }

                    }
                    if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {
                        // A fresh clock read for the digital time, separate from the one in
                        // onDraw.
                        long timeMs = System.currentTimeMillis();
                        digitalCalendar.setTimeInMillis(timeMs);
                        date.setTime(timeMs);
                        String secondString = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
                        // Baseline at 77.5% of the height, centred for widgets and at 48% of the
                        // width otherwise. On a 400 px face that is y 310 with x 200 or 192.
                        digital_time_yOffset = (float) (canvas.getHeight() * 0.775);
                        if(isWidget) {
                            digital_time_xOffset = canvas.getWidth()/2;
                        } else {
                            digital_time_xOffset = canvas.getWidth() * 0.48f;
                        }

                        // AM/PM sits right of the time, at 67% of the width. The seconds share
                        // that x and sit higher, at 72% of the height (268, 288 on a 400 px face).
                        float digital_amPm_yOffset = (float) (canvas.getHeight() * 0.775);
                        float digital_amPm_xOffset = (float) (canvas.getWidth() * 0.67);
                        float digital_seconds_yOffset = (float) (canvas.getHeight() * 0.72);
                        float digital_seconds_xOffset = (float) (canvas.getWidth() * 0.67);

                        String hourString;
                        // 24-hour mode pads the hour to two digits: five past nine reads "09:05"
                        // and five past midnight "00:05".
                        if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            hourString = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                        } else {
                            // 12-hour mode: Calendar.HOUR gives 0–11 and 0 shows as 12, so five
                            // past midnight reads "12:05" AM and 13:05 reads "1:05" PM. The hour
                            // is not padded.
                            int hour = digitalCalendar.get(Calendar.HOUR);
                            if (hour == 0) {
                                hour = 12;
                            }
                            hourString = String.valueOf(hour);
                        }
                        String time = hourString + DIGITAL_COLON_STRING + formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));
                        // Draw hours and minutes.
                        canvas.drawText(time, digital_time_xOffset, digital_time_yOffset, digitalHourPaint);
                        // Seconds are hidden in the ambient state and on widgets, which have no
                        // redraw loop.
                        if (!sharedPrefs.getBoolean("inAmbientMode", false)) {
                            if(!isWidget) {
                                canvas.drawText(secondString, digital_seconds_xOffset, digital_seconds_yOffset, digitalSecondsPaint);
                            }
                        }
                        // The AM/PM text appears only in 12-hour mode.
                        if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), digital_amPm_xOffset, digital_amPm_yOffset,
                                    digitalAmPmPaint);
                        }
                    }
                    // Step item: the icon left of centre and the count to its right.
                    if (sharedPrefs.getBoolean("isStepSwitch", false)) {
                        mYOffset_weatherIcon = (float) (canvas.getHeight() * 0.826);
                        // The icon is drawn from its top-left corner, so half its size is
                        // subtracted to centre it on the chosen point.
                        mYOffset_weatherIcon = mYOffset_weatherIcon - stepCounterBitmap.getHeight() / 2;
                        mYOffset_weatherText = (float) (canvas.getHeight() * 0.854);
                        mXOffset_weatherIcon = (float) (canvas.getWidth() * 0.37734375);
                        mXOffset_weatherIcon = mXOffset_weatherIcon - stepCounterBitmap.getWidth() / 2;
                        mXOffset_weatherText = (float) (canvas.getWidth() * 0.53515625);
                        // The count comes from the "stepsTotal" preference on every frame, 0 when
                        // unset.
                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                        // Grouped for the default locale, so 12345 becomes "12,345" in English.
                        String formatted = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);

                        // The text may be at most 22.97% of the height wide, about 92 px on a 400
                        // px face.
                        float maxWidth = canvas.getHeight() * 0.2296875f;
                        // The step text is fitted again only when its formatted value changes
                        // or setPaintTextSizes has reset the step paint; tempSteps caches the
                        // last fitted value.
                        if (!formatted.equals(tempSteps)) {
                            // This base is 16 × screenWidth / 300. resizePaintTextSize then resets
                            // the base paints first, so the fit actually starts from the step
                            // paint's base of 25 × screenWidth / 300.
                            resetTextPaint(stepTextPaint, 75, 16);
                            resizePaintTextSize(formatted, maxWidth, stepTextPaint);
                            tempSteps = formatted;
                        }
                        canvas.drawText(formatted, mXOffset_weatherText, mYOffset_weatherText, stepTextPaint);
                        canvas.drawBitmap(stepCounterBitmap, mXOffset_weatherIcon, mYOffset_weatherIcon, weatherBitmapPaint);
                    }
                } else {
                    // Third-party mode: the slot is drawn from the stored data string and the
                    // slot's icon file.
                    digitalCenterX = canvas.getWidth() / 2;
                    digitalCenterY = canvas.getHeight() * 0.78f;
                    // radius is the widest text the slot allows, 40.3% of the height (161 px on a
                    // 400 px face); height sets icon sizes, 12.5% of it (50 px).
                    float radius = canvas.getHeight() * 0.403125f;
                    float height = canvas.getHeight() * 0.125f;
                    boolean isLongText = false;
                    boolean isInit = false;
                    String s = complication_type;
                    // An empty or short string leaves start at −1 and the text at the passed type;
                    // with no type passed, s is empty and nothing is drawn.
                    String[] parts = splitComplicationData(sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", ""));
                    float start = -1;
                    float end = -1;
                    float range = -1;
                    if (parts.length >= 7) {
                        isInit = Boolean.parseBoolean(parts[0]);
                        isLongText = Boolean.parseBoolean(parts[6]);
                        s = parts[1];
                        complication_subType = parts[2];
                        start = Float.parseFloat(parts[3]);
                        end = Float.parseFloat(parts[4]);
                        range = Float.parseFloat(parts[5]);
                        // The range is shifted by end: range 100 with end 20 gives 80, and a
                        // negative end adds its size, so end −20 gives 120.
                        if (end != -1) {
                            if (end < 0) {
                                range += -1 * end;
                            } else {
                                range -= end;
                            }
                            // A negative start becomes zero, since start + −start is 0.
                            if (start < 0) {
                                start += -1 * start;
                            }

                        }
                    }

                    // isInit replaces the passed image with the slot's icon file; BitmapFactory
                    // gives null when the file cannot be decoded.
                    if (isInit) {
                        img_complication = getIcon(complicationId);
                    }
                    // Image mode needs an icon; without one, the type string falls through to the
                    // text branches.
                    if (s.equals("TYPE-SMALL-IMAGE") && img_complication != null) {
                        if (drawAmbient) {
                            canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() / 2 - digitalAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.76953125f - digitalAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(digitalPlateBitmap, canvas.getWidth() * 0.5f - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.76953125f - digitalPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(digitalGlowPlateBitmap, canvas.getWidth() * 0.5f - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.76953125f - digitalPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                        }
                        // The image centre moves slightly up, onto the plate's centre line.
                        digitalCenterY = canvas.getHeight() * 0.76744187f;
                        if (img_complication != null) {
                            // The limit is 25.2% of the frame width. Subtype "1" uses the full
                            // limit and any other subtype three quarters, about 101 or 76 px on a
                            // 400 px face.
                            float maxImageSize = (screenWidth * 0.252063f);
                            if (complication_subType.equals("1")) {
                                img_complication = scaleBitmap(img_complication, maxImageSize, true);
                            } else {
                                img_complication = scaleBitmap(img_complication, maxImageSize * 0.75f, true);
                            }
                            // On the outline face the image draws in gray.
                            if (drawAmbient) {
                                canvas.drawBitmap(img_complication, digitalCenterX - img_complication.getWidth() / 2, digitalCenterY - img_complication.getHeight() / 2, shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(img_complication, digitalCenterX - img_complication.getWidth() / 2, digitalCenterY - img_complication.getHeight() / 2, shortcutPaint);
                            }
                        }
                    } else if (isLongText) {
                        // Long text: up to three wrapped lines of about 15 characters from
                        // setLongText, each fitted to radius.
                        if (s.length() >= 1) {
                            if (drawAmbient) {
                                canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() / 2 - digitalAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.76953125f - digitalAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                            } else {
                                canvas.drawBitmap(digitalPlateBitmap, canvas.getWidth() * 0.5f - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.76953125f - digitalPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                                canvas.drawBitmap(digitalGlowPlateBitmap, canvas.getWidth() * 0.5f - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.76953125f - digitalPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                            }
                            final ArrayList<String> wrapText = setLongText(s, 15);
                            complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);
                            // With an icon, only the first wrapped line is shown, below the icon.
                            if (img_complication != null) {
                                img_complication = scaleBitmap(img_complication, height * 0.8f, true);
                                canvas.drawBitmap(img_complication, digitalCenterX - img_complication.getWidth() / 2, digitalCenterY - img_complication.getHeight() * 1.20f, weatherBitmapPaint);
                                resetTextPaint(complicationLongTextPaint, 100, 25);
                                resizePaintTextSize(wrapText.get(0), radius, complicationLongTextPaint);
                                canvas.drawText(wrapText.get(0), digitalCenterX, digitalCenterY + complicationLongTextPaint.getTextSize() * 0.55f, complicationLongTextPaint);
                            } else {
                                // Blank lines from setLongText are the literal "", so these
                                // identity tests tell three, two and one line apart; the offsets
                                // centre each block on the slot.
                                if (wrapText.get(2) != "") {
                                    resetTextPaint(complicationLongTextPaint, 100, 25);
                                    // Each fit first resets the base paints, but this paint is not
                                    // among them, so its size only shrinks and all lines end at
                                    // the smallest size any of them needed.
                                    resizePaintTextSize(wrapText.get(0), radius, complicationLongTextPaint);
                                    resizePaintTextSize(wrapText.get(1), radius, complicationLongTextPaint);
                                    resizePaintTextSize(wrapText.get(2), radius, complicationLongTextPaint);
                                    canvas.drawText(wrapText.get(0), digitalCenterX, digitalCenterY - complicationLongTextPaint.getTextSize() * 1.0f, complicationLongTextPaint);
                                    canvas.drawText(wrapText.get(1), digitalCenterX, digitalCenterY - complicationLongTextPaint.getTextSize() * 0.2f, complicationLongTextPaint);
                                    canvas.drawText(wrapText.get(2), digitalCenterX, digitalCenterY + complicationLongTextPaint.getTextSize() * 0.6f, complicationLongTextPaint);
                                } else if (wrapText.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 100, 25);
                                    resizePaintTextSize(wrapText.get(0), radius, complicationLongTextPaint);
                                    resizePaintTextSize(wrapText.get(1), radius, complicationLongTextPaint);

                                    canvas.drawText(wrapText.get(0), digitalCenterX, digitalCenterY - complicationLongTextPaint.getTextSize() * 0.1f, complicationLongTextPaint);
                                    canvas.drawText(wrapText.get(1), digitalCenterX, digitalCenterY + complicationLongTextPaint.getTextSize() * 0.75f, complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 100, 25);
                                    resizePaintTextSize(wrapText.get(0), radius, complicationLongTextPaint);
                                    canvas.drawText(wrapText.get(0), digitalCenterX, digitalCenterY + complicationLongTextPaint.getTextSize() * 0.15f, complicationLongTextPaint);
                                }
                            }

                        }
                    } else if (start != -1) {
                        // Ranged value: plate, a 91° arc track and a filled arc, then icon and
                        // text.
                        if (drawAmbient) {
                            canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() / 2 - digitalAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.76953125f - digitalAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(digitalPlateBitmap, canvas.getWidth() * 0.5f - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.76953125f - digitalPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(digitalGlowPlateBitmap, canvas.getWidth() * 0.5f - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.76953125f - digitalPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                        }
                        // This drawArc overload needs API 21, so older devices show only the text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Degrees per unit are 91 / range. With start 30, end 0 and range 100,
                            // 0.91 × 30 = 27.3° of the 91° are filled.
                            float total = (91.0f / range);
                            float sweepGoal = total * start;
                            // The track is left out on the outline face; the filled arc is still
                            // drawn.
                            if (!drawAmbient) {
                                canvas.drawArc(digitalCenterX - (radius * 0.63f), digitalCenterY - (radius * 0.80f), digitalCenterX + (radius * 0.65f), digitalCenterY + (radius * 0.20f), 45.0f, 91.0f, false, compRangedValue1Paint);
                            }
                            // Angles start at three o'clock and run clockwise, so 45° to 136°
                            // spans the bottom of an oval whose lowest point lies 0.2 × radius
                            // below the slot centre.
                            canvas.drawArc(digitalCenterX - (radius * 0.63f), digitalCenterY - (radius * 0.80f), digitalCenterX + (radius * 0.65f), digitalCenterY + (radius * 0.20f), 45.0f, sweepGoal, false, compRangedValue2Paint);
                        }
                        // The icon is loaded again for the text below the arc.
                        if (isInit) {
                            img_complication = getIcon(complicationId);
                        }
                        if (img_complication != null) {
                            img_complication = scaleBitmap(img_complication, height * 1.0f, true);
                            // The icon is placed left of the text's measured width at the size
                            // from the previous fit; the text is then refitted to the room left
                            // beside the icon.
                            canvas.drawBitmap(img_complication, digitalCenterX - complicationTextPaint.measureText(s) * 0.55f - img_complication.getWidth() / 2, digitalCenterY - img_complication.getHeight() * 1.0f, weatherBitmapPaint);
                            resetTextPaint(complicationTextPaint, 130, 30);
                            resizePaintTextSize(s, radius - img_complication.getWidth(), complicationTextPaint);
                            canvas.drawText(s, digitalCenterX + img_complication.getWidth() * 0.55f, digitalCenterY - complicationTextPaint.getTextSize() * 0.2f, complicationTextPaint);
                        } else {
                            // Without an icon, type and subtype are joined with a space on one
                            // line.
                            resetTextPaint(complicationTextPaint, 100, 25);
                            resizePaintTextSize(s + " " + complication_subType, radius, complicationTextPaint);
                            canvas.drawText(s + " " + complication_subType, digitalCenterX, digitalCenterY - complicationTextPaint.getTextSize() * 0.35f, complicationTextPaint);
                        }

                    } else {
                        // Plain text: the text with an icon above it, or the text over the subtype
                        // on two lines.
                        if (s.length() >= 1) {
                            if (drawAmbient) {
                                canvas.drawBitmap(digitalAmbientPlateBitmap, canvas.getWidth() / 2 - digitalAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.76953125f - digitalAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                            } else {
                                canvas.drawBitmap(digitalPlateBitmap, canvas.getWidth() * 0.5f - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.76953125f - digitalPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                                canvas.drawBitmap(digitalGlowPlateBitmap, canvas.getWidth() * 0.5f - digitalPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.76953125f - digitalPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                            }
                            // With an icon, the text goes below the centre and the icon above it.
                            if (img_complication != null) {
                                img_complication = scaleBitmap(img_complication, height, true);
                                resetTextPaint(complicationTextPaint, 150, 30);
                                resizePaintTextSize(s, radius, complicationTextPaint);

                                canvas.drawText(s, digitalCenterX, digitalCenterY + canvas.getHeight() * 0.06f, complicationTextPaint);

                                canvas.drawBitmap(img_complication, digitalCenterX - img_complication.getWidth() / 2, digitalCenterY - canvas.getHeight() * 0.065f - img_complication.getHeight() / 2, watchBitmapPaint);
                            } else {
                                // Each of the two lines is fitted separately from the same base
                                // size, so they can end at different sizes.
                                resetTextPaint(complicationTextPaint, 150, 30);
                                resizePaintTextSize(s, radius, complicationTextPaint);
                                canvas.drawText(s, digitalCenterX, digitalCenterY - canvas.getHeight() * 0.035f, complicationTextPaint);

                                resetTextPaint(complicationTextPaint, 150, 30);
                                resizePaintTextSize(complication_subType, radius, complicationTextPaint);
                                canvas.drawText(complication_subType, digitalCenterX, digitalCenterY + canvas.getHeight() * 0.07f, complicationTextPaint);
                            }

                        }
                    }
                }

                break;
            case COMPLICATION_DATE:
                // Built-in mode: the date text and the weather share one plate.
                if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                    if (sharedPrefs.getBoolean("isDateSwitch", true) ||  sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                        if (drawAmbient) {
                            canvas.drawBitmap(dateWeatherAmbientPlateBitmap, canvas.getWidth() / 2 - dateWeatherAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.203125f - dateWeatherAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(dateWeatherPlateBitmap, canvas.getWidth() * 0.5f - dateWeatherPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.203125f - dateWeatherPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(dateWeatherGlowPlateBitmap, canvas.getWidth() * 0.5f - dateWeatherPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.203125f - dateWeatherPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                        }
                    }
                    if (sharedPrefs.getBoolean("isDateSwitch", true)) {
                        // Rebuilds the date text on every frame through DateFormatter.
                        setDateStrings();
                        // Baseline at 27.19% of the height, 108.75 px on a 400 px face, centred
                        // horizontally.
                        date_yOffset = (float) (canvas.getHeight() * 0.271875);
                        date_xOffset = canvas.getWidth() / 2;
                        canvas.drawText(dateString1, date_xOffset, date_yOffset, datePaint);
                    }
                    if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                        // Weather icon left of centre at 43.4% of the width, temperature text to
                        // its right at 55.8%.
                        mYOffset_weatherIcon = (float) (canvas.getHeight() * 0.1734375);
                        mYOffset_weatherIcon = mYOffset_weatherIcon - weatherIconBitmap.getHeight() / 2;
                        mYOffset_weatherText = (float) (canvas.getHeight() * 0.195);
                        mXOffset_weatherIcon = (float) (canvas.getWidth() * 0.434375);
                        mXOffset_weatherIcon = mXOffset_weatherIcon - weatherIconBitmap.getWidth() / 2;
                        mXOffset_weatherText = (float) (canvas.getWidth() * 0.5578125);
                        canvas.drawText(currentTemp, mXOffset_weatherText, mYOffset_weatherText, weatherTextPaint);
                        canvas.drawBitmap(weatherIconBitmap, mXOffset_weatherIcon, mYOffset_weatherIcon, weatherBitmapPaint);
                    }
                } else {
                    // Third-party date slot: the same branch order as the digital slot, with a
                    // flat bar in place of the arc for ranged values.
                    dateCenterX = canvas.getWidth() / 2;
                    dateCenterY = canvas.getHeight() * 0.22f;
                    // radius, the text width limit and bar length, is 35% of the height (140 px on
                    // a 400 px face); height is 9% (36 px).
                    float radius = canvas.getHeight() * 0.35f;
                    float height = canvas.getHeight() * 0.09f;
                    boolean isLongText = false;
                    boolean isInit = false;
                    String s = complication_type;
                    String[] parts = splitComplicationData(sharedPrefs.getString("COMPLICATION_DATE_DATA", ""));
                    float start = -1;
                    float end = -1;
                    float range = -1;
                    // Unlike the digital slot, start and range stay raw here; the bar arithmetic
                    // adjusts them.
                    if (parts.length >= 7) {
                        isInit = Boolean.parseBoolean(parts[0]);
                        isLongText = Boolean.parseBoolean(parts[6]);
                        s = parts[1];
                        complication_subType = parts[2];
                        start = Float.parseFloat(parts[3]);
                        end = Float.parseFloat(parts[4]);
                        range = Float.parseFloat(parts[5]);
                    }

                    if (isInit) {
                        img_complication = getIcon(complicationId);
                    }
                    if (s.equals("TYPE-SMALL-IMAGE") && img_complication != null) {
                        if (drawAmbient) {
                            canvas.drawBitmap(dateWeatherAmbientPlateBitmap, canvas.getWidth() / 2 - dateWeatherAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.203125f - dateWeatherAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(dateWeatherPlateBitmap, canvas.getWidth() * 0.5f - dateWeatherPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.203125f - dateWeatherPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(dateWeatherGlowPlateBitmap, canvas.getWidth() * 0.5f - dateWeatherPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.203125f - dateWeatherPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                        }
                        dateCenterY = canvas.getHeight() * 0.20180045f;
                        if (img_complication != null) {
                            // Image limit is 18.5% of the frame width, about 74 px on a 400 px
                            // face.
                            float maxImageSize = (screenWidth * 0.18529633f);
                            if (complication_subType.equals("1")) {
                                img_complication = scaleBitmap(img_complication, maxImageSize, true);
                            } else {
                                img_complication = scaleBitmap(img_complication, maxImageSize * 0.75f, true);
                            }
                            if (drawAmbient) {
                                canvas.drawBitmap(img_complication, dateCenterX - img_complication.getWidth() / 2, dateCenterY - img_complication.getHeight() / 2, shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(img_complication, dateCenterX - img_complication.getWidth() / 2, dateCenterY - img_complication.getHeight() / 2, shortcutPaint);
                            }
                        }
                    } else if (isLongText) {
                        if (s.length() >= 1) {
                            if (drawAmbient) {
                                canvas.drawBitmap(dateWeatherAmbientPlateBitmap, canvas.getWidth() / 2 - dateWeatherAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.203125f - dateWeatherAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                            } else {
                                canvas.drawBitmap(dateWeatherPlateBitmap, canvas.getWidth() * 0.5f - dateWeatherPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.203125f - dateWeatherPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                                canvas.drawBitmap(dateWeatherGlowPlateBitmap, canvas.getWidth() * 0.5f - dateWeatherPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.203125f - dateWeatherPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                            }
                            // Only the first two wrapped lines can appear in this slot.
                            final ArrayList<String> wrapText = setLongText(s, 15);
                            complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);
                            if (img_complication != null) {
                                img_complication = scaleBitmap(img_complication, height * 1.0f, true);
                                canvas.drawBitmap(img_complication, dateCenterX - img_complication.getWidth() / 2, dateCenterY - img_complication.getHeight() * 1.0f, weatherBitmapPaint);
                                resetTextPaint(complicationLongTextPaint, 100, 25);
                                resizePaintTextSize(wrapText.get(0), radius, complicationLongTextPaint);
                                canvas.drawText(wrapText.get(0), dateCenterX, dateCenterY + complicationLongTextPaint.getTextSize() * 0.75f, complicationLongTextPaint);

                            } else {
                                // Two lines when the second is not the literal blank, one line
                                // otherwise.
                                if (wrapText.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 100, 25);
                                    resizePaintTextSize(wrapText.get(0), radius, complicationLongTextPaint);
                                    resizePaintTextSize(wrapText.get(1), radius, complicationLongTextPaint);
                                    canvas.drawText(wrapText.get(0), dateCenterX, dateCenterY - complicationLongTextPaint.getTextSize() * 0.1f, complicationLongTextPaint);
                                    canvas.drawText(wrapText.get(1), dateCenterX, dateCenterY + complicationLongTextPaint.getTextSize() * 0.75f, complicationLongTextPaint);

                                } else {
                                    resetTextPaint(complicationLongTextPaint, 100, 25);
                                    resizePaintTextSize(wrapText.get(0), radius, complicationLongTextPaint);
                                    canvas.drawText(wrapText.get(0), dateCenterX, dateCenterY + complicationLongTextPaint.getTextSize() * 0.35f, complicationLongTextPaint);
                                }
                            }

                        }
                    } else if (start != -1) {
                        // Ranged value as a horizontal bar of length radius, 0.4 × height below
                        // the slot centre.
                        if (drawAmbient) {
                            canvas.drawBitmap(dateWeatherAmbientPlateBitmap, canvas.getWidth() / 2 - dateWeatherAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.203125f - dateWeatherAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(dateWeatherPlateBitmap, canvas.getWidth() * 0.5f - dateWeatherPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.203125f - dateWeatherPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(dateWeatherGlowPlateBitmap, canvas.getWidth() * 0.5f - dateWeatherPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.203125f - dateWeatherPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // A negative start counts as zero.
                            float sweepAngle = (start < 0 ? (start + -1 * start) : start);
                            // Bar pixels per unit are radius / (range − end), or radius / (range +
                            // |end|) when end is negative. With radius 140, start 50, end 0 and
                            // range 100 the fill is 70 px, half the bar.
                            float total = sweepAngle * (radius / (end < 0 ? (range + end * -1) : range - end));
                            if (!drawAmbient) {
                                // The track is drawn only on the full face.
                                canvas.drawLine(dateCenterX - radius / 2, dateCenterY + height * 0.4f, dateCenterX + radius / 2, dateCenterY + height * 0.4f, compRangedValue1Paint);
                            }
                            // The filled part grows from the bar's left end.
                            canvas.drawLine(dateCenterX - radius / 2, dateCenterY + height * 0.4f, dateCenterX - radius / 2 + total, dateCenterY + height * 0.4f, compRangedValue2Paint);
                        }
                        if (isInit) {
                            img_complication = getIcon(complicationId);
                        }
                        if (img_complication != null) {
                            img_complication = scaleBitmap(img_complication, height * 1.0f, true);
                            resetTextPaint(complicationTextPaint, 100, 25);
                            // The text is fitted to the space left beside the icon and drawn right
                            // of centre; the icon is then placed left of the fitted text width.
                            resizePaintTextSize(s, radius - img_complication.getWidth(), complicationTextPaint);
                            canvas.drawText(s, dateCenterX + img_complication.getWidth() * 0.55f, dateCenterY - complicationTextPaint.getTextSize() * 0.0f, complicationTextPaint);
                            canvas.drawBitmap(img_complication, dateCenterX - complicationTextPaint.measureText(s) * 0.55f - img_complication.getWidth() / 2, dateCenterY - img_complication.getHeight() * 0.8f, weatherBitmapPaint);
                        } else {
                            // Without an icon, type and subtype share one centred line.
                            resetTextPaint(complicationTextPaint, 100, 25);
                            resizePaintTextSize(s + " " + complication_subType, radius, complicationTextPaint);
                            canvas.drawText(s + " " + complication_subType, dateCenterX, dateCenterY + complicationTextPaint.getTextSize() * 0.07f, complicationTextPaint);
                        }
                    } else {
                        if (s.length() >= 1) {
                            if (drawAmbient) {
                                canvas.drawBitmap(dateWeatherAmbientPlateBitmap, canvas.getWidth() / 2 - dateWeatherAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.203125f - dateWeatherAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                            } else {
                                canvas.drawBitmap(dateWeatherPlateBitmap, canvas.getWidth() * 0.5f - dateWeatherPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.203125f - dateWeatherPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                                canvas.drawBitmap(dateWeatherGlowPlateBitmap, canvas.getWidth() * 0.5f - dateWeatherPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.203125f - dateWeatherPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                            }
                            if (img_complication != null) {
                                img_complication = scaleBitmap(img_complication, height, true);
                                resetTextPaint(complicationTextPaint, 100, 30);
                                resizePaintTextSize(s, radius, complicationTextPaint);
                                canvas.drawText(s, dateCenterX, dateCenterY + canvas.getHeight() * 0.06f, complicationTextPaint);
                                canvas.drawBitmap(img_complication, dateCenterX - img_complication.getWidth() / 2, dateCenterY - canvas.getHeight() * 0.055f - img_complication.getHeight() / 2, watchBitmapPaint);
                            } else {
                                // Text and subtype get separate base sizes, 30 and 23 ×
                                // screenWidth / 300, before each is fitted.
                                resetTextPaint(complicationTextPaint, 130, 30);
                                resizePaintTextSize(s, radius, complicationTextPaint);
                                canvas.drawText(s, dateCenterX, dateCenterY - canvas.getHeight() * 0.005f, complicationTextPaint);

                                resetTextPaint(complicationTextPaint, 115, 23);
                                resizePaintTextSize(complication_subType, radius, complicationTextPaint);
                                canvas.drawText(complication_subType, dateCenterX, dateCenterY + canvas.getHeight() * 0.065f, complicationTextPaint);
                            }
                        }
                    }
                }
                break;
            case COMPLICATION_WATCH:
                // Built-in mode: watch battery text and icon on the left plate, drawn only when
                // "isWatchSwitch" is on.
                if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
                    if (sharedPrefs.getBoolean("isWatchSwitch", false)) {
                        if (drawAmbient) {
                            canvas.drawBitmap(watchAmbientPlateBitmap, canvas.getWidth() * 0.28359374f - watchAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - watchAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(watchPlateBitmap, canvas.getWidth() * 0.28359374f - watchPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - watchPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(watchGlowPlateBitmap, canvas.getWidth() * 0.28359374f - watchPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - watchPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                        }

                        // On a 400 px face the icon centre is at (84, 179) and the text baseline
                        // at (127, 188).
                        watchBatteryIcon_yOffset = (float) (canvas.getHeight() * 0.447);
                        // The frame is square, so taking this from the width gives the same value
                        // as taking it from the height.
                        watchBatteryText_yOffset = (float) (canvas.getWidth() * 0.471);
                        batteryIcon_xOffset = (float) (canvas.getWidth() * 0.2109375);
                        batteryText_xOffset = (float) (canvas.getWidth() * 0.3171875);


                        // The battery text is the "watchBattery" preference as stored, "100%" when
                        // unset.
                        canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), batteryText_xOffset,
                                watchBatteryText_yOffset, watchBatteryTextPaint);
                        canvas.drawBitmap(watchIconBitmap, batteryIcon_xOffset - watchIconBitmap.getWidth() / 2, watchBatteryIcon_yOffset - watchIconBitmap.getHeight() / 2, watchBitmapPaint);
                    }
                } else {
                    // Slot centre at 28.4% of the width and 44.7% of the height, the same point as
                    // the built-in plate.
                    watchCenterX = canvas.getWidth() * 0.28359374f;
                    watchCenterY = canvas.getHeight() * 0.44748437f;
                    // radius is 20.6% and height 8% of the frame height, 82.5 and 32 px on a 400
                    // px face.
                    float radius = canvas.getHeight() * 0.20625f;
                    float height = canvas.getHeight() * 0.08f;
                    boolean isInit = false;
                    String s = complication_type;
                    String[] parts = splitComplicationData(sharedPrefs.getString("COMPLICATION_WATCH_DATA", ""));
                    float start = -1;
                    float end = -1;
                    float range = -1;
                    // The watch and phone slots do not read the long-text field.
                    if (parts.length >= 7) {
                        isInit = Boolean.parseBoolean(parts[0]);
                        s = parts[1];
                        complication_subType = parts[2];
                        start = Float.parseFloat(parts[3]);
                        end = Float.parseFloat(parts[4]);
                        range = Float.parseFloat(parts[5]);
                    }

                    if (isInit) {
                        img_complication = getIcon(complicationId);
                    }
                    if (s.equals("TYPE-SMALL-IMAGE") && img_complication != null) {
                        if (drawAmbient) {
                            canvas.drawBitmap(watchAmbientPlateBitmap, canvas.getWidth() * 0.28359374f - watchAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - watchAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(watchPlateBitmap, canvas.getWidth() * 0.28359374f - watchPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - watchPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(watchGlowPlateBitmap, canvas.getWidth() * 0.28359374f - watchPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - watchPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                        }
                        if (img_complication != null) {
                            // Image limit is 11.25% of the frame width, three quarters of that
                            // unless the subtype is "1".
                            float maxImageSize = (screenWidth * 0.11252813f);
                            if (complication_subType.equals("1")) {
                                img_complication = scaleBitmap(img_complication, maxImageSize, true);
                            } else {
                                img_complication = scaleBitmap(img_complication, maxImageSize * 0.75f, true);
                            }
                            if (drawAmbient) {
                                canvas.drawBitmap(img_complication, watchCenterX - img_complication.getWidth() / 2, watchCenterY - img_complication.getHeight() / 2, shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(img_complication, watchCenterX - img_complication.getWidth() / 2, watchCenterY - img_complication.getHeight() / 2, shortcutPaint);
                            }
                        }
                    } else if (s.equals("TYPE-ICON") && img_complication != null) {
                        // Icon-only mode: the icon scaled to height and centred, with no text.
                        if (drawAmbient) {
                            canvas.drawBitmap(watchAmbientPlateBitmap, canvas.getWidth() * 0.28359374f - watchAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - watchAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(watchPlateBitmap, canvas.getWidth() * 0.28359374f - watchPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - watchPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(watchGlowPlateBitmap, canvas.getWidth() * 0.28359374f - watchPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - watchPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                        }
                        if (img_complication != null) {
                            img_complication = scaleBitmap(img_complication, height * 1.0f, true);
                            canvas.drawBitmap(img_complication, watchCenterX - img_complication.getWidth() / 2, watchCenterY - img_complication.getHeight() / 2, weatherBitmapPaint);
                        }
                    } else if (start != -1) {
                        // Ranged value as a bar filled from the left, as in the date slot.
                        if (drawAmbient) {
                            canvas.drawBitmap(watchAmbientPlateBitmap, canvas.getWidth() * 0.28359374f - watchAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - watchAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(watchPlateBitmap, canvas.getWidth() * 0.28359374f - watchPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - watchPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(watchGlowPlateBitmap, canvas.getWidth() * 0.28359374f - watchPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - watchPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            float sweepAngle = (start < 0 ? (start + -1 * start) : start);
                            float total = sweepAngle * (radius / (end < 0 ? (range + end * -1) : range - end));
                            if (!drawAmbient) {
                                canvas.drawLine(watchCenterX - radius / 2, watchCenterY + height * 0.4f, watchCenterX + radius / 2, watchCenterY + height * 0.4f, compRangedValue1Paint);
                            }
                            canvas.drawLine(watchCenterX - radius / 2, watchCenterY + height * 0.4f, watchCenterX - radius / 2 + total, watchCenterY + height * 0.4f, compRangedValue2Paint);
                        }
                        if (isInit) {
                            img_complication = getIcon(complicationId);
                        }
                        if (img_complication != null) {
                            img_complication = scaleBitmap(img_complication, height * 0.8f, true);
                            resetTextPaint(complicationTextPaint, 100, 25);
                            resizePaintTextSize(s, radius - img_complication.getWidth(), complicationTextPaint);
                            // Text right of centre and icon left of the text's width, with the
                            // text fitted to the room beside the icon.
                            canvas.drawText(s, watchCenterX + img_complication.getWidth() * 0.55f, watchCenterY + complicationTextPaint.getTextSize() * 0.05f, complicationTextPaint);
                            canvas.drawBitmap(img_complication, watchCenterX - complicationTextPaint.measureText(s) * 0.55f - img_complication.getWidth() / 2, watchCenterY - img_complication.getHeight() * 0.8f, weatherBitmapPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 100, 25);
                            resizePaintTextSize(s + " " + complication_subType, radius, complicationTextPaint);
                            canvas.drawText(s + " " + complication_subType, watchCenterX, watchCenterY + complicationTextPaint.getTextSize() * 0.07f, complicationTextPaint);
                        }

                    } else {
                        // Plain text: the icon left of the text on one line, or type and subtype
                        // joined when there is no icon.
                        if (s.length() >= 1) {
                            if (drawAmbient) {
                                canvas.drawBitmap(watchAmbientPlateBitmap, canvas.getWidth() * 0.28359374f - watchAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - watchAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                            } else {
                                canvas.drawBitmap(watchPlateBitmap, canvas.getWidth() * 0.28359374f - watchPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - watchPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                                canvas.drawBitmap(watchGlowPlateBitmap, canvas.getWidth() * 0.28359374f - watchPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - watchPlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                            }
                            // isInit loads the icon file again for this branch.
                            if (isInit) {
                                img_complication = getIcon(complicationId);
                            }
                            if (img_complication != null) {
                                img_complication = scaleBitmap(img_complication, height, true);
                                resetTextPaint(complicationTextPaint, 90, 20);
                                resizePaintTextSize(s, radius - img_complication.getWidth(), complicationTextPaint);
                                canvas.drawText(s, watchCenterX + img_complication.getWidth() * 0.6f, watchCenterY + complicationTextPaint.getTextSize() * 0.36f, complicationTextPaint);
                                canvas.drawBitmap(img_complication, watchCenterX - complicationTextPaint.measureText(s) * 0.6f - img_complication.getWidth() / 2, watchCenterY - img_complication.getHeight() / 2, watchBitmapPaint);
                            } else {
                                resetTextPaint(complicationTextPaint, 90, 20);
                                resizePaintTextSize(s + " " + complication_subType, radius, complicationTextPaint);
                                canvas.drawText(s + " " + complication_subType, watchCenterX, watchCenterY + complicationTextPaint.getTextSize() * 0.36f, complicationTextPaint);
                            }
                        }
                    }
                }
                break;
            case COMPLICATION_PHONE:
                // Built-in mode: phone battery text and icon on the right plate, drawn only when
                // "isPhoneSwitch" is on.
                if (!sharedPrefs.getBoolean("isThirdPartyCompPhone", false)) {
                    if (sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                        if (drawAmbient) {
                            canvas.drawBitmap(phoneAmbientPlateBitmap, canvas.getWidth() * 0.7171875f - phoneAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - phoneAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(phonePlateBitmap, canvas.getWidth() * 0.7171875f - phonePlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - phonePlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(phoneGlowPlateBitmap, canvas.getWidth() * 0.7171875f - phonePlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - phonePlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                        }
                        // Reuses the watch item's y values at the same height. The text goes left
                        // of the icon here: text at 68.5% and icon at 78.9% of the width.
                        watchBatteryIcon_yOffset = (float) (canvas.getHeight() * 0.447);
                        watchBatteryText_yOffset = (float) (canvas.getWidth() * 0.471);
                        batteryIcon_xOffset = (float) (canvas.getWidth() * 0.7890625);
                        batteryText_xOffset = (float) (canvas.getWidth() * 0.685);
                        canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), batteryText_xOffset,
                                watchBatteryText_yOffset, phoneBatteryTextPaint);

                        canvas.drawBitmap(phoneIconBitmap, batteryIcon_xOffset - phoneIconBitmap.getWidth() / 2, watchBatteryIcon_yOffset - phoneIconBitmap.getHeight() / 2, phoneBitmapPaint);
                    }
                } else {
                    // Mirror of the watch slot, at 71.7% of the width.
                    phoneCenterX = canvas.getWidth() * 0.7171875f;
                    phoneCenterY = canvas.getHeight() * 0.44748437f;
                    float radius = canvas.getHeight() * 0.20625f;
                    float height = canvas.getHeight() * 0.08f;
                    boolean isInit = false;
                    String s = complication_type;
                    String[] parts = splitComplicationData(sharedPrefs.getString("COMPLICATION_PHONE_DATA", ""));
                    float start = -1;
                    float end = -1;
                    float range = -1;
                    if (parts.length >= 7) {
                        isInit = Boolean.parseBoolean(parts[0]);
                        s = parts[1];
                        complication_subType = parts[2];
                        start = Float.parseFloat(parts[3]);
                        end = Float.parseFloat(parts[4]);
                        range = Float.parseFloat(parts[5]);
                    }

                    if (isInit) {
                        img_complication = getIcon(complicationId);
                    }
                    if (s.equals("TYPE-SMALL-IMAGE") && img_complication != null) {
                        if (drawAmbient) {
                            canvas.drawBitmap(phoneAmbientPlateBitmap, canvas.getWidth() * 0.7171875f - phoneAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - phoneAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(phonePlateBitmap, canvas.getWidth() * 0.7171875f - phonePlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - phonePlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(phoneGlowPlateBitmap, canvas.getWidth() * 0.7171875f - phonePlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - phonePlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                        }
                        if (img_complication != null) {
                            float maxImageSize = (screenWidth * 0.11252813f);
                            if (complication_subType.equals("1")) {
                                img_complication = scaleBitmap(img_complication, maxImageSize, true);
                            } else {
                                img_complication = scaleBitmap(img_complication, maxImageSize * 0.75f, true);
                            }
                            if (drawAmbient) {
                                canvas.drawBitmap(img_complication, phoneCenterX - img_complication.getWidth() / 2, phoneCenterY - img_complication.getHeight() / 2, shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(img_complication, phoneCenterX - img_complication.getWidth() / 2, phoneCenterY - img_complication.getHeight() / 2, shortcutPaint);
                            }
                        }
                    } else if (s.equals("TYPE-ICON") && img_complication != null) {
                        if (drawAmbient) {
                            canvas.drawBitmap(phoneAmbientPlateBitmap, canvas.getWidth() * 0.7171875f - phoneAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - phoneAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(phonePlateBitmap, canvas.getWidth() * 0.7171875f - phonePlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - phonePlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(phoneGlowPlateBitmap, canvas.getWidth() * 0.7171875f - phonePlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - phonePlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                        }
                        if (img_complication != null) {
                            img_complication = scaleBitmap(img_complication, height * 1.0f, true);
                            canvas.drawBitmap(img_complication, phoneCenterX - img_complication.getWidth() / 2, phoneCenterY - img_complication.getHeight() / 2, weatherBitmapPaint);
                        }
                    } else if (start != -1) {
                        if (drawAmbient) {
                            canvas.drawBitmap(phoneAmbientPlateBitmap, canvas.getWidth() * 0.7171875f - phoneAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - phoneAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(phonePlateBitmap, canvas.getWidth() * 0.7171875f - phonePlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - phonePlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawBitmap(phoneGlowPlateBitmap, canvas.getWidth() * 0.7171875f - phonePlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - phonePlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            float sweepAngle = (start < 0 ? (start + -1 * start) : start);
                            float total = sweepAngle * (radius / (end < 0 ? (range + end * -1) : range - end));
                            if (!drawAmbient) {
                                canvas.drawLine(phoneCenterX - radius / 2, phoneCenterY + height * 0.4f, phoneCenterX + radius / 2, phoneCenterY + height * 0.4f, compRangedValue1Paint);
                            }
                            // Mirrored: the filled part grows from the bar's right end.
                            canvas.drawLine(phoneCenterX + radius / 2 - total, phoneCenterY + height * 0.4f, phoneCenterX + radius / 2, phoneCenterY + height * 0.4f, compRangedValue2Paint);
                        }
                        if (isInit) {
                            img_complication = getIcon(complicationId);
                        }
                        if (img_complication != null) {
                            img_complication = scaleBitmap(img_complication, height * 0.8f, true);
                            resetTextPaint(complicationTextPaint, 100, 25);
                            resizePaintTextSize(s, radius - img_complication.getWidth(), complicationTextPaint);
                            // Mirrored layout: text left of centre and icon right of the text's
                            // width.
                            canvas.drawText(s, phoneCenterX - img_complication.getWidth() * 0.55f, phoneCenterY + complicationTextPaint.getTextSize() * 0.05f, complicationTextPaint);
                            canvas.drawBitmap(img_complication, phoneCenterX + complicationTextPaint.measureText(s) * 0.55f - img_complication.getWidth() / 2, phoneCenterY - img_complication.getHeight() * 0.8f, weatherBitmapPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 100, 25);
                            resizePaintTextSize(s + " " + complication_subType, radius, complicationTextPaint);
                            canvas.drawText(s + " " + complication_subType, phoneCenterX, phoneCenterY + complicationTextPaint.getTextSize() * 0.07f, complicationTextPaint);
                        }

                    } else {
                        if (s.length() >= 1) {
                            if (drawAmbient) {
                                canvas.drawBitmap(phoneAmbientPlateBitmap, canvas.getWidth() * 0.7171875f - phoneAmbientPlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - phoneAmbientPlateBitmap.getHeight() / 2, ambientColorTintPaint);
                            } else {
                                canvas.drawBitmap(phonePlateBitmap, canvas.getWidth() * 0.7171875f - phonePlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - phonePlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                                canvas.drawBitmap(phoneGlowPlateBitmap, canvas.getWidth() * 0.7171875f - phonePlateBitmap.getWidth() / 2, canvas.getHeight() * 0.44748437f - phonePlateBitmap.getHeight() / 2, backgroundColorTintPaint);
                            }
                            if (img_complication != null) {
                                img_complication = scaleBitmap(img_complication, height, true);
                                resetTextPaint(complicationTextPaint, 90, 20);
                                resizePaintTextSize(s, radius - img_complication.getWidth(), complicationTextPaint);
                                // Mirrored plain layout: text on the left, icon on the right.
                                canvas.drawText(s, phoneCenterX - img_complication.getWidth() * 0.6f, phoneCenterY + complicationTextPaint.getTextSize() * 0.36f, complicationTextPaint);
                                canvas.drawBitmap(img_complication, phoneCenterX + complicationTextPaint.measureText(s) * 0.6f - img_complication.getWidth() / 2, phoneCenterY - img_complication.getHeight() / 2, watchBitmapPaint);
                            } else {
                                resetTextPaint(complicationTextPaint, 90, 20);
                                resizePaintTextSize(s + " " + complication_subType, radius, complicationTextPaint);
                                canvas.drawText(s + " " + complication_subType, phoneCenterX, phoneCenterY + complicationTextPaint.getTextSize() * 0.36f, complicationTextPaint);
                            }
                        }
                    }
                }
                break;
        }

    }

    /**
     * Returns a window of at most maxShown characters starting at startCharacter; strings no
     * longer than maxShown come back whole. "ABCDEFGHIJ" with start 8 and max 5 gives "IJ", cut at
     * the end. A start past the end raises an index error, which is caught, and the whole string
     * is returned.
     */
    private String getTickerText(String longString, int startCharacter, int maxShown) {

        String result = "";
        if (longString.length() > maxShown) {
            int length = longString.length();
            int endIndex = startCharacter + maxShown;
            try {
                if (endIndex < length) {
                    result = longString.substring(startCharacter, endIndex);
                } else {
                    result = longString.substring(startCharacter, length);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                result = longString;
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                result = longString;
            } catch (Exception e) {
                e.printStackTrace();
                result = longString;
            }
        } else {
            result = longString;
        }
        return result;
    }

    /**
     * The size is scale × screenWidth / 300, so 25 on a 600 px face gives 50 px. The parameter
     * named scale hides the field of the same name.
     */
    private synchronized void resetTextPaint(Paint paint, int textSize, int scale) {
        paint.setTextSize(scale * ((float) screenWidth / 300));
    }

    /**
     * Word-wraps longText into exactly three lines, greedily. A line takes the first remaining
     * word, then following words while they fit; once one word does not fit, the rest wait for the
     * next line. Words past the third line are dropped, and blank lines are the literal "".
     */
    private ArrayList<String> setLongText(String longText, int maxCharacters) {

        // Splits on single spaces, so a double space yields an empty word.
        ArrayList<String> rawText = new ArrayList<>(Arrays.asList(longText.split(" ")));
        ArrayList<String> refinedText = new ArrayList<>();
        // Empty input returns an empty list, not three blanks; the callers here pass only
        // non-empty text.
        if (longText.length() >= 1) {
            // Example at 15 characters: "Heavy rain expected this evening" gives "Heavy rain",
            // "expected this" and "evening".
            for (int j = 0; j < 3; j++) {
                StringBuilder line = new StringBuilder();
                ArrayList<Integer> temp = new ArrayList<>();
                boolean isAdding = true;
                if (rawText.size() >= 1) {
                    for (int i = 0; i < rawText.size(); i++) {
                        // The first word of a line is always taken, even one longer than
                        // maxCharacters.
                        if (line.length() == 0) {
                            line.append(rawText.get(i));
                            temp.add(i);
                        } else if ((line.length() + rawText.get(i).length() <= maxCharacters) && isAdding) {
                            line.append(" ");
                            line.append(rawText.get(i));
                            temp.add(i);
                        } else {
                            isAdding = false;
                        }
                    }
                    // Used indices are removed from the highest down, so earlier removals do not
                    // shift later ones.
                    if (temp.size() >= 1) {
                        Collections.reverse(temp);
                        for (Integer pos : temp) {
                            rawText.remove((int) pos);
                        }
                    }

                }
                if (line.length() >= 1) {
                    refinedText.add(line.toString());
                } else {
                    refinedText.add("");
                }
            }
        }
        return refinedText;
    }

    /**
     * Advances a scroll start by one when step is 0 and wraps after the last index, so a
     * four-character text cycles 0, 1, 2, 3, 0. Any other step returns startCharacter unchanged.
     */
    private int setStartCharacter(String text, int startCharacter, int step) {
        if (step == 0) {
            if (startCharacter < text.length() - 1) {
                ++startCharacter;
            } else {
                startCharacter = 0;
            }
        }
        return startCharacter;
    }

    /**
     * Splits "COMPLICATION_<slot>_DATA" at its underscores. With more than seven fields the text
     * held underscores: it is joined back, and the five fields after it are the last five.
     */
    private static String[] splitComplicationData(String data) {
        String[] parts = data.split("_");
        // Seven or fewer parts return unchanged, including the single-element [""] that an empty
        // string splits into.
        if (parts.length <= 7) {
            return parts;
        }
        // Example: "true_A_B_sub_0_0_100_false" splits into eight parts; fields[1] becomes "A_B",
        // and fields 2 to 6 are sub, 0, 0, 100 and false.
        String[] fields = new String[7];
        fields[0] = parts[0];
        fields[1] = TextUtils.join("_", Arrays.copyOfRange(parts, 1, parts.length - 5));
        System.arraycopy(parts, parts.length - 5, fields, 2, 5);
        return fields;
    }

    /**
     * Shrinks the paint in 1 px steps until txt fits width and returns the final size. Text 120 px
     * wide at 30 px with a 100 px limit ends near 25 px.
     */
    private float resizePaintTextSize(String txt, float width, Paint paint) {
        // First resets the ten base paints and clears tempSteps. A paint among them starts its fit
        // from its base size; any other paint starts from its current size.
        setPaintTextSizes();
        float maxTextSize = paint.getTextSize();
        boolean doneSizing = false;
        while (!doneSizing) {
            if (paint.measureText(txt) > width) {
                maxTextSize -= 1.0f;
                paint.setTextSize(maxTextSize);
            } else {
                doneSizing = true;
            }
        }

        return maxTextSize;
    }

    /**
     * Loads the slot's icon from the icons folder under the app's data directory, decoded as
     * ARGB_8888. Returns null when the file is absent or cannot be decoded, and for an id outside
     * 0–5, where the null file raises an error that is caught.
     */
    private Bitmap getIcon(int complicationId) {
        File path = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/icons/");
        // Only element 0, the text before the first underscore, is used as the file-name prefix.
        String[] prefSplit = SHARED_PREF_NAME.split("_");
        Bitmap img = null;
        File imgFile = null;
        switch (complicationId) {
            case COMPLICATION_DIGITAL:
                imgFile = new File(path + "/" + prefSplit[0] + "_COMPLICATION_DIGITAL_icon.png");
                break;
            case COMPLICATION_DATE:
                imgFile = new File(path + "/" + prefSplit[0] + "_COMPLICATION_DATE_icon.png");
                break;
            case COMPLICATION_WATCH:
                imgFile = new File(path + "/" + prefSplit[0] + "_COMPLICATION_WATCH_icon.png");
                break;
            case COMPLICATION_PHONE:
                imgFile = new File(path + "/" + prefSplit[0] + "_COMPLICATION_PHONE_icon.png");
                break;
            case COMPLICATION_WEATHER:
                imgFile = new File(path + "/" + prefSplit[0] + "_COMPLICATION_WEATHER_icon.png");
                break;
            case COMPLICATION_STEP:
                imgFile = new File(path + "/" + prefSplit[0] + "_COMPLICATION_STEP_icon.png");
                break;
        }
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            img = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opts);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }


    /**
     * True unless the ambient state is on with "isDrawCompsSwitch" off; the always-ambient state
     * alone never hides complications.
     */
    private boolean drawComps() {
        return !sharedPrefs.getBoolean("inAmbientMode", false) ||
                sharedPrefs.getBoolean("isDrawCompsSwitch", true);

    }

    /**
     * Draws the slots in the order digital, watch, phone, date, so later slots cover earlier ones
     * where they overlap. No image or type is passed, so only built-in items or stored third-party
     * data appear.
     */
    private void drawDigital(Canvas canvas, long timeMs) {
        drawComplications(COMPLICATION_DIGITAL, null, null, null, canvas);
        drawComplications(COMPLICATION_WATCH, null, null, null, canvas);
        drawComplications(COMPLICATION_PHONE, null, null, null, canvas);
        drawComplications(COMPLICATION_DATE, null, null, null, canvas);

    }

    /**
     * Converts the time to hand angles and picks outline or full-colour hands by the same
     * preference test as drawBackground.
     */
    private void drawAnalog(Canvas canvas, Time time) {


        long timeMs = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(timeMs);
        if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
            // Calendar.HOUR gives 0–11 in analogCalendar's zone.
            int hours = analogCalendar.get(Calendar.HOUR);
            int minutesRotation = analogCalendar.get(Calendar.MINUTE);

            // The hour hand turns 30° per hour plus 0.5° per minute, truncated: 3:45 gives 90 +
            // 22.5 = 112.5, drawn at 112°. The minute hand moves in whole minutes, 45 giving 270°.
            int analog_hours_rotation = (int) (hours * 30 + (minutesRotation * 0.5f));
            int analog_minutes_rotation = minutesRotation * 6;
            if (sharedPrefs.getBoolean("inAmbientMode", false)) {
                if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                    analogAmbient(canvas, analog_hours_rotation, analog_minutes_rotation);
                } else {
                    // Full-colour hands use the second angle that drawAnimation last stored.
                    analogNonAmbient(canvas, analog_hours_rotation, analog_minutes_rotation, this.secondsRotation);
                }
            } else {
                if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                    if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
                        analogAmbient(canvas, analog_hours_rotation, analog_minutes_rotation);
                    } else {
                        analogNonAmbient(canvas, analog_hours_rotation, analog_minutes_rotation, this.secondsRotation);
                    }
                } else {
                    analogNonAmbient(canvas, analog_hours_rotation, analog_minutes_rotation, this.secondsRotation);
                }
            }
        }
    }

    /**
     * Computes the second-hand angle and draws the sweep layer with the seconds tint. It is
     * skipped in the ambient state and for widgets, and then secondsRotation keeps its last value.
     */
    private void drawAnimation(Canvas canvas) {
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
            final float seconds =
                    (analogCalendar.get(Calendar.SECOND) + analogCalendar.get(Calendar.MILLISECOND) / 1000.0f);
            // Smooth mode includes milliseconds, so 15.5 s gives 93°; otherwise whole seconds are
            // used and 15 s gives 90°.
            if (sharedPrefs.getBoolean("isSmoothSwitch", false)) {
                secondsRotation = seconds * 6f;
            } else {
                secondsRotation = analogCalendar.get(Calendar.SECOND) * 6f;
            }

            handSecondAnimationMatrix.reset();
            // The pivot is 87.7% across the sweep bitmap at its bottom edge; rotating about it and
            // then moving it onto the face centre spins the layer around the centre.
            handSecondAnimationMatrix.setRotate(secondsRotation, secondHandAnimationBitmap.getWidth() * 0.8766067f, secondHandAnimationBitmap.getHeight() * 1.00f);
            handSecondAnimationMatrix.postTranslate(mCenterX - secondHandAnimationBitmap.getWidth() * 0.8766067f, mCenterY - secondHandAnimationBitmap.getHeight() * 1.00f);
            canvas.drawBitmap(secondHandAnimationBitmap, handSecondAnimationMatrix, colorSecondsTintBitmapPaint);
        }

    }

    /**
     * Outline hands: rotated ambient bitmaps tinted with the ambient colour, then a small centre
     * dot.
     */
    private void analogAmbient(Canvas canvas, int analog_hours_rotation, int analog_minutes_rotation) {
        handHourMatrix.reset();
        // The pivot is at half the width and 80% of the height of the hand bitmap, so the bitmap
        // reaches past the centre by a fifth of its height.
        handHourMatrix.setRotate(analog_hours_rotation, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 0.8f);
        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - hourHandBitmap.getHeight() * 0.8f);
        canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, ambientColorTintPaint);

        handMinuteMatrix.reset();
        handMinuteMatrix.setRotate(analog_minutes_rotation, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 0.8f);
        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - minuteHandBitmap.getHeight() * 0.8f);
        canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, ambientColorTintPaint);
        // Dot of radius 1.5% of the width, filled black over the pivots, then outlined in white,
        // which the ambient filter tints.
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.black));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.03f, ambientCircleCenterPaint);
        ambientCircleCenterPaint.setStyle(Paint.Style.STROKE);
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.03f, ambientCircleCenterPaint);
    }

    /**
     * Full-colour hands. Each shadow is drawn first, shifted down and right by its offset, then
     * the tinted hand over it. The second hand is skipped in the ambient state and on widgets, and
     * the centre cap goes on last.
     */
    private void analogNonAmbient(Canvas canvas, int analog_hours_rotation, int analog_minutes_rotation, float seconds) {
        handHourMatrixShadow.reset();
        handHourMatrix.reset();
        handHourMatrixShadow.setRotate(analog_hours_rotation, hourHandShadowBitmap.getWidth() / 2, hourHandShadowBitmap.getHeight() * 0.8f);
        handHourMatrix.setRotate(analog_hours_rotation, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 0.8f);
        handHourMatrixShadow.postTranslate(mCenterX - hourHandShadowBitmap.getWidth() / 2 + hourShadowX, mCenterY - hourHandShadowBitmap.getHeight() * 0.8f + hourShadowY);
        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - hourHandBitmap.getHeight() * 0.8f);
        // Shadows use clockHandBitmapPaint, which carries the ambient filter after
        // setupOptions(AMBIENT_COLOR) and no filter after resetHandsFilter.
        canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(hourHandBitmap, handHourMatrix, colorHoursTintBitmapPaint);

        handMinuteMatrixShadow.reset();
        handMinuteMatrix.reset();
        handMinuteMatrixShadow.setRotate(analog_minutes_rotation, minuteHandShadowBitmap.getWidth() / 2, minuteHandShadowBitmap.getHeight() * 0.8f);
        handMinuteMatrix.setRotate(analog_minutes_rotation, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 0.8f);
        handMinuteMatrixShadow.postTranslate(mCenterX - minuteHandShadowBitmap.getWidth() / 2 + minuteShadowX, mCenterY - minuteHandShadowBitmap.getHeight() * 0.8f + minuteShadowY);
        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - minuteHandBitmap.getHeight() * 0.8f);
        canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);

        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
            handSecondMatrixShadow.reset();
            handSecondMatrix.reset();
            handSecondMatrixShadow.setRotate(seconds, secondHandShadowBitmap.getWidth() / 2, secondHandShadowBitmap.getHeight() * 0.8f);
            handSecondMatrix.setRotate(seconds, secondHandBitmap.getWidth() / 2, secondHandBitmap.getHeight() * 0.8f);
            handSecondMatrixShadow.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2 + secondShadowX, mCenterY - secondHandBitmap.getHeight() * 0.8f + secondShadowY);
            handSecondMatrix.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2, mCenterY - secondHandBitmap.getHeight() * 0.8f);
            canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandBitmapPaint);
            canvas.drawBitmap(secondHandBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
        }
        // The cap is drawn at its own size, centred on the face.
        canvas.drawBitmap(centerBitmap, mCenterX - centerBitmap.getWidth() / 2, mCenterY - centerBitmap.getHeight() / 2, backgroundPaint);
    }

    /**
     * Numbers show on the full face; in the ambient state they show only when "screenMode" is not
     * OUTLINE_MODE.
     */
    private void drawNumbers(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) != OUTLINE_MODE) {
                if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                    canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2, canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, numbersBitmapPaint);
                }
            }
        } else {
            if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2, canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, numbersBitmapPaint);
            }
        }
    }

    /**
     * When visible, registers the receiver (not for widgets), puts the hands on the device zone
     * and rebuilds the formats; when hidden, unregisters. Either way it marks the face ready,
     * which onDraw requires.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            if (!isWidget) {
                registerReceiver();
            }
            // Replaces any chosen analog zone. setTimeZones restores it, and onPostExecute and
            // widget draws call setTimeZones after this.
            analogCalendar.setTimeZone(TimeZone.getDefault());
            initFormats();
        } else {
            if (!isWidget) {
                unregisterReceiver();
            }
        }
        isWatchfaceReady = true;
    }

    /**
     * Day-of-week and "MMM, d" formats in the default locale, bound to digitalCalendar.
     */
    private void initFormats() {
        dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);
        dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "connected GoogleAPI");
        stepsRequested = false;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "suspended GoogleAPI");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "connectionFailed GoogleAPI");
    }

    /**
     * Picks Celsius (the default) or Fahrenheit by "isCelciusRadio", sets currentTemp and stores
     * the same text under "temp".
     */
    public void setTemp() {
        if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
            currentTemp = tempInCelcius + "°";
            prefEditor.putString("temp", currentTemp).commit();
        } else {
            currentTemp = tempInFahrenheit + "°";
            prefEditor.putString("temp", currentTemp).commit();
        }
    }

    /**
     * Keeps the first string of DateFormatter's array, built from dateLines, the "dateFormat"
     * preference (default 1) and isAbrev. A null first entry keeps the previous text.
     */
    public void setDateStrings() {
        DateFormatter formatter = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 1), isAbrev);
        String[] dateStringArray = formatter.getDateStringArray();
        if (dateStringArray[0] != null) {
            dateString1 = dateStringArray[0];
        }

    }


    /**
     * Reloads the temperature and weather icon from the data store. drawClock is off during the
     * reload, so an onDraw then shows only the disc.
     */
    public void setWeather() {
        drawClock = false;
        // The stored value is Fahrenheit, and Celsius is derived through ConverterUtil; an unset
        // value reads as 0.
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
        setTemp();
        // The condition defaults to −1 when unset; the icon from WeatherIcons is scaled like every
        // other asset.
        weatherIconBitmap = scaleImage(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context), screenWidth, false);
        drawClock = true;
    }

    /**
     * Queues MSG_UPDATE_TIME on the refresh handler after the "updateTime" delay; does nothing
     * before the handler exists.
     */
    public void updateSeconds() {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime", 20));
        }
    }

    /**
     * Applies the zone ids stored under "analogTimeZoneSelectedId" and
     * "digitalTimeZoneSelectedId", where "default" means the device zone.
     */
    public void setTimeZones() {
        if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
            // TimeZone.getTimeZone returns GMT for an id it does not recognise.
            analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
        } else {
            analogCalendar.setTimeZone(TimeZone.getDefault());
        }
        if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
            digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
        } else {
            digitalCalendar.setTimeZone(TimeZone.getDefault());
        }
    }

    /**
     * Stops the redraw loop by removing pending runs of the runnable; start resumes it.
     */
    public void endWatchRefresh() {
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshWatchRunnable);
        }

    }

    public boolean isWidget() {
        return isWidget;
    }

    /**
     * Plain setter. resetEverything and the wallpaper recovery switch it on around
     * createWatchWidget and off again afterwards.
     */
    public void setWidget(boolean widget) {
        isWidget = widget;
    }

    public boolean isLiveWallpaper() {
        return isLiveWallpaper;
    }

    public void setLiveWallpaper(boolean liveWallpaper) {
        isLiveWallpaper = liveWallpaper;
    }

    /**
     * Recycles a bitmap unless it is null; a recycled bitmap cannot be drawn again.
     */
    private void recycleBitmap(Bitmap bitmap) {

        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Recycles the face assets and the device frame. Drawing with them fails until they are
     * rebuilt, as resetEverything and the wallpaper recovery do right after calling this.
     */
    public void recycleAllBitmaps() {
        Log.d(TAG,"recycleAllBitmaps()");
        recycleBitmap(backgroundBitmap);
        recycleBitmap(backgroundBitmap);
        recycleBitmap(numbersBitmap);
        recycleBitmap(digitalPlateBitmap);
        recycleBitmap(phonePlateBitmap);
        recycleBitmap(watchPlateBitmap);
        recycleBitmap(dateWeatherPlateBitmap);
        recycleBitmap(digitalAmbientPlateBitmap);
        recycleBitmap(phoneAmbientPlateBitmap);
        recycleBitmap(watchAmbientPlateBitmap);
        recycleBitmap(dateWeatherAmbientPlateBitmap);
        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(hourHandBitmap);
        recycleBitmap(minuteHandBitmap);
        recycleBitmap(secondHandBitmap);
        recycleBitmap(centerBitmap);
        recycleBitmap(hourHandShadowBitmap);
        recycleBitmap(minuteHandShadowBitmap);
        recycleBitmap(secondHandShadowBitmap);
        recycleBitmap(emptyWatch);
        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);
    }


    /**
     * Lesser of two ints; equal values return value1.
     */
    private int smaller(int value1, int value2) {
        if (value1 > value2) {
            return value2;
        } else {
            return value1;
        }
    }

    /**
     * Registers digitalTimeReceiver once for time and zone changes; repeat calls return early.
     */
    public void registerReceiver() {
        if (isReceiverRegistered) {
            return;
        }
        isReceiverRegistered = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(digitalTimeReceiver, filter);
    }

    /**
     * Counts up and wraps: inputs up to 3 return input + 1 and anything larger returns 0, so
     * repeated calls from 0 give 1, 2, 3, 4, 0.
     */
    private int updateLongTextRefresh(int millisecondsToRefresh) {
        if (millisecondsToRefresh <= 3) {
            return ++millisecondsToRefresh;
        } else {
            return 0;
        }
    }

    /**
     * Unregisters only when registered, since unregisterReceiver throws IllegalArgumentException
     * for a receiver it does not know.
     */
    public void unregisterReceiver() {
        if (isReceiverRegistered) {
            isReceiverRegistered = false;
            context.unregisterReceiver(digitalTimeReceiver);
        }
    }

    /**
     * Called from scaleAllImages; its body is empty, so it changes nothing.
     */
    public void setNumbers() {
    }


}
