/*
 * Checked exception thrown by the importer when the resolved clipping file path does not exist on
 * disk.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;

public class ProxyAopenExportFileDoesNotExistException extends CJException
{
    public ProxyAopenExportFileDoesNotExistException( String msg )
    {
        super( msg );
    }

    public ProxyAopenExportFileDoesNotExistException( String msg, Throwable cause )
    {
        super( msg, cause );
    }
}
