/*
 * Drives ALCoreService through Robolectric's service controller with a signed-in SDK, simulated
 * location providers, an accelerometer and shadowed phone, Wi-Fi and battery state. The results
 * are read from the records store, StateFlags, the motion manager and the service's own fields.
 * Each test starts the service the way the SDK asks Android to, waits for its two alarms, and then
 * steps it by sending further intents, such as the tick alarm's, with rising start ids. Records
 * are read back newest last through getDBHelper, and the account comes from signedIn rather than a
 * server.
 */
package com.ixnoria.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.ixnoria.TestSupport;
import com.ixnoria.core.sensing.MotionSensor;
import com.ixnoria.user.content.data.MotionState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** The core service as Android runs it: its life, ticks, alarm switch, fixes and sensors. */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
    private Application app;
    private Ixnoria ixnoria;
    private LocationManager locationManager;
    private Sensor accelerometer;
    /**
     * Kept so tearDown can destroy a service a test left running; a test that destroys it itself
     * sets this to null.
     */
    private ServiceController<ALCoreService> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcess();
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled and an accelerometer is added before the SDK starts, so the
        // service finds them when it is created.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        ixnoria = TestSupport.signedIn(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Android builds the service from the intent that startServices sent. */
    private ALCoreService startService() throws Exception {
        // The alarms may appear after startServices returns, so await waits for two; the service
        // is then built from the intent the SDK started, and startCommand(0, 1) runs its first
        // command with start id 1.
        ixnoria.startServices();
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        TestSupport.await(() -> shadowOf(alarms).getScheduledAlarms().size() == 2);
        controller = Robolectric.buildService(ALCoreService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return controller.get();
    }

    /** The intent of the tick alarm, or of an alarm switch that the SDK sent. */
    private Intent sdkIntent(int action) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Action 2 is looked up among the scheduled alarms, giving null when no such alarm is set;
        // 3 turns the alarm service on and any other value turns it off, and for those the intent
        // the SDK then started is returned.
        if (action == 2) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                if (intent.getIntExtra("action", 0) == 2) {
                    return intent;
                }
            }
            return null;
        }
        if (action == 3) {
            ixnoria.turnOnAlarmService();
        } else {
            ixnoria.turnOffAlarmService();
        }
        return shadowOf(app).getNextStartedService();
    }

    private Location fix(String provider, double lat, double lng, float accuracy) {
        // A location for the given provider, stamped with the current wall and elapsed-realtime
        // clocks; a test moves setTime back to age it.
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private JSONObject lastRecord() throws Exception {
        // Reads up to 1000 stored records; the map keeps insertion order, so the last value is the
        // newest, parsed as JSON, or null when there are none.
        LinkedHashMap records = ixnoria.getDBHelper().getRecords(1000);
        Iterator i = records.values().iterator();
        String last = null;
        while (i.hasNext()) {
            last = (String) i.next();
        }
        return last == null ? null : new JSONObject(last);
    }

    @Test
    public void serviceLifeRequestsNetworkUpdatesAndReportsRunning() throws Exception {
        ALCoreService service = startService();
        assertTrue(ixnoria.isServiceRunning());
        // On start only the network provider has a listener, none for GPS, and the tick task
        // exists.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertNotNull(service.alarmTask);
        // Destroying the service stops it and removes the network listener; controller is nulled
        // so tearDown does not destroy it twice.
        controller.destroy();
        controller = null;
        assertFalse(ixnoria.isServiceRunning());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    private static ScanResult ap(String bssid, int level) {
        // The SSID comes from the last two characters of the 17-character BSSID, so
        // 00:11:22:33:44:02 gives net-02; every entry uses frequency 2412.
        return ShadowScanResult.newInstance("net-" + bssid.substring(15), bssid, "", level, 2412);
    }

    @Test
    public void tickAlarmStepsTheServiceAndQueuesOneRecord() throws Exception {
        ALCoreService service = startService();
        long updated = service.getLastUpdateTime();
        // A cached network location is set as the last known one before the tick, and the tick
        // record takes its latitude.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 37.7749, -122.4194, 40));
        // The tick alarm's intent arrives as the second command, start id 2.
        controller.withIntent(sdkIntent(2)).startCommand(0, 2);

        JSONObject record = lastRecord();
        assertEquals("tick", record.getString("type"));
        // The tick record carries gpsState 10 and a motion history of 20 characters.
        assertEquals(10, record.getInt("gpsState"));
        assertEquals(37.7749, record.getDouble("lat"), 1e-6);
        assertEquals(20, record.getString("motion").length());
        // the cached network fix is stored as a sample but is no update
        assertEquals(1, ixnoria.getDBHelper().getRecentRecords(60, false).size());
        assertEquals(updated, service.getLastUpdateTime());
    }

    @Test
    public void alarmSwitchesBetweenAlarmManagerAndInProcessTimer() throws Exception {
        ALCoreService service = startService();
        // These short idle settings let the idle report appear within await's ten seconds;
        // resetProcess restores them for the next test.
        Config.idleInterval = 0;
        Config.idleReportDelay = 10;

        // The tick alarm is cancelled first, so an alarm found after action 3 can only have come
        // from that switch.
        ixnoria.cancelAlarm();
        controller.withIntent(sdkIntent(3)).startCommand(0, 2);
        assertTrue(StateFlags.alarmActive.get());
        assertNotNull(sdkIntent(2));
        // With the alarm on, the service keeps no in-process timer.
        assertNull(TestSupport.get(service, "alarmTimer"));
        // the one-shot idle report follows the switch to the alarm
        TestSupport.await(() -> lastRecord() != null && lastRecord().getString("type").equals("idle"));

        // After action 4 the alarm is gone, so tick records must come from the in-process timer;
        // the 50 ms interval lets one appear within await's limit.
        Config.tickIntervalMs = 50;
        controller.withIntent(sdkIntent(4)).startCommand(0, 3);
        assertFalse(StateFlags.alarmActive.get());
        assertNull(sdkIntent(2));
        assertNotNull(TestSupport.get(service, "alarmTimer"));
        TestSupport.await(() -> lastRecord().getString("type").equals("tick"));
    }

    @Test
    public void fixesAreStoredTrackedAndPassedToObservers() throws Exception {
        ALCoreService service = startService();
        final ArrayList<Object> told = new ArrayList<Object>();
        // Collects every object UpdateNotifier passes to its observers.
        UpdateNotifier.getInstance().addObserver((o, arg) -> told.add(arg));

        Location first = fix(LocationManager.NETWORK_PROVIDER, 37.7749, -122.4194, 30);
        // The first sample is dated 600000 ms, ten minutes, back so the next sample's interval can
        // be checked.
        first.setTime(System.currentTimeMillis() - 600000);
        shadowOf(locationManager).simulateLocation(first);
        shadowOf(Looper.getMainLooper()).idle();
        // One sample alone sets neither clusterReady nor a check time.
        assertFalse(StateFlags.clusterReady.get());
        assertEquals(0, service.getLastCheckTime());

        // a new cell 1 km on, ten minutes after the last sample (past the provider's update period)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(2));
        // 0.009 degrees of latitude north of the first point.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 37.7839, -122.4194, 30));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StateFlags.clusterReady.get());
        assertEquals(2, ixnoria.getDBHelper().getRecentRecords(3600, false).size());
        // Both samples fall in the last hour, and the second's intervalS is 600 within 1: the ten
        // minutes between their times. The service then keeps the second as lastLocation, and
        // observers got two events, the second a LOCATION event.
        assertEquals(600, ((com.ixnoria.core.model.BaseRecord) ixnoria.getDBHelper().getRecentRecords(3600, false).get(1)).intervalS, 1);
        assertEquals(37.7839, ((Location) TestSupport.get(service, "lastLocation")).getLatitude(), 1e-6);
        assertTrue(System.currentTimeMillis() - service.getLastUpdateTime() < 5000);
        assertEquals(2, told.size());
        assertEquals(com.ixnoria.core.model.EventType.LOCATION, ((com.ixnoria.core.model.Event) told.get(1)).getType());

        // With gpsState 20 a 5 m GPS location sets a check time and gives one record in the query
        // made with true.
        service.setGpsState(20);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 37.7839, -122.4194, 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getLastCheckTime() > 0);
        assertEquals(1, ixnoria.getDBHelper().getRecentRecords(3600, true).size());
    }

    /**
     * Each row goes to the accelerometer listeners as one event, all with timestamp 1.
     */
    private void shake(SensorManager sensors, float[][] values) throws Exception {
        for (float[] v : values) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(v).setTimestamp(1).build());
        }
    }

    @Test
    public void accelerometerEventsMoveTheMotionStateAndSwitchTheAlarm() throws Exception {
        startService();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Short sampling and zero upload intervals are set before shaking starts; resetProcess
        // restores them afterwards.
        Config.sampleInterval = 10;
        Config.uploadInterval = 0;
        // Gravity on the z axis only, so the device reads as not moving.
        float[] still = { 0f, 0f, 9.8f };
        shake(sensors, new float[][] { still });
        // Up to six rounds of three still readings, a 300 ms wait, one more reading and a
        // main-looper idle; the loop stops early once the state is STATIONARY.
        for (int round = 0; round < 6 && ixnoria.getMotionManager().getMotionState() != MotionState.STATIONARY; round++) {
            shake(sensors, new float[][] { still, still, still });
            Thread.sleep(300);
            shake(sensors, new float[][] { still });
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(MotionState.STATIONARY, ixnoria.getMotionManager().getMotionState());
        // The history becomes twenty zeros, and the flags mark the device still with motion data
        // present.
        assertEquals("00000000000000000000", MotionSensor.getInstance(null).getHistoryString());
        assertTrue(StateFlags.deviceStill.get());
        assertFalse(StateFlags.noMotionData.get());
        // still and on the network: the detect task turns the alarm off (action 4)
        Intent sent = shadowOf(app).getNextStartedService();
        // Drains started-service intents until one with action 4 appears; null means none was
        // sent.
        while (sent != null && sent.getIntExtra("action", 0) != 4) {
            sent = shadowOf(app).getNextStartedService();
        }
        assertNotNull(sent);
    }

    @Test
    public void wifiScanGoesIntoTheTickRecordStrongestFirst() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Seven access points, of which the record is expected to keep five, strongest first from
        // -40 down to -80, so the -30 one at 02:11:22:33:44:03 and the -90 one are left out.
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>(Arrays.asList(
                ap("00:11:22:33:44:01", -80), ap("00:11:22:33:44:02", -40), ap("02:11:22:33:44:03", -30),
                ap("00:11:22:33:44:04", -60), ap("00:11:22:33:44:05", -70), ap("00:11:22:33:44:06", -50),
                ap("00:11:22:33:44:07", -90))));
        startService();
        controller.withIntent(sdkIntent(2)).startCommand(0, 2);

        // Each entry is an array holding the BSSID at index 0 and the signal level at index 2.
        org.json.JSONArray seen = lastRecord().getJSONArray("wifi");
        assertEquals(5, seen.length());
        assertEquals("00:11:22:33:44:02", seen.getJSONArray(0).getString(0));
        assertEquals(-40, seen.getJSONArray(0).getInt(2));
        assertEquals("00:11:22:33:44:01", seen.getJSONArray(4).getString(0));
        assertFalse(StateFlags.wifiDisabled.get());
        assertFalse(StateFlags.wifiScanEmpty.get());
    }

    @Test
    public void newCellAfterFiveMinutesOffOpensASession() throws Exception {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM cell with lac 56 and cid 1234; CellTracker keys its records as cid-lac, so this
        // one is 1234-56.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        GsmCellLocation home = new GsmCellLocation();
        home.setLacAndCid(56, 1234);
        shadowOf(phone).setCellLocation(home);
        ALCoreService service = startService();
        // The tracker's private map is read by reflection and wrapped by HashMapHolder.
        HashMapHolder records = new HashMapHolder(TestSupport.get(com.ixnoria.core.sensing.CellTracker.getInstance(service), "records"));
        assertTrue(records.map.containsKey("1234-56"));

        GsmCellLocation near = new GsmCellLocation();
        near.setLacAndCid(56, 1235);
        // A neighbouring cell is added to the map as 1235-56.
        shadowOf(phone).setCellLocation(near);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(records.map.containsKey("1235-56"));
        assertFalse("off for less than five minutes", StateFlags.newCellSeen.get());

        // lastOffTime 301000 ms back is 301 s, just past five minutes (300 s), so the next new
        // cell sets newCellSeen.
        TestSupport.setField(service, "lastOffTime", System.currentTimeMillis() - 301000);
        GsmCellLocation away = new GsmCellLocation();
        away.setLacAndCid(57, 999);
        shadowOf(phone).setCellLocation(away);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StateFlags.newCellSeen.get());
    }

    /**
     * Wraps the reflected object as a raw Map so containsKey can be called on it.
     */
    private static final class HashMapHolder {
        final java.util.Map map;

        HashMapHolder(Object map) {
            this.map = (java.util.Map) map;
        }
    }

    @Test
    public void batteryLevelGoesIntoTheRecord() throws Exception {
        // The broadcast is sticky, so the service reads level 80 of scale 100 when it starts and
        // stores 80.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        startService();
        controller.withIntent(sdkIntent(2)).startCommand(0, 2);
        assertEquals(80, lastRecord().getInt("battery"));

        // Level 45 of scale 50 is stored as 45 * 100 / 50 = 90, a percentage; idling the looper
        // delivers this broadcast before the next tick.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        shadowOf(Looper.getMainLooper()).idle();
        controller.withIntent(sdkIntent(2)).startCommand(0, 3);
        assertEquals(90, lastRecord().getInt("battery"));
    }
}
