package com.callazo.green.core.database.replicate;

import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.database.DatabaseDefinition;
import com.callazo.green.core.database.DatabaseOperationCancelledException;

import java.util.List;

/**
 * Copies the rows of a database's tables, table by table, to a replication consumer (another
 * database, or a zip file). Subclasses say which tables, how many rows each has, and how a table
 * is read.
 */
public abstract class BaseReplicationProducer
{
    /**
     * Set only while replicateTo runs, so stepComplete and checkCancelled reach the caller's
     * feedback. It is null outside a run, or when no feedback was given.
     */
    private LongOperationInteractionInterface feedback;

    /**
     * @return the tables to replicate, in the order they are copied
     */
    protected abstract List<DatabaseDefinition.TableDefinition> getReplicationTables();

    /**
     * @return the number of progress steps (rows) replicating the table will take
     */
    protected abstract int countMigrationSteps(DatabaseDefinition.TableDefinition tableDef) throws Exception;

    /**
     * Hands every row of the table to the consumer, calling stepComplete once per row.
     */
    protected abstract void replicateTable(DatabaseDefinition.TableDefinition tableDef, BaseReplicationConsumer consumer) throws Exception;

    /**
     * Replicates all tables to the consumer, reporting one step per row to the feedback.
     *
     * @param feedback progress and cancellation; may be null
     * @throws DatabaseOperationCancelledException when the feedback reports a cancel
     */
    public void replicateTo(BaseReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception
    {
        this.feedback = feedback;
        try
        {
            List<DatabaseDefinition.TableDefinition> tables = getReplicationTables();
            // Every table's steps are counted before the first row is copied, so the progress
            // total is known up front. With no feedback, the counting is skipped.
            if (feedback != null)
            {
                int steps = 0;
                for (DatabaseDefinition.TableDefinition table : tables)
                    steps += countMigrationSteps(table);
                feedback.addSteps(steps);
            }

            // startConsuming comes before any table. finishConsuming comes only after every table
            // succeeded, so a failure or a cancel leaves it uncalled.
            consumer.startConsuming();
            for (DatabaseDefinition.TableDefinition table : tables)
            {
                // Cancellation is checked between tables, as well as after every row.
                checkCancelled();
                replicateTable(table, consumer);
            }
            consumer.finishConsuming();
        }
        finally
        {
            // endingOperation runs whether the run succeeded, failed or was cancelled. The field
            // is then cleared, so a later stepComplete reports nothing.
            if (feedback != null)
                feedback.endingOperation();
            this.feedback = null;
        }
    }

    /**
     * One row was replicated.
     *
     * @throws DatabaseOperationCancelledException when the feedback reports a cancel
     */
    protected void stepComplete() throws DatabaseOperationCancelledException
    {
        // Without feedback, a row is neither counted nor able to cancel the run.
        if (feedback != null)
        {
            feedback.stepComplete();
            checkCancelled();
        }
    }

    private void checkCancelled() throws DatabaseOperationCancelledException
    {
        if (feedback != null && feedback.hasCancelled())
            throw new DatabaseOperationCancelledException("Replication was cancelled");
    }

    /**
     * @return one ColumnData per column of the table, in column order, to read rows into
     */
    protected static ColumnData[] createColumnData(DatabaseDefinition.TableDefinition tableDef)
    {
        List<DatabaseDefinition.ColumnDefinition> columns = tableDef.getColumns();
        ColumnData[] data = new ColumnData[columns.size()];
        for (int i = 0; i < data.length; i++)
            data[i] = ColumnData.createForType(columns.get(i).getType());
        return data;
    }
}
