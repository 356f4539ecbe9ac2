/*
 * Checked exception for alarm manager failures, so callers of insertAlarm must catch or declare
 * it.
 */
package com.callazo.green.addonsupport.alarmmanager;

/**
 * Exception signaling an alarm manager problem.
 */
public class AlarmSystemException extends Exception{
    public AlarmSystemException(String message) {
        super(message);
    }

    public AlarmSystemException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Throwable derives the message from the cause's toString when no message is given.
     */
    public AlarmSystemException(Throwable cause) {
        super(cause);
    }
}
