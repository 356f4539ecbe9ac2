package com.callazo.green.commbase.api;

/**
 * Receiver for log output covering errors, info, fatal errors, protocol debug errors and faults.
 */
public interface ILogConsumer
{
    /**
     * Writes an error message to the log.
     * @param msgNo the message number
     * @param msg the message
     */
    public void logError(int msgNo, String msg);

    /**
     * Writes an informational message to the log.
     * @param msgNo the message number
     * @param msg the message
     */
    public void logInfo(int msgNo, String msg);

    /**
     * Writes a fatal error to the fatal error log.
     * @param msg the message
     */
    public void fatalError(String msg);

    public void writeBACnetDebugError(String msg, Throwable t);

    public void writeCMnetDebugError(String msg, Throwable t);

    public void writeCcnDebugError(String msg, Throwable t);

    /**
     * Closes any files the consumer holds open for logging.
     */
    public void closeFiles();

    /**
     * The log fault means there should be a definitive cause of the error that is identifiable in the system.
     *
     * @param error the error description
     * @param t the cause, if any
     */
    void logFault(String error, Throwable t);
}
