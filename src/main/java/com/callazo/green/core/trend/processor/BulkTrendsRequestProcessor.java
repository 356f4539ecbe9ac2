/*
 * Stores one bulk trend upload in the database. The trend log path comes from the
 * StoreTrendsContainer in the request arguments. The bulk logger supplies the data session, the
 * trend adapter for that path and the save itself, all inside one session closed by
 * try-with-resources.
 */
package com.callazo.green.core.trend.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.trend.FieldBulkTrendDatabaseLogger;
import com.callazo.green.core.trend.StoreTrendsContainer;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendRequestType;

import java.util.Date;

public class BulkTrendsRequestProcessor implements TrendRequestProcessor {
    private static final CJTrace trace = new CJTrace(BulkTrendsRequestProcessor.class);

    /**
     * Passed through as the notification time for logTrendsWithSave; it is not read from the
     * request.
     */
    private final Date dateCurrentNotificationTime;
    private final CJServiceRequest request;
    private final ServiceUserSession serviceUserSession;
    private final FieldBulkTrendDatabaseLogger fieldTrendDatabaseLogger;

    public BulkTrendsRequestProcessor(
        CJServiceRequest request, ServiceUserSession serviceUserSession,
        Date currentDate, FieldBulkTrendDatabaseLogger fieldTrendDatabaseLogger
    ) {
        this.request = request;
        this.serviceUserSession = serviceUserSession;
        this.dateCurrentNotificationTime = currentDate;
        this.fieldTrendDatabaseLogger = fieldTrendDatabaseLogger;
    }

    /**
     * Trends data from the field with parameters taken from the request arguments object
     * and places the data into the database.
     *
     * @throws Exception On service execution failure.
     */
    public Object process() throws Exception {
        // The request arguments must be a StoreTrendsContainer; its node path names the trend log
        // to store.
        StoreTrendsContainer storeTrendsContainer = (StoreTrendsContainer)request.getArgs();
        final String trendLogGqlPath = storeTrendsContainer.getNodePath();

        if ( trace.general ) {
            trace.info(TrendRequestType.BULK_LOG_TRENDS.getStartProcessingMsg());
        }
        
        try (
          CoreDataSession session = fieldTrendDatabaseLogger.createCoreDataSession(serviceUserSession)
        ) {
            TrendAdapter trendAdapter = fieldTrendDatabaseLogger.createTrendAdapterForThisRequest(session, trendLogGqlPath);
            fieldTrendDatabaseLogger.logTrendsWithSave(session, trendAdapter, dateCurrentNotificationTime, false);
        }
        catch (TrendHistorianServiceException e) {
            // Already a trend historian error, so it is rethrown unchanged instead of being
            // wrapped with the path by the handler below.
            throw e;
        }
        catch (CJException e) {
            final String strErr = "Could not log trends for trend log: " + trendLogGqlPath;
            if ( trace.general ) {
                trace.error(strErr, e);
            }
            // Other CJExceptions are wrapped with the trend log path and the original message,
            // keeping the cause.
            throw new TrendHistorianServiceException(strErr + " " + e.getMessage(), e);
        }

        // On success the request object itself is returned as the result.
        return request;
    }

    public boolean isCMnet() {
        return false;
    }

}
