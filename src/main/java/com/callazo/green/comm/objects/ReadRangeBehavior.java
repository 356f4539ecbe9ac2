/*
 * Declares the ways a ReadRange result can be produced, each returning a ReadRangeResult or
 * throwing CommException: by timestamp with a count, by sequence number with a count, between two
 * timestamps, by position with a count, everything at once, or an unknown kind.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.ReadRangeResult;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;

public interface ReadRangeBehavior {
	public ReadRangeResult getResultsByTime(CJTimeStamp ts, int count) throws CommException;
	public ReadRangeResult getResultsBySequence(int sn, int count) throws CommException;
    public ReadRangeResult getResultsByRange(CJTimeStamp ts, CJTimeStamp ts2) throws CommException;
    public ReadRangeResult getResultsByPosition(int position, int count) throws CommException;
    public ReadRangeResult getResultsAll() throws CommException;
    public ReadRangeResult getResultsUnknown() throws CommException;
}
