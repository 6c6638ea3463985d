/*
 * Drives the map tab of the main screen through a real activity, feeding it simulated GPS fixes,
 * canned geocoder answers and synthetic touches, and then reads back the camera, the location data
 * and the overlays. openMapTab must run first in every test, because it fills the controller, view
 * and map fields that the other helpers use. fix, tap and search each idle the main looper before
 * they return, so the assertions after them see the finished result. The last test calls the
 * distance and duration formatter directly.
 */
package com.ixrevik.etraf.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.ixrevik.etraf.AppTest;
import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.MainActivity;
import com.ixrevik.etraf.activity.TrackActivity;
import com.ixrevik.etraf.fragment.MapFragment;
import com.ixrevik.etraf.navigation.DistanceFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The map tab: following the position, tap lookups, typed addresses and route choice. */
public class MapTest extends AppTest {
    /**
     * The point where every test first locates the device; the tests move away from it in steps of
     * 0.01 degree.
     */
    private static final double LAT = 22.54, LNG = 114.05;
    private ActivityController<MainActivity> controller;
    private View mapView;
    private BaiduMap map;
    /**
     * Elapsed-realtime stamp of the last simulated fix; it grows by one second per fix, so each
     * fix is newer than the one before.
     */
    private long nanos;

    private void openMapTab() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The flag is static, so it outlives the previous test in the same JVM; clearing it makes
        // every test open the tab from the same starting state.
        MapFragment.markerShown = false;
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // Three seconds of main-looper time let the work that startup posts with a delay run
        // before the tab button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.get().findViewById(R.id.navigation_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        mapView = controller.get().findViewById(R.id.map_view);
        map = ((MapView) mapView).getMap();
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        // The add happens before the call, so the first fix carries 1 s, the next 2 s, and so on.
        location.setElapsedRealtimeNanos(nanos += 1_000_000_000L);
        // The shadow hands the fix to the app's registered location listeners; the idle that
        // follows runs their posted callbacks.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the geocoder answers, for places and for points alike. */
    private static void geocoderFinds(double lat, double lng, String line) {
        Address address = new Address(Locale.CHINA);
        address.setLatitude(lat);
        address.setLongitude(lng);
        address.setAddressLine(0, line);
        // The same answer serves the reverse lookup of a tapped point and the forward lookup of a
        // typed name; a null line gives an empty list, which the app treats as no place found.
        shadowOf(SDKInitializer.getGeocoder()).setFromLocation(
                line == null ? Collections.emptyList() : Collections.singletonList(address));
    }

    /** A tap dx, dy pixels off the centre of the map. */
    private void tap(float dx, float dy) {
        // Offsets are from the view's centre, which is the camera target; on a 480 px wide view,
        // tap(200, 0) lands at x = 440.
        float x = mapView.getWidth() / 2f + dx, y = mapView.getHeight() / 2f + dy;
        long t = SystemClock.uptimeMillis();
        // Down and up share one timestamp and no time passes between them, so the pair reads as a
        // tap and not a long press.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void search(String query) {
        ((SearchView) controller.get().findViewById(R.id.search)).setQuery(query, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LatLng target() throws ReflectiveOperationException {
        // The camera target is read through reflection from BaiduMap's private status field.
        Field status = BaiduMap.class.getDeclaredField("status");
        status.setAccessible(true);
        return ((MapStatus) status.get(map)).target;
    }

    private static void assertAt(double lat, double lng, LatLng point) {
        // A tolerance of 1e-9 degree is about 0.1 mm, so these checks need an exact match in
        // practice.
        assertEquals(lat, point.latitude, 1e-9);
        assertEquals(lng, point.longitude, 1e-9);
    }

    private List<OverlayOptions> overlays() {
        return map.getOverlays();
    }

    private PolylineOptions drawnRoute() {
        // Markers can come before the route, so the polyline is found by type and not by position.
        for (OverlayOptions overlay : overlays()) {
            if (overlay instanceof PolylineOptions) return (PolylineOptions) overlay;
        }
        throw new AssertionError("no route drawn");
    }

    @Test
    public void mapFollowsThePositionOnceAfterEachStart() throws Exception {
        openMapTab();
        // The first fix after start should move the camera onto the device.
        fix(LAT, LNG);
        assertAt(LAT, LNG, target());
        fix(LAT + 0.01, LNG);
        // The location dot follows the second fix, but the camera stays on the first.
        assertAt(LAT + 0.01, LNG, new LatLng(map.getLocationData().latitude, map.getLocationData().longitude));
        assertAt(LAT, LNG, target());
        // A pause and resume re-arms the follow, so the next fix centres the camera again.
        controller.pause().resume();
        fix(LAT + 0.02, LNG);
        assertAt(LAT + 0.02, LNG, target());
    }

    @Test
    public void tapOffersRouteCardThatDrawsTheRouteAndSecondTapClears() {
        openMapTab();
        fix(LAT, LNG);
        geocoderFinds(0, 0, "福田区福华路");
        // The camera sits on the fix, so a tap 200 px east should drop a marker at the same
        // latitude and a greater longitude.
        tap(200, 0);
        LatLng tapped = ((MarkerOptions) overlays().get(0)).getPosition();
        assertEquals(LAT, tapped.latitude, 1e-9);
        assertTrue(tapped.longitude > LNG);
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("福田区福华路", ((TextView) card.findViewById(R.id.address)).getText().toString());
        // Distance is shown in whole metres; a point this close takes under a minute, so the
        // duration begins with zero minutes.
        assertTrue(((TextView) card.findViewById(R.id.distance)).getText().toString().matches("\\d+米"));
        assertTrue(((TextView) card.findViewById(R.id.duration)).getText().toString().matches("0分钟\\d+秒"));
        // Come here closes the card and draws a route from the current fix to the tapped point.
        card.findViewById(R.id.come_here).performClick();
        assertFalse(card.isShowing());
        List<LatLng> path = drawnRoute().getPoints();
        assertAt(LAT, LNG, path.get(0));
        assertAt(tapped.latitude, tapped.longitude, path.get(path.size() - 1));
        // A second tap, here on the centre, clears both the marker and the route.
        tap(0, 0);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void typedAddressListsSeveralRoutesAndDrawsTheChosenOne() {
        openMapTab();
        fix(LAT, LNG);
        geocoderFinds(LAT + 0.02, LNG + 0.01, "会展中心");
        // The typed name resolves to the canned destination, 0.02 degree north and 0.01 degree
        // east of the fix.
        search("会展中心");
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        // The first of the three routes is labelled as the recommended one.
        assertEquals("线路1（推荐）", ((TextView) first.findViewById(R.id.name)).getText().toString());
        // Choosing the third row (position 2, id 2) should close the list and draw that route.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        List<LatLng> path = drawnRoute().getPoints();
        // The chosen route here has three points, and its last point is the destination.
        assertEquals(3, path.size());
        assertAt(LAT + 0.02, LNG + 0.01, path.get(2));
    }

    @Test
    public void typedAddressWithOneRouteIsDrawnAtOnceAndWithNoneGivesTheMessage() {
        openMapTab();
        fix(LAT, LNG);
        geocoderFinds(LAT, LNG + 0.02, "深圳北站");
        search("深圳北站");
        // With a single route no list is left open; the route is drawn at once, here as a
        // two-point line.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, drawnRoute().getPoints().size());
        // An empty geocoder answer should show the not-found toast.
        geocoderFinds(0, 0, null);
        search("无此地");
        assertEquals("抱歉，未找到结果", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whileLocatingTheAppAsksToWait() {
        openMapTab();
        // Before any fix, a search only gets the wait toast and no dialog opens.
        search("会展中心");
        assertEquals("正在定位中，请稍后...", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // A tap after a planned route, while locating again, offers no card for the old route.
        fix(LAT, LNG);
        geocoderFinds(0, 0, "福田区福华路");
        tap(200, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.come_here).performClick();
        tap(0, 0);
        // Pause and resume start locating again, and no fix follows this time.
        controller.pause().resume();
        // Reset so the null check below sees only dialogs opened after this point.
        ShadowDialog.reset();
        geocoderFinds(0, 0, "罗湖区人民南路");
        // A tap west of the centre while locating gets the wait toast and no card.
        tap(-200, 0);
        assertEquals("正在定位中，请稍后...", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPlaceTheGeocoderCannotNameOpensNoCard() {
        openMapTab();
        fix(LAT, LNG);
        geocoderFinds(0, 0, null);
        // The geocoder finds nothing for this tap.
        tap(200, 0);
        // No card is left showing and no marker is placed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void mapButtonOpensTheTrackRecorder() {
        openMapTab();
        // The floating button starts the track recording screen.
        controller.get().findViewById(R.id.fab).performClick();
        assertEquals(TrackActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void distanceAndDurationFormats() {
        assertEquals("999米", DistanceFormat.formatDistance(999));
        // 1500 m is shown as 1.5 km; 999 m still shows in metres.
        assertEquals("1.5千米", DistanceFormat.formatDistance(1500));
        assertEquals("2分钟5秒", DistanceFormat.formatDuration(125));
        // 3725 s is 1 h 2 min 5 s; once hours are shown the seconds are dropped, while 125 s keeps
        // them as 2 min 5 s.
        assertEquals("1小时2分钟", DistanceFormat.formatDuration(3725));
    }
}
