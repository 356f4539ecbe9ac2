/*
 * Checked exception for XSLT transformation failures.
 */
package com.callazo.salamander.common.transformer;

/**
 * Basic XSL Transformation Exception
 */
public class BasicTransformerException extends Exception
{
    /**
     * Private, so callers must always supply a message.
     */
    private BasicTransformerException()
    {
    }

    public BasicTransformerException(String message)
    {
        super(message);
    }
}
