/*
 * Checks that SplashActivity opens MainMsActivity exactly once, whether at its animation's end or
 * on an earlier touch, and that a later splash in the same process still opens it. assertStarted
 * pops the next started intent, checks that it targets the main screen, and checks that the splash
 * is finishing.
 */
package de.norrenor.cardboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import de.norrenor.cardboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void animationEndThenTouchOpenTheMainScreen() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Five seconds of main-looper time let the animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertStarted(splash);

        // touched before its window shows, so before the animation could end
        splash = Robolectric.buildActivity(SplashActivity.class).create().start().resume();
        // A down event at (10, 10), with its down time and event time both now, sent to the splash
        // layout.
        long now = SystemClock.uptimeMillis();
        splash.get().findViewById(R.id.layoutSplash)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertStarted(splash);
        // the animation's end no longer opens a second main screen
        splash.visible();
        // After the touch has already opened the main screen, letting the animation end must start
        // nothing more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
        // a later splash in the same process opens the main screen at its animation's end
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // A new splash built through full setup runs its animation and opens the main screen
        // again, so the earlier touch does not block later splashes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertStarted(splash);
    }

    /**
     * getNextStartedActivity pops the intent, so each call checks a fresh start.
     */
    private static void assertStarted(ActivityController<SplashActivity> splash) {
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainMsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }
}
