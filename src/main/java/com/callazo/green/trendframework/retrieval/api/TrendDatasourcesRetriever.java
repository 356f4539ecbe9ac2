package com.callazo.green.trendframework.retrieval.api;

import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.MetaDataCriteriaBuilder;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.TrendDataAccessException;

import java.util.List;

/**
 * Lookups against the trend METADATA table and the data series tables it points to. Most methods
 * use the implementation's own connection, and one overload of findAllMetaData takes an explicit
 * connector.
 */
public interface TrendDatasourcesRetriever {
    /**
     * Retrieves all meta data
     * @return -  list of MetaDataObjectBean
     */
    public List<MetaDataObjectBean> findAllMetaData() throws DatabaseException;
    /**
     * Retrieves all meta data using the provided connector
     * @param connector - database connector to use
     * @return -  list of MetaDataObjectBean
     */
    List<MetaDataObjectBean> findAllMetaData(DatabaseConnectionAdapter connector) throws DatabaseException;

    /**
     *
     * @param dbid - meta data for source dbid
     * @return - list of MetaDataObjectBean for source dbid
     */
    List<MetaDataObjectBean> findAllMetaDataByDbid(long dbid) throws DatabaseException;

    /**
     * Retrieves MetaDataObjectBean for provided tid
     * @param tid - selected tid
     * @return MetaDataObjectBean - meta data for tid
     */
    MetaDataObjectBean findMetaData(int tid) throws DatabaseException;

    /**
     * Retrieves MetaDataObjectBean matching the provided criteria
     * @param metaDataCriteriaBuilder - metadata fields
     * @param dayCollectionTableId - day collection table id associated with data series table tid
     * @return MetaDataObjectBean - matching meta data
     */
    MetaDataObjectBean findMetaData(MetaDataCriteriaBuilder metaDataCriteriaBuilder, String dayCollectionTableId) throws DatabaseException;



    /**
     * Retrieves all the records from METADATA table where sourcePath is like provided prefix
     * @param sourcePath - source path prefix
     * @return List<MetaDataObjectBean> - list of records with matching source path
     */
    List<MetaDataObjectBean> findAllMetaDataBySourcePathPrefix(String sourcePath) throws DatabaseException;

    /**
     * Finds all the trends associated with DataSeries  table id
     * @param dataseriesTableId - data series table id
     * @return List<MetaDataObjectBean> - list of trend meta data
     */
    List<MetaDataObjectBean> findAllMetaDataByDataseriesTableId(String dataseriesTableId) throws DatabaseException;

    /**
     * Find the first tid associated with relative path for given dbid
     * @param dbid - Dbid which the relative path belongs to
     * @param relativePath - relative path
     * @return MetaDataObjectBean - details about trend associated with relative path
     */
    MetaDataObjectBean findMetaDataByDbidAndRelativePath(Long dbid, String relativePath) throws DatabaseException;

    /** Finds maximum tid in metadata table
     *
     * @return - max tid
     */
    int findMaxTid() throws DatabaseException;
    /**
     * Returns minimal Tid from SHARED_TIDS.
     * It returns 0 if no shared tids found
     */
    int findMinTid() throws DatabaseException;


    /**
     * Returns total number of datasource entries
     * @return Integer total
     */
    int getTotalDatasourcesCount() throws TrendDataAccessException, DatabaseException;

    /**
     * Returns data series table id for provided tid
     * @param tid - trend id
     *  @return String table id
     */
    String getTidTableId(int tid) throws DatabaseException;

    /**
     * Finds unique table ids for all data series tables
     * @return List<String> list of DataSeries table ids
     */
    List<String> getUniqueTableIds() throws DatabaseException;

    /**
     * Count all records from all data series tables
     * @return totalCount
     */
    long getTotalTrendSampleCount() throws TrendDataAccessException, DatabaseException;

    /**
     * Verifies whether the DSTable for selected tid is associated to multiple sources
     * @param tid - trend id to move/remove from disjoint table
     * @param tableId - table id for tid
     * @return boolean -true - success, false - all attempts to determine associated entries failed.
     */
    boolean verifyUniqueSeriesTableData(int tid, String tableId) throws DatabaseException;

}
