/*
 * Checked exception for BBMD setup failures, carrying only a message.
 */
package com.callazo.green.core.comm.bbmd;

import com.callazo.green.common.CJException;

public class BBMDSetupException extends CJException
{
    public BBMDSetupException(String msg)
    {
        super(msg);
    }
}
