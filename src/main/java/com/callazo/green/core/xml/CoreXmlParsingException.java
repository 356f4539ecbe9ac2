package com.callazo.green.core.xml;

import com.callazo.green.common.CJException;

/**
 * An XML document could not be parsed or holds values that cannot be applied.
 */
public class CoreXmlParsingException extends CJException
{
    /**
     * Message only; use the two-argument form to keep the underlying failure as the cause.
     */
    public CoreXmlParsingException(String message)
    {
        super(message);
    }

    public CoreXmlParsingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
