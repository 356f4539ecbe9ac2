/*
 * A discovery exception fixed to ERROR_NOT_DEFINED, so its error number is always 9011.
 */
package com.callazo.green.core.ccn.exceptions;

public class SkipDeviceDiscoveryException extends CcnDiscoveryException
{
    public SkipDeviceDiscoveryException()
    {
        super(MSG.ERROR_NOT_DEFINED);
    }
}
