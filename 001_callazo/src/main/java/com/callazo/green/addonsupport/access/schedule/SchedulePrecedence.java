package com.callazo.green.addonsupport.access.schedule;

/**
 * The precedence of a schedule.
 */
public interface SchedulePrecedence {
}
