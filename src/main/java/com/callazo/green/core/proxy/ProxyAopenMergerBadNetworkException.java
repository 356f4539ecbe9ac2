package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;

/**
 * This exception is thrown when a top level network req can't be found or one too many is found.
 */
public class ProxyAopenMergerBadNetworkException extends CJException
{
    /**
     * Raised when the single AOpen site has no top-level network or has more than one.
     */
    public ProxyAopenMergerBadNetworkException( String msg )
    {
        super( msg );
    }

    public ProxyAopenMergerBadNetworkException( String msg, Throwable cause )
    {
        super( msg, cause );
    }
}
