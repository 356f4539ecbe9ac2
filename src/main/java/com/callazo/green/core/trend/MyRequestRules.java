/*
 * Carries the parameters of one trend data request as public fields and answers the checks a
 * caller makes while collecting records: whether the trend log node is present, whether dates are
 * required, whether the node's adapter is usable, and whether more records are still needed before
 * or after those gathered. The adapter is looked up from the trend log node on first use and
 * cached in ta.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.ErrorManager;

import java.util.Date;
import java.util.List;

public class MyRequestRules {
    
    public CoreNode trendLogNode;
    
    public int numRecordsRequested; 
    
    public boolean limitFromStart;
    
    public boolean dataSamplesOnly;
    
    public Date requestedStartDate;
    
    public Date requestedEndDate;

    public TrendAdapter ta;

    public int seqNum;
    
    public boolean isValidTrendLog() {
        if (trendLogNode == null) {
            ErrorManager.logError(7004, "Could not get Trend Data: Trend Log node is null!");
            return false;
        }
        return true;
    }
    
    public void validateDateRange() {
        // With zero records requested, the dates are the only bound on the request, so both ends
        // must be set.
        if ((numRecordsRequested == 0) && (requestedStartDate == null || requestedEndDate == null)) 
            throw new IllegalArgumentException("Start time and end time should be specified when number of records is 0.");
    }
    
    public TrendAdapter getMyAdapter() throws CJException {
        if (ta == null)
            ta = TrendAdapter.getMyAdapter(trendLogNode);
        
        return ta;
    }
    
    public boolean isValidTrendAdapter() throws CJException {
        // Only nodes in category 524288 are checked for a disabled adapter; any other node passes.
        if (trendLogNode.isInCategory(524288) && !getMyAdapter().isEnabled())
            return false;
        return true;
    }
	
	public boolean isNotEnoughRecords(List results) {
	    // An empty result counts as finished, not short: with 10 requested, 4 found returns true,
	    // but 0 found returns false.
	    if (!results.isEmpty() && numRecordsRequested > results.size()) //not enough records, continue collecting data from Trend DB
	        return true;

	    return false;
	}
	
    public boolean canAddMoreRecordsAtTheEnd(Date lastRecordTimestamp) {
        if (limitFromStart) {
            // A null end date means there is no upper bound to fill toward, so the answer is
            // false.
            if (requestedEndDate != null && lastRecordTimestamp.getTime() < requestedEndDate.getTime()) {
                //there is still more room in the results to fill up with newer records.
                return true;
            }
        }
        
        return false;
    }
    
    public boolean canAddMoreRecordsAtTheStart(Date firstRecordTimestamp) {
        return (requestedStartDate != null && firstRecordTimestamp.getTime() > requestedStartDate.getTime());
    }
    
}
