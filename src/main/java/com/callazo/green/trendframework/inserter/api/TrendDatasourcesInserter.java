package com.callazo.green.trendframework.inserter.api;

import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.MetaDataCriteriaBuilder;
import com.callazo.green.core.trend.MetaDataObjectBean;

/**
 * Inserts trend metadata and trend datasources.
 */
public interface TrendDatasourcesInserter
{
    /**
     * Inserts the given {@link MetaDataObjectBean} into the database. 
     * @param mdo the {@code MetaDataObjectBean} of interest.
     * @param assignNewTid a flag which implies whether this invoker
     *                     wants to reserve the Tid from TidAllocator. 
     *                     {@code true} --- internally allocate Tid, 
     *                     {@code false} previous exists Tid will not change.
     * @return the Trend Identifier
     * @throws DatabaseException on error
     */
    int insertMetaData(MetaDataObjectBean mdo, boolean assignNewTid) throws DatabaseException;

    /**
     * Finds meta data corresponding to the given database criteria: if found then the object is returned, otherwise 
     * the object is created, inserted in the database and returned. The "criteria" is the combination of Equipment 
     * DBID, Trend Source Service ID, Trend Source Relative Path or just Trend Path, Trend Source Ordinal Number, 
     * TridD (the numeric Id used to identify the trend series in all Trend API calls).
     * @param metaDataCriteria the {@link MetaDataCriteriaBuilder} used by the TrendDatasourcesInserter.
     * @param trendLogSourcePath The trend path. 
     * @param commit a flag which implies whether this invoker
     *               wants to commit the transaction. {@code true} --- commit, {@code false} not commit.
     * @return an instance of {@link MetaDataObjectBean} matching the given criteria.
     * @throws DatabaseException on error
     */
    MetaDataObjectBean findOrCreateMetaData(MetaDataCriteriaBuilder metaDataCriteria, String trendLogSourcePath, boolean commit) throws DatabaseException;
}
