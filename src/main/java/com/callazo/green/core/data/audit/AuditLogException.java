package com.callazo.green.core.data.audit;

import com.callazo.green.common.CJException;

/**
 * Raised when the audit log cannot be written or read.
 */
public class AuditLogException extends CJException
{
    /**
     * Checked, so callers must decide whether an audit failure stops the change.
     */
    public AuditLogException(final String msg)
    {
        super(msg);
    }

    /**
     * Keeps the I/O or database failure as the cause.
     */
    public AuditLogException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }
}
