/*
 * Starts the SDK's background services after the device finishes booting, unless the stored
 * auto-reboot preference is off.
 */
package com.ixnoria.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class ALBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        Log.i("####Cobra", "###onReceive...broadcast");

        if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to true, so services start on boot even before the preference is written;
            // Ixnoria.stopCoreService writes false here.
            boolean autoRebootEnabled = pref.getBoolean("PREF_AUTO_REBOOT_ON", true);
            Log.i("####Cobra", "######autoBootEnabled=" + autoRebootEnabled);
            if (autoRebootEnabled) {
                // init creates the shared instance on first use; startServices does its work on a
                // separate StartupThread.
                Ixnoria ixnoria = Ixnoria.init(context);
                ixnoria.startServices();
            }
        }
    }
}
