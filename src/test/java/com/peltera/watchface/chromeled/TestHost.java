/*
 * Static helpers over Robolectric's application and shadows, shared by the tests through static
 * import. prefs opens the same preferences file name the app uses, so values a test writes are the
 * ones the app reads.
 */
package com.peltera.watchface.chromeled;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/**
 * Android's part in the tests: places and removes widgets through their providers, reads what a
 * widget shows, and hands a wallpaper a surface backed by a bitmap.
 */
public final class TestHost {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("ChromeLED_Prefs", Context.MODE_PRIVATE);
    }

    public static int place(Class<? extends AppWidgetProvider> provider) throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, R.layout.widget_face);
        // A new provider instance receives ENABLED directly, standing in for the broadcast the
        // platform sends when a widget is first placed.
        send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        return id;
    }

    public static void send(Class<? extends AppWidgetProvider> provider, Intent intent) throws Exception {
        // Each call makes a new provider, so the provider class needs a no-argument constructor
        // and keeps no state between calls.
        provider.getDeclaredConstructor().newInstance().onReceive(app(), intent);
    }

    public static Bitmap shown(int widgetId) {
        // The cast needs the root view of the widget layout to be an ImageView.
        return bitmapOf((ImageView) shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId));
    }

    public static Bitmap bitmapOf(ImageView view) {
        // The view must show a BitmapDrawable; no drawable or another drawable type makes this
        // call throw.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    public static SurfaceHolder holderOn(Bitmap bitmap) {
        // Every call to lockCanvas returns a new Canvas on the same bitmap, and every other method
        // returns null. Callers may only use methods that return void or objects, because null
        // from a proxy method with a primitive return type throws.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(bitmap) : null);
    }
}
