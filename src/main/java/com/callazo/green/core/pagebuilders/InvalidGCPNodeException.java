/*
 * A CJException subtype that adds no state and only hands a reason, and optionally a cause, to its
 * parent.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;

public class InvalidGCPNodeException extends CJException
{
    public InvalidGCPNodeException(String reason)
    {
        super(reason);
    }

    public InvalidGCPNodeException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
