package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;

/**
 * This exception is thrown when a top level site can't be found or more than one are found.
 */
public class ProxyAopenMergerBadSiteException extends CJException
{
    /**
     * Raised when, after discovered sites are excluded, the count of AOpen sites is not exactly
     * one.
     */
    public ProxyAopenMergerBadSiteException( String msg )
    {
        super( msg );
    }

    public ProxyAopenMergerBadSiteException( String msg, Throwable cause )
    {
        super( msg, cause );
    }
}
