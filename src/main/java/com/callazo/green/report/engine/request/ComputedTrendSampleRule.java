/*
 * Resamples a time-ordered list of trend records onto a fixed grid of projected times. Each grid
 * sample goes to the inherited processor, tagged "actual" when a record falls exactly on a grid
 * time and "calculated" when the value is synthesized. The inherited cursor holds the shared
 * state: the current and previous records, the current time and the next projected time. The main
 * loop moves the cursor one record at a time. When a record passes the projected time,
 * fillInFakeRecords steps through the missed grid slots and asks the inner Interpolator, fed with
 * the neighbouring records, for each value.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.core.trend.CoreTrendRecord;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ComputedTrendSampleRule extends TrendSampleRule {
    private Interpolator interpolator = new Interpolator();

    protected ComputedTrendSampleRule(long interval, short skipNumber, SampleProcessor callback) {
        super(interval, skipNumber, callback);
    }

    /**
     * The list must not be empty, because get(size - 1) supplies the end date and fails on an
     * empty list. startDate becomes the first projected time. Records are compared to the
     * projected time in list order, so the list is expected in ascending time.
     */
    public void interpolateSamplesWithInterval(
            List<CoreTrendRecord> trendRecords,
            CoreTrendRecord frontBookend,
            Timestamp startDate
    ) {

        final int size = trendRecords.size();
        Date endDate = trendRecords.get(size - 1).getTimestamp();
        cursor.initialize(startDate.getTime(), myInterval, new Date(startDate.getTime()), endDate);

        for (int i = 0; i < size; i++) {
            CoreTrendRecord curRecord = trendRecords.get(i);
            cursor.setCurrentRecord(curRecord, i);

            // The first record skips the comparisons below, and processFirstRecord decides how the
            // grid starts.
            if (i == 0) {

                processFirstRecord(frontBookend);

            } else if (cursor.isAtProjectedTime()) {

                processor.doWork(curRecord, "actual");
                cursor.updateProjectedTime();

            } else if (cursor.isBeforeProjectedTime()) {

                // A record earlier than the projected slot produces no output and only updates the
                // cursor.
                cursor.setCurrentRecord(curRecord, i);

            } else if (cursor.isAfterProjectedTime()) {

                // After the fill, the projected time is the first grid slot at or after this
                // record, so a record lying exactly on that slot is still emitted as actual here.
                fillInFakeRecords();

                if (cursor.isAtProjectedTime()) {
                    processor.doWork(curRecord, "actual");
                    cursor.updateProjectedTime();
                }
            }
        }
    }

    /**
     * Emits one calculated sample per grid slot, from the current projected time up to but not
     * including the current record's time, interpolating between the cursor's previous and current
     * records. Example: projected time 10:00, 15-minute interval, current record at 10:40 gives
     * slots 10:00, 10:15 and 10:30, and the projected time then becomes 10:45. A record at 10:45
     * would stop the walk at 10:45, and the caller would emit it as actual. A null from the
     * interpolator skips that slot, but the walk still advances.
     */
    private void fillInFakeRecords() {
        Calendar nextFakeRecordTime = Calendar.getInstance();
        nextFakeRecordTime.setTime(cursor.getProjectedTime());

        while (nextFakeRecordTime.before(cursor.getCurrentTime())) {
            interpolator.feed(cursor.getPrevRecord(), cursor.getCurRecord(), nextFakeRecordTime.getTimeInMillis());
            CoreTrendRecord fakeRecord = interpolator.interpolateTrendSample();
            if (fakeRecord != null) {
                processor.doWork(fakeRecord, "calculated");
            }

            incrementCalendar(nextFakeRecordTime);
        }

        // push it out to the future
        cursor.setProjectedTimeTo(nextFakeRecordTime);
    }

    /**
     * Steps by Calendar fields in the default time zone instead of adding a raw millisecond count,
     * so each unit follows Calendar's own field arithmetic.
     */
    private void incrementCalendar(Calendar cal) {
        cal.add(Calendar.DATE, intervalInUnits.days);
        cal.add(Calendar.HOUR, intervalInUnits.hours);
        cal.add(Calendar.MINUTE, intervalInUnits.minutes);
        cal.add(Calendar.SECOND, intervalInUnits.seconds);
    }

    /**
     * There are three cases. A first record on the grid is emitted as actual and the grid
     * advanced. With no bookend, the grid is fast-forwarded. Otherwise the grid is realigned from
     * the bookend's timestamp and the first record is passed on marked calculated.
     */
    private void processFirstRecord(CoreTrendRecord frontBookend) {
        if (cursor.isAtProjectedTime()) {
            cursor.updateProjectedTime();
            processor.doWork(cursor.getCurRecord(), "actual");

        } else if (frontBookend == null) {
            cursor.fastForwardProjectedTime();

        } else { //we have a projected time, but it isn't equal to the first record time; we need a fake record there
            Calendar cal = Calendar.getInstance();
            cal.setTime(frontBookend.getTimestamp());

            cursor.updateProjectedTimeFrom(cal); // update projectedTimeCal, etc.
            processor.doWork(cursor.getCurRecord(), "calculated");
        }
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    /**
     * feed must be called before each interpolateTrendSample call, since only the last pair and
     * slot fed are kept.
     */
    protected class Interpolator {
        private CoreTrendRecord sample1;
        private CoreTrendRecord sample2;
        private long projectedTime;

        public void feed(CoreTrendRecord sample1, CoreTrendRecord sample2, long projectedTime) {
            this.sample1 = sample1;
            this.sample2 = sample2;
            this.projectedTime = projectedTime;
        }

        /**
         * Returns null when the samples are too far apart, the matching sample itself when the
         * slot equals either timestamp, a linear value when both samples are real or double, and
         * otherwise a new record carrying the first sample's raw value.
         */
        protected CoreTrendRecord interpolateTrendSample() {
            long time1 = getFirstSampleTime();
            long time2 = getSecondSampleTime();

            if (areSamplesTooFarApart(time1, time2)) return null;
            if (doesFirstSampleMatch()) return sample1;
            if (doesSecondSampleMatch()) return sample2;

            CoreTrendRecord fakeRecord = new CoreTrendRecord();

            if (areBothTrendsAnalog()) {
                interpolateDigitalValue(time1, time2, fakeRecord);
            } else {
                setRawValue(fakeRecord);
            }

            // For all cases set the timestamp and then return the fake record
            fakeRecord.setTimestamp(new Date(projectedTime));
            return fakeRecord;
        }

        private void setRawValue(CoreTrendRecord fakeRecord) {
            // just grab the first one
            fakeRecord.setRawValue(sample1.getValueType(), sample1.getRawValue());
        }

        private void interpolateDigitalValue(long firstSampleTime, long secondSampleTime, CoreTrendRecord fakeRecord) {
            // interpolate value
            double value1 = sample1.getValueAsDouble();
            double value2 = sample2.getValueAsDouble();

            // Example: samples at 0 and 1000 ms with values 10 and 20 give a slope of 0.01. A slot
            // at 250 ms then yields 0.01 * 250 + 10 = 12.5.
            double slope = (value2 - value1) / (double) (secondSampleTime - firstSampleTime);
            double projectedValue = interpolateValue(firstSampleTime, slope, value2, value1);

            // When either sample is REAL, the result keeps only float precision.
            if (sample1.getValueType() == CoreTrendRecord.DATUM_TYPE_REAL ||
                    sample2.getValueType() == CoreTrendRecord.DATUM_TYPE_REAL) {
                // If either sample is real, store the result as real
                fakeRecord.setValueAsReal((float) projectedValue);
            } else {
                fakeRecord.setValueAsDouble(projectedValue);
            }
        }

        private long getSecondSampleTime() {
            return sample2.getTimestamp().getTime();
        }

        private long getFirstSampleTime() {
            return sample1.getTimestamp().getTime();
        }

        /**
         * The limit is myInterval times skipNumber, compared against the millisecond gap. With an
         * interval of 900000 and a skipNumber of 3, samples more than 2700000 apart give no value.
         */
        private boolean areSamplesTooFarApart(long firstSampleTime, long secondSampleTime) {
            return ((secondSampleTime - firstSampleTime) > (myInterval * skipNumber));
        }

        private boolean doesFirstSampleMatch() {
            return projectedTime == getFirstSampleTime();
        }

        private boolean doesSecondSampleMatch() {
            return projectedTime == getSecondSampleTime();
        }

        private boolean areBothTrendsAnalog() {
            return isAnalog(sample1) && isAnalog(sample2);
        }

        private boolean isAnalog(CoreTrendRecord rec) {
            return rec.getValueType() == CoreTrendRecord.DATUM_TYPE_REAL ||
                    rec.getValueType() == CoreTrendRecord.DATUM_TYPE_DOUBLE;
        }

        private double interpolateValue(long prevTime, double slope, double curValue, double prevValue) {
            long fTime = projectedTime - prevTime;
            double fValue;

            // A zero slope means value1 equals value2, so returning curValue (value2) equals the
            // flat line.
            if (slope == 0) { //The last value continues to be the best guess
                fValue = curValue;
            } else {
                fValue = (slope * fTime + prevValue);
            }
            return fValue;
        }
    }
}
