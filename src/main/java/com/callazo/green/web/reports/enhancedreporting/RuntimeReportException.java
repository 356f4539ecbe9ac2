package com.callazo.green.web.reports.enhancedreporting;

import com.callazo.green.common.CJRuntimeException;

/**
 * An unchecked exception could do almost anything in the reporting system
 * - a narrowly focused implementation may use extensions of this class
 */
public class RuntimeReportException extends CJRuntimeException
{
    /**
     * Use this constructor when there is no underlying exception to chain.
     */
    public RuntimeReportException(String msg){
        super(msg);
    }

    /**
     * Keeps the triggering exception as the cause so its stack trace is reported with this one.
     */
    public RuntimeReportException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
