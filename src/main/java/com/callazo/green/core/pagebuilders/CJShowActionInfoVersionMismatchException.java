package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;

/**
 * An action set file was made for another version of its action than the one installed.
 */
public class CJShowActionInfoVersionMismatchException extends CJException
{
    /**
     * Either form may be thrown; only the second carries a message.
     */
    public CJShowActionInfoVersionMismatchException()
    {
        super();
    }

    public CJShowActionInfoVersionMismatchException(String message)
    {
        super(message);
    }
}
