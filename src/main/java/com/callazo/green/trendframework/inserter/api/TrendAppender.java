package com.callazo.green.trendframework.inserter.api;

import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.MetaDataCriteriaBuilder;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;
import com.callazo.green.trendframework.retrieval.api.Tid;

/**
 * Contract for appending trend samples to a series. Every method wraps its input into a sample
 * container and funnels into the same append path, so all share the same failure exceptions. The
 * Tid-based overloads first find or create the metadata and return a freshly re-read bean, because
 * the one passed in goes stale once samples move the last sequence number.
 */
public interface TrendAppender {

    /**
     * <p> Add records under metadata to the appropriate series buffer and make them persisted in database.</p>
     * @param metadata To the trends using this metadata
     * @param trends The trend samples for a trend
     * @throws DatabaseException DatabaseException
     * @throws TrendMetadataDoesNotExistException
     * @throws TrendOrphanedDatasourcesEntryException
     */
    void addRecords(MetaDataObjectBean metadata, TrendSampleSequenceContainer trends) throws DatabaseException, TrendMetadataDoesNotExistException, TrendOrphanedDatasourcesEntryException;

    /**
     * <p> Add one record under metadata to the appropriate series buffer and make it persisted in database.</p>
     * @param metadata To the trend using this metadata
     * @param trendSample A trend sample for a trend
     * @throws DatabaseException DatabaseException
     * @throws TrendMetadataDoesNotExistException
     * @throws TrendOrphanedDatasourcesEntryException
     */
    void addRecord(MetaDataObjectBean metadata, CoreTrendRecord trendSample) throws DatabaseException, TrendMetadataDoesNotExistException, TrendOrphanedDatasourcesEntryException;

    /**
     * <p> Add a record under metadata to the appropriate series buffer and make it persisted in database. i.e. 
     * Other than add or change points, system events can be added or changed by this method.</p>
     * @param metadata To the trend using this metadata
     * @param trendRecord A special sample for a special "trend"
     * @throws DatabaseException DatabaseException
     * @throws TrendMetadataDoesNotExistException 
     * @throws TrendOrphanedDatasourcesEntryException
     */
    void addSpecialRecord(MetaDataObjectBean metadata, CoreTrendRecord trendRecord) throws DatabaseException, TrendMetadataDoesNotExistException, TrendOrphanedDatasourcesEntryException;

    /**
     * <p> Add records under metadata(created and find internally) to the appropriate series
     * buffer and make them persisted in database.</p>
     * @param tid Trend id
     * @param metaDataCriteriaBuilder
     * @param trends The trend samples for a trend
     * @return The metaDataObjectBR which contains the trend
     * @throws DatabaseException DatabaseException
     * @throws TrendMetadataDoesNotExistException
     * @throws TrendOrphanedDatasourcesEntryException
     */
    MetaDataObjectBean addRecords(Tid tid, MetaDataCriteriaBuilder metaDataCriteriaBuilder, TrendSampleSequenceContainer trends)
            throws DatabaseException, TrendMetadataDoesNotExistException, TrendOrphanedDatasourcesEntryException;

    /**
     * <p> Add one record under metadata(created and find internally) to the appropriate series
     * buffer and make it persisted in database.</p>
     * @param tid Trend id
     * @param metaDataCriteriaBuilder
     * @param trendSample A trend sample for a trend
     * @return The metaDataObjectBR which contains the trend
     * @throws DatabaseException DatabaseException
     * @throws TrendMetadataDoesNotExistException
     * @throws TrendOrphanedDatasourcesEntryException
     */
    MetaDataObjectBean addRecord(Tid tid, MetaDataCriteriaBuilder metaDataCriteriaBuilder, CoreTrendRecord trendSample)
            throws DatabaseException, TrendMetadataDoesNotExistException, TrendOrphanedDatasourcesEntryException;
}
