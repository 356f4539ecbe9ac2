package com.callazo.green.core.field;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTimeZone;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendResponseObject;
import com.callazo.green.trendframework.SpecialTrendRecordType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * This class stores a TrendAdapter relating to the associated {@link CoreNode} and is used
 * to create an appropriate sample cache.  Essentially, this object maintains a reference between
 * a trended object and the TrendAdapter and uses the historian API to create a list of
 * {@link TimeMachineSample}'s for the trend adapter.  <p>
 * Two kinds of trends are handled: logged values, which follow the "missing time gap" logic,
 * and "Change of Value" (COV) values, whose beginning data point is searched backwards
 * when it is not part of the requested range.
 */
public class HistorianTrendAdapter {
    private final static CJTrace trace = new CJTrace(HistorianTrendAdapter.class);
    private CoreNode requestNode;
    private TrendAdapter ta;
    private TimeZone zone;
    private boolean color = false;
    private long build_cache_time = 0;      // time in ms to build the cache
    private int originalTrendSize = 0;       // original trend records
    private int resultSampleSize = 0;      // resultant samples after collection
    private long retrieve_trend_data_time = 0; // time in ms to retrieve the trend data from historian API
    private CJTimer timer = new CJTimer();

    /**
     * Holds the requesting node and its trend adapter; the time zone is resolved lazily on first
     * use unless set beforehand.
     */
    public HistorianTrendAdapter(CoreNode org, TrendAdapter ta) {
        requestNode = org;
        this.ta = ta;
    }

    @Override
	public String toString() {
        String trend_name = null;
        try {
            CoreNode equip = ta.getNode().findMyEquipment();
            trend_name = ta.getNode().getRelativePath(equip);
        } catch (CoreNotFoundException e) {
            trend_name = ta.getNode().toString();
        }
        return requestNode.getReferenceName() + " --> " + trend_name;
    }

    public CoreNode getRequestNode() {
        return requestNode;
    }

    public TrendAdapter getTrendAdapter() {
        return ta;
    }

    public void setTimeZone(TimeZone zone) {
        this.zone = zone;
    }

    public void setColorType(boolean color) {
        this.color = color;
    }
    
    public TimeMachineSample getClosestTrendSample (List<TimeMachineSample> samples, long nowDate) {
        
    	if (samples == null) {
            return null;
        }
        
        TimeMachineSample sample = getSampleHelper(nowDate, samples);
        
    	return sample;
    }
    
    /**
     * Gap settings are static, so a change made through the setters below affects every instance.
     */
    private static int gap_default = 2*60*60;       // default missing time gap size in seconds
    private static int gap_property = CJProduct.getIntProperty("timelapse.gap", gap_default);
    private static int gap_interval_factor = 10;    // default factor applied to the trend sampling interval to fill in missing time gaps
    private static int gap_factor_property = CJProduct.getIntProperty("timelapse.interval_factor", gap_interval_factor);

    private static int gap_resolve_size = CJProduct.getIntProperty("timelapse.gap.resolve_size", 100);
    private static int gap_retries = CJProduct.getIntProperty("timelapse.gap.retries", 10);
    private int getLegalGapSize () {
    	// Converts the configured gap from seconds to ms; the default of 2*60*60 seconds gives
    	// 7,200,000 ms.
    	return gap_property*1000;
    }
    
    private int getGapFactor () {
    	return gap_factor_property;
    }
    
    public void setGapDefault_test (int val) {
    	gap_default = val;
    	gap_property = gap_default;
    }
    
    public void setGapFactor (int val) {
    	gap_interval_factor = val;
    	gap_factor_property = gap_interval_factor;
    }
    
    /**
     * Requests the trend data for the display window, extended backwards by the missing gap time
     * (COV trends) or by the trend interval (logged trends).  For COV trends whose first record
     * is not at or before the extended start, earlier records are fetched in chunks of
     * resolve_size, up to the configured number of retries, until the initial data point is found.
     * @param startDate start time in ms.
     * @param endDate end time in ms.
     * @param ticks timebase interval for the display.
     * @return the list of samples createCacheFromRecords for the requested time window.
     */
    public List<TimeMachineSample> generateCacheData (long startDate, long endDate, int ticks) {
        List<TimeMachineSample> samples = null;
        
        try {
        	int gapSize = getLegalGapSize ();
        	long intervalSize = 0;
        	
        	try {
        		intervalSize = getTrendAdapter().getInterval();
        		// The look-back for logged trends is capped at the legal gap, so a long interval
        		// never reaches further back than the gap.
        		intervalSize = Math.min (gapSize, intervalSize);
        	} catch (CJDataValueException doesntMatter) {
        	}
	
        	Timestamp myStartDate;
        	if (getTrendAdapter().isCOV()) {
        		// COV trends only record changes, so the value in effect at the window start may
        		// lie well before it; look back by the whole gap.
        		myStartDate = getTimeInCorrectTimeZone(startDate-gapSize);
	        } else {
	        	myStartDate = getTimeInCorrectTimeZone(startDate-intervalSize);
	        }
	        Timestamp myEndDate = getTimeInCorrectTimeZone (endDate);
	
	        timer.clear ();
	        TrendResponseObject tro = TrendHistorianAPIs.getByRange(getTrendAdapter().getNode(), myStartDate, 
	                myEndDate, 0, true, false, false, -1);
	        
        	// When the first returned record is after the extended start, the value at the start
        	// is unknown and older records must be fetched.
        	if ((tro != null) && getTrendAdapter().isCOV () && !haveStartDate(myStartDate, tro)) {
                
        		boolean done = false;
                int retries = 0;
                Timestamp newStart = myStartDate;
	        	// Bounded by gap_retries so a long run of non-data records cannot loop forever.
	        	while ((!done) && (retries < gap_retries)) {
	        		retries++;
	        		
		        	// Fetches up to gap_resolve_size records ending at newStart, with no start
		        	// bound.
		        	TrendResponseObject atro = TrendHistorianAPIs.getByRange(getTrendAdapter().getNode(), null,
		        	                newStart, gap_resolve_size, false, false, false, -1);
		        	
		        	if (atro != null) {
		        		List<CoreTrendRecord> orgData = tro.getResultList();
		        		List<CoreTrendRecord> data = atro.getResultList();
		        		if (data.size() > 0) {
		            		CoreTrendRecord tr = data.get(0);
		            		// The next pass searches backwards from the oldest record just
		            		// fetched.
		            		newStart = new Timestamp (tr.getTimestamp().getTime());
		        		} else {
		        			done = true;
		        		}
		
		        		for (CoreTrendRecord tr: data) {
		        			// Stops once a data record or any record other than a time change is
		        			// found; a batch of only time-change records needs another pass.
		        			if (tr.getIsTypeData()) {
		            			done = true;
		            			break;
		        			} else if (tr.getValueType() != CoreTrendRecord.DATUM_TYPE_TIME_CHANGE) {
		        				done = true;
		        				break;
		        			}
		        		}
		        		
		        		// merge the trend request with the original entity
		        		if (orgData != null)
		        			data.addAll (orgData);
		        		tro.setResultList(data);
		        		
		        	} else {
		        		done = true;
		        	}
	        	}	
	        	
	        	if (!done) {
	        		trace.error ("Could not resolve COV search for beginning data point in " + gap_retries + " retries.");
	        	}
	        }
        	// Counts the merged records, including those gathered by the backward search.
        	originalTrendSize = (tro == null) ? 0 : (tro.getResultList() == null) ? 
        			0 : tro.getResultList().size();
	        retrieve_trend_data_time = timer.elapsed(TimeUnit.MILLISECONDS);
	        timer.clear ();
	        
	        samples = createCacheFromRecords (tro, startDate, endDate, ticks);
	        
	        resultSampleSize = samples.size();
	        build_cache_time = timer.elapsed(TimeUnit.MILLISECONDS);
        } catch (TrendHistorianServiceException e) {
            // The exception is only logged and flagged on the node, so callers get null rather
            // than a sample list.
            trace.error("Could not retrieve trends from historian API for node" + getTrendAdapter().getNode(), e);
            FieldDataSession.setErrorOnNode(getRequestNode(), e);
        }
        
        return samples;
    }

    // true when the first returned record is at or before the requested start
    private boolean haveStartDate (@NotNull Timestamp startDate, @NotNull TrendResponseObject tro) {
    	List<CoreTrendRecord> results = tro.getResultList();
    	if ((results != null) && (results.size() > 0)) {
    		CoreTrendRecord tr = results.get(0);
    		// A record exactly at the start counts as covering it.
    		if (startDate.compareTo(tr.getTimestamp()) >= 0)
    			return true;
    	}
    	return false;
    }
    
    /**
     * Query the node for myTimeZone, ugly...
     * @return the site's time zone, or the default time zone if no site is found.
     */
    private TimeZone getMyTimeZone () {
        if (zone == null) {
            try {
                // A failure to find the site falls back to the JVM default zone, and the result is
                // cached in zone either way.
                CoreSiteNode site = (CoreSiteNode) requestNode.findMySite();
                String timeZone = site.getTimeZone();
                zone = TimeZone.getTimeZone(timeZone);
            } catch (CoreNotFoundException e) {
                zone = TimeZone.getDefault();
            }
        }

        return zone;
    }
    
    private int getZoneOffset (TimeZone zone, long time) {
        int offset = zone.getRawOffset();
        // Adds a fixed one hour for daylight time, whatever the zone's actual DST saving.
        if (CJTimeZone.getTimeZoneUsesDST(zone) && zone.inDaylightTime(new Date(time)))
			offset += (60 * 60 * 1000);
        
        return offset;
    }

	/**
	 * Moves backward through the datalist finding the most recent (time-weighted) entry.
	 * @param requestDate time in ms
	 * @param datalist
	 * @return the last sample at or before the request time, or null if there is none.
	 */

    private TimeMachineSample getSampleHelper(long requestDate, List<TimeMachineSample> datalist) {
    	// Scans from the end, so for a time-ordered list the latest sample not after requestDate
    	// wins; samples after it are never returned.
    	for (int index = datalist.size() - 1; index >= 0; index--) {
        	TimeMachineSample ctr = datalist.get(index);
            long time = ctr.getTime();
            if (time <= requestDate) {
            	return ctr;
            }
        }
        return null;
    }
    
    private CoreTrendRecord getPreviousTrendRecord (List<CoreTrendRecord> data, int index) {
        // Index 0 has no predecessor and yields null, which ends the backward walk in
        // processTrendRecord.
        if (index > 0) {
        	return data.get (index-1);
        } 
        
        return null;
    }
    
    private boolean isGapExceeded (CoreTrendRecord tr, Timestamp compareTime) {
    	boolean exceeded = false;
    	
    	if (getTrendAdapter() != null) {
    		// COV trends never time out, since a value holds until the next change however long
    		// that is.
    		if (getTrendAdapter().isCOV())
    			return false;
    	}
    	
    	int interval = 0;
        // Improves the lookup by using the interval property of the trend attached to the node
        try {
        	if (getTrendAdapter() != null)
        		interval = (int) getTrendAdapter().getInterval();
        } catch (CJDataValueException doesntMatter) {
        }
        
        int legalGap = getLegalGapSize();
        // With a known interval the allowed gap is the factor times the interval, e.g. 10 * 60000
        // ms = 600000 ms; otherwise the configured gap applies.
        if (interval > 0)
        	legalGap = getGapFactor()*interval;

        if (tr != null) {
        	// A gap exactly equal to legalGap already counts as exceeded.
        	exceeded = (Math.abs(tr.getTimestamp().getTime() - compareTime.getTime()) >= legalGap);
        }
        
        return exceeded;
    }
    
	/**
	 * Generates a sample object for <code>requestedDate</code> from the trend record
	 * matching or preceding that time, or a NODATA sample if none applies.
	 *
	 * @param requestedDate ms
	 * @param data the trend records, may be null.
	 * @return a new (non-edit) instance of a TimeMachineSample.
	 */

    private TimeMachineSample createSampleFromData (long requestedDate, List<CoreTrendRecord> data) {
    	int index = 0;
    	if (data == null) {
    		return processTrendRecord (requestedDate, null, data, 0);
    	}
    	
    	// search for a time exact match or do nothing

        int lastBeforeIndex = -1;
        // Records are compared to the requested time converted into the site's zone.
        Timestamp compareTime = getTimeInCorrectTimeZone(requestedDate);
        for (; index < data.size(); index++) {
        	CoreTrendRecord tr = data.get(index);
        	// Records before the requested time are only remembered; the last one is the fallback
        	// if no later record is seen.
        	if (tr.getTimestamp().getTime() < compareTime.getTime()) {
            	lastBeforeIndex = index;
            } else if (Math.abs(tr.getTimestamp().getTime() - compareTime.getTime()) < 1000) {
                // name the sample with the requested date instead of the returned date from the record.
                return processTrendRecord (requestedDate, tr, data, index);
            } else if (tr.getTimestamp().getTime() > compareTime.getTime()) {
            	// check the previous timeline entry and determine if the gap is exceeded
            	tr = getPreviousTrendRecord(data, index);
                if (isGapExceeded(tr, compareTime)) {
                	// Passes a null record, so the result is a NODATA sample.
                	return processTrendRecord (requestedDate, null, data, index);
                }
                // Uses the record just before the requested time, which may be null at index 0 and
                // then gives NODATA.
                return processTrendRecord (requestedDate, tr, data, index-1);

            }
        }
        
        if (lastBeforeIndex != -1) {
        	CoreTrendRecord tr = data.get(lastBeforeIndex);
        	if (!isGapExceeded(tr, compareTime))
        		return processTrendRecord (requestedDate, tr, data, lastBeforeIndex);
         }
            
        // Reached for an empty list, when every record is too old, or when the gap before the time
        // is exceeded; all give NODATA.
        return processTrendRecord (requestedDate, null, data, index);
    }
    
    private  TimeMachineSample processTrendRecord (long requestedDate, CoreTrendRecord tr, List<CoreTrendRecord> data, int index) {
  		// Walks backwards from index past status records until a data record or a qualifying ALC
  		// status is found.
  		while (tr != null) {
  			if (tr.getIsTypeData()) {
  	    		String value = tr.getRawValue();
  	    		
  	    		return new TimeMachineSample(requestedDate, value, tr.getStatusFlags(), TimeMachineSample.TrendType.DATA);
  			} else {
  				// the logged status is read but ignored
  				if (tr.getValueType() == CoreTrendRecord.DATUM_TYPE_LOG_STATUS) {
  					tr.getValueAsLogStatus();
  				}
  				// determine whether the status is dead, gateway down, or comm down
  				if (tr.getValueType() == CoreTrendRecord.DATUM_TYPE_ALC_STATUS) {
  					int status = tr.getValueAsAlcStatus();
  					// Only these three ALC states become a status sample; other status records are
  					// stepped over.
  					if ((status == SpecialTrendRecordType.COMMUNICATIONS_DOWN.getValue()) || 
  							(status == SpecialTrendRecordType.DEAD.getValue()) ||
  							(status == SpecialTrendRecordType.GATEWAY_DOWN.getValue())) {
  						return new TimeMachineSample(requestedDate, null, 0, TimeMachineSample.TrendType.ALC_STATUS_CHANGE, status);
  					}
  				}
  				if (tr.getValueType()==CoreTrendRecord.DATUM_TYPE_TIME_CHANGE) {
  					if (trace.verbose)
  						trace.info ("Found TimeChange record to process...");
  				}
  				
            	// Post-decrement: the record before the current index is fetched, then index moves
            	// back one to stay in step.
            	tr = getPreviousTrendRecord(data, index--);
  			}
      	}
  		
		return new TimeMachineSample(requestedDate, null, 0, TimeMachineSample.TrendType.NODATA);
  	}

    /**
     * From an associated object's trend data and the view window timeline, generate the
     * list of associated TimeMachineSample's for the associated
     * Node->Reference.
     */
    private List<TimeMachineSample> createCacheFromRecords (TrendResponseObject tro, long startDate, long endDate, int ticks) {
    	List<TimeMachineSample> samples = new ArrayList<>(); 
    	TimeMachineSample previousSample = null;

    	if (tro == null) {	// no retrievals, create a nodata for the interval timebase request...
			// The single NODATA sample is stamped at the window start.
			samples.add(new TimeMachineSample (startDate, null, 0, TimeMachineSample.TrendType.NODATA));
			return samples;
		}
    	
    	// A communication error is reported only when the failure left no records at all.
    	if ((tro.getFieldCommunicationFailed()) && 
        		((tro.getResultList() == null) || (tro.getResultList().size() == 0))) {	// a complete communication failed for all data requested
			samples.add (new TimeMachineSample (startDate, null, 0, TimeMachineSample.TrendType.COMMERROR));
			return samples;
    	}
    	
    	List<CoreTrendRecord> data = tro.getResultList();
        
    	// loop through all cached timeline ms and get the samples for them
        for(long t=startDate; t<=endDate; t=t+(ticks*1000)) {
        	// Steps through the window by ticks seconds, including endDate when it falls on a
        	// step; a ticks of 0 would never advance.
        	TimeMachineSample sample = createSampleFromData (t, data);
        	
        	// only samples whose value differs from the previous one are kept
        	if (previousSample == null)
        		samples.add (sample);
        	else if (!previousSample.isSameValue(sample))
        		samples.add (sample);
        	previousSample = sample;
        }
        return samples;
    }
    

    // converts a ms time to a Timestamp using the site's time zone
    private Timestamp getTimeInCorrectTimeZone(final long time) {
        TimeZone myzone = getMyTimeZone();
        Calendar tzCal = new GregorianCalendar(myzone);
        tzCal.setTime(new Date(time));

        CJTimeStamp cjs = new CJTimeStamp(tzCal);
        Timestamp tmp = new Timestamp(cjs.getDate().getTime());
        
        return tmp;
    }
    
    // used by the unit test
    public Timestamp getTimeInCorrectTimeZone_test (final long time) {
    	return getTimeInCorrectTimeZone (time);
    }
    
    public List<TimeMachineSample> createCacheFromRecords_test (TrendResponseObject tro, long startDate, long endDate, int ticks) {
    	return createCacheFromRecords (tro, startDate, endDate, ticks);
    }
    
	public String getCacheStatistics() {
		return "Trend: " + ta.getReportDisplayName(Locale.getDefault()) + "\n  Trend Records " + originalTrendSize + " retrieved in " + retrieve_trend_data_time +
				" ms.\n  Samples " + resultSampleSize + " built in " + build_cache_time + " ms.";
	}
}
