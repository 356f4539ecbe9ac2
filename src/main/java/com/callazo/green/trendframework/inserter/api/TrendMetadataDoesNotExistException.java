package com.callazo.green.trendframework.inserter.api;

import com.callazo.green.common.CJException;

/**
 * Thrown when a client attempts to insert trend samples for a given MetaDataObjectBean but it turns out
 * that there is no such entry in the METADATA table matching the given MetaDataObjectBean's TID.
 */
public class TrendMetadataDoesNotExistException extends CJException
{
    /**
     * Raised only from the append failure path, when re-reading metadata by TID finds nothing.
     */
    public TrendMetadataDoesNotExistException(String reason)
    {
        super(reason);
    }

    /**
     * The cause carries the database failure that triggered the metadata lookup.
     */
    public TrendMetadataDoesNotExistException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
