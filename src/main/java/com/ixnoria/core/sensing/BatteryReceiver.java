/*
 * Turns battery-changed broadcasts into a percentage stored on its BatteryMonitor.
 */
package com.ixnoria.core.sensing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

final class BatteryReceiver extends BroadcastReceiver
{
  private BatteryMonitor monitor;

  public final void onReceive(Context context, Intent intent)
  {
    // Other actions are ignored and leave the monitor's level unchanged.
    if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
    {
      int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      // For example, level 45 with scale 50 gives 0.9, which is stored as 90.
      float fraction = (float) level / scale;
      this.monitor.level = Math.round(100.0F * fraction);
    }
  }

  BatteryReceiver(BatteryMonitor monitor)
  {
    this.monitor = monitor;
  }
}
