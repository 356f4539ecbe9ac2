package com.callazo.green.addonsupport.access.schedule;

/**
 * Thrown when a schedule category is not of the requested value type.
 */
public class ScheduleTypeMismatchException extends Exception {
    /**
     * This is checked, so callers asking for a typed category must handle a mismatch.
     */
    public ScheduleTypeMismatchException(String message) {
        super(message);
    }
}
