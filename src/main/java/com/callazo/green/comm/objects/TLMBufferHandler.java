/*
 * Builds a simulated trend-log buffer of records. Each record holds three unsigned numbers taken
 * from the same position in three fixed seed tables, and is time-stamped one interval after the
 * record before it. fillLogBuffer must run first: it sets interval, bufferSize, startDate and
 * fullBuffer, and until then the getters return null or zero. Each record encodes itself into an
 * ASNBuffer only on its first getASNBuffer call and reuses that buffer afterwards.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.ReadRangeData;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TLMBufferHandler implements SimulatedBufferHandler{
	  /**
	   * The three seed tables are read at the same index, so record i carries seed1[i], seed2[i]
	   * and seed3[i]; seed2 and seed3 must be at least as long as seed1, whose length drives the
	   * loops.
	   */
	  private int[] seed1 = {0,1,2,3,4,5,6,7,8,9};
	  private int[] seed2 = {2,3,4,5,6,7,8,9,0,1};
	  private int[] seed3 = {9,8,7,6,5,4,3,2,1,0};

	  private int interval;
	  private int bufferSize;
	  private Date startDate;
	  private List<ReadRangeData> fullBuffer;

	    /**
	     * One log record holding a timestamp and a list of unsigned values, with a four-byte
	     * status that starts all zero.
	     */
	    public static class UnsignedReadRangeMultipleData implements ReadRangeData
	    {
	        Date time;
	        ArrayList<Integer> value = new ArrayList<>();
	        ASNBuffer result;
	        byte[] status = new byte[]{0x00, 0x00, 0x00, 0x00};
	        public UnsignedReadRangeMultipleData(Date date, ArrayList<Integer> val)
	        {
	            time = date;
	            value = val;
	            result = null;
	        }

	        /**
	         * The encoding is cached in result, so changes made to value after the first call are
	         * not reflected in later calls.
	         */
	        public ASNBuffer getASNBuffer() throws CommException
	        {
	            if(result==null)
	            {
	                // The layout is the timestamp as context tag 0, then two nested opening tags
	                // 1, each value as an unsigned context tag 3, then the two matching closing
	                // tags.
	                result = new ASNBuffer(20);
	                CJTimeStamp ts = new CJTimeStamp(time);
	                result.encodeDateTime(0, ts);
	                result.encodeOpen(1);
	                result.encodeOpen(1);
	                for (Integer integer : value) {
	                    int val = integer;
                        result.encodeUnsigned(3, val);  //Warning:  Assuming the data type is discrete
	                }
	                result.encodeClose(1);
	                result.encodeClose(1);
	            }
	            return result;
	        }

	        public Date getTime(){
	            return time;
	        }

	        /**
	         * For values [0, 2, 9] this returns "[0, 2, 9, ]", because every element is followed
	         * by ", ".
	         */
	        public String getStringValue()
	        {
	            StringBuilder result = new StringBuilder();
	            result.append("[");
	            for (Integer integer : value) {
	                int val = integer;
	                result.append(Integer.toString(val) + ", ");
	            }
	            result.append("]");
	            return result.toString();
	        }
	    }

	    /**
	     * Interval is in seconds, so it is scaled to milliseconds; for example, an interval of 60
	     * moves the time 60000 ms later.
	     */
	    private Date getNextTime(Date time) {
	        return new Date (time.getTime() + interval*1000);
	    }

	  private ReadRangeData getUnsEncodedData(Date time, ArrayList<Integer> value) {
	        return new UnsignedReadRangeMultipleData(time, value);
	    }

	  /**
	   * Records start at seed index refindex mod the seed length and run to the end of the seeds,
	   * then wrap to index 0 until size is reached. The first record is stamped startTime plus one
	   * interval. Example: with refindex 0 and size 25, the first loop adds 10 records, then the
	   * while loop adds 10 more and 5 more, stopping at the break.
	   */
	  private List<ReadRangeData> fillDataMultiple(int refindex, Date startTime, int size) {
	    List<ReadRangeData> data = new ArrayList<>(10);
	    Date nexttime;
	    Date lastTime = startTime;
	    ArrayList<Integer> seeddata;
	    int startseed = (refindex%(seed1.length));
	    for (int i = startseed;i< seed1.length ;i++) {
	      nexttime = getNextTime(lastTime);
	      lastTime = nexttime;
	      seeddata = new ArrayList<>(3);
	      seeddata.add(seed1[i]);
	      seeddata.add(seed2[i]);
	      seeddata.add(seed3[i]);
	      data.add(getUnsEncodedData(nexttime, seeddata));
	    }
	    // Each pass restarts the seeds at index 0; the inner break stops mid-pass once the list
	    // reaches size.
	    while (data.size()<size) {
	      for (int i = 0;i< seed1.length;i++) {
	        nexttime = getNextTime(lastTime);
	        lastTime = nexttime;
	        seeddata = new ArrayList<>(3);
	        seeddata.add(seed1[i]);
	        seeddata.add(seed2[i]);
	        seeddata.add(seed3[i]);
	        data.add(getUnsEncodedData(nexttime, seeddata));
	        if (data.size() == size)
	          break;
	      }
	    }
	    return data;
	  }

	  /**
	   * Each call replaces the earlier buffer and start date, anchoring the new buffer on the
	   * current clock.
	   */
	  public void fillLogBuffer(int bufferSize, int interval) {
        this.interval = interval;
        this.bufferSize = bufferSize;
        Date endDate = new Date();
        // The long cast makes the product long arithmetic. For bufferSize 5 and interval 60,
        // startDate is 300000 ms before now, so the records, which begin one interval after
        // startDate, end at the current time.
        startDate = new Date(endDate.getTime() - (long) bufferSize*interval*1000);
        fullBuffer = fillDataMultiple(0, startDate, bufferSize);
	}

    @Override
	public List<ReadRangeData> getFullBuffer() {
		return this.fullBuffer;
	}

    @Override
	public int getBufferSize() {
		return bufferSize;
	}

    @Override
	public int getInterval() {
		return interval;
	}

    @Override
	public Date getStartDate() {
		return startDate;
	}

}
