package com.callazo.green.addonsupport.access.schedule;

/**
 * Finds and edits schedules.
 */
public interface ScheduleManager {
}
