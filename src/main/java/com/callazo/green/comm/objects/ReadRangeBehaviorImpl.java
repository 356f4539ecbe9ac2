/*
 * Answers BACnet-style ReadRange requests against a simulated buffer of ReadRangeData entries held
 * by a SimulatedBufferHandler, which must be set before any query. Time-based queries become
 * buffer indices: the milliseconds elapsed since the handler's start date are divided by the
 * interval in seconds times 1000, and the resulting range is sliced from the full buffer.
 * getResultsByTime and getResultsBySequence delegate to getResultsByRange and
 * getResultsByPosition. When a timestamp's hasANYFields is true, the query may instead fall
 * through to getResultsAll. Each result carries the slice, the first, last and more-items flags,
 * and a reference index.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.ReadRangeData;
import com.callazo.green.comm.bacnet.protocol.ReadRangeResult;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;

import java.util.Date;
import java.util.List;

public class ReadRangeBehaviorImpl implements ReadRangeBehavior {
    /**
     * Every query dereferences this handler, so it must be assigned first.
     */
    public SimulatedBufferHandler bufferHandler;

    /**
     * Builds a time window from timeStamp and a signed count of intervals, then slices it through
     * getResultsByRange; a timestamp with any fields and a non-negative count returns the whole
     * buffer instead.
     */
    @Override
    public ReadRangeResult getResultsByTime(CJTimeStamp timeStamp, int count) throws CommException {
        CJTimeStamp startTimeStamp;
        CJTimeStamp endTimeStamp;

        // With a negative count the window ends now and reaches back by the absolute count in
        // intervals; e.g. interval 10 and count -5 put the start 50000 ms before the current time.
        if(timeStamp.hasANYFields() && count < 0) {
            endTimeStamp = new CJTimeStamp(new Date());
            startTimeStamp = new CJTimeStamp(new Date(endTimeStamp.getDate().getTime() + bufferHandler.getInterval()*1000*count));
        } else if(timeStamp.hasANYFields()) {
            return getResultsAll();
        } else if(count > 0) {
            startTimeStamp = timeStamp;
            endTimeStamp = new CJTimeStamp(new Date(startTimeStamp.getDate().getTime() + bufferHandler.getInterval()*1000*count));
        } else {
            endTimeStamp = timeStamp;
            startTimeStamp = new CJTimeStamp(new Date(endTimeStamp.getDate().getTime() + bufferHandler.getInterval()*1000*count));
        }

        return getResultsByRange(startTimeStamp, endTimeStamp);
    }

    /**
     * Sequence numbers are treated as the same 1-based positions that getResultsByPosition uses.
     */
    @Override
    public ReadRangeResult getResultsBySequence(int refindex, int count) throws CommException {
        return getResultsByPosition(refindex, count);
    }

    /**
     * Counts whole intervals from the buffer's start date, truncating; e.g. interval 10 and a time
     * 35000 ms after the start give index 3. Times more than one interval before the start give
     * negative indices, which getResultsByRange clamps to 0.
     */
    private int calcIndex(Date time){
        return (int) ((time.getTime() - bufferHandler.getStartDate().getTime()) / (bufferHandler.getInterval()*1000));
    }

    /**
     * Always refuses this range type by throwing a BACnetErrorException with the
     * service-request-denied code.
     */
    @Override
    public ReadRangeResult getResultsUnknown() throws  CommException{
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED, "", -1, -1, -1, -1, -1);
    }

    /**
     * Turns two timestamps into a start index and count, then clamps both to the list so subList
     * stays in range; hasMore starts true and is cleared only when the count is trimmed at the
     * buffer end.
     */
    @Override
    public ReadRangeResult getResultsByRange(CJTimeStamp timeStampA, CJTimeStamp timeStampB) throws CommException {
      List<ReadRangeData> fullBuffer = bufferHandler.getFullBuffer();
      CJTimeStamp startTimeStamp;
      CJTimeStamp endTimeStamp = timeStampB;
      boolean first = true;
      boolean last = true;
      boolean hasMore = true;

      int refindex=0;
      int count = 0;

      if(timeStampA.hasANYFields() && timeStampB.hasANYFields() ) {
         return getResultsAll();
      } else if(timeStampA.hasANYFields()) {
         // This subtracts interval times buffer size from B, so the start lands before B;
         // refindex is 0 when that point is before the buffer start.
         startTimeStamp = new CJTimeStamp(new Date(timeStampB.getDate().getTime()-bufferHandler.getInterval()*1000*bufferHandler.getBufferSize()));
         if(startTimeStamp.getDate().getTime() < bufferHandler.getStartDate().getTime()){
            refindex = 0;
            count = calcIndex(timeStampB.getDate());
         } else {
            refindex = calcIndex(startTimeStamp.getDate());
            count = calcIndex(timeStampB.getDate()) - refindex;
         }
      } else if(timeStampB.hasANYFields())  {
         startTimeStamp = timeStampA;
         if(startTimeStamp.getDate().getTime() <= bufferHandler.getStartDate().getTime()){
            refindex = 0;
            count = bufferHandler.getBufferSize();
         } else {
            refindex = calcIndex(startTimeStamp.getDate());
            count = bufferHandler.getBufferSize() - refindex;
         }
      } else {
         // With neither having any fields, the count is the difference of the two indices; e.g.
         // indices 4 and 9 give refindex 4 and count 5.
         startTimeStamp = timeStampA;
         refindex = calcIndex(startTimeStamp.getDate());
         int endindex = calcIndex(endTimeStamp.getDate());
         count = endindex-refindex;
      }

      // first holds only for a slice beginning at index 0.
      if(refindex < 0) refindex = 0;
      if(count < 0) count = 0;

      if(refindex == 0) first = true;
      else first = false;

      if(count > fullBuffer.size()){
         last = true;
         hasMore = false;
         count = fullBuffer.size();
      }

      // Keeps refindex + count within the buffer so subList does not throw; a refindex past the
      // end is moved to the end, giving an empty slice.
      if((count + refindex) > fullBuffer.size()) {
         last=true;
         hasMore = false;
         if(refindex > fullBuffer.size()) refindex = fullBuffer.size();
         count = fullBuffer.size() - refindex;

         if(count<0) count = 0;
      }

      // last is recomputed here, overriding the earlier assignments; e.g. size 100, refindex 90
      // and count 20 become count 10 with hasMore false and last true.
      last = (count + refindex) >= fullBuffer.size();
      List<ReadRangeData> data = fullBuffer.subList(refindex, count + refindex);
      return new ReadRangeResult(data, first, last, hasMore, refindex);
   }

   /**
    * Returns the handler's whole buffer with first and last set, no more items, and a reference
    * index of -1.
    */
   @Override
    public ReadRangeResult getResultsAll() throws CommException {
        boolean first = true;
        boolean last = true;
        boolean hasmore = false;
        List<ReadRangeData> data = bufferHandler.getFullBuffer();
        ReadRangeResult result = new ReadRangeResult(data, first, last, hasmore, -1);
        return result;
    }

    /**
     * Maps a 1-based position and signed count to a half-open slice; e.g. refindex 10 with count 3
     * takes indices 9 to 12, which are positions 10 to 12.
     */
    @Override
    public ReadRangeResult getResultsByPosition(int refindex, int count) throws CommException {
        List<ReadRangeData> fullBuffer = bufferHandler.getFullBuffer();
        boolean first = false;
        boolean last = false;
        boolean hasmore = false;
        int abscount = Math.abs(count);
        // Positions are 1-based; a negative count takes the items before the reference, up to and including it.
        int startindex = (count < 0) ? refindex - abscount : refindex - 1;

        if(startindex <= 0) first = true;

        // Compares against the configured buffer size, not the list length; hasmore is set only
        // when the requested span exceeds that size without reaching the end.
        if(startindex + abscount >= bufferHandler.getBufferSize()) {
            last = true;
        } else {
            if(Math.abs(count) > bufferHandler.getBufferSize())hasmore = true;
            else hasmore = false;
        }

        // Clamps the end to the buffer size and the start to between 0 and this end.
        int endindex = Math.min(startindex + abscount, bufferHandler.getBufferSize());
        // E.g. refindex 2 with count -5 gives startindex -3 and endindex 2, so the slice is
        // indices 0 to 2.
        startindex = Math.max(0, Math.min(startindex, endindex));

        List<ReadRangeData> data = fullBuffer.subList(startindex, endindex);

        // The caller's refindex is reported back, not the clamped start.
        ReadRangeResult result = new ReadRangeResult(data, first, last, hasmore, refindex);
        return result;

    }

    public void setBufferHandler(SimulatedBufferHandler bufferHandler) {
        this.bufferHandler = bufferHandler;
    }

    /**
     * Fills a TrendBufferHandler with fillLogBuffer(100, 10), queries from the current time with
     * count 50 and prints each entry's time and string value; hasANYFields on the new timestamp
     * decides whether this reads 50 intervals forward or the whole buffer.
     */
    public static void main(String[] args){
        TrendBufferHandler tl = new TrendBufferHandler();
        tl.fillLogBuffer(100, 10);
        ReadRangeBehaviorImpl rrb = new ReadRangeBehaviorImpl();
        rrb.setBufferHandler(tl);
        CJTimeStamp start = new CJTimeStamp(new Date());
        try {
            ReadRangeResult results = rrb.getResultsByTime(start, 50);
            for (ReadRangeData rrd : results.getData()){
                System.out.println(rrd.getTime() + " -> " + rrd.getStringValue());
            }
        } catch (CommException e) {
            e.printStackTrace();
        }
    }
}
