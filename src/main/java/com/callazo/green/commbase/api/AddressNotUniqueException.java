/*
 * Exception that carries only a message, built on the shared CJException base.
 */
package com.callazo.green.commbase.api;

import com.callazo.green.common.CJException;

public class AddressNotUniqueException extends CJException
{
    public AddressNotUniqueException(String msg)
    {
        super(msg);
    }
}
