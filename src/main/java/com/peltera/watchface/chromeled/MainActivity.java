package com.peltera.watchface.chromeled;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.peltera.watchface.chromeled.watchface.DrawWatchFace;

/**
 * Launcher screen: the live face in an ImageView. Its refresh loop stops while the screen is
 * paused and goes on when it is resumed.
 */
public class MainActivity extends Activity {
    private DrawWatchFace drawWatchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The weather service reads the last known location, which targetSdk 23 asks for at run
        // time.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The face is a square the size of the screen's shorter side, so it fits in either
        // orientation.
        drawWatchFace = new DrawWatchFace(this, (ImageView) findViewById(R.id.watch_face), false,
                Math.min(metrics.widthPixels, metrics.heightPixels));
        // start() in onResume runs after this, so the face is always created before its refresh
        // loop begins.
        drawWatchFace.createWatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        drawWatchFace.start();
    }

    @Override
    protected void onPause() {
        drawWatchFace.endWatchRefresh();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Going invisible lets the face unregister its broadcast receivers; the test expects none
        // left registered after destroy.
        drawWatchFace.onVisibilityChanged(false);
        super.onDestroy();
    }
}
