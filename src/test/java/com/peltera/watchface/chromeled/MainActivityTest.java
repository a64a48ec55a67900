/*
 * Runs the launcher screen under Robolectric with native graphics. AsyncTasks run inline, and each
 * test puts the default time zone back afterwards. Private fields of the activity and its face are
 * read by reflection. This checks which zone each calendar follows and how often the face's
 * receiver is registered.
 */
package com.peltera.watchface.chromeled;

import static com.peltera.watchface.chromeled.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // AsyncTasks now run at once on the calling thread, so background work is done before the
        // next test step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Tests call TimeZone.setDefault, and the zone is JVM-wide, so it is reset to the one
        // captured when the test object was made.
        TimeZone.setDefault(deviceZone);
    }

    private static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs messages already posted to the main looper, such as the face's first
        // refresh.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * getDeclaredField searches only the object's own class, not its superclasses, so the field
     * must be declared there.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Counts registrations of this exact receiver instance, so registering it twice would give 2.
     */
    private static long registrations(Object receiver) {
        return shadowOf(app()).getRegisteredReceivers().stream().filter(wrapper -> wrapper.broadcastReceiver == receiver).count();
    }

    @Test
    public void previewShowsTheLiveFaceWhileResumed() {
        ActivityController<MainActivity> controller = launch();
        ImageView view = controller.get().findViewById(R.id.watch_face);
        Bitmap face = bitmapOf(view);
        // The face is as wide as the smaller screen side, which is 320 pixels on Robolectric's
        // default screen.
        assertEquals(320, face.getWidth());
        assertEquals(0xFFC8C8CE, face.getPixel(160, 160));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);

        // After pause the cleared drawable stays empty for 500 ms, which shows the refresh loop
        // has stopped.
        controller.pause();
        view.setImageDrawable(null);
        idleFor(500);
        assertNull(view.getDrawable());
        controller.resume();
        idleFor(500);
        // After resume the same Bitmap object is shown again, so the face redraws into one bitmap
        // instead of making new ones.
        assertSame(face, bitmapOf(view));
    }

    @Test
    public void zoneBroadcastMovesDefaultDialsAndKeepsAChosenZone() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The analog dial's zone is stored before launch, so the face reads it when it is built.
        prefs().edit().putString("analogTimeZoneSelectedId", "Asia/Tokyo").commit();
        ActivityController<MainActivity> controller = launch();
        Object face = field(controller.get(), "drawWatchFace");

        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // The default zone is changed before the broadcast, so the broadcast and the default zone
        // name the same place.
        app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "America/New_York"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("America/New_York", ((Calendar) field(face, "digitalCalendar")).getTimeZone().getID());
        assertEquals("Asia/Tokyo", ((Calendar) field(face, "analogCalendar")).getTimeZone().getID());
        // Exactly one registration shows the zone change did not register the receiver again.
        assertEquals(1, registrations(field(face, "digitalTimeReceiver")));

        controller.pause().stop().destroy();
        // Destroy calls onVisibilityChanged(false), which must leave no registration of the
        // receiver behind.
        assertEquals(0, registrations(field(face, "digitalTimeReceiver")));
    }
}
