package com.callazo.green.web.reports.enhancedreporting;

/**
 * A report was started without any location to report on. Generally an error, but for a protocol
 * mapping report it just means there are no results; the caller decides. Carries the error number
 * of the message to show the user.
 */
public class MissingReportLocationsException extends RuntimeReportException
{
    private final int errorNumber;

    /**
     * There is no cause and no default number, so every instance must state the error number of
     * its user message.
     */
    public MissingReportLocationsException(String msg, int errorNumber)
    {
        super(msg);
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber()
    {
        return errorNumber;
    }
}
