/*
 * Holds an error message as either a resource key or literal text, decided at construction; the
 * one-argument form treats its text as a key. Only literal text can be turned into a string, and
 * toString on a key message throws UnsupportedOperationException.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.value.ErrorMessage;

public class ErrorMessageImpl implements ErrorMessage
{
    private String errorKey, literalMessage;

    public ErrorMessageImpl(String errorKey)
    {
        this(errorKey, true);
    }

    public ErrorMessageImpl(String message, boolean isResource)
    {
        if (isResource)
            this.errorKey = message;
        else
            this.literalMessage = message;
    }

    public String toString()
    {
        if (literalMessage != null)
            return literalMessage;
        else
            throw new UnsupportedOperationException("Don't support error messages from resource lookup yet");
    }
}
