package com.callazo.green.core.database.replicate;

/**
 * Receives a replicated audit database.
 */
public interface AuditReplicationConsumer extends BaseReplicationConsumer
{
}
