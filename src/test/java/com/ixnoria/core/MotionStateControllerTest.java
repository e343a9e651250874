/*
 * Checks the GPS state machine on a running ALCoreService. Each test sets the shared StateFlags,
 * stored samples, the last GPS fix or the service's fields, then either sends a tick intent or
 * calls evaluateState directly, and reads the state back. setUp resets the process, enables the
 * GPS provider, signs in and creates the service. Every test starts with the device marked still.
 * The states are used only as the numbers 10, 15, 20, 25 and 30, together with the GPS listener
 * count and the persisted "gps_state" value.
 */
package com.ixnoria.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.ixnoria.TestSupport;
import com.ixnoria.core.model.BaseRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The GPS state machine, stepped by the tick and by evaluateState on a running service. */
@RunWith(RobolectricTestRunner.class)
public class MotionStateControllerTest {
    private Application app;
    private LocationManager locationManager;
    private ServiceController<ALCoreService> controller;
    private ALCoreService service;
    /**
     * Built directly on the created service, so evaluateState can be stepped by hand without
     * waiting for the tick alarm.
     */
    private MotionStateController machine;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcess();
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestSupport.signedIn(app);
        controller = Robolectric.buildService(ALCoreService.class).create();
        service = controller.get();
        machine = new MotionStateController(service);
        // A still device is the baseline; tests that need motion clear this flag themselves.
        StateFlags.deviceStill.set(true);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Reads the state the service persisted. The default 0 means nothing was stored.
     */
    private int savedState() {
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("gps_state", 0);
    }

    /**
     * Stores one sample through the database helper at the current time minus secondsAgo.
     * Longitude is fixed, so only latitude moves it: 1000 microdegrees is about 111 m along the
     * meridian.
     */
    private void gpsSample(int secondsAgo, int latE6) {
        BaseRecord r = new BaseRecord();
        r.latE6 = latE6;
        r.lngE6 = -122419400;
        r.timeS = (int) (System.currentTimeMillis() / 1000) - secondsAgo;
        r.radiusM = 10;
        r.intervalS = 60;
        Ixnoria.getInstance().getDBHelper().insertSample(r, true);
    }

    /**
     * Makes the given speed visible as the provider's last known GPS location, and stamps the
     * service's last check time with the same moment.
     */
    private void lastGpsFix(float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(37.7749);
        l.setLongitude(-122.4194);
        l.setAccuracy(8);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        service.setLastCheckTime(System.currentTimeMillis());
    }

    @Test
    public void tickWakesGpsWhenMotionIsSeenWithoutNetwork() throws Exception {
        StateFlags.deviceStill.set(false);
        StateFlags.wifiChanged.set(true);
        // Action 2 is the extra that the tick alarm carries, so startCommand runs one tick the way
        // the alarm would.
        controller.withIntent(new Intent(app, ALCoreService.class).putExtra("action", 2)).startCommand(0, 1);
        assertEquals(20, service.getGpsState());
        assertEquals(20, savedState());
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        long wake = PreferenceManager.getDefaultSharedPreferences(app).getLong("forcewake_time", 0);
        // The forced wake is expected 120000 ms (two minutes) after now, with 5 s allowed for the
        // time the tick takes.
        assertEquals(System.currentTimeMillis() + 120000, wake, 5000);
    }

    @Test
    public void stateTenConsumesTheClusterAndSessionFlags() {
        StateFlags.clusterReady.set(true);
        StateFlags.newCellSeen.set(true);
        machine.evaluateState();
        assertEquals("network on and no move: stays", 10, service.getGpsState());
        assertFalse(StateFlags.clusterReady.get());
        assertFalse(StateFlags.newCellSeen.get());

        // A second pass: once inTransit is also set, the same cluster flag is enough to leave
        // state 10.
        StateFlags.inTransit.set(true);
        StateFlags.clusterReady.set(true);
        machine.evaluateState();
        assertEquals(20, service.getGpsState());
    }

    @Test
    public void stateTenWakesOnAMoveBetween500MetresAnd100Kilometres() {
        // Puts the service start 10 minutes back, earlier than every sample, the oldest of which
        // is 300 s old.
        service.startTime = System.currentTimeMillis() - 600000;
        StateFlags.deviceStill.set(false);
        gpsSample(300, 37774900);
        gpsSample(200, 37774900);
        // The three latitudes average 37775800, so the newest sample is 1800 microdegrees (about
        // 200 m) from that mean.
        gpsSample(100, 37777600);
        machine.evaluateState();
        assertEquals("latest sample 200 m from the centroid", 10, service.getGpsState());

        // With four samples the mean latitude is 37781850, so the new one is 18150 microdegrees
        // (about 2 km) away, inside the 500 m to 100 km band.
        gpsSample(0, 37800000);
        machine.evaluateState();
        assertEquals("latest sample 2 km from the centroid", 20, service.getGpsState());
    }

    @Test
    public void stateTwentyLeavesOnSpeedOrTimeout() {
        service.setGpsState(20);
        lastGpsFix(3);
        machine.evaluateState();
        assertEquals(25, service.getGpsState());
        assertEquals(3, service.getSpeed(), 0.001);

        service.setGpsState(20);
        // Clears every way out of state 20 except the timeout: no forced wake, no fix, no speed,
        // and a last update 200 s ago, which is past the 180 s limit.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("forcewake_time", 0).commit();
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        service.setSpeed(-1);
        service.setLastUpdateTime(System.currentTimeMillis() - 200000);
        machine.evaluateState();
        assertEquals("no update for over three minutes with the network on", 10, service.getGpsState());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void stateThirtyWaitsThreeLowSpeedStepsBeforeSleeping() {
        StateFlags.deviceStill.set(false);
        StateFlags.inTransit.set(false);
        service.setGpsState(15);
        machine.evaluateState();
        assertEquals(30, service.getGpsState());

        // Four samples at one spot, 240, 180, 120 and 60 s old, give a speed of zero.
        for (int i = 0; i < 4; i++) {
            gpsSample(240 - 60 * i, 37774900);
        }
        // Three low-speed evaluations still hold state 30; only the fourth drops it to 10.
        for (int i = 0; i < 3; i++) {
            machine.evaluateState();
            assertEquals(30, service.getGpsState());
        }
        machine.evaluateState();
        assertEquals(10, service.getGpsState());
    }

    @Test
    public void trackingStatesHandVeryHighSpeedToTheNetwork() {
        StateFlags.deviceStill.set(false);
        service.setGpsState(25);
        // 20 m/s counts as very high speed here, so state 25 passes to 15 and the moving flag is
        // set.
        lastGpsFix(20);
        machine.evaluateState();
        assertEquals(15, service.getGpsState());
        assertTrue(StateFlags.moving.get());
    }
}
