/*
 * Checks two sensing paths. Wi-Fi scan results are fed through the shadow WifiManager and compared
 * by WifiScanner, which sets the stable, changed, empty and disabled flags. Accelerometer events
 * are sent to MotionSensor's listener, and each detectMove call prepends one code to the motion
 * history. The persisted "gps_state" is changed between scan runs, because the expected flags
 * differ between states 20 and 10.
 */
package com.ixnoria.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.ixnoria.TestSupport;
import com.ixnoria.core.sensing.MotionSensor;
import com.ixnoria.core.sensing.WifiScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;

/** Wi-Fi scan similarity and the accelerometer's motion codes. */
@RunWith(RobolectricTestRunner.class)
public class SensingTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcess();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds three access points numbered first to first + 2, with the number as the last BSSID
     * byte and the level lowered by number mod 3. For example, scan(100, -50) gives BSSIDs ending
     * 64, 65 and 66 at -51, -52 and -50.
     */
    private ArrayList<ScanResult> scan(int first, int level) {
        ArrayList<ScanResult> aps = new ArrayList<ScanResult>();
        for (int i = first; i < first + 3; i++) {
            aps.add(ShadowScanResult.newInstance("ap" + i, String.format("00:11:22:33:44:%02x", i), "", level - i % 3, 2412));
        }
        return aps;
    }

    /**
     * Replaces the shadow's results, waits 3 ms, then has the scanner compare the new scan with
     * the previous one.
     */
    private void scanAndCompare(WifiManager wifi, ArrayList<ScanResult> aps) throws Exception {
        shadowOf(wifi).setScanResults(aps);
        Thread.sleep(3);
        WifiScanner.getInstance(app).updateWifiState();
    }

    @Test
    public void wifiScansSetMotionAndUploadFlagsFromTheirSimilarity() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // the same scan three times while tracking
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("gps_state", 20).commit();
        // Each pass first checks that the flag is still clear, so it only turns on after the third
        // identical scan.
        for (int i = 0; i < 3; i++) {
            assertFalse(StateFlags.wifiStable.get());
            scanAndCompare(wifi, scan(100, -50));
        }
        assertTrue(StateFlags.wifiStable.get());

        // weak, ever-changing access points while idle: confidence falls from 3 to 0
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("gps_state", 10).commit();
        for (int i = 0; i < 3; i++) {
            assertFalse(StateFlags.wifiChanged.get());
            // scan(0), scan(10) and scan(20) share no BSSID, and their levels of about -75 are
            // weak.
            scanAndCompare(wifi, scan(10 * i, -75));
        }
        assertTrue(StateFlags.wifiChanged.get());
        assertFalse(StateFlags.wifiStable.get());

        // An empty list counts as a scan that found nothing, not as a missing scan.
        scanAndCompare(wifi, new ArrayList<ScanResult>());
        assertTrue("an empty scan", StateFlags.wifiScanEmpty.get());
        wifi.setWifiEnabled(false);
        // Results are present, but with Wi-Fi off the scanner reports disabled and clears the
        // latest results.
        scanAndCompare(wifi, scan(100, -50));
        assertTrue(StateFlags.wifiDisabled.get());
        assertNull(WifiScanner.latestResults);
    }

    @Test
    public void accelerometerSamplesAreClassifiedByTheirSpreadAndShift() throws Exception {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        Ixnoria.init(app);
        // A one-hour sample interval is set before the sensor instance is built.
        Config.sampleInterval = 3600000L;
        MotionSensor motion = MotionSensor.getInstance(Robolectric.buildService(ALCoreService.class).create().get());

        // Steady gravity, a swing of 1.0 around 9.8, a swing of 9.6, and a constant vector of
        // magnitude 9.43 tipped off the z axis.
        float[][][] batches = {
                { { 0, 0, 9.8f }, { 0, 0, 9.8f }, { 0, 0, 9.8f } },
                { { 0, 0, 9.3f }, { 0, 0, 10.3f }, { 0, 0, 9.3f }, { 0, 0, 10.3f }, { 0, 0, 9.8f } },
                { { 0, 0, 5f }, { 0, 0, 14.6f }, { 0, 0, 5f }, { 0, 0, 14.6f }, { 0, 0, 9.8f } },
                { { 5, 0, 8 }, { 5, 0, 8 }, { 5, 0, 8 } } };
        // The codes expected for each batch, in order. Each detectMove puts its code at the front
        // of the history.
        char[] codes = { '0', '2', '1', '4' };
        for (int b = 0; b < batches.length; b++) {
            for (float[] v : batches[b]) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(v).setTimestamp(1).build());
            }
            motion.detectMove();
            assertEquals("batch " + b, codes[b], motion.getHistoryString().charAt(0));
            assertFalse(StateFlags.noMotionData.get());
        }
        // no new samples: no data
        motion.detectMove();
        // With no events since the last call, detectMove records '3' and sets noMotionData.
        assertEquals('3', motion.getHistoryString().charAt(0));
        assertTrue(StateFlags.noMotionData.get());
        assertFalse(StateFlags.deviceStill.get());
        // The history is newest first: the five codes from this test, then '3' for the older
        // entries.
        assertTrue(motion.getHistoryString().startsWith("34120333"));
    }
}
