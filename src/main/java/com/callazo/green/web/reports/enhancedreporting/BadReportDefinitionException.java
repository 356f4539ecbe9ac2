package com.callazo.green.web.reports.enhancedreporting;

/**
 * The report definition cannot be run as it stands (no locations, no where element, incomplete
 * date restriction, a query the engine refuses...). Carries the error number of the message to
 * show the user (0 when none was given).
 */
public class BadReportDefinitionException extends RuntimeReportException
{
    private final int errorNumber;

    public BadReportDefinitionException(String msg)
    {
        // No cause and error number 0, meaning no message number was given.
        this(msg, null, 0);
    }

    public BadReportDefinitionException(String msg, Throwable cause, int errorNumber)
    {
        super(msg, cause);
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber()
    {
        return errorNumber;
    }
}
