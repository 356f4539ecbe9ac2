/*
 * Checked exception for moves that would duplicate a reference name at the destination.
 */
package com.callazo.green.commissioningtree.utility;

import com.callazo.green.common.CJException;

public class MoveNodeReferenceNameException extends CJException
{
    public MoveNodeReferenceNameException(String message)
    {
        super(message);
    }
}
