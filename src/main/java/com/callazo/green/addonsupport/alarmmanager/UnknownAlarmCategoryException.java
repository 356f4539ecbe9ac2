/*
 * Checked exception with a message and an optional underlying cause, which callers must catch or
 * declare.
 */
package com.callazo.green.addonsupport.alarmmanager;

public class UnknownAlarmCategoryException extends Exception {

    public UnknownAlarmCategoryException(String message) {
        super(message);
    }

    public UnknownAlarmCategoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
