/*
 * Declares three historian reads: metadata for a trend source path, the records for a node between
 * two timestamps under a record cap, and a single bookend record picked by isStart. Each of them
 * may throw TrendHistorianServiceException.
 */
package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendResponseObject;

import java.sql.Timestamp;
import java.util.List;

public interface TrendHistorianInterface {

    MetaDataObjectBean getMetaData(String trendSourcePath) throws TrendHistorianServiceException;

    TrendResponseObject getByRange(CoreNode sourceNode, Timestamp fromTime, Timestamp toTime, int maxRecords, boolean fromStart, boolean includeSpecialFlag, boolean includeRange, int queryTypeFilter) throws TrendHistorianServiceException;

    CoreTrendRecord getBookend(CoreNode sourceNode, int queryTypeFilter, List<Integer> ignoredStatusFilters, boolean isStart) throws TrendHistorianServiceException;
}
