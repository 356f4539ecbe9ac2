/*
 * Answers an application request for trend records by joining records stored in the trend database
 * with newer samples read from the field device. The constructor copies the request's arguments
 * into a MyRequestRules, and the other methods read the node, limits, dates and flags from it.
 * getAppTrendDataHelper picks the path: when metadata exists, database and field records are
 * merged from the start or from the end of the range; when it doesn't, only field data is
 * returned, trimmed to the limit. If too few records come back, getAppTrendData sends sub-requests
 * at the end or start of the list until the count is reached or a round adds nothing.
 */
package com.callazo.green.core.trend.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.trend.ApplicationRequestContainer;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.MyRequestRules;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendRecordManager;
import com.callazo.green.core.trend.TrendRecordManagerException;
import com.callazo.green.core.trend.TrendResponseObject;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class TrendDataRequestProcessor implements TrendRequestProcessor {  
	private static final CJTrace trace = new CJTrace(TrendDataRequestProcessor.class);

	private final TrendRecordManager trendRecordManager;
	private final CJServiceRequest request;
	private final MyRequestRules rules;

	/**
	 * The rules are built once here from the request's container, while process() reads the same
	 * container again for dates and limit.
	 */
	public TrendDataRequestProcessor(CJServiceRequest request, TrendRecordManager trendRecordManager){
		this.request = request;
		ApplicationRequestContainer container = (ApplicationRequestContainer) request.getArgs();
		rules = createRequestRules(container);
		this.trendRecordManager = trendRecordManager;
	}

	@Override
	public TrendResponseObject process() throws CJException{
		ApplicationRequestContainer container = (ApplicationRequestContainer) request.getArgs();
		TrendResponseObject responseobj = getAppTrendData(container);
		request.setResults(responseobj);
		return responseobj;
	}

	private MyRequestRules createRequestRules(ApplicationRequestContainer container) {
		MyRequestRules rules = new MyRequestRules();
		rules.trendLogNode = container.getTrendLogNode();
		rules.limitFromStart = container.getLimitFromStart();
		rules.dataSamplesOnly = container.isDataSamplesOnly();
		rules.requestedStartDate = container.getStartDate();
		rules.requestedEndDate = container.getEndDate();
		rules.numRecordsRequested = container.getLimitNumOfRecords();
		rules.seqNum = container.getSequenceNumber();
		return rules;
	}

	private TrendResponseObject getAppTrendData(ApplicationRequestContainer container) throws TrendHistorianServiceException, CJException {
		traceInfo("Getting trend data for application...");
		rules.validateDateRange();

		// An invalid trend log or adapter gives a null result instead of an exception, and
		// process() stores that null on the request.
		if (!rules.isValidTrendLog())
			return null;
		rules.getMyAdapter();
		if (!rules.isValidTrendAdapter())
			return null;

		TrendResponseObject tro = getAppTrendDataHelper(container);

		//  Fewer records than requested may be returned; keep asking for more
		//  until enough are found or no new records arrive.
		if(tro != null && tro.getResultList() != null) {
			List<CoreTrendRecord> results = tro.getResultList();
			if(rules.isNotEnoughRecords(results)){
				boolean foundRecords = true;
				while(foundRecords && rules.isNotEnoughRecords(results)){
					// This asks for 10% more than the shortfall, with a minimum of 20: with 100
					// requested and 60 held, 1.1*40 gives 44; with 95 held, 1.1*5 truncates to 5,
					// so 20 is asked for.
					int subNumRecordsRequested = Math.max((int)(1.1*(rules.numRecordsRequested - results.size())), 20);
					Date firstRecordTimestamp = results.get(0).getTimestamp();
					Date lastRecordTimestamp = results.get(results.size()-1).getTimestamp();
					int startResultsSize = results.size();
					// Growing at the end comes first, and the start is tried only when the end
					// can't grow; both read the current first and last records of results.
					if(rules.canAddMoreRecordsAtTheEnd(lastRecordTimestamp)){
						addMoreRecordsAtEnd(results, lastRecordTimestamp, subNumRecordsRequested);
					}else if (rules.canAddMoreRecordsAtTheStart(firstRecordTimestamp)){
						addMoreRecordsAtStart(results, firstRecordTimestamp,subNumRecordsRequested);
					}
					// The loop stops as soon as a round leaves the size unchanged, and that
					// includes a round where neither side could grow.
					foundRecords = (startResultsSize != results.size());
				}
			}
		}

		return tro;
	}

	private TrendResponseObject getAppTrendDataHelper(ApplicationRequestContainer container) throws TrendHistorianServiceException{
		TrendResponseObject tro;
		try {
			// Null metadata is taken to mean there is no historical data, so only field trends are
			// fetched.
			MetaDataObjectBean metadata = trendRecordManager.getMetaData(rules.trendLogNode.getSession(), rules.getMyAdapter().getFullPath(), false);
			if (hasHistoricalData(metadata)) {
				tro = getTrendDataWithHistoricalData(container.getStartDate(), container.getEndDate(), container.getLimitNumOfRecords(), metadata);
			} else {
				if (trace.detail) trace.info("No Historical data exists displaying only field data.");
				// Just get new data from device
				if (trace.detail) trace.info("Checking for new field trends...");
				tro = getTrendData(container);
			}			
		} catch (CoreDataSession.ZombieException e){
			traceError( "Could not get trend data: ", e);
			return null;
		}
		catch (Exception e) {
			traceError("Could not get trend data :", e);
			throw new TrendHistorianServiceException(e.getMessage(), e);
		}
		return tro;
	}

	//  Only records newer than the current last record are appended.
	private void addMoreRecordsAtEnd(List<CoreTrendRecord> results, Date subStartTimestamp, int subNumRecordsRequested) throws TrendHistorianServiceException  {
		Timestamp subStartDate = new Timestamp(subStartTimestamp.getTime());
		Timestamp subEndDate = null;
		if(rules.requestedEndDate != null)
			subEndDate = new Timestamp(rules.requestedEndDate.getTime());
		ApplicationRequestContainer subContainer = createSubContainer(subNumRecordsRequested, subStartDate, subEndDate);
		TrendResponseObject subTRO = getAppTrendDataHelper(subContainer);
		if(subTRO != null && subTRO.getResultList() != null){
			List<CoreTrendRecord> subResults = subTRO.getResultList();
			Iterator<CoreTrendRecord> it = subResults.iterator();
			while(results.size() < rules.numRecordsRequested && it.hasNext()){
				CoreTrendRecord record = it.next();
				CoreTrendRecord currentLastRecord = results.get(results.size() - 1);
				if(record.getTimestamp().getTime() > currentLastRecord.getTimestamp().getTime()){
					results.add(record);
				}
			}
		}
	}

	private ApplicationRequestContainer createSubContainer(int subNumRecordsRequested, Timestamp subStartDate, Timestamp subEndDate) {
		// Sub-requests reuse the node, limit direction and sample filter, but pass -1 in place of
		// the original sequence number.
		return new ApplicationRequestContainer(rules.trendLogNode, subStartDate, subEndDate, subNumRecordsRequested, rules.limitFromStart, rules.dataSamplesOnly, -1);
	}

	/**
	 * Sub-results are walked from last to first, and each one is inserted at index 0, so they end
	 * up ahead of the existing records in their own order; once the requested count is reached the
	 * remaining, oldest sub-results are dropped.
	 */
	private void addMoreRecordsAtStart(List<CoreTrendRecord> results, Date subEndTimestamp, int subNumRecordsRequested) throws TrendHistorianServiceException {
		Timestamp subEndDate = new Timestamp(subEndTimestamp.getTime() - 1000);		// one second earlier, so the same records are not returned again
		Timestamp subStartDate = null;
		if(rules.requestedStartDate != null)
			subStartDate = new Timestamp(rules.requestedStartDate.getTime());
		ApplicationRequestContainer subContainer = createSubContainer(subNumRecordsRequested, subStartDate, subEndDate);
		TrendResponseObject subTRO = getAppTrendDataHelper(subContainer);
		if(subTRO != null && subTRO.getResultList() != null){
			List<CoreTrendRecord> subResults = subTRO.getResultList();
			ListIterator<CoreTrendRecord> it = subResults.listIterator(subResults.size());
			while(results.size() < rules.numRecordsRequested && it.hasPrevious()){
				CoreTrendRecord record = it.previous();
				results.add(0, record);
			}
		}
	}

	private TrendResponseObject getTrendData(ApplicationRequestContainer container){
		TrendResponseObject trendresponseobj = new TrendResponseObject();
		try {
			// The start is moved one millisecond earlier, and a null start stays null.
			Date startDate = primeStartDateIfNoHistoricalData(container.getStartDate());
			TrendSampleSequenceContainer trendSampleContainer = getLatestFieldTrends(rules.getMyAdapter(), startDate, container.getEndDate(), rules.dataSamplesOnly);
			traceInfo("Number of trends returned to UI: " + trendSampleContainer.getResultList().size()); 
			// More field records than requested are trimmed; a limit of 0 keeps all of them,
			// because needToPrimeFieldTrends then returns false.
			if (needToPrimeFieldTrends(trendSampleContainer.getResultList())) {
				primeFieldTrends(trendresponseobj, trendSampleContainer.getResultList());
			}else{
				trendresponseobj.setResultList(trendSampleContainer.getResultList());
			}
		}catch(CJException e){
			//If we can't connect to the field, return an empty list
			//and inform the client of the failure to connect to the field
			traceError("Could not get latest trends from the field.", e);
			trendresponseobj.setResultList(new ArrayList<CoreTrendRecord>());
			trendresponseobj.setFieldCommunicationFailed(true);
		}
		return trendresponseobj;
	}

	private void primeFieldTrends(TrendResponseObject trendresponseobj, List list) {
		// From the start, the first size records are kept, and the last bookend marks that more
		// follow; otherwise the last numRecordsRequested are kept with the first bookend. E.g. 30
		// field records with a limit of 10 keep records 0-9 or 20-29.
		int size = Math.min(list.size(), rules.numRecordsRequested);
		if (rules.limitFromStart) {
			if (size < list.size()) {
				trendresponseobj.setLastBookend();
			}
			trendresponseobj.setResultList(list.subList(0, size));
		} else {
			if (size < list.size()) {
				trendresponseobj.setFirstBookend();
			}
			trendresponseobj.setResultList(list.subList(list.size()-rules.numRecordsRequested,list.size()));
		}
	}

	private boolean needToPrimeFieldTrends(List list) {
		return list.size() > rules.numRecordsRequested && rules.numRecordsRequested != 0;
	}

	private Date primeStartDateIfNoHistoricalData(Date startDate) {
		if (startDate != null) {
			startDate = new Date(startDate.getTime() - 1);
		}
		return startDate;
	}

	private TrendResponseObject getTrendDataWithHistoricalData(Timestamp startDate, Timestamp endDate, int limitNumberOfRecords, MetaDataObjectBean metadata) throws TrendRecordManagerException {		
		TrendResponseObject trendresponseobj = null;
		TrendSampleSequenceContainer fieldData = new TrendSampleSequenceContainer();
		boolean fieldCommFailed = false;

		// Field data is fetched only when the request is open-ended or ends after the newest
		// stored sample; a failure there is recorded, and stored records are still returned.
		if (shouldGetFieldTrends(endDate, metadata)) {
			try{
				Date newStartDate = primeStartDateForField(startDate, metadata);
				fieldData = getLatestFieldTrends(rules.getMyAdapter(), newStartDate, endDate, rules.dataSamplesOnly);
			}catch(CJException e){
				traceError("Could not get latest trends from the field.", e);
				fieldCommFailed = true;
			}
		} else {
			traceInfo("NOT checking for new field trends: EndTime is not after NewestSampleTime");
			traceInfo("NewestSampleTime: " + metadata.getNewestSampleTime() + ", EndTime: " + endDate);
		}

		// With no field records, the answer comes from the database alone.
		if (fieldData.getResultList().size() > 0) {
			CoreTrendRecord firstRecord = fieldData.getResultList().get(0);
			if (rules.limitFromStart) {
				trendresponseobj = getRecordsLimitedFromStart(startDate, endDate, limitNumberOfRecords, metadata, fieldData.getResultList(), firstRecord);
			} else {
				trendresponseobj = getRecordsLimitedFromEnd(startDate, limitNumberOfRecords, metadata, fieldData.getResultList(), firstRecord);
			}
		} else {
			trendresponseobj = getPlainDBTrends(startDate, endDate, limitNumberOfRecords, metadata); 
		}
		// The flag is set only on failure; otherwise the result is left as the database or merge
		// step produced it.
		if(fieldCommFailed)
			trendresponseobj.setFieldCommunicationFailed(fieldCommFailed);
		return trendresponseobj;
	}

	public TrendSampleSequenceContainer getLatestFieldTrends(TrendAdapter ta, Date startDate, Date endDate, boolean dataSamplesOnly) throws CJException{
		if(trace.general) trace.info("Getting trend records from field service...");
		// A device that can't give field trends yields an empty container instead of an error.
		if(!ta.canGetFieldTrends()){
			if(trace.general) trace.error("Device marked for download. Cannot get field trends for: " + ta.getFullPath());
			return new TrendSampleSequenceContainer();
		}
		TrendSampleSequenceContainer fieldTrendsContainer = ta.getByRange(startDate, endDate);

		// If dataSamplesOnly remove any record that is not a data sample type.
		if(dataSamplesOnly) {
			Iterator i = fieldTrendsContainer.getResultList().iterator();
			while(i.hasNext()){
				CoreTrendRecord trendRecord = (CoreTrendRecord)i.next();
				if( ! CoreTrendRecord.isDataSampleType(trendRecord.getValueType())) i.remove();
			}
		}
		return fieldTrendsContainer;
	} 

	private TrendResponseObject getPlainDBTrends(Timestamp startDate, Timestamp endDate, int limitNumberOfRecords,  MetaDataObjectBean metadata) throws TrendRecordManagerException {
		if (trace.detail) trace.info("Retreiving trends from database...");
		return trendRecordManager.getRecords(metadata, startDate, endDate, limitNumberOfRecords, rules.limitFromStart, rules.dataSamplesOnly, rules.seqNum);
	}

	private TrendResponseObject getRecordsLimitedFromEnd(Timestamp startDate, int limitNumOfRecords, MetaDataObjectBean metadata, List fieldData, CoreTrendRecord firstRecord) throws TrendRecordManagerException {
		TrendResponseObject trendresponseobj = new TrendResponseObject();
		// When the field alone fills a non-zero limit, its newest limit records are returned with
		// the first bookend: 60 field records with a limit of 50 keep the last 50.
		if(fieldData.size() >= limitNumOfRecords && limitNumOfRecords != 0){
			fieldData = fieldData.subList(fieldData.size() - limitNumOfRecords, fieldData.size());
			trendresponseobj.setResultList(fieldData);
			trendresponseobj.setFirstBookend();
		} else {
			if(trace.detail) trace.info("Retreiving trends from database...");
			int numRecordsFromDb = 0;
			if (limitNumOfRecords == 0) {
				numRecordsFromDb = 0;
			}else{
				// Otherwise the database supplies the shortfall, ending 1 ms before the first
				// field record so that no record appears twice: a limit of 50 with 20 field
				// records asks for 30, and a limit of 0 is passed on as 0. The field records are
				// then appended after the database records, and the last bookend is reset.
				numRecordsFromDb = limitNumOfRecords - fieldData.size();
			}
			trendresponseobj = trendRecordManager.getRecords(metadata, startDate, new Timestamp(firstRecord.getTimestamp().getTime() - 1), numRecordsFromDb, rules.limitFromStart, rules.dataSamplesOnly, rules.seqNum);
			List results = trendresponseobj.getResultList();
			results.addAll(fieldData);
			trendresponseobj.resetLastBookend();
		}
		return trendresponseobj;
	}

	private TrendResponseObject getRecordsLimitedFromStart(Timestamp startDate, Timestamp endDate, int limitNumberOfRecords, MetaDataObjectBean metadata, List fieldData, CoreTrendRecord firstRecord) throws TrendRecordManagerException {
		// Database records come first here, and field records fill the room left, with 0 meaning
		// no limit: a limit of 100, with 90 database records and 25 field records, gives size =
		// min(25, 10) = 10.
		TrendResponseObject trendresponseobj = getPlainDBTrends(startDate, endDate, limitNumberOfRecords, metadata);
		List<CoreTrendRecord> results = trendresponseobj.getResultList();
		int size;
		if (limitNumberOfRecords == 0) {
			size = fieldData.size();
		}else{
			size = Math.min(fieldData.size(), limitNumberOfRecords- results.size());
		}
		if(results.size() > 0 && size > 0){
			CoreTrendRecord lastDbRecord = results.get(results.size() -1);
			// If every field record is newer than the last database record, the first size records
			// are appended, and the last bookend marks that some were left out (10 < 25).
			if(firstRecord.getTimestamp().getTime() >  lastDbRecord.getTimestamp().getTime()){
				if (size < fieldData.size()) {
					trendresponseobj.setLastBookend();
				}
				results.addAll(fieldData.subList(0, size));
			}else{
				// Otherwise the first i field records, those not newer than the last database
				// record, are skipped and the window moves by i: with i = 3 and size 10, size
				// becomes 13 and records 3 to 12 are appended.
				int i;
				for(i = 0;  i < fieldData.size(); i++){
					CoreTrendRecord nextRecord = (CoreTrendRecord) fieldData.get(i); 
					if(nextRecord.getTimestamp().getTime() > lastDbRecord.getTimestamp().getTime()){
						break;
					}
				}
				size = Math.min(fieldData.size(), size + i);
				if (size < fieldData.size()) {
					trendresponseobj.setLastBookend();
				}
				results.addAll(fieldData.subList(i, size));
			}
		}else{
			// With no database records, or with no room left, field records are added only when
			// size is positive.
			if(size > 0){
				if (size < fieldData.size()) {
					trendresponseobj.setLastBookend();
				}
				results.addAll(fieldData.subList(0, size));
			}
		}
		return trendresponseobj;
	}

	private Date primeStartDateForField(Date startDate, MetaDataObjectBean metadata) {
		// A start at or after the newest stored sample is moved back 1 ms; an earlier or null
		// start becomes 1 ms after the newest sample. E.g. with the newest sample at 5000 ms, a
		// start of 3000 gives 5001, and a start of 6000 gives 5999.
		if (startDate != null && startDate.getTime() >= metadata.getNewestSampleTime().getTime()) {
			startDate  = new Date(startDate.getTime() - 1);
		} else {
			startDate = new Date(metadata.getNewestSampleTime().getTime() + 1);
		}
		return startDate;
	}

	private boolean shouldGetFieldTrends(Timestamp endDate, MetaDataObjectBean metadata) {
		// A null end means the range is open, so the field is always queried.
		return endDate == null || endDate.getTime() > metadata.getNewestSampleTime().getTime();
	}

	private boolean hasHistoricalData(MetaDataObjectBean metadata) {
		return metadata != null;
	}
	
	private void traceInfo(String  msg) {
		if(trace.general) trace.info(msg);
	}
	
	/**
	 * Errors are logged at any trace level, unlike traceInfo, which checks trace.general first.
	 */
	private void traceError(String msg, Exception e) {
		if(e == null) {
			trace.error(msg);
		}else {
			trace.error(msg, e);
		}
	}

	@Override
	public boolean isCMnet() {
		return false;
	}


}
