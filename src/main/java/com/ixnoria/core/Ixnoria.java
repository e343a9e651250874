package com.ixnoria.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixnoria.net.HttpClient;
import com.ixnoria.net.NetworkClient;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.content.ALDeviceInfo;
import com.ixnoria.user.content.ALMotionManager;
import com.ixnoria.user.content.ALPlaceManager;
import com.ixnoria.user.content.ALProfileManager;
import com.ixnoria.util.SystemUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;

/**
 * Entry point of the SDK. It holds the database, the record pipeline, the
 * session credential and the managers
 * ({@link ALProfileManager}, {@link ALDeviceInfo}, {@link ALPlaceManager} and
 * {@link ALMotionManager}), starts and stops the background services, and
 * registers or authenticates the application with
 * {@link Ixnoria#register(int, String, ALEventListener)} and
 * {@link Ixnoria#authenticate(String, int, String, ALEventListener)}.
 */
public class Ixnoria {
    private static final String TAG = Ixnoria.class.getSimpleName();

    /**
     * Written by init and teardown; volatile so other threads see the null that teardown stores.
     */
    private static volatile Ixnoria instance = null;

    protected SessionState credential;
    private DBHelper dbHelper;
    private RecordPipeline recordPipeline;
    private NetworkClient asyncRunner;

    protected ALProfileManager profileManager;
    protected ALPlaceManager placeManager;
    protected ALMotionManager motionManager;
    protected ALDeviceInfo deviceInfo;

    Context context;
    private PendingIntent rebootIntent;
    private PendingIntent alarmIntent;
    
    /**
     * Returns the shared Ixnoria instance, creating it on the first call.
     *
     * @param context context used by the SDK
     * @return the shared {@link Ixnoria} instance
     */
    public static synchronized Ixnoria init(Context context) {
        // Only the first context is kept; later calls return the existing instance whatever
        // context they pass.
        if (instance == null) {
            instance = new Ixnoria(context);
        }
        return instance;
    }

    /**
     * Returns the shared Ixnoria instance, or null if {@link #init(Context)}
     * has not been called.
     *
     * @return the shared {@link Ixnoria} instance
     */
    public static synchronized Ixnoria getInstance() {
        // Returns null again after teardown until init is called.
        return instance;
    }

    // private constructor, create only from init()
    private Ixnoria(Context context) {
        this.context = context;

        // DB Init
        initializeDB(this.context);

        this.recordPipeline = new RecordPipeline(context, this.dbHelper);
        this.recordPipeline.start(context);

        // session credentials
        this.credential = SessionState.getInstance();
        this.profileManager = new ALProfileManager(context, credential);
        this.profileManager.loadAccount();
        // HttpClient holds the credential itself and reads its fields at each request, so later
        // changes to it apply to later requests.
        HttpClient client = new HttpClient(credential);
        this.asyncRunner = new NetworkClient(client);

        // Place and motion managers
        this.placeManager = new ALPlaceManager(credential, asyncRunner);
        this.motionManager = new ALMotionManager();

        this.deviceInfo = new ALDeviceInfo(this.context, credential, asyncRunner);

        // add place manager and motion manager to observers
        UpdateNotifier notifier = UpdateNotifier.getInstance();
        // Each new instance adds its own managers, so after teardown and init the notifier
        // receives another pair.
        notifier.addObserver(this.placeManager);
        notifier.addObserver(this.motionManager);
    }

    /**
     * Get context of the application
     * @return {@link Context Application Context}
     */
    public Context getAppContext() {
        return this.context;
    }

    public void startServices() {
        // Work runs on a new thread, so this returns before the services start.
        new StartupThread(this).start();
    }

    public void stopServices() {
        new ShutdownThread(this).start();
    }

    public void turnOnAlarmService() {
        sendCoreAction(3);
    }

    public void turnOffAlarmService(){
        sendCoreAction(4);
    }

    private void initializeDB(Context context) {
        this.dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        this.dbHelper.setDatabase(db);

        Log.i(TAG, "####initializeDB ");
    }

    protected final void scheduleAutoReboot(Context context) {
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
        boolean autoRebootEnabled = prefs.getBoolean("PREF_AUTO_REBOOT_ON", true);
        if (autoRebootEnabled) {
            // First run one minute from now, then about every fifteen minutes.
            // ELAPSED_REALTIME_WAKEUP wakes the device and ignores wall-clock changes. From API 19
            // repeating alarms are inexact.
            final long alarmTime = SystemClock.elapsedRealtime() + 60000L;
            final Intent intent = new Intent(context,ALMasterService.class);
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this intent, so the
            // stored one is what stopMasterService cancels.
            rebootIntent = PendingIntent.getService(context,0,intent,PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(rebootIntent);//cancel previous one
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, AlarmManager.INTERVAL_FIFTEEN_MINUTES, rebootIntent);
        }
    }

    protected final void stopMasterService(){
        // rebootIntent is set only by scheduleAutoReboot on this instance; when it is null no
        // alarm is cancelled here.
        if(rebootIntent != null){
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(rebootIntent);//cancel previous one
        }
        context.stopService(new Intent(context, ALMasterService.class));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Makes ALMasterService and scheduleAlarm do nothing until startCoreService(true) clears
        // the flag.
        prefs.edit().putBoolean("PREF_MANUAL_STOPPED", true).commit();
    }

    protected final void scheduleAlarm() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long registerTime = prefs.getLong("register_time", 0);
        final boolean manualStopped = prefs.getBoolean("PREF_MANUAL_STOPPED", false);
        // Ticks are scheduled only after registration and while not manually stopped.
        if(registerTime > 0 && !manualStopped){
            long alarmTime = Config.tickIntervalMs;
            cancelAlarm();
            // Config.cellInterval is lowered to the tick interval, never raised: a 30000 tick caps
            // a 60000 cell interval at 30000.
            if (alarmTime < Config.cellInterval) {
                Config.cellInterval = (int) alarmTime;
            }
            TickTask.setTickInterval(alarmTime);
            final long firstTickTime = SystemClock.elapsedRealtime() + alarmTime;
            final Intent intent = new Intent(context, ALCoreService.class);
            intent.putExtra("action", 2);//tick for getting GPS/CELL location periodically
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its
            // extras on every schedule.
            alarmIntent = PendingIntent.getService(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // The first tick comes one interval from now, not immediately.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTickTime, alarmTime, alarmIntent);
        }
    }

    protected final void cancelAlarm(){
        if(alarmIntent != null){
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);//cancel previous one
        }
    }

    protected final void startCoreService(boolean isManual){
        context.startService(new Intent(context, ALCoreService.class));
        // Only a manual start clears the manual-stop flag and turns auto start back on; restarts
        // from ALMasterService leave both unchanged.
        if(isManual){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putBoolean("PREF_MANUAL_STOPPED", false).commit();
            prefs.edit().putBoolean("PREF_AUTO_REBOOT_ON", true).commit();
        }
    }

    private void sendCoreAction(int event){
        final Intent intent = new Intent(context, ALCoreService.class);
        intent.putExtra("action", event);
        // Delivered to ALCoreService.onStartCommand, starting the service first if it is not
        // running.
        context.startService(intent);
    }

    protected final void stopCoreService(){
        context.stopService(new Intent(context, ALCoreService.class));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With auto start off, the boot receiver and scheduleAutoReboot do nothing until a manual
        // start.
        prefs.edit().putBoolean("PREF_AUTO_REBOOT_ON", false).commit();
    }

    /**
     * Access to the database helper held by the Ixnoria object
     * @return the {@link DBHelper} instance
     */
    public DBHelper getDBHelper() {
        return this.dbHelper;
    }

    /**
    * Access Profile managers
    *
    * @return {@link ALProfileManager Profile Manager}
    */
    public ALProfileManager getProfileManager() {
        return this.profileManager;
    }

    /**
     * Access Place managers
     *
     * @return {@link ALPlaceManager Place Manager}
     */
    public ALPlaceManager getPlaceManager() {
        return this.placeManager;
    }

    /**
     * Access Motion managers
     *
     * @return {@link ALMotionManager Motion Manager}
     */
    public ALMotionManager getMotionManager() {
        return this.motionManager;
    }

    /**
     * Access the record pipeline
     *
     * @return {@link RecordPipeline RecordPipeline}
     */
    public RecordPipeline getNetworkManager() {
        return this.recordPipeline;
    }

    /**
     * Credential of the current logged in user
     *
     * @return {@link SessionState SessionState}
     */
    public SessionState getCredential() {
        return this.credential;
    }

    /**
     * Access Device managers
     *
     * @return {@link ALDeviceInfo ALDeviceInfo}
     */
    public ALDeviceInfo getDevice() {
        return deviceInfo;
    }

    /**
     * Access the runner for asynchronous API requests
     *
     * @return {@link NetworkClient NetworkClient}
     */
    public NetworkClient getAsynNetworkRunner() {
        return this.asyncRunner;
    }

    /**
     * Returns whether the core service is running
     */
    public boolean isServiceRunning() {
        // Reflects the flag set in ALCoreService.onCreate and cleared in onDestroy, not the
        // system's list of running services.
        return StateFlags.serviceRunning.get();
    }


    /**
     * Logs out and drops the shared instance.
     */
    public void teardown() {
        this.logout();
        // The next init builds a new instance.
        instance = null;
    }

    /**
     * Force the Ixnoria class to upload queued records
     */
    public void flush() {
        if (recordPipeline != null) {
            recordPipeline.signalPost();
        }
    }

    /**
    * Get version of the SDK
    * @return {@link Integer Integer version}
    */
    public int version() {
        return 3;
    }

    /**
     * Register an application. The request is signed with the application id,
     * the secret and the current time, and sent asynchronously.
     * @param appKey application id
     * @param secret application secret
     * @param listener {@link ALEventListener EventListener}
     */
    public void register(int appKey, String secret, ALEventListener listener) {
        // Throws on the caller's thread before any request starts. appKey itself is not checked.
        if (secret == null || secret.trim().length() == 0)
            throw new InvalidParameterException("apiKey can not be empty");
        if (listener == null)
            throw new InvalidParameterException("ALEventListener can not be empty");

        // The same timestamp is signed and sent as the salt parameter.
        final String ts = String.valueOf(System.currentTimeMillis());
        try {
            String sig = SystemUtil.sha1Concat(String.valueOf(appKey), secret, ts);
            final Bundle parameters = new Bundle();
            parameters.putString("appId", String.valueOf(appKey));
            parameters.putString("sig", sig);
            parameters.putString("salt", String.valueOf(ts));
            asyncRunner.execute("/user/register/", parameters, "POST", new RegistrationHandler(this, listener));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Authenticate a user of an application. The request is signed with the
     * application id, the secret and the current time, and sent asynchronously.
     * @param uid unique id of the user of the application
     * @param appKey application id
     * @param secret application secret
     * @param listener {@link ALEventListener EventListener}
     */
    public void authenticate(String uid, int appKey, String secret, ALEventListener listener) {
        // Same checks as register plus a non-blank uid, all thrown before any request.
        if (uid == null || uid.trim().length() == 0)
            throw new InvalidParameterException("UID can not be empty");
        if (secret == null || secret.trim().length() == 0)
            throw new InvalidParameterException("apiKey can not be empty");
        if (listener == null)
            throw new InvalidParameterException("ALEventListener can not be empty");

        final String ts = String.valueOf(System.currentTimeMillis());
        try {
            String sig = SystemUtil.sha1Concat(String.valueOf(appKey), secret, ts);
            final Bundle parameters = new Bundle();
            parameters.putString("uid", uid);
            parameters.putString("appId", String.valueOf(appKey));
            parameters.putString("sig", sig);
            parameters.putString("salt", String.valueOf(ts));
            asyncRunner.execute("/user/authenticate/", parameters, "POST", new AuthenticateHandler(this, listener));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void logout() {
        // Exceptions are ignored. A failure in resetAccount skips clearing the database.
        try {
            profileManager.resetAccount();
            if (this.dbHelper != null) {
                this.dbHelper.deleteAll();
                this.dbHelper.clearRecords();
            }
        } catch (Exception e) {
        }
    }
}
