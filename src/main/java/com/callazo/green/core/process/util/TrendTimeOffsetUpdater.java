package com.callazo.green.core.process.util;

import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.retrieval.api.Tid;
import com.callazo.green.trendframework.retrieval.api.TrendDatasourcesRetriever;
import com.callazo.green.trendframework.retrieval.impl.TidImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Updates all metadata and TrendAggregation class entries that have their
 * StartTimeGMT and EndTimeGMT attribute fields set in GMT form by shifting
 * them by a given number of hours. <br>
 */

public class TrendTimeOffsetUpdater
{
  private ArrayList<Integer> aggregationOrdinalListForTidInDataSeriesTable;
  private ArrayList<Long> startTimeListForTidInDataSeriesTable;
  private ArrayList<Long> endTimeListForTidInDataSeriesTable;
  
  /**
   * <b>PUBLIC</b> constructor.
   */
  public TrendTimeOffsetUpdater()
  {
  }
  
  /**
   * Resets GMT, newestSamplTime, and oldestSampleTime to specified hours of offset.
   * 
   * @param hoursOfTimeOffset - hours to offset time row for GMT time and metaData newest and oldest sample times
   * @param trendDb - database trend reference
   * @return long - elapsed time in seconds
   */
  public long updateTrendAggregationTimeOffsetsForAllTids(int hoursOfTimeOffset, TrendDB trendDb)
  {
    // The arithmetic is int before it widens to long. It overflows once the offset passes about
    // 596 hours.
    long milliSecondsOfTimeOffset = hoursOfTimeOffset * 60 * 60 * 1000;
    // If the tid range cannot be read, both stay 0 and only tid 0 is tried.
    int minTid = 0; int maxTid = 0;
    // get min and max tid values
    try {
      TrendDatasourcesRetriever trendDsRetriever = trendDb.getDbActionFactory().createTrendDatasourcesRetriever();
      minTid = trendDsRetriever.findMinTid();
      maxTid = trendDsRetriever.findMaxTid();
    } catch( DatabaseException e ) {
      e.printStackTrace();
    }    
    long startTime = System.currentTimeMillis();

    // for each tid in range
    for( int currentTid=minTid; currentTid<=maxTid; currentTid++ ) {
      // get the tid object needed
      TidImpl impl = new TidImpl( currentTid );
      
      // get tid bean
      MetaDataObjectBean tidBean = getTidBean( currentTid, trendDb );
      
      // Tids with no readable metadata are skipped. Their DataSeries rows keep the old times.
      if ( tidBean != null ) {
        // update the time data for bean
        tidBean = setTidBeanOffsetTime( hoursOfTimeOffset, tidBean );
      
        // refresh our local aggregation lists with current tid entries for DataSeries table.
        // --> we will need to iterate through all of these entries to update the aggregation class.
        setListsForDataSeriesTable(trendDb, currentTid);

        // get iterators for lists
        Iterator<Integer> ordinalIterator = aggregationOrdinalListForTidInDataSeriesTable.iterator();
        Iterator<Long> startTimeIterator = startTimeListForTidInDataSeriesTable.iterator();
        Iterator<Long> endTimeIterator = endTimeListForTidInDataSeriesTable.iterator();
        
        // update each current aggregation record with the offset hours. 
        while( ordinalIterator.hasNext() ) {
          int aggregationOrdinal = ordinalIterator.next().intValue();  
          // The three lists are filled row by row from one query and have equal length, so the
          // iterators stay in step.
          long newStartTime = startTimeIterator.next().longValue() + milliSecondsOfTimeOffset;
          long newEndTime = endTimeIterator.next().longValue() + milliSecondsOfTimeOffset;
          // tell aggregation for this tid and ordinal to offset the time values. 
          updateTrendAggregationTimeOffsetsForTid( newStartTime, newEndTime, trendDb, impl, 
                  tidBean, aggregationOrdinal);
        }
      }      
    }

    long endTime = System.currentTimeMillis();
    return (endTime-startTime)/1000;
  }

  /**
   * Update the aggregation time offsets for the given aggregation ordinal
   * and the metadata of the given trend.
   * 
   * @param newStartTime - new aggregation start time, long in msec form
   * @param newEndTime - new aggregation end time, long in msec form
   * @param trendDb - active trendDB reference
   * @param trendId - the trend in tid form
   * @param tidBean - the metaData bean for this trend Id.
   * @param aggregationOrdinal - the ordinal associated with this aggregation
 */
protected void updateTrendAggregationTimeOffsetsForTid(long newStartTime, long newEndTime,
          TrendDB trendDb, Tid trendId, MetaDataObjectBean tidBean, int aggregationOrdinal)
  {
    // The connector comes from CoreDatabaseServer's trend database, not from the trendDb
    // parameter, while the updaters are created from trendDb's factory.
    DatabaseConnectionAdapter connector = CoreDatabaseServer.getTrendDB().getBridge().getBridgeConnector();    
    try {
      // The metadata bean is written again for every aggregation row, always with the same already
      // shifted times. A tid with several rows writes identical metadata several times.
      trendDb.getDbActionFactory().createTrendAggregationUpdater( connector ).updateAgregationTimeOffset(tidBean, trendId, newStartTime, newEndTime, aggregationOrdinal);
      trendDb.getDbActionFactory().createTrendDatasourcesUpdater( connector).updateMetaData(tidBean);
    } catch (DatabaseException e) {
      e.printStackTrace();
    } 
  }
  
/**
 * Gets the current MetaDataObjectBean based on parameters.
 * 
 * @param tid -- the input trend id
 * @param trendDb -- the Trend DB reference
 * @return -- tidBean MetaDataObjectBean reference, or null if it could not be read
 */
protected MetaDataObjectBean getTidBean(int tid, TrendDB trendDb)
  {
    MetaDataObjectBean tidBean = null;
    try {
      tidBean = trendDb.getDbActionFactory().createTrendDatasourcesRetriever().findMetaData(tid);
    } catch (DatabaseException e) {
      e.printStackTrace();
    }
    return tidBean;
  }

  /**
   * Offsets the newest and oldest sample times of the given MetaDataObjectBean.
   * 
   * @param hoursOffset - hours of offset to apply to times
   * @param tidBean - current metaData bean for this object
   * @return the same MetaDataObjectBean with updated times
   */
protected MetaDataObjectBean setTidBeanOffsetTime(int hoursOffset, MetaDataObjectBean tidBean)
  {
    // edit (offset) the time fields for this MetaDataObjectBean
    Calendar calendar = Calendar.getInstance();
    
    Date newestSampleTime = tidBean.getNewestSampleTime();
    calendar.setTime(newestSampleTime);
    // The bean's sample times go through Calendar hour arithmetic in the default zone, while the
    // aggregation times get a flat millisecond add.
    calendar.add(Calendar.HOUR_OF_DAY, hoursOffset);
    tidBean.setNewestSampleTime(calendar.getTime());      

    Date oldestSampleTime = tidBean.getOldestSampleTime();
    calendar.setTime(oldestSampleTime);
    calendar.add(Calendar.HOUR_OF_DAY, hoursOffset);
    tidBean.setOldestSampleTime(calendar.getTime());      
    
    return tidBean;
  }

  /**
   * Load up the lists representing the tid specific table DataSeries_#tid#
   * so that we can loop though each aggregation class and update the start
   * time and end time offsets.
   * 
   * @param trendDb - The database reference
   * @param tid - The trend reference id
   */
  protected void setListsForDataSeriesTable(TrendDB trendDb, int tid) 
  {
    // New lists are built on every call, so rows from the previous tid never leak into this one.
    // If the query fails the lists stay empty and that tid's aggregations are skipped.
    aggregationOrdinalListForTidInDataSeriesTable = new ArrayList<Integer>();
    startTimeListForTidInDataSeriesTable = new ArrayList<Long>();
    endTimeListForTidInDataSeriesTable = new ArrayList<Long>();

    // The table name is built from the integer tid, one DATASERIES table per trend.
    String dataSeriesTableName = "DATASERIES_" + tid;
    String stmtSelect = "SELECT AGGREGATION_ORDINAL, START_TIME_GMT, END_TIME_GMT  FROM "+dataSeriesTableName;
    DatabaseConnectionAdapter connector = trendDb.getBridge().getBridgeConnector();  
    try (JdbcBridge.JdbcStatementContext stmtCtx = trendDb.getBridge().executeQueryString(connector, stmtSelect)) {
      while (stmtCtx.getResultSet().next()) {
         aggregationOrdinalListForTidInDataSeriesTable.add( stmtCtx.getResultSet().getInt(1) );
         startTimeListForTidInDataSeriesTable.add( stmtCtx.getResultSet().getLong(2) );
         endTimeListForTidInDataSeriesTable.add( stmtCtx.getResultSet().getLong(3) );
      }
    } catch (SQLException ex) {
      ex.printStackTrace();
    } 
  }
}
