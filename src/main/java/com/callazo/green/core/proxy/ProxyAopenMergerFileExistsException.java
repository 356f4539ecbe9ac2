package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;

/**
 * This exception implies the clipping file that is given to a new instance already exists. The exception will only
 * be thrown if the forceClippingFileDelete is false.
 */
public class ProxyAopenMergerFileExistsException extends CJException
{
    /**
     * Thrown by the ProxyAopenMerger constructor when the target clipping file exists and forced
     * deletion was not requested.
     */
    public ProxyAopenMergerFileExistsException( String msg )
    {
        super( msg );
    }

    public ProxyAopenMergerFileExistsException( String msg, Throwable cause )
    {
        super( msg, cause );
    }
}
