/*
 * Insertion callback that folds an inserted codec's ending sequence number, sample time span and
 * sample count into the stored metadata for tid. It reads the metadata through a datasources
 * retriever, changes it, and writes it back through a datasources updater, using the connector
 * passed in for both steps. A CJException from either step is rethrown as DatabaseException with
 * the same message and cause.
 */
package com.callazo.green.trendframework;

import com.callazo.green.common.CJException;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.codec.AggregationBufferCodec;
import com.callazo.green.trendframework.inserter.api.TrendInserter;
import com.callazo.green.trendframework.retrieval.api.Tid;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class UpdateMetadataInsertionHandler implements TrendInserter.InsertionHandler
{
    private final Tid tid;
    private final TrendDB trendDb;

    public UpdateMetadataInsertionHandler(@NotNull Tid tid, @NotNull TrendDB trendDB)
    {
        this.trendDb = trendDB;
        this.tid = tid;
    }

    @Override
    public void onAction(@NotNull DatabaseConnectionAdapter connector, @NotNull AggregationBufferCodec insertedCodec) throws DatabaseException
    {
        try
        {
            MetaDataObjectBean mdob = trendDb.getDbActionFactory().createTrendDatasourcesRetriever(connector).findMetaData(tid.getIntTid().intValue());

            // The last sequence number is replaced outright by the codec's ending number, so
            // codecs must be handled in insertion order.
            mdob.setLastSequenceNumber(insertedCodec.getEndingSequenceNumber());
            // Sample times arrive as epoch milliseconds and are wrapped in Date before the
            // metadata updates its newest and oldest times.
            mdob.updateNewestSampleTime(new Date(insertedCodec.getLastSampleTime()));
            mdob.updateOldestSampleTime(new Date(insertedCodec.getFirstSampleTime()));
            // The count is added rather than replaced, so handling the same codec twice counts its
            // samples twice.
            mdob.setRecordCount(mdob.getRecordCount() + insertedCodec.getSampleCount());

            // write the changed metadata back to the metadata table
            trendDb.getDbActionFactory().createTrendDatasourcesUpdater(connector).updateMetaData(mdob);
        }
        catch (CJException e)
        {
            throw new DatabaseException(e.getMessage(), e);
        }
    }
}
