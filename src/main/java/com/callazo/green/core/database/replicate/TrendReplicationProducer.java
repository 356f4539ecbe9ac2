package com.callazo.green.core.database.replicate;

import com.callazo.green.common.LongOperationInteractionInterface;

/**
 * Replicates the trend database (data series, metadata, last allocated TID).
 */
public interface TrendReplicationProducer
{
    public void replicateTo(TrendReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception;

    public String getDatabaseVersion() throws Exception;
}
