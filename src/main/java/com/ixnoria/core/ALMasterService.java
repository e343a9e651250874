/*
 * Restarts the core service when it has stopped. Ixnoria.scheduleAutoReboot starts this service on
 * a repeating fifteen-minute alarm. Each start checks whether ALCoreService is among the running
 * services. If it is not, and the app has registered and was not stopped manually, the service is
 * started again through the shared Ixnoria instance.
 */
package com.ixnoria.core;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.ixnoria.util.log.LoggerFactory;

import java.util.List;

/**
 * Periodically started service that restarts the core service when it is not running.
 */
public class ALMasterService extends Service {
    private static final String TAG = ALMasterService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Returns whatever the base Service returns, so the restart policy is the platform
        // default.
        final int startNum = super.onStartCommand(intent, flags, startId);

        checkAndRestartService(this);

        return startNum;
    }

    private void checkAndRestartService(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean manualStopped = prefs.getBoolean("PREF_MANUAL_STOPPED", false);
        // A value of 0 means never registered; only a positive stored time lets the check proceed.
        final long registerTime = prefs.getLong("register_time", 0);

        LoggerFactory.getLogger().log(1, TAG, "####checkAndRestartService...manualStop=" + manualStopped + "|registerTime=" + registerTime,0);

        //only do check if the client/app has not manually stopped.
        if(!manualStopped && registerTime > 0){
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service the caller is allowed to see.
            List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

            boolean isIxnoriaLive = false;
            for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
                if (serviceInfo.service != null) {
                    // Matched by fully qualified class name as a string, so renaming or moving
                    // ALCoreService would make this check always miss and restart it on every run.
                    if ("com.ixnoria.core.ALCoreService".equals(serviceInfo.service.getClassName())) {
                        isIxnoriaLive = true;
                        break;
                    }
                }
            }
            LoggerFactory.getLogger().log(1, TAG, "####isAloharLive=" + isIxnoriaLive, 0);
            if(!isIxnoriaLive){
                Ixnoria ixnoria = Ixnoria.init(this.getApplication());
                // Passes false, so the manual-stop and auto-reboot preferences are left unchanged.
                ixnoria.startCoreService(false);
                LoggerFactory.getLogger().log(1, TAG, "###restart the ixnoria service" + false, 0);
            }
        }
    }
}
