package com.callazo.green.core.database.replicate;

import com.callazo.green.common.LongOperationInteractionInterface;

/**
 * Replicates the event database (event records, reporting actions and their texts).
 */
public interface EventReplicationProducer
{
    /**
     * Copies the event database to the consumer, including the long texts of records and reporting
     * actions.
     */
    public void replicateTo(EventReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception;

    public String getDatabaseVersion() throws Exception;
}
