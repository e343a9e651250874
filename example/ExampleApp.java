/*
 * Drives the SDK end to end on Robolectric's simulated Android. It starts a stub API server and
 * points Config.apiUrl at it, registers, then starts the services by hand. It feeds in location
 * fixes, a Wi-Fi scan and accelerometer events, fires the tick alarm, flushes queued records to
 * the server, runs the place queries, and finally stops and logs out. Every listener callback
 * lands in one queue that answer drains in order. Each step prints what it observed, and later
 * steps rely on earlier ones, such as flush needing the user id that registration saved.
 */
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
import android.os.SystemClock;

import com.ixnoria.core.ALCoreService;
import com.ixnoria.core.Config;
import com.ixnoria.core.Ixnoria;
import com.ixnoria.stub.StubApiServer;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.content.data.ALEvents;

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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app that embeds the SDK, run under Robolectric, which plays Android's part: its shadows
 * stand in for GPS, Wi-Fi, sensors and alarms, and the stub server for the API server.
 * Run it with: mvn -B test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Callbacks arrive as {event, data} pairs; a blocking queue lets answer wait for the next one
     * instead of checking at once.
     */
    private final LinkedBlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();
    private final ALEventListener listener = new ALEventListener() {
        public void handleEvent(ALEvents event, Object data) {
            answers.add(new Object[] { event, data });
        }
    };

    /**
     * Takes the oldest queued pair and waits at most 10 s, printing "no answer" rather than
     * hanging. Pairs are consumed strictly in order, so an answer arriving after its step's
     * timeout is printed by the next step.
     */
    private void answer(String step) throws InterruptedException {
        Object[] a = answers.poll(10, TimeUnit.SECONDS);
        System.out.println(step + ": " + (a == null ? "no answer" : a[0] + " " + a[1]));
    }

    /**
     * Waits in real time while draining the main looper every 20 ms. Work posted to the main
     * thread therefore runs while other threads progress; a plain sleep would leave it queued.
     */
    private static void waitFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app id and secret given here are the ones register sends later.
        StubApiServer server = new StubApiServer(0, "4242", "example-secret", new File("stubs/stays.json"));
        server.start();
        // Set before init so every request the SDK builds goes to the stub server.
        Config.apiUrl = server.getUrl();
        System.out.println("stub API server: " + Config.apiUrl);

        // The accelerometer is added to the shadow SensorManager before the SDK starts, so it is
        // present when the SDK looks for sensors.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);

        Ixnoria ixnoria = Ixnoria.init(app);
        System.out.println("init: SDK version " + ixnoria.version());
        // The answer step prints whichever event the listener gets first, success or error.
        ixnoria.register(4242, "example-secret", listener);
        answer("register");
        System.out.println("session: user id " + ixnoria.getCredential().userId + ", name " + ixnoria.getCredential().userName);

        ixnoria.startServices();
        waitFor(500);
        // Robolectric only records the start request, so the run creates the core service itself
        // from that same intent and delivers it as start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("startServices: Android asked to start " + started.getComponent().getShortClassName());
        ServiceController<ALCoreService> core = Robolectric.buildService(ALCoreService.class, started).create().startCommand(0, 1);
        System.out.println("core service running: " + ixnoria.isServiceRunning());

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Three network fixes, each 0.002 degrees of latitude north of the last, with 30 m
        // accuracy. Each fix is also set as the provider's last known one, and the main looper is
        // idled for two minutes between fixes.
        for (int i = 0; i < 3; i++) {
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(37.7749 + 0.002 * i);
            fix.setLongitude(-122.4194);
            fix.setAccuracy(30);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        }
        // Counts samples of both providers stored within the last 3600 seconds.
        System.out.println("fixes: " + ixnoria.getDBHelper().getRecentRecords(3600, false).size() + " samples stored");

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ArrayList<ScanResult> scan = new ArrayList<ScanResult>();
        // Two access points with levels of -48 and -71 dBm, on 2412 and 2437 MHz.
        scan.add(ShadowScanResult.newInstance("home", "00:11:22:33:44:01", "", -48, 2412));
        scan.add(ShadowScanResult.newInstance("cafe", "00:11:22:33:44:02", "", -71, 2437));
        shadowOf(wifi).setScanResults(scan);

        // a burst of samples, then one more after 1.2 s: one detection that fills twelve 100 ms slots
        Config.sampleInterval = 100;
        // Even events carry z = 9.3 and odd ones z = 10.3. The 1.2 s real sleep after the fifth
        // event makes the sixth arrive that much later.
        for (int i = 0; i < 6; i++) {
            float z = i % 2 == 0 ? 9.3f : 10.3f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] { 0f, 0f, z }).setTimestamp(i).build());
            if (i == 4) {
                Thread.sleep(1200);
            }
        }
        waitFor(100);
        System.out.println("motion state: " + ixnoria.getMotionManager().getMotionState());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Scheduled alarms are only recorded by Robolectric. The loop delivers each alarm whose
        // intent targets the core service by hand, as start id 2.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(ALCoreService.class.getName())) {
                System.out.println("tick alarm fires: action " + intent.getIntExtra("action", 0));
                core.withIntent(intent).startCommand(0, 2);
            }
        }
        System.out.println("queued record: " + ixnoria.getDBHelper().getRecords(100).values());

        ixnoria.flush();
        // The 1 s wait gives the upload thread time to post; the records it uploads are deleted
        // locally, so the two printed counts show where the records went.
        waitFor(1000);
        System.out.println("flush: server holds " + server.records(ixnoria.getCredential().userId).length()
                + " records, " + ixnoria.getDBHelper().getRecords(100).size() + " left queued");

        ixnoria.getPlaceManager().getUserStays(1796083200L, 1796256000L, listener);
        answer("user stays");
        ixnoria.getPlaceManager().getPlaces(listener);
        answer("places");
        ixnoria.getPlaceManager().getUserStaysOfPlace(1, listener);
        answer("stays at place 1");
        ixnoria.getPlaceManager().getCandidates(101, listener);
        answer("candidates of stay 101");

        // Stopping is checked by what Robolectric recorded: the alarms still scheduled and the
        // next stop request. destroy then runs the service's own teardown.
        ixnoria.stopServices();
        waitFor(500);
        System.out.println("stopServices: alarms left " + shadowOf(alarms).getScheduledAlarms().size()
                + ", Android asked to stop " + shadowOf(app).getNextStoppedService().getComponent().getShortClassName());
        core.destroy();
        System.out.println("core service running: " + ixnoria.isServiceRunning());

        ixnoria.logout();
        System.out.println("logout: user id " + ixnoria.getCredential().userId);
        server.stop();
    }
}
