/*
 * Generates simulated trend log records for range reads: fillLogBuffer picks a start time that
 * puts the last record at the current time, and fillData builds bufferSize records spaced interval
 * seconds apart whose values cycle through the seed digits. Each record is created through
 * encodeFunction, which setEncodeDataFunction points at the real, unsigned or enumerated record
 * type, so the type must be chosen before the buffer is filled. Every record encodes itself into
 * an ASNBuffer on first use, as a timestamp under context tag 0 followed by its value wrapped in
 * constructed tag 1.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.ReadRangeData;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BiFunction;

public class TrendBufferHandler implements SimulatedBufferHandler {

    /**
     * Values given to successive records, reused from the start once the end is reached.
     */
    private int [] seed = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    private List<ReadRangeData> fullBuffer;
    private int interval;
    private int bufferSize;
    private Date startDate;
    /**
     * Defaults to real records; the Integer seed is unboxed and widened to float for the real
     * factory.
     */
    private BiFunction<Date, Integer, ReadRangeData> encodeFunction = this::getRealEncodedData;

    /**
     * Record whose value is encoded as an enumerated under context tag 3.
     */
    private static class EnumeratedReadRangeData implements ReadRangeData{
        Date time;
        int value;
        ASNBuffer result;

        public EnumeratedReadRangeData(Date date, int val) {
            this.time = date;
            this.value = val;

            this.result = null;
        }

        @Override
        public ASNBuffer getASNBuffer() throws CommException {

            // Encodes once and caches the buffer, so later calls return the same ASNBuffer and any
            // change to time or value after the first call is not reflected.
            if (result == null) {
                result = new ASNBuffer(20);
                CJTimeStamp ts = new CJTimeStamp(time);
                result.encodeDateTime(0, ts);
                result.encodeOpen(1);
                result.encodeEnumerated(3, value);
                result.encodeClose(1);
            }
            return result;
        }

        @Override
        public Date getTime() { return this.time; }

        @Override
        public String getStringValue() { return Integer.toString(value); }

    }

    /**
     * Same layout as the enumerated record, with the value encoded as unsigned under context tag
     * 4.
     */
    private static class UnsignedReadRangeData implements ReadRangeData {
        Date time;
        int value;
        ASNBuffer result;

        public UnsignedReadRangeData(Date date, int val) {
            this.time = date;
            this.value = val;
            this.result = null;
        }

        @Override
        public ASNBuffer getASNBuffer() throws CommException {

            if (result == null) {
                result = new ASNBuffer(20);
                CJTimeStamp ts = new CJTimeStamp(time);
                result.encodeDateTime(0, ts);
                result.encodeOpen(1);
                result.encodeUnsigned(4, value);
                result.encodeClose(1);
            }
            return result;
        }
        @Override
        public Date getTime() { return this.time; }

        @Override
        public String getStringValue() { return Integer.toString(value); }
    }

    /**
     * Same layout with a float value under context tag 2; getStringValue uses Float.toString, so a
     * seed of 3 reads as "3.0".
     */
    private static class RealReadRangeData implements ReadRangeData {
        Date time;
        float value;
        ASNBuffer result;

        public RealReadRangeData(Date date, float val) {
            this.time = date;
            this.value = val;
            this.result = null;
        }

        @Override
        public ASNBuffer getASNBuffer() throws CommException {
            if (result == null) {
                result = new ASNBuffer(20);
                CJTimeStamp ts = new CJTimeStamp(time);
                result.encodeDateTime(0, ts);
                result.encodeOpen(1);
                result.encodeReal(2, value);
                result.encodeClose(1);
            }
            return result;
        }

        @Override
        public Date getTime() { return this.time; }

        @Override
        public String getStringValue() { return Float.toString(value); }
    }

    private ReadRangeData getRealEncodedData(Date time, float value) {
        return new TrendBufferHandler.RealReadRangeData(time, value);
    }

    private ReadRangeData getUnsEncodedData(Date time, int value) {
        return new TrendBufferHandler.UnsignedReadRangeData(time, value);
    }

    private ReadRangeData getEnumEncodedData(Date time, int value) {
        return new TrendBufferHandler.EnumeratedReadRangeData(time, value);
    }

    /**
     * Returns a new Date interval seconds after the given one, converting the interval to
     * milliseconds before adding.
     */
    private Date getNextTime(Date time) {
        return new Date(time.getTime() + (interval * 1000));
    }

    /**
     * Builds size records, the first one interval after startTime; values start at seed index
     * refindex modulo 10 and then wrap to index 0. For refindex 0 and size 12 the values are 0 to
     * 9, then 0 and 1. A size of zero returns an empty list.
     */
    private List<ReadRangeData> fillData(int refindex, Date startTime, int size){

        List<ReadRangeData> data = new ArrayList<ReadRangeData>(10);

        Date lastTime = startTime;

        int startseed = refindex % seed.length;

        for(int i=startseed;i<seed.length && data.size() < size;i++) {
            Date nexttime = this.getNextTime(lastTime);
            lastTime = nexttime;

            data.add(encodeFunction.apply(nexttime, seed[i]));
          }

        // Each pass of the inner loop replays the whole seed from index 0, stopping part way
        // through once size records exist.
        while (data.size() < size) {
            for (int i = 0; i < seed.length; i++) {
                Date nexttime = this.getNextTime(lastTime);
                lastTime = nexttime;

                data.add(encodeFunction.apply(nexttime, seed[i]));

                if (data.size() == size) break;

            }
        }

        return data;
    }

    /**
     * Replaces the buffer on every call. The start date is bufferSize intervals before now,
     * computed in long arithmetic, so the last record falls at the current time: with bufferSize 3
     * and interval 60, records are at now-120s, now-60s and now.
     */
    public void fillLogBuffer(int bufferSize, int interval) {
        this.interval = interval;
        this.bufferSize = bufferSize;

        Date endDate = new Date();

        this.startDate = new Date(endDate.getTime() - ((long) bufferSize * interval * 1000));

        fullBuffer = fillData(0, this.startDate, bufferSize);
    }

    /**
     * Any value other than "uns" or "enum" selects real records; the choice only affects buffers
     * filled afterwards.
     */
    public void setEncodeDataFunction(String dataType) {
        switch(dataType) {
            case("uns"):
                this.encodeFunction = this::getUnsEncodedData;
                break;
            case("enum"):
                this.encodeFunction = this::getEnumEncodedData;
                break;
            default:
                this.encodeFunction = this::getRealEncodedData;
                break;
        }
    }

    /**
     * Returns the held list itself, which is null until fillLogBuffer has run.
     */
    public List<ReadRangeData> getFullBuffer() {
        return fullBuffer;
    }

    public int getInterval() { return this.interval; }

    public Date getStartDate() { return this.startDate; }

    public int getBufferSize() {return  this.bufferSize; }

}
