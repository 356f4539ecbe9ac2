/*
 * Discovery failure built on CJException, with a message and optionally the underlying cause.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.common.CJException;

public class DiscoveryException extends CJException
{
    public DiscoveryException(String msg)
    {
        super(msg);
    }

    public DiscoveryException(String msg, Throwable t)
    {
        super(msg, t);
    }

}
