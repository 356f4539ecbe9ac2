package com.callazo.green.trendframework.retrieval.api;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendCalculationType;
import com.callazo.green.core.trend.TrendResponseObject;
import com.callazo.green.trendframework.retrieval.impl.TrendCalculationRetrievalContainer;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;

/**
 * Reads trend samples and aggregations, either by sequence number range or by date range. Bookend
 * records are the nearest samples just outside a requested range, so that a chart can draw lines
 * to its edges.
 */
public interface TrendRetriever {
    /**
     * Retrieves all records from select start sequence number and greater than
     * end sequence number for given trend id
     * @param metaData -- trend metadata for provided trend
     * @param startSequenceNumber - starting sequence number
     * @param endSequenceNumber - ending sequence number
     * @return -- return Trend Response Object
     */
    public TrendResponseObject getAllTrendDataFromSequenceNumber(MetaDataObjectBean metaData,
                                                                 int startSequenceNumber, int endSequenceNumber) throws DatabaseException, CJDataValueException;

    /**
     * Selects all raw and aggregation trend data from database based on passed metadata and date range.
     * @param metaData -- trend details
     * @param startDate -- startDate
     * @param endDate -- end date
     * @return TrendResponseObject - returns all the data points grouped by {@link TrendResponseObject}
     */
    public TrendResponseObject getAllTrendDataByDate(MetaDataObjectBean metaData, Date startDate, Date endDate) throws DatabaseException, CJDataValueException;

    /**
     * Selects trend samples based on passed metadata and date range.
     * @param metaData -- trend details
     * @param startDate -- startDate
     * @param endDate -- end date
     * @return TrendResponseObject - returns all the samples grouped by {@link TrendResponseObject}
     */

    public TrendResponseObject getSamplesOnlyTrendDataByDate(MetaDataObjectBean metaData, Date startDate, Date endDate) throws DatabaseException, CJDataValueException;

    /**
     * Selects all trend data entries for provided trend id metaData (trendId, point count, start time and end time,
     *
     * @param metaData - trend details
     * @param startTime - start time
     * @param endTime - end time
     * @param pointCount - total number of points
     * @param selectStartBookends - if true we want to select start bookend record (greater then end bookend seq num)
     * @param selectEndBookends - if true we want to select end bookend record (less then start bookend seq num)
     * @param samplesInBin - number of samples in a bin
     * @return TrendResponseObject - data points with metadata
     */
    public TrendResponseObject getTrendsDataSet(MetaDataObjectBean metaData, Date startTime, Date endTime,
                                                int pointCount, boolean selectStartBookends, boolean selectEndBookends,
                                                int samplesInBin) throws DatabaseException, CJDataValueException;

    /**
     * Selects closets record by provided tid and sequence number, either greater or less that provided sequence number,
     * depending on "isGreaterThan" variable
     * @param metaData - current trend details
     * @param sequenceNumber - provided sequence number
     * @param otherTids- max or min tids
     * @param isGreaterThan - bookend range -- >  if true, < if false
     * @return CoreTrendRecord
     */
    public CoreTrendRecord getTrendsBookend(MetaDataObjectBean metaData, int sequenceNumber, List<Integer> otherTids, boolean isGreaterThan) throws DatabaseException;

    /**
     * Gets start bookend sample record for provided trend id and max tid
     * @param metaData - trend details
     * @param sequence -last high sequence number
     * @param otherTids -list of all Tids
     * @return CoreTrendRecordResult
     */


    public CoreTrendRecord getStartBookend(MetaDataObjectBean metaData, int sequence, List<Integer> otherTids) throws DatabaseException;


    /**
     * Gets end bookend sample record for provided trend id and min sequence number
     * @param metadata - trend details
     * @param sequence - provided sequence number
     * @param allTRids - list of all Tids
     * @return end bookend record
     */
    CoreTrendRecord getEndBookend(MetaDataObjectBean metadata, int sequence, List<Integer> allTRids) throws DatabaseException;

    /**
     * This method used for server side calculations and support
     * only primitive calculations - min, max, total, avg
     * @param metaData - trend details
     * @param startDate - start date to select data
     * @param endDate - end date to select data
     * @param calculationCfg - calculations configuration
     * @return  TrendCalculationContainer with all calculated data
     */
    public TrendCalculationRetrievalContainer selectCalculatedTrendData(MetaDataObjectBean metaData, Date startDate,
                                                                        Date endDate, TrendCalculationType[] calculationCfg) throws DatabaseException;

    /**
     * Retrieves all records from select start sequence number and greater than
     * end sequence number for given trend id and writes them to the output stream
     * @param outputStream - stream to write records to
     * @param trendId - trend id
     * @param seqStart - starting sequence number
     * @param seqEnd - ending sequence number
     * @throws IOException if writing to the stream fails
     */
    public void toProxyStream(ObjectOutputStream outputStream, int trendId, int seqStart, int seqEnd) throws IOException;
}
