/*
 * Drives the SDK object through its whole lifetime: init, saving and restoring the account,
 * starting and stopping the services, the watchdog service, the boot receiver, logout and
 * teardown. The checks go through Robolectric's shadows: scheduled alarms, started and stopped
 * services, plus the default shared preferences. Starting and stopping run off the calling thread,
 * so the tests poll with TestSupport.await before asserting. setUp resets the process so that
 * every test begins with no SDK instance.
 */
package com.ixnoria.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnoria.TestSupport;
import com.ixnoria.core.model.Event;
import com.ixnoria.core.model.EventType;
import com.ixnoria.user.content.data.MotionState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** Start, saved account, starting and stopping the services, watchdog, boot and logout. */
@RunWith(RobolectricTestRunner.class)
public class SdkLifecycleTest {
    private Application app;
    private SharedPreferences prefs;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcess();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Resolves the class an alarm will start from the component of the intent saved in its
     * PendingIntent.
     */
    private Class<?> targetOf(ShadowAlarmManager.ScheduledAlarm alarm) throws ClassNotFoundException {
        return Class.forName(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void initOpensTheDatabaseStartsThePipelineAndWiresTheManagers() throws Exception {
        Ixnoria ixnoria = Ixnoria.init(app);
        assertSame(ixnoria, Ixnoria.getInstance());
        // A second init hands back the same instance rather than building a new one.
        assertSame(ixnoria, Ixnoria.init(app));
        assertEquals(3, ixnoria.version());
        assertTrue(ixnoria.getDBHelper().getWritableDatabase().isOpen());
        // The network manager's worker thread is read by reflection and must already be running
        // after init.
        assertTrue(((Thread) TestSupport.get(ixnoria.getNetworkManager(), "thread")).isAlive());
        assertNotNull(ixnoria.getPlaceManager());
        assertNotNull(ixnoria.getDevice());
        assertSame(SessionState.getInstance(), ixnoria.getCredential());

        // A motion event carrying the value 4 goes through the notifier and sets the motion
        // manager's state.
        UpdateNotifier.getInstance().update(null, new Event(EventType.MOTION, Integer.valueOf(4)));
        assertEquals(MotionState.BIGMOVEMENT, ixnoria.getMotionManager().getMotionState());
        assertTrue(((List) TestSupport.get(UpdateNotifier.getInstance(), "observers")).contains(ixnoria.getPlaceManager()));
    }

    @Test
    public void savedAccountIsRestoredByTheNextInit() throws Exception {
        Ixnoria.init(app).getProfileManager().saveAccount("uid-9", "rover", "secret-token", 321, 1700000000L);
        // The token is stored in a form other than the plain value, but it is never stored empty.
        assertNotEquals("secret-token", prefs.getString("token", ""));
        assertFalse(prefs.getString("token", "").isEmpty());

        // a new process: no instance and an empty session
        TestSupport.setStatic(Ixnoria.class, "instance", null);
        // Together with nulling the static instance, this makes the next init read everything back
        // from preferences.
        SessionState.getInstance().reset();
        Ixnoria.init(app);
        SessionState session = SessionState.getInstance();
        assertEquals(321, session.userId);
        assertEquals("rover", session.userName);
        assertEquals("secret-token", session.token);
        assertEquals(1700000000L, Ixnoria.getInstance().getProfileManager().getRegisterTime());
        assertEquals("uid-9", Ixnoria.getInstance().getProfileManager().getUid());

        // Each setter persists right away, so reloading after a session reset picks up the new
        // values.
        Ixnoria.getInstance().getProfileManager().setToken("fresh");
        Ixnoria.getInstance().getProfileManager().setUsername("renamed");
        Ixnoria.getInstance().getProfileManager().setUID("uid-10");
        assertEquals("uid-10", prefs.getString("uid", null));
        SessionState.getInstance().reset();
        Ixnoria.getInstance().getProfileManager().loadAccount();
        assertEquals("fresh", session.token);
        assertEquals("renamed", session.userName);
    }

    /**
     * Sets both flags to the opposite of what startServices should leave, so the test can see that
     * it changes them. It then waits until both alarms exist.
     */
    private Ixnoria startRegistered() throws Exception {
        Ixnoria ixnoria = TestSupport.signedIn(app);
        prefs.edit().putBoolean("PREF_MANUAL_STOPPED", true).putBoolean("PREF_AUTO_REBOOT_ON", false).commit();
        ixnoria.startServices();
        TestSupport.await(() -> shadowOf(alarms).getScheduledAlarms().size() == 2);
        return ixnoria;
    }

    @Test
    public void startServicesStartsTheCoreServiceAndSchedulesBothAlarms() throws Exception {
        startRegistered();
        assertEquals(ALCoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("PREF_MANUAL_STOPPED", true));
        assertTrue(prefs.getBoolean("PREF_AUTO_REBOOT_ON", false));
        boolean watchdog = false;
        boolean tick = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // The watchdog alarm targets ALMasterService every fifteen minutes. The tick alarm
            // targets ALCoreService with action 2 at the configured tick interval.
            watchdog |= targetOf(alarm) == ALMasterService.class && alarm.interval == AlarmManager.INTERVAL_FIFTEEN_MINUTES;
            tick |= targetOf(alarm) == ALCoreService.class && alarm.interval == Config.tickIntervalMs
                    && shadowOf(alarm.operation).getSavedIntent().getIntExtra("action", 0) == 2;
        }
        assertTrue(watchdog && tick);
        // The tick task's interval follows the same configuration value.
        assertEquals(Config.tickIntervalMs, TickTask.tickInterval);
    }

    @Test
    public void startServicesBeforeRegisteringSchedulesNoTick() throws Exception {
        Ixnoria.init(app).startServices();
        // Without a signed-in user only the watchdog alarm is set.
        TestSupport.await(() -> shadowOf(alarms).getScheduledAlarms().size() == 1);
        assertEquals(ALMasterService.class, targetOf(shadowOf(alarms).getNextScheduledAlarm()));
    }

    @Test
    public void stopServicesCancelsAlarmsAndStopsBothServices() throws Exception {
        Ixnoria ixnoria = startRegistered();
        ixnoria.stopServices();
        // Stopping runs asynchronously; the manual-stop flag is the last visible effect waited
        // for.
        TestSupport.await(() -> prefs.getBoolean("PREF_MANUAL_STOPPED", false));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // The core service is stopped first, then the watchdog service.
        assertEquals(ALCoreService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ALMasterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("PREF_AUTO_REBOOT_ON", true));
    }

    @Test
    public void watchdogRestartsTheCoreServiceOnlyWhenRegisteredAndNotStopped() throws Exception {
        TestSupport.signedIn(app);
        prefs.edit().putBoolean("PREF_MANUAL_STOPPED", true).commit();
        // With the manual stop set, the watchdog starts nothing.
        Robolectric.buildService(ALMasterService.class).create().startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putBoolean("PREF_MANUAL_STOPPED", false).commit();
        Robolectric.buildService(ALMasterService.class).create().startCommand(0, 2);
        assertEquals(ALCoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Restarting from the watchdog leaves the manual-stop flag false.
        assertFalse("a restart is no manual start", prefs.getBoolean("PREF_MANUAL_STOPPED", true));
    }

    @Test
    public void bootStartsTheSdkOnlyWithAutoStartOn() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        prefs.edit().putBoolean("PREF_AUTO_REBOOT_ON", false).commit();
        // With auto-start off, the boot broadcast does not even create the SDK.
        new ALBroadcastReceiver().onReceive(app, boot);
        assertNull(Ixnoria.getInstance());

        prefs.edit().putBoolean("PREF_AUTO_REBOOT_ON", true).commit();
        new ALBroadcastReceiver().onReceive(app, boot);
        assertNotNull(Ixnoria.getInstance());
        // The core service is started asynchronously after boot, so the test waits for it.
        TestSupport.await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(ALCoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void logoutForgetsTheAccountAndEmptiesTheStoresAndTeardownDropsTheInstance() throws Exception {
        Ixnoria ixnoria = TestSupport.signedIn(app);
        // One queued record and one sample, so the test can show that logout empties both stores.
        ixnoria.getDBHelper().addRecord(new JSONObject().put("type", "tick").toString());
        com.ixnoria.core.model.BaseRecord sample = new com.ixnoria.core.model.BaseRecord();
        sample.timeS = (int) (System.currentTimeMillis() / 1000);
        ixnoria.getDBHelper().insertSample(sample, true);

        ixnoria.logout();
        assertFalse(prefs.contains("uid"));
        assertFalse(prefs.contains("token"));
        assertFalse(prefs.contains("userid"));
        assertFalse(prefs.getBoolean("PREF_AUTO_REBOOT_ON", true));
        assertEquals(-1, SessionState.getInstance().userId);
        assertEquals(0, ixnoria.getDBHelper().getRecords(10).size());
        assertEquals(0, ixnoria.getDBHelper().getRecentRecords(60, false).size());
        // Logout keeps the instance alive; only teardown clears it.
        assertSame(ixnoria, Ixnoria.getInstance());

        ixnoria.teardown();
        assertNull(Ixnoria.getInstance());
    }
}
