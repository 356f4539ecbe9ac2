/*
 * Checked CJException raised when a data entry cannot be found, carrying a message and an optional
 * cause.
 */
package com.callazo.green.web.data;

import com.callazo.green.common.CJException;

public class DataEntryNotFoundException extends CJException
{
    public DataEntryNotFoundException(String msg)
    {
        super(msg);
    }

    public DataEntryNotFoundException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

}
