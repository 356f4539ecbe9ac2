/*
 * Adds trend-specific hooks to the base replication consumer: it takes the last allocated TID,
 * exposes its TrendDB for direct updates, and brackets each per-TID table copy with startTable and
 * finishTable.
 */
package com.callazo.green.core.database.replicate;

import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseDefinition;
import com.callazo.green.core.database.TrendDB;

import java.sql.SQLException;

public interface TrendReplicationConsumer extends BaseReplicationConsumer
{
       void consumeLastTid(int lastTid) throws Exception;

       TrendDB getTrendDB();

       void startTable(DatabaseConnectionAdapter connector, DatabaseDefinition.TableDefinition tableDefinition, String targetTableId) throws SQLException;

       void finishTable(DatabaseConnectionAdapter consumerConnector) throws SQLException;
}
