package com.callazo.green.common;

/**
 * Where code that cannot reach the server's error manager directly (e.g. the database bridges)
 * sends its numbered errors and messages.
 */
public interface ErrorManagerLogger
{
    /**
     * With isInfo the message counts as information; ErrorNumber then reads a missing text as
     * "Information #n".
     */
    void logError(int severity, int errorNumber, String detailText, boolean notifyUser, boolean isInfo);

    /**
     * The args fill the {0}, {1}... places of the number's text.
     */
    void logError(int severity, int errorNumber, String detailText, boolean notifyUser, boolean isInfo, Object[] args);

    /** Logs ready-made texts, without looking up an error number. */
    void logErrorWithTheseMessages(int severity, String message, String detailText);

    void logCritError(int errorNumber, String detailText);

    void logCritError(int errorNumber, String detailText, Object[] args);

    void logNormError(int errorNumber, String detailText);

    void logNormError(int errorNumber, String detailText, Object[] args);

    /** Logs an error met while the server starts; it may be only information. */
    void logStartError(int errorNumber, String detailText, Object[] args, boolean infoOnly);

    void logInformation(int errorNumber, String detailText);

    void logInformation(int errorNumber, String detailText, Object[] args);
}
