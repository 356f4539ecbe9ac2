package com.callazo.green.restfoundation.logging;

/**
 * Logging contract with a level that can be raised temporarily and later falls back to the
 * default.
 */
public interface Logger {

    /**
     * Levels are ordered from least to most output; the show methods compare against this order.
     */
    public enum LogLevel {OFF, ERRORS, GENERAL, DETAIL, VERBOSE}

    public static LogLevel DEFAULT_LEVEL = LogLevel.ERRORS;

    /**
     * Resets log level to given value.
     * This resets log level with a set duration (1h)
     */
    void setLevel(LogLevel newLogLevel);

    /**
     * Sets the level and schedules a return to the default after the given number of hours.
     */
    void setLevel(LogLevel newLogLevel, int durationInHours);

    /**
     * Resets log level back to default value
     */
    void setDefaultLevel();

    /**
     * @return the current log level
     */
    LogLevel getLevel();

    /**
     * @return true if general logging messages should be displayed, ie intended for display without causing unreadable amounts of logging
     */
    boolean showGeneral();

    /**
     * @return true if error logging messages should be displayed, broader than general logging.
     */
    boolean showErrors();

    /**
     * @return true if detailed logging messages should be displayed, broader than error logging
     */
    boolean showDetail();

    /**
     * @return true if verbose logging messages should be displayed, broader than detailed logging
     */
    boolean showVerbose();

    /**
     * Writes an error message to the logger.
     */
    void logError(String logHeader, String messageTitle, Throwable t);

    /**
     * Same as the three-argument form without a log header.
     */
    void logError(String messageTitle, Throwable t);

    /**
     * Error message without a header or throwable.
     */
    void logError(String messageTitle);

    /**
     * Writes an info message to the logger.
     */
    public void logInfo(String logHeader, String messageTitle, Throwable t);

    public void logInfo(String messageTitle, Throwable t);

    public void logInfo(String messageTitle);

    /**
     * Writes an verbose message to the logger.
     * This may be a very large message for verbose messages
     */
    public void logVerbose(String logHeader, String messageTitle, Throwable t);

    public void logVerbose(String messageTitle, Throwable t);

    public void logVerbose(String messageTitle);

    /**
     * Restores the logger to its initial state.
     */
    public void reset();

}
