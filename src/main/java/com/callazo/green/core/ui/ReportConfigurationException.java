package com.callazo.green.core.ui;

import com.callazo.green.common.CJException;

/**
 * A report definition file could not be found, read, parsed or written. The message is a text key (e.g. "Error_parsing_report_xml").
 */
public class ReportConfigurationException extends CJException
{
    /**
     * The message should be a text key, not display text.
     */
    public ReportConfigurationException(String message)
    {
        super(message);
    }

    public ReportConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
