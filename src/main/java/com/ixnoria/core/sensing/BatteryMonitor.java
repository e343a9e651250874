/*
 * Reports the battery level and caches it in the public level field. BatteryReceiver overwrites
 * that field with a percentage on each battery-changed broadcast, and -1 marks an unknown level.
 */
package com.ixnoria.core.sensing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryMonitor
{
  private Context context;
  private BatteryReceiver receiver;
  private Intent batteryIntent;
  public int level = -1;
  private static final String TAG = BatteryMonitor.class.getSimpleName();

  /**
   * Calls readLevel only while level is negative; otherwise it returns the cached value.
   */
  public final int getLevel()
  {
    if (this.level < 0) {
      this.level = readLevel();
    }
    return this.level;
  }

  private int readLevel()
  {
    try
    {
      this.batteryIntent = this.context.registerReceiver(this.receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (this.batteryIntent == null) {
        return -1;
      }
      // This is the raw EXTRA_LEVEL value, not divided by EXTRA_SCALE, and 0 when the extra is
      // absent.
      return this.batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    }
    catch (Exception ex) {
      return -1;
    }
  }

  public BatteryMonitor(Context context)
  {
    this.context = context;
    this.receiver = new BatteryReceiver(this);
    this.level = readLevel();
  }
}
