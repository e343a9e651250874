package com.ixnoria.core.sensing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * readLevel yields the raw "level" extra, while BatteryReceiver stores a rounded 0-100 percentage.
 */
public class BatteryMonitor
{
  private Context context;
  private BatteryReceiver receiver;
  private Intent batteryIntent;
  public int level = -1;
  private static final String TAG = BatteryMonitor.class.getSimpleName();

  /**
   * A negative level means unknown, so it is read again.
   */
  public final int getLevel()
  {
    if (this.level < 0) {
      this.level = (int)readLevel();
    }
    return this.level;
  }

  private int readLevel()
  {
    int n;
    try
    {
      // The sticky BATTERY_CHANGED intent is returned at once, and the receiver stays registered
      // for later broadcasts.
      this.batteryIntent = this.context.registerReceiver(this.receiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
      if (this.batteryIntent == null) {
        n = -1;
        return n;
      }
      return this.batteryIntent.getIntExtra("level", 0);
    }
    catch (Exception ex) {
      // Any failure reports -1, the unknown marker.
      return -1;
    }
  }

  public BatteryMonitor(Context context)
  {
    this.context = context;
    this.receiver = new BatteryReceiver(this);
    this.level = ((int)readLevel());
  }
}
