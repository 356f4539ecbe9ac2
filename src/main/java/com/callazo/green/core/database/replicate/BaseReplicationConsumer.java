/*
 * Declares callbacks for a replication consumer: start and finish consuming, open a table with or
 * without an operation string, finish it, and take rows as ColumnData arrays, optionally with a
 * connection adapter.
 */
package com.callazo.green.core.database.replicate;

import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseDefinition;

public interface BaseReplicationConsumer {
    void startConsuming() throws Exception;

    void finishConsuming() throws Exception;

    void startTable(DatabaseDefinition.TableDefinition table, String operation) throws Exception;

    void startTable(DatabaseDefinition.TableDefinition table) throws Exception;

    void finishTable() throws Exception;

    void consumeRow(ColumnData[] rowData) throws Exception;

    void consumeRow(DatabaseConnectionAdapter dbca, ColumnData[] rowData) throws Exception;
}
