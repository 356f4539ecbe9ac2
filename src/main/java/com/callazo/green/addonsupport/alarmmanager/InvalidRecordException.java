/*
 * Checked exception with only a message, which callers must catch or declare.
 */
package com.callazo.green.addonsupport.alarmmanager;

public class InvalidRecordException extends Exception {
    public InvalidRecordException(String message) {
        super(message);
    }
}
