/*
 * Keeps one timed event that hourly asks the discovery manager from DiscoveryFactory to clean up
 * its map of active device finders. start and reloadTime drop any pending run and schedule the
 * next one an hour later, and each run then schedules the next hour itself.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;

import java.util.Date;

public class CleanupDeviceFindersMap
{
  private static final CJTrace trace = new CJTrace(CleanupDeviceFindersMap.class);

  /*
   * Initial delay and subsequent delay will be same
   */
  private static int ONE_HOUR_IN_SECONDS = 1 * 60 * 60;

  private static TimedEvent event = new TimedEvent()
  {
    @Override
    public String getName()
    {
      return "Clean up the map of active DeviceFinder(s)";
    }

    @Override
    public void run()
    {
      if (trace.general)
        trace.info("Cleaning up active DeviceFinders... current time is: " + new Date(System.currentTimeMillis()));
      DiscoveryManager bacnetDiscovery = DiscoveryFactory.instance().getDiscoveryManager();
      bacnetDiscovery.cleanUpActiveFindersMap();

      // Scheduled only after the cleanup call returns, so the cycle continues from the end of each
      // run.
      reschedule(ONE_HOUR_IN_SECONDS);
    }
  };

  public static void start()
  {
    reloadTime();
  }

  public static void reloadTime()
  {
    event.unschedule();

    event.schedule(ONE_HOUR_IN_SECONDS);
  }

}
