/*
 * Long-running service that collects location fixes through separate GPS and network
 * LocationTracker listeners, both observed by UpdateNotifier, and switches tracking modes through
 * the numeric gpsState (10, 15, 20, 25, 30). setGpsState persists the state to preferences,
 * re-requests GPS updates for states 20 and 30, rewrites the StateFlags and calls toggleAlarm.
 * toggleAlarm alternates between an AlarmManager tick, which reaches this service as
 * onStartCommand action 2, and an in-process Timer posting PostTimerTask. onCreate takes the
 * pipeline and database from the shared Ixnoria instance and sets StateFlags.serviceRunning last.
 * onDestroy cancels the timers, removes both location listeners and clears that flag.
 */
package com.ixnoria.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.ixnoria.core.sensing.BatteryMonitor;
import com.ixnoria.core.sensing.CellTracker;
import com.ixnoria.util.log.LoggerFactory;

import java.util.Timer;

public class ALCoreService extends Service {
    /**
     * Starts at 10, so onCreate requests no GPS updates: it only requests them at 20 or above.
     */
    private int gpsState = 10;

    private float speed;
    private long lastUpdateTime;
    private long lastCheckTime;
    /**
     * Set to true by requestGpsUpdates, which also stamps gpsRequestTime.
     */
    public boolean gpsRequested;
    private long gpsRequestTime;

    private boolean enabled;
    private IBinder binder;

    protected VisitTracker visitTracker;
    private NotificationManager notificationManager;
    protected RecordPipeline recordPipeline;
    private DBHelper dbHelper;

    private SharedPreferences prefs;
    private boolean pending = false;

    /**
     * Static, so it outlives a single service instance; onDestroy shuts it down and clears it.
     */
    private static TextToSpeech tts;
    public Context appContext;
    private Location lastLocation;
    private boolean highPrecision;
    private Timer gpsTimer;
    BatteryMonitor batteryMonitor;

    private LocationTracker gpsListener;
    private LocationTracker networkListener;
    LocationManager locationManager;
    private Timer alarmTimer = null;

    TaskScheduler alarmTask;
    final Handler mainHandler = new Handler();
    /**
     * Both handlers are bound to the looper of the thread that constructs the service.
     */
    final Handler gpsHandler;

    long startTime = System.currentTimeMillis();
    long maxTime = Long.MIN_VALUE;
    long minTime = Long.MAX_VALUE;

    /**
     * Initialised at construction, so in state 10 the first switch to alarm mode waits a full
     * Config.idleInterval from that moment.
     */
    private long lastAlarmStart = System.currentTimeMillis();
    private long lastOffTime = System.currentTimeMillis();

    {
        gpsHandler = new Handler();
        lastUpdateTime = System.currentTimeMillis();
        gpsListener = null;
        networkListener = null;
        visitTracker = null;
        lastCheckTime = 0;

        gpsRequested = false;
        gpsRequestTime = 0;

        enabled = true;
        gpsTimer = null;
        // The same binder object is handed to every client in onBind.
        binder = new ServiceBinder(this);

        speed = -1;
        highPrecision = false;
    }

    public final int getGpsState() {
        return gpsState;
    }

    public final long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public final void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public final long getLastCheckTime() {
        return lastCheckTime;
    }

    public final void setLastCheckTime(long lastCheckTime) {
        this.lastCheckTime = lastCheckTime;
    }

    /**
     * Always clears enabled. Only in state 25, and only when the last GPS fix reports a nonzero
     * speed, does it also drop GPS updates and cancel the one-shot timer from startGpsTimer. A
     * null fix or zero speed leaves both running.
     */
    public final void stopSpeedWatch() {
        enabled = false;
        if (gpsState == 25) {

            Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (gpsTimer != null && loc != null && loc.getSpeed() > 0.000001) {
                removeGpsUpdates();
                gpsTimer.cancel();
                gpsTimer.purge();
                gpsTimer = null;
            }
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    protected final void setLastLocation(final Location newLocation) {
        lastLocation = newLocation;
    }

    public final DBHelper getDBHelper() {
        return dbHelper;
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void initAlarmTask() {
        alarmTask = new TaskScheduler(this);
    }

    private void cancelTimer() {
        if (alarmTimer != null) {
            alarmTimer.cancel();
            alarmTimer.purge();
            alarmTimer = null;
        }
    }

    /**
     * StateFlags.alarmActive records the active mode: true once the AlarmManager alarm is scheduled,
     * false once the in-process timer takes over. Each branch returns early when its mode is
     * already active, so repeated calls change nothing.
     */
    public final void toggleAlarm(boolean idle) {
        // Timer mode is chosen only for idle false while in state 10; idle true, or any other
        // state, goes to the alarm branch.
        if (!idle && gpsState == 10) {
            if (!StateFlags.alarmActive.get()) {
                return;
            }
            LoggerFactory.getLogger().log(1, "ALCoreService", "turn off alarm", 0);
            StateFlags.alarmActive.set(false);
            Ixnoria.getInstance().cancelAlarm();

            cancelTimer();
            // A fresh TaskScheduler is built on every switch, so the timer and later alarm ticks
            // drive a new instance.
            initAlarmTask();
            alarmTimer = new Timer();
            // First run after one tick interval, then repeating with fixed delay between runs.
            alarmTimer.schedule(new PostTimerTask(this), Config.tickIntervalMs, Config.tickIntervalMs);
        } else {
            if (StateFlags.alarmActive.get()) {
                return;
            }
            final long now = System.currentTimeMillis();

            // Gate for state 10 only: with an idleInterval of 600000, a call 300000 ms after the
            // last alarm start returns without change.
            if (now - lastAlarmStart < Config.idleInterval && gpsState == 10) {
                return;
            }
            LoggerFactory.getLogger().log(1, "ALCoreService", "turn on alarm", 0);
            StateFlags.alarmActive.set(true);
            initAlarmTask();
            Ixnoria.getInstance().scheduleAlarm();

            // Stops the in-process timer after the alarm is scheduled, so only one mechanism ticks
            // at a time.
            cancelTimer();
            lastAlarmStart = System.currentTimeMillis();
            // One-shot task after Config.idleReportDelay. This timer is not stored, so cancelTimer
            // does not stop it.
            Timer idleTimeReportTimer = new Timer();
            idleTimeReportTimer.schedule(new ReportTimerTask(this), Config.idleReportDelay);
        }
        cancelNotification();
    }

    public void onCreate() {
        // onCreate runs the setup steps in order: Ixnoria.init, listener registration, alarm task,
        // then persisting the state and finally raising serviceRunning.
        StateFlags.startState = -1;
        appContext = this.getApplication();
        // Creates the shared CellTracker with this service as context before any listener can use
        // it.
        CellTracker.getInstance(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The shared Ixnoria instance keeps this context, so the application context is passed
        // rather than the service.
        final Ixnoria ixnoria = Ixnoria.init(appContext);
        recordPipeline = ixnoria.getNetworkManager();
        dbHelper = ixnoria.getDBHelper();

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        gpsListener = new LocationTracker(this);
        networkListener = new LocationTracker(this);

        // add listener
        gpsListener.addObserver(UpdateNotifier.getInstance());
        networkListener.addObserver(UpdateNotifier.getInstance());

        final long interval = Config.gpsInterval;
        final int distance = Config.gpsDistance;

        // Config.gpsInterval is scaled by 1000 here before being passed as the period.
        long gpsPeriod = 1000L * interval;
        if(gpsState==20) {
            gpsPeriod = (long)(1.0 * gpsPeriod / 5.0);
        }

        // GPS updates are only requested in the tracking states
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && gpsState >= 20) {
            requestGpsUpdates(gpsPeriod, distance);
        }

        // Network updates are requested in every state and stay registered until onDestroy.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Config.networkInterval, distance, networkListener);

        initAlarmTask();

        visitTracker = new VisitTracker();
        batteryMonitor = new BatteryMonitor(this.appContext);

        // Writes the initial state, so a value stored by an earlier run is overwritten with 10.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("gps_state", gpsState);
        ed.commit();

        // Makes the service foreground with notification id 1; cancelNotification below cancels
        // that same id.
        displayNotification();
        StateFlags.reset();
        cancelNotification();
        // This flag is what Ixnoria.isServiceRunning reports; it is set last here and cleared in
        // onDestroy.
        StateFlags.serviceRunning.set(true);
    }

    public final void setGpsState(int state) {
        // A repeated call with the current state returns at once: nothing is persisted, flags keep
        // their values and GPS requests are untouched.
        if(gpsState == state)
            return;
        else {
            gpsState = state;
        }

        // persist this value in case the app dies
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("gps_state", gpsState);
        ed.commit();

        // GPS updates are always removed first. They are re-requested only in states 20 and 30
        // with GPS enabled, so states 10, 15 and 25 run without GPS until startGpsTimer in state
        // 25.
        removeGpsUpdates();

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && (gpsState == 20 || gpsState == 30)) {
            final long interval = Config.gpsInterval;
            final int distance = Config.gpsDistance;

            // In state 20 the period is one fifth, truncated: a gpsInterval of 300 gives 60.
            long gpsPeriod = interval;
            if(gpsState==20) {
                gpsPeriod = (long)(1.0 * gpsPeriod / 5.0);
            }
            requestGpsUpdates(gpsPeriod, distance);
        }

        final long now = System.currentTimeMillis();

        // All four flags are cleared before the branch below sets those belonging to the new
        // state; states not listed keep them all false.
        StateFlags.moving.set(false);
        StateFlags.stationary.set(false);
        StateFlags.alarmSet.set(false);
        StateFlags.wakeLock.set(false);

        if (state == 30 || state == 25) {
            StateFlags.batteryLow.set(true);
            StateFlags.alarmSet.set(true);
            StateFlags.wakeLock.set(true);
        } else if (state == 10) {
            if (lastLocation != null) {
                // Converts degrees to integer microdegrees, truncating toward zero: 37.4219999
                // becomes 37421999.
                int lat = (int) (lastLocation.getLatitude() * 1E6);
                int lon = (int) (lastLocation.getLongitude() * 1E6);
                visitTracker.pruneCells(lat, lon);
                CellTracker.getInstance(this).reset();
            }
            lastOffTime = System.currentTimeMillis();
            StateFlags.batteryLow.set(false);
            StateFlags.stationary.set(true);
            // With gpsState already 10, this selects timer mode.
            toggleAlarm(false);
        } else if (state == 15) {
            StateFlags.moving.set(true);
        } else if (state == 20) {
            // turn on high precision mode
            highPrecision = true;
            lastUpdateTime = now;
            // State 20 is not 10, so this reaches alarm mode without the idleInterval gate.
            toggleAlarm(true);
        }

        cancelNotification();
    }

    private void displayNotification() {
        prefs.getBoolean("PREF_NOTIFICATION", false);
        // The id 1 matches the id cancelled in cancelNotification.
        startForeground(1, new Notification());
    }

    public void onDestroy() {
        // stop listening for alarms
        cancelTimer();
        if (gpsTimer != null) {
            gpsTimer.cancel();
            gpsTimer = null;
        }
        // Assumes onCreate ran, since alarmTask is first built there.
        alarmTask.stop();

        removeGpsUpdates();

        if (networkListener != null) {
            locationManager.removeUpdates(networkListener);
        }

        CellTracker.getInstance(this);

        // cancel notification before destroy
        cancelNotification();
        StateFlags.serviceRunning.set(false);

        // Blocks the calling thread for 2 s before the speech engine is shut down; an interrupt
        // skips the shutdown and leaves tts set.
        try {
            Thread.sleep(2000);
            if (tts != null) {
                tts.shutdown();
                tts = null;
            }
        } catch (InterruptedException e) {
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            // 2 is the repeating tick from Ixnoria.scheduleAlarm; 3 and 4 come from
            // turnOnAlarmService and turnOffAlarmService. Any other value, including the default
            // 0, does nothing.
            final int action = intent.getIntExtra("action", 0);
            if (action == 2) {
                // The alarm tick takes over from any in-process timer before the task runs.
                cancelTimer();
                alarmTask.run();
            } else if(action == 3) {
                toggleAlarm(true);
            } else if(action == 4) {
                toggleAlarm(false);
            }
        }
        // wake again if we were killed by Android for low memory
        return START_STICKY;
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    public final LocationManager getLocationManager() {
        return locationManager;
    }

    private void requestGpsUpdates(final long period, final int distance) {
        // Registering the same listener again replaces its earlier GPS request rather than adding
        // a second one.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, period, distance, gpsListener);

        gpsRequested = true;
        gpsRequestTime = System.currentTimeMillis();

    }

    public final Location getLastNetworkLocation() {
        final Location lastNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (lastNetwork != null) {
            // Feeds the cached fix through the network listener as if it had just arrived; null is
            // returned unprocessed when there is no cached fix.
            networkListener.processLocation(lastNetwork, this, true);
        }
        return lastNetwork;
    }

    public final void startGpsTimer() {
        // Does nothing outside state 25, so no timer or GPS request is created in other states.
        if (gpsState == 25) {
            // Both values are one fifth of their settings, truncated: a gpsDistance of 12 gives a
            // distance of 2.
            long gpsPeriod = (long)(1.0f * Config.gpsInterval / 5.0f);
            int distance = (int)(1.0f * Config.gpsDistance / 5.0f);

            requestGpsUpdates(gpsPeriod, distance);

            this.gpsTimer = new Timer();
            // One-shot after Config.speedWatchTime. stopSpeedWatch cancels it.
            this.gpsTimer.schedule(new LocationTimerTask(this), Config.speedWatchTime);

        }
    }

    public final String getBestProvider() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // false lets the search also consider providers that are currently disabled.
        return locationManager.getBestProvider(criteria, false);
    }

    public final void removeGpsUpdates() {
        if (gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
        }
    }

    public final void setSpeed(float speed) {
        this.speed = speed;
    }

    public final float getSpeed() {
        return this.speed;
    }

    public final long getLastOffTime() {
        return lastOffTime;
    }

    public final long getLastSessionTime() {
        return startTime;
    }

    public final void clearHighPrecision() {
        highPrecision = false;
    }

    public final boolean isHighPrecision() {
        return highPrecision;
    }
}
