package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.SystemRuntimeException;

/**
 * An exception thrown when an alarm action exceeds the allotted timeout.
 * see {@link Alarm#doAcknowledge doAcknowledge()}, {@link Alarm#doForceToNormal doForceToNormal()}
 */
public class AlarmActionTimeoutException extends SystemRuntimeException
{
    /**
     * Constructs a new timeout exception with the supplied message.
     *
     * @param message the error message
     */
    public AlarmActionTimeoutException(String message) {
        // Passes the message to SystemRuntimeException, so callers that catch that type also catch
        // timeouts.
        super(message);
    }

    /**
     * Constructs a new timeout exception with the supplied message
     * and originating exception.
     *
     * @param message the error message
     * @param cause the originating exception
     */
    public AlarmActionTimeoutException(String message, Throwable cause) {
        // Keeps the originating exception as the cause, so its stack trace stays reachable from
        // the timeout.
        super(message, cause);
    }
}
