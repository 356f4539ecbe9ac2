package com.callazo.green.report.engine.request;

import com.callazo.green.core.trend.CoreTrendRecord;

import java.util.Calendar;
import java.util.Date;

/**
 * Base of the rules that reduce trend records to one sample per report interval. The cursor walks
 * the records (time order) against the "projected" time, the next interval boundary, and each
 * sample the rule picks or computes is handed to the {@link SampleProcessor}.
 */
public abstract class TrendSampleRule
{
    /** Receives the samples of the rule; value tells "actual" or "calculated". */
    public interface SampleProcessor
    {
        /**
         * value is "actual" for a record taken as it is and "calculated" for one the rule
         * computed.
         */
        void doWork(CoreTrendRecord sample, String value);
    }

    /** The interval split into calendar units, so steps follow the calendar. */
    protected static class IntervalUnits
    {
        public final int days;
        public final int hours;
        public final int minutes;
        public final int seconds;

        public IntervalUnits(long intervalMillis)
        {
            // The part below a second is dropped, e.g. 1500 ms steps as 1 s.
            long secs = intervalMillis / 1000;
            // For example, 90061000 ms gives 90061 s, which splits into 1 day, 1 hour, 1 minute
            // and 1 second.
            days = (int)(secs / 86400);
            hours = (int)((secs % 86400) / 3600);
            minutes = (int)((secs % 3600) / 60);
            seconds = (int)(secs % 60);
        }

        public void add(Calendar cal)
        {
            // The units are added field by field through the calendar. A day step therefore keeps
            // the time of day across a daylight saving change, lasting 23 or 25 hours.
            cal.add(Calendar.DATE, days);
            cal.add(Calendar.HOUR, hours);
            cal.add(Calendar.MINUTE, minutes);
            cal.add(Calendar.SECOND, seconds);
        }
    }

    /** Interval between samples in milliseconds. */
    protected final long myInterval;
    /** Records further apart than this many intervals are not interpolated between. */
    protected final short skipNumber;
    protected final SampleProcessor processor;
    protected final IntervalUnits intervalInUnits;
    protected final Cursor cursor = new Cursor();

    protected TrendSampleRule(long interval, short skipNumber, SampleProcessor callback)
    {
        // Zero or negative intervals are refused here, before any stepping loop starts.
        if (interval <= 0)
            throw new IllegalArgumentException("Sample interval must be positive: " + interval);
        this.myInterval = interval;
        this.skipNumber = skipNumber;
        this.processor = callback;
        this.intervalInUnits = new IntervalUnits(interval);
    }

    /**
     * Position in the records (current and previous record) and the projected sample time.
     */
    protected class Cursor
    {
        /**
         * Each cursor has its own projected time, which initialize sets.
         */
        private Calendar projected = Calendar.getInstance();
        private Date endDate;
        private CoreTrendRecord curRecord;
        private CoreTrendRecord prevRecord;
        private int index = -1;

        /**
         * This clears the current and previous records, so one rule can walk another record list
         * from the start.
         */
        public void initialize(long startTime, long interval, Date startDate, Date endDate)
        {
            projected.setTimeInMillis(startTime);
            this.endDate = endDate;
            curRecord = null;
            prevRecord = null;
            index = -1;
        }

        /** Makes the record current; the former current record becomes the previous one. */
        public void setCurrentRecord(CoreTrendRecord record, int index)
        {
            // Setting the same record again keeps the previous record, so prev and cur are never
            // the same object after a change.
            if (record == curRecord)
                return;
            prevRecord = curRecord;
            curRecord = record;
            this.index = index;
        }

        public CoreTrendRecord getCurRecord()
        {
            return curRecord;
        }

        public CoreTrendRecord getPrevRecord()
        {
            return prevRecord;
        }

        public int getIndex()
        {
            return index;
        }

        /**
         * This needs a current record; before setCurrentRecord it has none.
         */
        private long currentMillis()
        {
            return curRecord.getTimestamp().getTime();
        }

        public boolean isAtProjectedTime()
        {
            return currentMillis() == projected.getTimeInMillis();
        }

        public boolean isBeforeProjectedTime()
        {
            return currentMillis() < projected.getTimeInMillis();
        }

        public boolean isAfterProjectedTime()
        {
            return currentMillis() > projected.getTimeInMillis();
        }

        /** Moves the projected time one interval on. */
        public void updateProjectedTime()
        {
            intervalInUnits.add(projected);
        }

        /** Moves the projected time on until it is not before the current record. */
        public void fastForwardProjectedTime()
        {
            // The loop stops at the first boundary at or after the record, so isAtProjectedTime
            // may be true afterwards.
            while (projected.getTimeInMillis() < currentMillis())
                intervalInUnits.add(projected);
        }

        /**
         * Sets the projected time to the given time and moves it on until it is after the current
         * record.
         */
        public void updateProjectedTimeFrom(Calendar from)
        {
            projected.setTimeInMillis(from.getTimeInMillis());
            // Unlike fastForwardProjectedTime, this stops only at a boundary strictly after the
            // record.
            while (projected.getTimeInMillis() <= currentMillis())
                intervalInUnits.add(projected);
        }

        public void setProjectedTimeTo(Calendar time)
        {
            projected.setTimeInMillis(time.getTimeInMillis());
        }

        public Date getProjectedTime()
        {
            return projected.getTime();
        }

        /** The time of the current record, as a calendar. */
        public Calendar getCurrentTime()
        {
            // A new calendar is made on each call, so the caller can change it without moving the
            // cursor.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(currentMillis());
            return cal;
        }

        public Date getEndDate()
        {
            return endDate;
        }
    }
}
