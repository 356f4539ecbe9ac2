package com.callazo.green.common;

/**
 * Logs numbered errors and information in the name of an operator's session, optionally telling
 * the operator too.
 */
public interface OperatorSessionLogger
{
    /**
     * Three levels, each with and without extra arguments. With notifyUser the operator is told as
     * well as the entry being logged.
     */
    void logCriticalError(int errorNumber, String detailText, boolean notifyUser);

    void logCriticalError(int errorNumber, String detailText, boolean notifyUser, Object[] args);

    void logError(int errorNumber, String detailText, boolean notifyUser);

    void logError(int errorNumber, String detailText, boolean notifyUser, Object[] args);

    void logInfo(int errorNumber, String detailText, boolean notifyUser);

    void logInfo(int errorNumber, String detailText, boolean notifyUser, Object[] args);
}
