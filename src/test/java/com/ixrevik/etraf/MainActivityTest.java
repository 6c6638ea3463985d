/*
 * Checks that MainActivity first shows a welcome page and, once three seconds of main-looper time
 * have passed, switches to the main page with its home, location and mine tabs. It also checks
 * that leaving during the welcome page does not break that switch. Before each test the static
 * welcomeShown flag is reset through reflection. launchIntent builds the intent a launcher would
 * send; Start reuses it.
 */
package com.ixrevik.etraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.ixrevik.etraf.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Each test starts as a fresh launch of the app, with the welcome page. */
    @Before
    public void welcomeNotShownYet() {
        // The flag is static, so it outlives each activity; a value left by an earlier test would
        // carry into the next one, and the welcome-page assertions below depend on it being false
        // here.
        ReflectionHelpers.setStaticField(MainActivity.class, "welcomeShown", false);
    }

    @Test
    public void welcomeThenMainPageWithThreeTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        // Right after setup the welcome page is still up, so no navigation view exists yet.
        assertNull(activity.findViewById(R.id.navigation));
        // Robolectric's paused main looper runs delayed messages only when its clock is advanced;
        // moving it 3 s runs the switch to the main page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(activity.findViewById(R.id.navigation_home));
        assertNotNull(activity.findViewById(R.id.navigation_location));
        assertNotNull(activity.findViewById(R.id.navigation_mine));
        // After the switch exactly one fragment is attached to the activity.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void leavingDuringTheWelcomePageLetsItsEndPass() {
        // home pressed: the app is stopped with its state saved when the 3 s end
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
        // Saving state before stop matches a home press, so the 3 s end fires after
        // onSaveInstanceState; the test checks that this does not fail and that the main page is
        // there once the activity is back in front.
        left.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        left.restart().start().resume();
        assertNotNull(left.get().findViewById(R.id.navigation_home));

        // back pressed: the finished activity is destroyed before the 3 s end
        welcomeNotShownYet();
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
        closed.get().onBackPressed();
        // Destroyed before the clock is advanced, so the delayed end arrives after onDestroy.
        closed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The destroyed activity never gained the main page.
        assertNull(closed.get().findViewById(R.id.navigation));
    }

    /** The intent a launcher starts the app with, from the manifest. */
    static Intent launchIntent() {
        // getLaunchIntentForPackage resolves the activity the manifest declares for MAIN/LAUNCHER;
        // it returns null if none is declared.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixrevik.etraf");
    }
}
