package com.callazo.green.core.integritycheck;

import com.callazo.green.common.CJException;

/**
 * Raised when the user cancels an integrity check question.
 */
public class OperationCanceledException extends CJException
{
    public OperationCanceledException(final String msg)
    {
        // A CJException, so callers that handle CJException also catch a cancel.
        super(msg);
    }
}
