/*
 * Writes upgrade log lines to the file logger fetched once at construction. Any IOException from
 * fetching, writing, flushing or closing is rethrown as TrendReportingRuntimeException, which
 * carries only the original message. ERROR and PROGRESS are fixed label strings.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.common.FileLogger;

import java.io.IOException;

public class TrendUpgradeLogger
{
    public static final String ERROR = "Error:";
    public static final String PROGRESS = "Progress:";

    private final FileLogger updateLogger;

    public TrendUpgradeLogger() throws TrendReportingRuntimeException {

        updateLogger = createLogger();
    }

    private boolean hasLogger() { return updateLogger != null; }

    private FileLogger createLogger() throws TrendReportingRuntimeException {
        try {

            FileLogger logger = FileLogger.getLogger(FileLogger.TRENDUPGRADE);

            return logger;
        }
        catch (IOException e){
            throw new TrendReportingRuntimeException(e.getMessage());
        }
    }

    public void logMessage(String msg) throws TrendReportingRuntimeException {

        // When no logger is held, the message is dropped without any error.
        if (hasLogger())
            try  {
                updateLogger.println(msg);
            }
            catch (IOException e) {
                throw new TrendReportingRuntimeException(e.getMessage());
            }
    }
    public void close() throws TrendReportingRuntimeException {
        try {
            // The logger is flushed before closing so that buffered lines reach the file.
            updateLogger.flush();
        updateLogger.close();
    }
    catch (IOException e){
        throw new TrendReportingRuntimeException(e.getMessage());
        }
    }
}
