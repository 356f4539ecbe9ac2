package com.callazo.green.trendframework.inserter.api;

import com.callazo.green.common.CJException;

/**
 * Thrown when a client attempts to insert trend samples for a given MetaDataObjectBean and it turns out
 * that there is no such entry in the METADATA table matching the TID in the given MetaDataObjectBean.
 * In addition, when this exception is thrown, all orphaned datasources entries (entries that 
 * do not have a matching entry in METADATA) will have been deleted.
 */
public class TrendOrphanedDatasourcesEntryException extends CJException
{
    /**
     * Raised only after the orphan cleanup has deleted at least one entry. The message carries the
     * count and table name.
     */
    public TrendOrphanedDatasourcesEntryException(String reason)
    {
        super(reason);
    }

    /**
     * The cause is the original database failure, so callers still see why the append failed.
     */
    public TrendOrphanedDatasourcesEntryException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
