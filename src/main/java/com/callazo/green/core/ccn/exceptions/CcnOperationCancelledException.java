/*
 * Signals a cancelled CCN operation and passes only a text message to CcnException.
 */
package com.callazo.green.core.ccn.exceptions;

import com.callazo.green.common.CcnException;

public class CcnOperationCancelledException extends CcnException
{
    public CcnOperationCancelledException(String msg)
    {
        super(msg);
    }
}
