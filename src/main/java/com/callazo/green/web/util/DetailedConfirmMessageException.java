/*
 * CJException carrying a message, used for the HTML calibration preview.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;

public class DetailedConfirmMessageException extends CJException
{
    public DetailedConfirmMessageException(String msg)
    {
        super(msg);
    }
}
