/*
 * Declares how the audit database is copied to an AuditReplicationConsumer with progress feedback,
 * and how its version is read.
 */
package com.callazo.green.core.database.replicate;

import com.callazo.green.common.LongOperationInteractionInterface;

/**
 * Replicates the audit database.
 */
public interface AuditReplicationProducer
{
    public void replicateTo(AuditReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception;

    public String getDatabaseVersion() throws Exception;
}
