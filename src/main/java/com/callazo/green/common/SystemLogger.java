package com.callazo.green.common;

/**
 * Where code below the server (e.g. the database bridges) reports fatal errors, warnings and
 * critical messages of the system.
 */
public interface SystemLogger
{
    void logFatalError(String message);

    void logFatalError(String message, Throwable t);

    void logSystemWarning(String message);

    /**
     * ignoreDuplicate lets the caller say whether a repeat of the same message may be dropped.
     */
    void logCriticalMessage(int errorNumber, String message, String details, boolean ignoreDuplicate);
}
