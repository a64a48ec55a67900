/*
 * Runs the face as a live wallpaper, one face object per engine. onCreate builds and resets the
 * face, onSurfaceCreated keeps the holder, and each visible period runs a handler loop. The loop
 * calls onDraw, then paints the face onto a cleared canvas every 1000 ms. Going hidden unregisters
 * the face's receivers and stops the loop, and destroy also recycles the face's bitmaps. drawFrame
 * needs onSurfaceCreated to have run first, since it uses the stored holder.
 */
package com.peltera.watchface.chromeled.watchface;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Live wallpaper: the face with its frame, redrawn once a second while visible. The face is sized
 * so that its frame (1.48 times the face) fits the screen's width.
 */
public class WatchFaceWallpaperService extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new WatchFaceEngine();
    }

    private class WatchFaceEngine extends Engine {
        private final Handler handler = new Handler();
        private final Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                drawFrame();
                handler.postDelayed(this, 1000);
            }
        };
        private DrawWatchFace drawWatchFace;
        private SurfaceHolder surfaceHolder;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // The cast truncates: a 1080-pixel-wide screen gives 1080 / 1.48 = 729.7, so a
            // 729-pixel face.
            int size = (int) (getResources().getDisplayMetrics().widthPixels / 1.48f);
            drawWatchFace = new DrawWatchFace(WatchFaceWallpaperService.this, null, false, size);
            drawWatchFace.resetEverything();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            surfaceHolder = holder;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Removing pending posts first keeps a repeated visible call from starting a second
            // postDelayed chain beside the first.
            handler.removeCallbacks(drawRunnable);
            if (visible) {
                drawWatchFace.registerReceiver();
                // Running the Runnable directly draws the first frame at once, and its own
                // postDelayed starts the one-second chain.
                drawRunnable.run();
            } else {
                drawWatchFace.unregisterReceiver();
            }
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacks(drawRunnable);
            drawWatchFace.recycleAllBitmaps();
            super.onDestroy();
        }

        private void drawFrame() {
            drawWatchFace.onDraw();
            // lockCanvas can return null when the surface can't be drawn on. The frame is then
            // skipped, although onDraw has already run.
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                // CLEAR sets every pixel to transparent, so no part of the last frame stays where
                // the face does not paint this time.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                drawWatchFace.setLiveWallpaper(canvas, canvas.getWidth() / 2);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
