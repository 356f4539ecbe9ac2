/*
 * Fetches trend records for one trend adapter from the field for a date range, as a task that can
 * be handed to an executor. call first asks the adapter whether field trends may be read and
 * returns an empty container if not. Otherwise it asks the adapter for records in the range,
 * continuing from the given sequence number and sample time, and, when only data samples are
 * wanted, drops each record whose value type is not a data sample before returning.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Callable;

class GetFieldTrendsByRange implements Callable<TrendSampleSequenceContainer> {

	private TrendAdapter ta;
	private Date startDate;
	private Date endDate;
	private boolean dataSamplesOnly;
	private int lastSequenceNumber;
	private Date lastSampleTime;
	
	private static final CJTrace trace = new CJTrace(GetFieldTrendsByRange.class);
	
	GetFieldTrendsByRange(TrendAdapter ta, Date startDate, Date endDate, boolean dataSamplesOnly, int lastSequenceNumber, Date lastSampleTime) {
		this.ta = ta;
		this.startDate = startDate;
		this.endDate = endDate;
		this.dataSamplesOnly = dataSamplesOnly;
		this.lastSequenceNumber = lastSequenceNumber;
		this.lastSampleTime = lastSampleTime;
	}

	public TrendSampleSequenceContainer call() throws CJException {

		if (trace.general) {
			trace.info("Getting trend records from field service...");
		}

		if (!ta.canGetFieldTrends()) {
			if (trace.general) {
				trace.error("Device marked for download. Cannot get field trends for: " + ta.getFullPath());
			}
			//return an empty list of data
			return new TrendSampleSequenceContainer();
		}

		try {

			TrendSampleSequenceContainer fieldTrendsContainer = ta.getByRangeUsingSequenceNumber(startDate, endDate, lastSequenceNumber, lastSampleTime);

			// Records are removed through the iterator so the list can shrink while it is being
			// walked, without a ConcurrentModificationException.
			if (dataSamplesOnly) {
				Iterator<CoreTrendRecord> it = fieldTrendsContainer.getResultList().iterator();
				while(it.hasNext()) {
					CoreTrendRecord trendRecord = it.next();
					if (!CoreTrendRecord.isDataSampleType(trendRecord.getValueType())) {
						it.remove();
					}
				}
			}

			return fieldTrendsContainer;

		} catch (CJException e) {
			// The failure is logged with the adapter path, then the same exception is rethrown to
			// whoever called call.
			trace.error("Failed to get field trends for: " + ta.getFullPath());
			throw(e);
		}

	}
}
