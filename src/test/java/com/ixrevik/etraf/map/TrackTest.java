/*
 * Exercises the track recorder: startRecording opens the screen and presses its button, then fix
 * feeds it fixes that lie a given number of metres north of one start point, each with a chosen
 * accuracy. The tests count how many fixes settle the position, which fixes are dropped or
 * ignored, when the progress view hides, and which points and markers end up among the overlays.
 * north turns a recorded latitude back into whole metres, so the checks can compare plain numbers.
 */
package com.ixrevik.etraf.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.ixrevik.etraf.AppTest;
import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.TrackActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Track recording: the button, the fix filter, the path and its markers. */
public class TrackTest extends AppTest {
    /**
     * DEGREES_PER_METER turns metres north into degrees of latitude; 6 m is about 5.42e-5 degrees.
     */
    private static final double LAT = 22.54, LNG = 114.05, DEGREES_PER_METER = 1 / 110_750.0;
    private TrackActivity activity;
    private BaiduMap map;
    private FloatingActionButton fab;
    /**
     * Elapsed-realtime stamp of the last fix; it rises by one second per call, so every fix is
     * newer than the one before.
     */
    private long nanos;

    private void startRecording() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(TrackActivity.class).setup().get();
        map = ((MapView) activity.findViewById(R.id.mapView)).getMap();
        fab = activity.findViewById(R.id.fab);
        // The first press starts recording: the button switches to the stop icon and the progress
        // view shows until a point is recorded.
        fab.performClick();
        assertEquals(R.drawable.ic_stop_trace_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, progress());
    }

    /** A fix the given meters north of the start. */
    private void fix(double meters, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // For example, fix(12, 10) puts the latitude at LAT + 12 / 110750.
        location.setLatitude(LAT + meters * DEGREES_PER_METER);
        location.setLongitude(LNG);
        location.setAccuracy(accuracy);
        location.setElapsedRealtimeNanos(nanos += 1_000_000_000L);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int progress() {
        return activity.findViewById(R.id.pbContainer).getVisibility();
    }

    private double north(LatLng point) {
        // Rounds back to whole metres, so 12 m north comes out as exactly 12 despite
        // floating-point error.
        return Math.round((point.latitude - LAT) / DEGREES_PER_METER);
    }

    private List<OverlayOptions> overlays() {
        return map.getOverlays();
    }

    @Test
    public void buttonRecordsThePathBetweenStartAndEndMarkers() {
        startRecording();
        // By the counts in these tests, one fix starts a run and five more close ones settle the
        // position; that locates the map but records nothing.
        for (int i = 0; i < 6; i++) fix(0, 10);
        assertEquals(LAT, map.getLocationData().latitude, 1e-9);
        assertEquals(0, overlays().size());
        // A fix 6 m from the settled point is the first recorded point, and the progress view
        // hides.
        fix(6, 10);
        assertEquals(View.GONE, progress());
        fix(12, 10);
        // The start marker sits on the first recorded point at 6 m, and the line runs from 6 m to
        // 12 m.
        assertEquals(6, north(((MarkerOptions) overlays().get(0)).getPosition()), 0);
        List<LatLng> path = ((PolylineOptions) overlays().get(1)).getPoints();
        assertEquals(2, path.size());
        assertEquals(12, north(path.get(1)), 0);
        // Stopping swaps the icon back and adds an end marker on the last point as the third
        // overlay.
        fab.performClick();
        assertEquals(R.drawable.ic_start_trace_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());
        assertEquals(3, overlays().size());
        assertEquals(12, north(((MarkerOptions) overlays().get(2)).getPosition()), 0);
    }

    @Test
    public void fixFilterNeedsFiveCloseAccurateFixesThenRecordsMovesOfFiveMeters() {
        startRecording();
        for (int i = 0; i < 4; i++) fix(0, 10);
        // Four fixes at 0 m plus this jump: the jump starts a new run at 20 m.
        fix(20, 10); // a jump restarts the run
        // Four close fixes after the jump; the run still needs one more.
        for (int i = 0; i < 4; i++) fix(20, 10);
        // Accuracy 50 is rejected without ending the run, so the map is still unlocated.
        fix(500, 50); // inaccurate: dropped, the run goes on
        assertNull(map.getLocationData());
        // The fifth close fix at 20 m settles the position.
        fix(20, 10);
        assertEquals(20, north(new LatLng(map.getLocationData().latitude, 0)), 0);
        // 3 m from 20 m is under the 5 m step, so nothing is recorded and the progress view stays.
        fix(23, 10); // under 5 m from the last point: ignored
        assertEquals(View.VISIBLE, progress());
        // 6 m from 20 m is recorded as the first point, so the line holds one point.
        fix(26, 10);
        assertEquals(View.GONE, progress());
        assertEquals(1, ((PolylineOptions) overlays().get(1)).getPoints().size());
        // One recorded point gets no end marker.
        fab.performClick();
        // With one point only the start marker and the line remain, and no end marker is added.
        assertEquals(2, overlays().size());
    }
}
