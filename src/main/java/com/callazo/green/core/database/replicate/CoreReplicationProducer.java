package com.callazo.green.core.database.replicate;

import com.callazo.green.common.LongOperationInteractionInterface;

/**
 * Replicates the core database (nodes, dbids, blob children, history, links).
 */
public interface CoreReplicationProducer
{
    /**
     * Copies the core database to the consumer: its tables, then the node attributes, history and
     * link paths.
     */
    public void replicateTo(CoreReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception;

    /**
     * @return the version of the database replicated ("revision.subversion")
     */
    public String getDatabaseVersion() throws Exception;
}
