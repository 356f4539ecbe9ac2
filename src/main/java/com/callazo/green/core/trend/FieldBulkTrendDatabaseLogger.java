/*
 * Reads a trend log's samples from a field device in one bulk CPT36 read, then drops records that
 * were already stored. getFieldTrends calls getBulkTrends, which builds a Cpt36TrendHelper from
 * the adapter's device, object, last sequence number and a site-versus-server time offset. The
 * returned list is then filtered by sequence number and last controller time. A CJException from
 * the read surfaces as TrendRecordManagerException.
 */
package com.callazo.green.core.trend;

import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * This TrendDatabaseLogger class uses CPT36, a BACnet extension, to read bulk amounts of
 * trends from a field device.
 */

@Deprecated(forRemoval = true)
public class FieldBulkTrendDatabaseLogger extends FieldTrendDatabaseLogger
{
	private final static CJTrace trace = new CJTrace(FieldBulkTrendDatabaseLogger.class);

	public FieldBulkTrendDatabaseLogger(TrendRequestExecutor exec)
	{
		super(exec);

	}

	@Override
	@NotNull
	protected Result getFieldTrends(TrendAdapter ta, Date newestSampleTime, Date startDate, int lastSequenceNumber, Date lastControllerSampleTime)
		throws ExecutionException, InterruptedException, TrendRecordManagerException
	{
		try
		{
			TrendSampleSequenceContainer fieldTrends = getBulkTrends(ta,lastSequenceNumber);
			// The filtered list replaces the container's result list in place before the container
			// is wrapped in the Result.
			fieldTrends.setResultList(filterFieldDataByMetaDataNeeds(fieldTrends.getResultList(),lastSequenceNumber,lastControllerSampleTime));
			return new Result(fieldTrends, true);
		} catch (CJException e)
		{
			// Only the message text is carried over; the CJException is not attached as the cause.
			throw new TrendRecordManagerException("Could not read trends via CPT36. " + e.getMessage());
		}

	}

	private TrendSampleSequenceContainer getBulkTrends(TrendAdapter ta, int lastSequenceNumber) throws CJException
	{
		String deviceIdentifier = ta.getAccess().getDevice();
		String trendIdentifier = ta.getAccess().getObject();
		// The offset is taken at the current instant, so daylight saving in effect now applies to
		// the whole read.
		int timeZoneAdjustment = getTimeZoneAdjustment(new Date(),((CoreSiteNode)ta.getNode().findMySite()).getTimeZoneForSite(),TimeZone.getDefault());
		Cpt36TrendHelper helper = new Cpt36TrendHelper(deviceIdentifier,trendIdentifier,lastSequenceNumber,timeZoneAdjustment);
		return helper.bulkTrends(((BACnetClientRequestProcessor)ta.getConnection().getClientService().getRequestProcessor()).getClientHelper());
	}

	public static int getTimeZoneAdjustment(Date initialDate, TimeZone siteTimeZone, TimeZone systemTimeZone)
			throws CoreNotFoundException
	{
		long testTime = initialDate.getTime();
		int tzoffset = siteTimeZone.getOffset(testTime);
		int myoffset = systemTimeZone.getOffset(testTime);
		// Result is in milliseconds, because TimeZone.getOffset returns milliseconds including
		// daylight saving. Example: server on UTC (0) and site on UTC-5 (-18000000) gives
		// 18000000, five hours.
		return myoffset - tzoffset;
	}


	List<CoreTrendRecord> filterFieldDataByMetaDataNeeds(List<CoreTrendRecord> trends, int lastSequenceNumber, Date lastControllerTime)
	{
		// With no controller time there is nothing to compare against, so the input list is
		// returned unfiltered.
		if(lastControllerTime == null) return trends;
		// drop records at or below the last sequence number that are not newer than the last controller time
		Predicate<CoreTrendRecord> metaDataFilter = trendRecord ->
		{
			// With last sequence 100 and last time 10:00, a record with sequence 100 at 10:00 is
			// dropped, while sequence 99 at 10:05 is kept.
			if(trendRecord.getSequenceNumber() <= lastSequenceNumber && (trendRecord.getTimestamp().before(lastControllerTime) || trendRecord.getTimestamp().equals(lastControllerTime)))
			{
				return false;
			}
			else
				return true;
		};
		// Builds a new list and leaves the input list unchanged.
		List<CoreTrendRecord> filteredList = trends.stream().filter(metaDataFilter).collect(Collectors.toList());
		return filteredList;
	}

}
