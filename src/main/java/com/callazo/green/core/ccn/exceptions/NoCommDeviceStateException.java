/*
 * A discovery exception whose error number comes from the given MSG, plus a message.
 */
package com.callazo.green.core.ccn.exceptions;

public class NoCommDeviceStateException extends CcnDiscoveryException
{
    public NoCommDeviceStateException(MSG msg, String message)
    {
        super(msg, message);
    }
}
