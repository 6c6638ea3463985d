package com.ixrevik.etraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ixrevik.etraf.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void welcomeThenMainPageWithThreeTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        assertNull(activity.findViewById(R.id.navigation));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(activity.findViewById(R.id.navigation_home));
        assertNotNull(activity.findViewById(R.id.navigation_location));
        assertNotNull(activity.findViewById(R.id.navigation_mine));
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    /** The intent a launcher starts the app with, from the manifest. */
    static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixrevik.etraf");
    }
}
