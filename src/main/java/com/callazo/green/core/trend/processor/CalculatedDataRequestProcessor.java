/*
 * Answers a trend calculation request (count, minimum, maximum, total) for one trend log by
 * merging calculations already stored in the database with fresh samples read from the field.
 * process() runs getCalculatedTrendData, stores the array on the service request and returns it.
 * The field is queried only when the requested end date reaches past the newest stored sample, and
 * that query starts just after the newest stored sample, so the field adds only what the database
 * lacks. The result holds one slot per requested calculation plus a final Boolean telling whether
 * field communication failed.
 */
package com.callazo.green.core.trend.processor;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.CalculationRequestContainer;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.FieldTrendDatabaseLogger;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendCalculationType;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.trendframework.TrendCalcSample;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;
import com.callazo.green.trendframework.mapreduce.TrendMinMaxTotalCalcValues;
import com.callazo.green.trendframework.mapreduce.TrendMinMaxTotalCalcValuesMapReduce;
import com.callazo.green.trendframework.retrieval.impl.TrendCalculationRetrievalContainer;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

public class CalculatedDataRequestProcessor implements TrendRequestProcessor {
    private static final CJTrace trace = new CJTrace(CalculatedDataRequestProcessor.class);

    private final CJServiceRequest              serviceRequest;
    private final CalculationRequestContainer   container;
    private final FieldTrendDatabaseLogger      fieldTrendDatabaseLogger;

    public CalculatedDataRequestProcessor(CJServiceRequest serviceRequest, FieldTrendDatabaseLogger fieldTrendDatabaseLogger) {
        this.serviceRequest = serviceRequest;
        // The request arguments must be a CalculationRequestContainer; any other type fails here
        // with a ClassCastException when the processor is built, not later in process().
        this.container = (CalculationRequestContainer) serviceRequest.getArgs();
        this.fieldTrendDatabaseLogger = fieldTrendDatabaseLogger;

    }

    @Override
    public Object[] process() throws TrendHistorianServiceException {
        Object[] results =  getCalculatedTrendData();
        serviceRequest.setResults(results);
        return results;
    }

    @Override
    public boolean isCMnet() {
        return false;
    }

    /**
     * Returns null when the trend adapter is rejected or the data session is a zombie, and
     * otherwise returns the combined array. Any other exception is logged and rethrown as a
     * TrendHistorianServiceException carrying the original message.
     */
    Object[] getCalculatedTrendData ( )
            throws TrendHistorianServiceException
    {
        if ( trace.general )
            trace.info( "Getting calculated trend data for application..." );

        try
        {
            TrendAdapter ta = TrendAdapter.getMyAdapter(container.trendLogNode);
            // A node in category 524288 whose adapter is disabled yields a null result instead of
            // an exception.
            if (!isValidTrendAdapter(container.trendLogNode, ta)) {
                return null;
            }
            boolean fieldCommFailed = false;
            // Stays empty when the field is not queried or the field query throws, so in those
            // cases only the database values reach the combination step.
            List<CoreTrendRecord>           fieldTrendSamples = Collections.EMPTY_LIST;
            // A null result means nothing is stored for this trend log yet, and hasHistoricalData
            // then reports false.
            MetaDataObjectBean metadata = fieldTrendDatabaseLogger.findMetaDataNoCreate( container.trendLogNode.getSession(), ta );
            if (shouldGetFieldTrends(metadata)) {
                try {
                    Date startDate = container.startDate;
                    // Example: the newest stored sample is 10:00:00.000 and the request starts at
                    // 09:00, so the field query starts at 10:00:00.001, because the database
                    // already covers everything up to 10:00. With no metadata, or a start after
                    // the newest sample, the start is moved 1 ms earlier instead. A null start
                    // with no metadata stays null.
                    if (hasHistoricalData(metadata) && (startDate == null || metadata.getNewestSampleTime().getTime() >= startDate.getTime())) {
                        startDate = new Date(metadata.getNewestSampleTime().getTime() + 1);
                    } else if (startDate != null) {
                        startDate = new Date(startDate.getTime() - 1);
                    }
                    // Waits for the field result. An ExecutionException marks the field as failed,
                    // while an InterruptedException only prints its trace, which leaves
                    // fieldCommFailed false and the field list empty.
                    TrendSampleSequenceContainer fieldData = fieldTrendDatabaseLogger.findFieldTrendsByRangeWithWaitFuture(ta, startDate, container.endDate);
                    fieldTrendSamples = filterFieldDataByEndDateAndDataType(fieldData.getResultList());
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    if (trace.general)
                        trace.error("Getting latest from the field failed.", e);
                    fieldCommFailed = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // With no metadata an empty container is used, so combineDbAndFieldResults can still
            // read calculation values from it.
            TrendCalculationRetrievalContainer dbTrendResultsContainer = new TrendCalculationRetrievalContainer();
            if (hasHistoricalData(metadata))
            {
                dbTrendResultsContainer = fieldTrendDatabaseLogger.getTrendRecordManager()
                                                                  .getCalculatedData(metadata, container.startDate, container.endDate, container.calcs);
            }

            return combineDbAndFieldResults(fieldTrendSamples, fieldCommFailed, dbTrendResultsContainer);
        }
        catch ( CoreDataSession.ZombieException e )
        {
            if ( trace.on )
                trace.error( "Could not get trend data: ", e );

            return null;
        }
        catch ( Exception e )
        {
            if ( trace.on )
                trace.error( "Could not get trend data :", e);

            throw new TrendHistorianServiceException( e.getMessage(), e );
        }

    }

    /**
     * True when there is no end date, no metadata, or the end date is strictly after the newest
     * stored sample. Example: an end of 10:00 with the newest sample at 10:00 gives false, because
     * the database alone covers the range.
     */
    private boolean shouldGetFieldTrends(MetaDataObjectBean metadata) {
        return (container.endDate == null || metadata ==null || container.endDate.getTime() > metadata.getNewestSampleTime().getTime());
    }

    /**
     * The map-reduce merges the database calculation values with the field records into one set of
     * count, min, max and total. Example: calcs [CALC_MINIMUM, CALC_TOTAL] gives
     * [TrendCalcSample(min, minDate), total, fieldCommFailed]. A calculation type other than these
     * four leaves its slot null.
     */
    private Object[] combineDbAndFieldResults(List<CoreTrendRecord> fieldResultsCtrList, boolean fieldCommFailed, TrendCalculationRetrievalContainer dbResultsContainer) {
        TrendMinMaxTotalCalcValuesMapReduce mapReducer = new TrendMinMaxTotalCalcValuesMapReduce(dbResultsContainer.getCalculationValues(), fieldResultsCtrList);
        TrendMinMaxTotalCalcValues calcValues = mapReducer.mapReduce();

        Object[] combinedResults = new Object[container.calcs.length + 1];
        for (int i=0; i<container.calcs.length; i++){
            TrendCalculationType type = container.calcs[i];
            if (type == TrendCalculationType.CALC_COUNT){
                combinedResults[i] = calcValues.getSampleCount();
            }
            else if (type == TrendCalculationType.CALC_MINIMUM){
                combinedResults[i] = new TrendCalcSample(calcValues.getMinimum(), calcValues.getMinDate());
            }
            else if (type == TrendCalculationType.CALC_MAXIMUM){
                combinedResults[i] = new TrendCalcSample(calcValues.getMaximum(), calcValues.getMaxDate());
            }
            else if (type == TrendCalculationType.CALC_TOTAL){
                combinedResults[i] = calcValues.getTotal();
            }
        }
        // The extra last slot always holds the field failure flag, so callers read it at index
        // calcs.length.
        combinedResults[container.calcs.length] = fieldCommFailed;

        return combinedResults;
    }

    private List<CoreTrendRecord> filterFieldDataByEndDateAndDataType(List<CoreTrendRecord> fieldData) {
        return fieldData.stream()
                        .filter(this::isBeforeEndAndUsableValue)
                        .collect(Collectors.toList());
    }

    private boolean isBeforeEndAndUsableValue(CoreTrendRecord ctr){
        // The end date is exclusive: a sample stamped exactly at endDate is dropped, matching the
        // strict comparison in shouldGetFieldTrends.
        return ((container.endDate ==null || ctr.getTimestamp().getTime() < container.endDate.getTime())
                && isUsableValueType(ctr));
    }

    /**
     * Keeps only real, double, int and unsigned samples. Records of every other value type are
     * left out of the min, max and total.
     */
    private boolean isUsableValueType(CoreTrendRecord ctr) {
        int valueType = ctr.getValueType();
        return  valueType == CoreTrendRecord.DATUM_TYPE_REAL ||
                valueType == CoreTrendRecord.DATUM_TYPE_DOUBLE ||
                valueType == CoreTrendRecord.DATUM_TYPE_INT ||
                valueType == CoreTrendRecord.DATUM_TYPE_UNS;
    }


    private boolean hasHistoricalData(MetaDataObjectBean metadata) {
        return metadata != null;
    }

    private boolean isValidTrendAdapter(CoreNode nodeTrendLog, TrendAdapter ta) {
        return !(nodeTrendLog.isInCategory(524288) && !ta.isEnabled());
    }
}
