package com.callazo.green.common;

/**
 * Exception of CCN communication and CCN device handling. It may carry an error number (the
 * 9000 range is CCN's) and the arguments of its text.
 */
public class CcnException extends CJException
{
    public CcnException(String message)
    {
        super(message);
    }

    public CcnException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Same as (errorNumber, message); only the order of the arguments differs.
     */
    public CcnException(String message, int errorNumber)
    {
        super(errorNumber, message);
    }

    public CcnException(int errorNumber)
    {
        super(errorNumber);
    }

    public CcnException(int errorNumber, String message)
    {
        super(errorNumber, message);
    }

    public CcnException(int errorNumber, String message, Throwable cause)
    {
        super(errorNumber, message, cause);
    }

    /**
     * The args fill the placeholders of the error's text.
     */
    public CcnException(int errorNumber, String message, Throwable cause, Object[] args)
    {
        super(errorNumber, message, cause, args);
    }
}
