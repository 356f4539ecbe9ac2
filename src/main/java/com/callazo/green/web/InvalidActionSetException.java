/*
 * Exception type whose only state is the reason text passed to CJException.
 */
package com.callazo.green.web;

import com.callazo.green.common.CJException;

public class InvalidActionSetException extends CJException
{
    public InvalidActionSetException(String reason)
    {
        super(reason);
    }
}
