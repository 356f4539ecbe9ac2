package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.category.TrendCategory;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendCalculationType;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendResponseObject;
import com.callazo.green.report.engine.BaseRequest;
import com.callazo.green.report.engine.BooleanField;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.DateTimeField;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Predicate;
import com.callazo.green.report.engine.PredicateFactory;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.trendframework.TrendCalcSample;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.xml.sax.SAXException;

public class TrendSampleRequest extends Request { /*<select> information*/
	private Field displayName;
	private Field sample;

	private Timestamp startDate=null;
	private Timestamp  endDate=null;
	private boolean hasFirst=false;
	private boolean hasLast=false;

	private boolean hasMin=false;
	private boolean hasMax=false;

	private long interval=0;
    private boolean requestedNearest=false;
    private boolean requestedCalculate=false;

	private List myLocations = new ArrayList();
	private final static short skipNumber = 12;//Skip sample data holes > skip interval*skipNumber
	private TrendCalculationType[] calcs = new TrendCalculationType[1];

	public TrendSampleRequest(){
		sample = createField("sample", new Sample(this));
		displayName = createField("display-name", I18N_STRING, EvaluationCost.MEDIUM, null, null);
	}

	@Override
	protected Predicate parseWhereElement(Element whereClause) throws MalformedQueryException {
		//First deal with before and after subclauses in the WHERE clause.
		if(whereClause != null) {
			// Both before and after are required here; if either is absent, getChild returns null
			// and the next line throws NullPointerException rather than MalformedQueryException.
			Element before = whereClause.getChild("before");
			String endValue = before.getTextTrim();
			Element after = whereClause.getChild("after");
			String startValue = after.getTextTrim();
			// Detaching these children keeps them out of the generic where parsing in
			// super.parseWhereElement below.
			before.detach();//Clean up whereClause since we're going to be parsing it later
			after.detach();
			try {
				if(endValue != null)
					endDate = DateTimeField.parseForDb(endValue);
				if(startValue != null)
					startDate = DateTimeField.parseForDb(startValue);
			}
			catch (ParseException e){
				throw new MalformedQueryException( "The value is not in a proper format", e);
			}
			//interval optional in schema
			Element interv =whereClause.getChild("interval");
			if(interv != null) {
				// A non-numeric interval throws NumberFormatException, not
				// MalformedQueryException. The value is in seconds; later code multiplies by 1000.
				interval=Long.parseLong(interv.getTextTrim());
				interv.detach();
			}
			//Check for optional sample-type
			Element sampleType = whereClause.getChild("sample-type");
			if(sampleType != null) {
				String type =sampleType.getTextTrim();

				// If both types were possible, calculated wins here only because the two flags are
				// set from one element; an unknown type leaves both flags false and samples are
				// returned raw.
				if(type.equals("calculated"))
					requestedCalculate=true;
				else if (type.equals("nearest"))
					requestedNearest=true;
				//other sample types are ignored
				sampleType.detach();
			}

			// Check for optional reference-name path
			List refNamePathList = whereClause.getChildren("reference-name-path");
			Iterator it = refNamePathList.iterator();

			while (it.hasNext()) {
				Element pathElem = (Element) it.next();
				String path = pathElem.getTextTrim();
				myLocations.add(path);
				// Removing through the live children list detaches each path element so the
				// emptiness check below sees only the remaining subclauses.
				it.remove();
			}

			//After dealing with before, after and reference-name-path, whereClause should have no more children, but just in case, check for other subclauses.

			List children = whereClause.getChildren();
			// With every known subclause consumed, no further filtering is needed, so all targets
			// match.
			if(children.isEmpty()) {
				return PredicateFactory.TRUE_PREDICATE;
			}
			else
				return super.parseWhereElement(whereClause);
		}
		else
			throw new MalformedQueryException("Missing required element 'where'");
	}


	@Override
	protected void parseSelectElement(Element selectClause) throws MalformedQueryException {
		//First deal with the sub-elements of the <selectClause> tag.
		Iterator it = selectClause.getChildren().iterator();  //iterator used for removal
		while(it.hasNext()) {
			Element selectElem = (Element)it.next();  //Note that it.next is unchecked- assumes that the selectClause element contains <Element>s
			String name = selectElem.getName();
			if(name.equals("first-value")) {
				hasFirst=true;
				selectElem.detach();
				// Only the first recognized child is handled; the loop stops after one match, so a
				// second first/last/min/max element is ignored and left for the superclass.
				break;
			}
			else if(name.equals("last-value")) {
				hasLast=true;
				selectElem.detach();
				break;
			}
			else if(name.equals("minimum-value")) {
				hasMin=true;
				// calcs holds a single entry, so only one of minimum or maximum can be requested
				// per query.
				calcs[0]=TrendCalculationType.CALC_MINIMUM;
				selectElem.detach();
				break;
			}
			else if(name.equals("maximum-value")) {
				hasMax=true;
				calcs[0]=TrendCalculationType.CALC_MAXIMUM;
				selectElem.detach();
				break;
			}

		}
		// When any of the four flags is set, output is the sample sub-request alone and the
		// remaining select children are not parsed.
		if(hasFirst||hasLast||hasMin||hasMax)
			outputItems.add(sample);
		else
			super.parseSelectElement(selectClause);

	}

    @Override
    public void doOutput(Context context, CoreNode location, Object targetObject) throws SAXException, MaxCountExceededException, Exception {
        // Without the historian service no trend data can be fetched, so nothing is output.
        if(!ServiceManager.isServiceRunning("TrendHistorianService"))
            return;
        //Iterate through all location names selected by user
		if(myLocations.isEmpty()) {
			// Only nodes in one of these two categories are handled; anything else produces no
			// output when no reference-name-path was given.
			if(location.isInCategory(2105344) || location.isInCategory(3145728)) {
				CoreEquipmentNode eq = (CoreEquipmentNode) location;
				// Equipment that is not attached, or is discovered or phantom, is skipped
				// entirely.
				if(!eq.isAttached() || eq.isDiscovered() || eq.isPhantom())
					return;
				if(eq.isInCategory(NodeType.PROTOCOL_CMNET)) {
					List trendLogs = CoreNode.sort(location.getChildrenByCategory(TrendCategory.ALL));
					Iterator it = trendLogs.iterator();
					while (it.hasNext()) {
						CoreNode trendLog = (CoreNode)it.next();
                        processTrendLog(trendLog, context);
					}
				} else if (eq.isInCategory(NodeType.PROTOCOL_BACNET)) {
					List mbAdapters = eq.getAllMicroblocks();
					Iterator it = mbAdapters.iterator();
					while (it.hasNext()) {
						MicroblockAdapter mbAdapter = (MicroblockAdapter)it.next();
                        processTrendAdapter(mbAdapter, context);
					}
				}
			}
		}
		//Paths given by reference-name-path
		else {
			final Iterator it = myLocations.iterator();
			while (it.hasNext()) {
				String fullPath = (String)it.next();
				// Each path is resolved relative to the current location; a path naming a trend is
				// reported directly, otherwise every trend under it is reported in sorted order.
				CoreNode locNode = location.evalToNode(fullPath);
				if (TrendAdapter.isTrendNode(locNode)) {
                    processTrendLog(locNode, context);
				} else {
					List trendLogs = CoreNode.sort(locNode.getChildrenByCategory(TrendCategory.ALL));
					Iterator trendLogIter = trendLogs.iterator();
					while (trendLogIter.hasNext()) {
						CoreNode trendLog = (CoreNode)trendLogIter.next();
                        processTrendLog(trendLog, context);
					}
				}
			} //while this location has more paths
		}//else list of paths given
	}

    private void processTrendLog(CoreNode trendLog, Context context) throws CJException, SAXException {
        TrendAdapter ta = TrendAdapter.getMyAdapter(trendLog);
        I18NField.Values holder=new I18NField.Values();
        // value holds the name with no locale; testValue holds the system-locale name used for
        // matching.
        holder.value=ta.getReportDisplayName(null);
        holder.testValue=ta.getReportDisplayName(LanguageManager.getSystemLocale());
        displayName.setValue(holder);
        testAndOutput(context, "trend-sample", ta.getReportIdentityNode(), ta);
    }

    private void processTrendAdapter(MicroblockAdapter mbAdapter, Context context) throws MaxCountExceededException, SAXException {
        // Only BACnet microblocks carry trend adapters; other microblocks produce no output.
        if(mbAdapter.isBacnet()) {
            List<TrendAdapter> adapters= ((BACnetMicroblockAdapter)mbAdapter).getTrendAdapters();
            for( TrendAdapter ta : adapters ) {
                I18NField.Values holder=new I18NField.Values();
                holder.value=ta.getReportDisplayName(null);
                holder.testValue=ta.getReportDisplayName(LanguageManager.getSystemLocale());
                displayName.setValue(holder);

                testAndOutput(context, "trend-sample", ta.getReportIdentityNode(), ta);
            }
        }
    }



    //----------------------------------------------------------------------
////////////////////////////Sample Private Class///////////////////////////
    //----------------------------------------------------------------------
	private class Sample extends SubRequest {
        private Field origin;
        private ValueField valueField;
        private Field timeField;

//Digital microblock association
        private String activeText=null;
		private String inactiveText=null;


        private Exception exception = null;

        public Sample(Request parentRequest) {
            super(parentRequest);

            timeField = createField("time", DATETIME, EvaluationCost.MEDIUM);
            valueField = (ValueField)createField("value", ValueField.class, "variant", EvaluationCost.MEDIUM);
            origin = createField("origin", STRING, EvaluationCost.FREE, null, null);

        }




        /**
         * An instance of this class is passed to the nearest and computed sample rules. It outputs each sample
         * handed to it by the rule, so the reduced trend data does not have to be kept in memory. Output errors
         * are stored and rethrown after processing.
         */
        private class TrendSampleReporter implements TrendSampleRule.SampleProcessor {
            private Context context;
            private CoreNode location;

            public TrendSampleReporter(Context context, CoreNode location) {
                this.context = context;
                this.location = location;
            }

            @Override
            public void doWork( CoreTrendRecord sample, String value ) {
                try {
                    outputSample(sample, value, context, location);
                    context.reportProgress();
                } catch( SAXException e ) {
                    // doWork cannot throw checked exceptions, so the error is kept and rethrown at
                    // the end of processTrendRecords. Later samples keep being reported, and only
                    // the most recent error is kept.
                    exception = e;
                } catch( MaxCountExceededException e) {
                    exception = e;
                }
            }

            private void outputSample(CoreTrendRecord curRecord, String value, Context context, CoreNode location)
                    throws SAXException, MaxCountExceededException {
                origin.setValue(value);
                testAndOutput(context, "sample", location, curRecord);
            }
        }



        @Override
		protected Class getTargetObjectClass() {
			return CoreTrendRecord.class;
		}



//--------------------------DO OUTPUT-------------------------------------------------
        @Override
        public void doOutput(Context context, CoreNode location, Object targetObject) throws SAXException, MaxCountExceededException, Exception {
			//All trends must be historical or current to return meaningful data
			TrendAdapter ta = (TrendAdapter)targetObject;
			// A trend that is neither historical nor enabled produces no samples.
			if(ta.isHistorical() || ta.isEnabled()) {
                //Get samples in date range specified by <before> and <after> elements in query //
                TrendResponseObject respObj = null;
				//Start at just before first record

				if (hasFirst) {
                    // The first sample is requested from one second before the start, so a record
                    // stamped exactly at startDate is still returned; startDate must be set, or
                    // this throws.
                    final Timestamp newStartDate = new Timestamp(startDate.getTime()-1000);

					respObj=TrendHistorianAPIs.getByRange(ta.getNode(), newStartDate, endDate, 1, true, true, true, -1);
				}
				//Last good sample
				else if (hasLast) {
					//Try 200 milliseconds before end
                    final Timestamp newEndDate = new Timestamp(endDate.getTime()-200);
                    // The end is pulled back 200 ms and the query runs backwards with a limit of
                    // one, so the single record returned is the last one before endDate; endDate
                    // must be set.
                    respObj=TrendHistorianAPIs.getByRange(ta.getNode(), startDate, newEndDate, 1, false, true, true, -1);
				}
				else {//not last
					if(hasMax||hasMin) {
                        Object[] results = TrendHistorianAPIs.getCalculatedData(ta.getNode(), startDate, endDate, calcs);
                        if((results != null) && (results.length > 0)) {
                            final TrendCalcSample trendSample = (TrendCalcSample)results[0];
                            // An infinite minimum or maximum is treated as "no data" and nothing
                            // is output for this trend.
                            if (trendSample.value.doubleValue()==Double.NEGATIVE_INFINITY || trendSample.value.doubleValue()==Double.POSITIVE_INFINITY) {
                                //not reported
                                return;
                            }
                            if(trendSample.value instanceof Integer)
                                valueField.setValueType(CoreTrendRecord.DATUM_TYPE_INT);
                            else
                                valueField.setValueType(CoreTrendRecord.DATUM_TYPE_DOUBLE);
                            valueField.setValue(String.valueOf(trendSample.value));
                            timeField.setValue(trendSample.time);
                            origin.setValue(null);

                            // The calculated sample has no backing record, so null is passed as
                            // the target; value, time and origin were set directly just above.
                            testAndOutput(context, "sample", location, null);
                            return;
                        }



                    }
                    else
						respObj = TrendHistorianAPIs.getByRange(ta.getNode(), startDate, endDate, 0, true, true, true, -1);

				}

				//Get object TrendRecords defined by (startDate, endDate)
				if(respObj != null) {

					List trendRecords = respObj.getResultList();//returns Collection
					//Look up the digital state text for this trend
					if(trendRecords.size()>0) {
						// State text is reset for each trend so text from a previous trend does
						// not leak into this one's values.
						activeText = null;
						inactiveText = null;
						findDigitalTrendStateText(ta);
					}



                    //Get frontBookend, if available, for interpolation and averaging
                    CoreTrendRecord frontBookend = null;
                    //Get bookend
                    if (respObj.isFirstRecordBookend()) {
                        // Searching backwards from startDate with no lower bound and a limit of
                        // one yields the record just before the range, used as the front bookend
                        // for interpolation.
                        respObj = TrendHistorianAPIs.getByRange(ta.getNode(), null, startDate, 1, false, true, true, -1);//Don't ask for bookend...
                        List result = respObj.getResultList();
                        if((result != null) && (!result.isEmpty()))
                            frontBookend = (CoreTrendRecord)result.get(0);


                    }

					//Process trend records- filter, aggregate, etc.
					processTrendRecords(trendRecords, frontBookend, context, location);


                }

			}
		}

		private void findDigitalTrendStateText(TrendAdapter ta) {
			try {
				CoreNode trendNode=ta.getNode();
				CoreNode stateText = null;
				// The trend node's own state_text is preferred; its parent's is the fallback.
				if(trendNode.hasChild("state_text"))
					stateText=trendNode.getChild("state_text");
				else if(trendNode.getParent().hasChild("state_text"))
					stateText=trendNode.getParent().getChild("state_text");
				if(stateText!=null) {
					CoreNode activeTextNode=stateText.getChild("active_text");
					CoreNode inactiveTextNode=stateText.getChild("inactive_text");
                    activeText=activeTextNode.getValueString();
					inactiveText=inactiveTextNode.getValueString();
                    // A node with no value string falls back to its display name.
                    if(activeText == null)
                        activeText=activeTextNode.getDisplayName();
                    if(inactiveText == null)
                        inactiveText=inactiveTextNode.getDisplayName();

				}//not a state_text-based microblock

			} catch(CoreNotFoundException e) {
			}



		}


        /**
         * Process the trend records according to the options requested by the query. This could be first and last
         * sample or it could be based on an interval. Or the records could simply be returned as is.
         *
         * @param filteredRecords the list of trend records to process, which must be of type <code>CoreTrendRecord</code>.
         * @param frontBookend a <code>CoreTrendRecord</code> containing a synthetic sample just before the first real sample
         * that is passed in. The position and value for the bookend are derived during the retrieval from the trend
         * service. If <code>null</code> is passed in, then a bookend is not available and any frontend interpolation is
         * not possible.
         * @param context The engine context
         * @param location The trend source
         * @throws SAXException If unable to output the results
         * @throws MaxCountExceededException Should max is reached
         * @throws Exception Unforseen exception
         */
        @SuppressWarnings({"unchecked"})
      private void processTrendRecords(List filteredRecords, CoreTrendRecord frontBookend, Context context, CoreNode location) throws SAXException, MaxCountExceededException, Exception {
			//Now output the desired trend sample records

			//If first or last, no need for sub-interval parsing
			if ((hasFirst||hasLast)) {
				// For first or last, the query asked for at most one record, so only index 0 is
				// used.
				if(!filteredRecords.isEmpty()) {
					CoreTrendRecord record = (CoreTrendRecord)filteredRecords.get(0);
					origin.setValue(null);
					testAndOutput(context, "sample", location, record);
				} //else don't output anything
			}
			else if(requestedNearest) {
				// Nearest and calculated sampling need at least two records; with fewer, nothing
				// is output.
				if(filteredRecords.size()>1)
				    findNearestSamplesWithInterval(filteredRecords, context, location);
			}
			else if(requestedCalculate) {
				//now get list of interpolated samples div by interval and output
                if(filteredRecords.size()>1){
                    CoreTrendRecord firstComputedRecord = null;
                    // Without a bookend, no value can be interpolated at startDate, so the
                    // computed series starts from the real samples.
                    if(frontBookend != null)
                        firstComputedRecord = interpolateFirstRecord(frontBookend,(CoreTrendRecord)filteredRecords.get(0));
                    interpolateSamplesWithInterval(filteredRecords, firstComputedRecord, context, location);
                }

			}
			else {//No min, max, interval or first, or last
				//Just fire each trend sample one at a time to context.
				final Iterator it = filteredRecords.iterator();
				while (it.hasNext()) {
					CoreTrendRecord record = (CoreTrendRecord)it.next();
					origin.setValue(null);
					testAndOutput(context, "sample", location, record);
				}
			}
            // Rethrows an output error captured by TrendSampleReporter during sampling.
            if(exception != null)
                throw exception;
		}

        private CoreTrendRecord interpolateFirstRecord(CoreTrendRecord frontBookend, CoreTrendRecord firstRealSample){
            // Interval is in seconds and the rule takes milliseconds, e.g. 60 becomes 60000. A
            // null processor is passed because only the single interpolated record is wanted.
            ComputedTrendSampleRule rule =new ComputedTrendSampleRule(interval*1000, skipNumber, null);
            ComputedTrendSampleRule.Interpolator interpolator=rule.getInterpolator();
            // Interpolates between the bookend and the first real sample at startDate, giving a
            // value exactly at the range start.
            interpolator.feed(frontBookend, firstRealSample, startDate.getTime());
            return interpolator.interpolateTrendSample();
        }
        
        private void findNearestSamplesWithInterval(List trendRecords, Context context, CoreNode location){
            long myInterval= interval*1000;//interpolator needs milliseconds
            TrendSampleReporter reporter = new TrendSampleReporter(context, location);
            NearestTrendSampleRule rule = new NearestTrendSampleRule(myInterval, skipNumber, reporter);
			// checkedList makes a non-CoreTrendRecord element fail when added, not later in the
			// rule.
			List<CoreTrendRecord> samplesIn = Collections.checkedList(trendRecords, CoreTrendRecord.class);
			rule.getSamplesUsingNearest(samplesIn, startDate, endDate);
        }

		//Takes a list of trend samples with wide gaps, for ex. every 15 minutes and
		//interpolates values for those samples at a given offset, for ex. at a 1 minute offset
		private void interpolateSamplesWithInterval(List trendRecords, CoreTrendRecord frontBookend, Context context, CoreNode location){
			long myInterval= interval*1000;//interpolator needs milliseconds
            TrendSampleReporter reporter = new TrendSampleReporter(context, location);
			ComputedTrendSampleRule rule =new ComputedTrendSampleRule(myInterval, skipNumber, reporter);
			List<CoreTrendRecord> samplesIn = Collections.checkedList(trendRecords, CoreTrendRecord.class);
			rule.interpolateSamplesWithInterval(samplesIn, frontBookend, startDate);
		}



		public String getValue(CoreTrendRecord record) {
            valueField.setValueType(record.getValueType());
            // A boolean with state text is reported as an enum carrying that text; otherwise the
            // type is set back to boolean and the raw value is used.
            if (record.getValueType() == CoreTrendRecord.DATUM_TYPE_BOOLEAN) {
                boolean bval = record.getValueAsBoolean();
                //change to enum
                valueField.setValueType(CoreTrendRecord.DATUM_TYPE_ENUM);
				if(!bval && inactiveText != null && inactiveText.length()>0)
					return inactiveText;
				else if (bval && activeText != null && activeText.length()>0)
					return activeText;
                //No digital text, so change type back to boolean
                valueField.setValueType(CoreTrendRecord.DATUM_TYPE_BOOLEAN);
                return record.getRawValue();
            }
			else if(record.getValueType() == CoreTrendRecord.DATUM_TYPE_ENUM) {
				int ival = record.getValueAsEnum();
				// For enums, 0 maps to inactive text and 1 to active text; unlike booleans, empty
				// text is still returned here.
				if(ival==0 && inactiveText != null)
					return inactiveText;
				else if (ival==1 && activeText != null)
					return activeText;
			}

			return record.getRawValue();
		}

        public Date getTime(CoreTrendRecord record) {
            return record.getTimestamp();
        }
    }



    public static class ValueField extends Field {
        private String dataType = BaseRequest.STRING.toString();
        private int valueType;

        @Override
        protected String format(Object obj) {
            String s = (String) obj;
            return format(s);
        }

        public String format(String value) {
            if (value == null) {
                return null;
            }

            // dataType is set as a side effect of formatting, so getDataType reflects the most
            // recently formatted value.
            switch(CoreTrendRecord.SampleType.getByOrdinal(valueType)) {
                default:
                    dataType = BaseRequest.STRING.toString();
                    return value;
                case Unsigned:
                case Integer:
                    dataType = BaseRequest.INT.toString();
                    return value;
                case Real:
                case Double:
                    dataType = BaseRequest.REAL.toString();
                    return value;
                case Boolean:
                    dataType = BaseRequest.BOOLEAN.toString();
                    return BooleanField.format(value);
            }
        }

        public void setValueType(int valueType) {
            this.valueType = valueType;
        }

        @Override
        public String getDataType() {
            return dataType;
        }
    }



}
