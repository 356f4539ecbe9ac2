/*
 * Exposes whether the temperature setpoint, schedule and fan are adjustable, the locations that
 * hold them, the fan states map and getRnetValues.
 */
package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.Location;

import java.util.Map;

public interface ZoneApplication extends Aspect
{
    boolean isTempAdjustable();
    Location getTempSetpoint();

    boolean isScheduleAdjustable();
    Location getSchedule();

    boolean isFanAdjustable();
    Map<String, String> getFanStates();
    Location getFanSetpoint();

    Map<String, Location> getRnetValues();
}
