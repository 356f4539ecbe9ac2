/*
 * Drives a TrendProcessor through one pass over a range: processStart with the start bookend, then
 * each sample in order, then processEnd with the end bookend. Data samples go to processData.
 * Other records go to an ExtendedTrendDataProcessor and to the hole logic. Holes are not reported
 * at once but kept as a DelayedHole. Overlapping holes are merged, and a pending hole is published
 * when a data sample arrives, when a later non-overlapping hole arrives, or at the end. holeStart
 * and lastSampleTime carry state between records. The sample iterator is consumed by the first
 * process call, so a second call sees no samples.
 */
package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.addonsupport.access.TrendException;
import com.callazo.green.addonsupport.access.trend.TrendProcessor;
import com.callazo.green.addonsupport.access.trend.TrendSample;
import com.callazo.green.addonsupport.access.trend.TrendType;
import com.callazo.green.common.CJTrace;

import java.util.Date;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrendDataProcessor<T extends TrendSample> {

    private static final CJTrace trace = new CJTrace(TrendDataProcessor.class);

    /**
     * All inputs are fixed at construction. The bookends and nextSampleAfterRange may be null, and
     * sampleInterval is in milliseconds, or 0 when unknown.
     */
    private final TrendRangeImpl range;
    private final T startBookend;
    private final T endBookend;
    private final T nextSampleAfterRange;
    private final Iterator<T> samples;
    private final boolean isCOV;
    private final long sampleInterval;

    // state for keeping track of holes and timesyncs
    @Nullable
    private Date holeStart;
    /**
     * Time of the most recent data sample in this pass; null until one is seen.
     */
    @Nullable
    private Date lastSampleTime;
    /**
     * Hole waiting to be published; at most one is pending at a time.
     */
    @Nullable
    private DelayedHole delayedHole;

    public TrendDataProcessor(TrendRangeImpl range, T startBookend, T endBookend, T nextSampleAfterRange,
                              Iterator<T> samples, boolean isCOV, long sampleInterval) {
        this.range = range;
        this.startBookend = startBookend;
        this.endBookend = endBookend;
        this.nextSampleAfterRange = nextSampleAfterRange;
        this.samples = samples;
        this.isCOV = isCOV;
        this.sampleInterval = sampleInterval;
    }

    public void process(@NotNull TrendProcessor<T> processor) throws TrendException {

        notifyStart(processor);

        ExtendedTrendDataProcessor exProcessor = new ExtendedTrendDataProcessor(processor);

        // Starting with an open hole at the range start means a log-enable record before any data
        // reports a hole from the range start to that record.
        holeStart = range.getStart();
        lastSampleTime = null;

        Iterator<T> iter = samples;
        while (iter.hasNext()) {
            T sample = iter.next();
            if (trace.verbose) trace.info("Sample: " + sample);
            if (sample.getType() == TrendType.DATA) {
                // A pending hole is published before the data. If its flag is set, its end is
                // moved to this sample's time.
                notifyOfDelayedHoleIfAny(processor, sample.getTime());
                if (trace.verbose) trace.info("Calling process Data");
                processor.processData(sample);
                // Data closes any open hole, so later special records start new holes at their own
                // times.
                holeStart = null;
                lastSampleTime = sample.getTime();
            } else {
                // The extended processor sees the record before hole logic runs. Any hole from
                // this record is only queued, so it reaches the processor later.
                exProcessor.processSpecialRecord(sample);
                processForHoles(processor, sample);
            }
        }
        // These run after the loop, so a time sync just past the range can still extend a pending
        // hole before the final publish.
        checkForTimesyncAfterRange(processor);
        notifyOfDelayedHoleIfAny(processor, null);
        notifyEnd(processor);
    }

    private void processForHoles(@NotNull TrendProcessor<T> processor, @NotNull T sample) throws TrendException {
        TrendType type = sample.getType();
        if (type == TrendType.LOG_DISABLED) {
            processLogDisabledForHoles(processor, sample);
        } else if (type == TrendType.LOG_ENABLED) {
            processLogEnabledForHoles(processor, sample);
        } else if (type == TrendType.TIMESYNC) {
            processTimesyncForHoles(processor, sample);
        } else if (type == TrendType.DATATYPE_MISMATCH) {
            processTypeMismatchForHoles(processor, sample);
        } else if (type == TrendType.GATEWAY_DOWN || type == TrendType.COMMUNICATIONS_DOWN || type == TrendType.DEAD || type == TrendType.UNKNOWN_VALUE) {
            processColorPollFailureForHoles(processor, sample);
        }
    }

    /**
     * This sample is a "Poll for Color Failed" record.
     * Processing this record requires that we determine the end hole ourselves without knowing the end.
     */
    private void processColorPollFailureForHoles(TrendProcessor<T> processor, T sample)
    {
        if (trace.verbose) trace.info("Color Poll Failed sample: " + sample);
        // The hole starts at the earliest open point and its expected end is one interval past
        // this record. For example, a record at 10:00:00 with a 60000 ms interval expects
        // 10:01:00, but when the hole is published before a data sample, that sample's time
        // becomes the end. holeStart is not cleared here.
        if (holeStart == null) {
            holeStart = sample.getTime();
        }
        Date nextExpectedSample = new Date(sample.getTimeInMillis() + sampleInterval);
        delayHoleNotification(holeStart, nextExpectedSample, "Poll for Color failed", true, processor);
    }

    /**
     * This sample is a "Datatype mismatch" record.
     * It is processed like a hole.
     */
    private void processTypeMismatchForHoles(TrendProcessor<T> processor, T sample)
    {
        if (trace.verbose) trace.info("Type mismatch sample: " + sample);
        if (holeStart == null) {
            holeStart = sample.getTime();
        }
        // The queued end is the mismatch time, but the flag lets the next data sample's time
        // replace it.
        delayHoleNotification(holeStart, sample.getTime(), "datatype mismatch", true, processor);
    }

    private void processLogDisabledForHoles(@NotNull TrendProcessor<T> processor, @NotNull T sample)
    {
        if (trace.verbose) trace.info("Log Disabled sample: " + sample);
        // Replaces any open hole start, including the range start set at the beginning of the
        // pass.
        holeStart = sample.getTime();
    }

    private void processLogEnabledForHoles(@NotNull TrendProcessor<T> processor, @NotNull T sample)
    {
        if (trace.verbose) trace.info("Log Enabled sample: " + sample);
        if (holeStart == null) {
            // For COV sources, any gap between the last data and this log-enable is reported. For
            // other sources, a hole is reported only past ten intervals. With a 60000 ms interval
            // and data at 10:00, a log-enable at 10:15 gives a hole from 10:10 to 10:15, and one
            // at 10:05 gives none.
            if (isCOV && lastSampleTime != null) {
                // Since we don't know what the data might have been doing between the last sample and this one,
                // all we can do is record that there was a possible hole.
                delayHoleNotification(lastSampleTime, sample.getTime(), "log enable", false, processor);
            } else if (lastSampleTime != null) {
                // This is a non COV. Check if there was a hole by comparing last sample time with the
                // current sample's time.
                Date nextExpectedSample = new Date(lastSampleTime.getTime()+sampleInterval*10);
                if (nextExpectedSample.getTime() < sample.getTimeInMillis()) {
                    delayHoleNotification(nextExpectedSample, sample.getTime(), "log enable", false, processor);
                }
            }

        } else {
            // Clearing holeStart stops a later log-enable from reporting the same gap again.
            delayHoleNotification(holeStart, sample.getTime(), "log enable after disable", false, processor);
            holeStart = null;
        }
    }

    private void processTimesyncForHoles(@NotNull TrendProcessor<T> processor, @NotNull T sample)
    {
        // specialValue is in seconds. A time sync at 12:00:30 with a value of 30 gives 12:00:00.
        // That start is raised to the last data time if earlier than it, or else to the range
        // start if earlier than that.
        if (sample.getSpecialValue() > 0) {
            // ended after the hole by specialValue seconds
            Date previous = new Date(sample.getTimeInMillis() - (long) sample.getSpecialValue() * 1000);
            if (lastSampleTime != null && previous.before(lastSampleTime)) {
                previous = lastSampleTime;
            } else if (previous.before(range.getStart())) {
                // we may be starting midway through a hole 
                previous = range.getStart();
            }
            delayHoleNotification(previous, sample.getTime(), "time sync", false, processor);
        }
    }

    private void checkForTimesyncAfterRange(@NotNull TrendProcessor<T> processor)
    {
        // A time sync just past the range whose jump reaches back before the range end makes a
        // hole up to the range end. The hole starts at the later of the jump start and the last
        // data time, or the range start if there was no data.
        if (nextSampleAfterRange != null && nextSampleAfterRange.getType() == TrendType.TIMESYNC && nextSampleAfterRange.getSpecialValue() > 0) {
            Date previous = new Date(nextSampleAfterRange.getTimeInMillis() - (long) nextSampleAfterRange.getSpecialValue() * 1000);
            if (previous.before(range.getEnd())) {
                Date lowerBound = (lastSampleTime != null) ? lastSampleTime : range.getStart();
                delayHoleNotification(latest(previous, lowerBound), range.getEnd(), "time sync", false, processor);
            }

        }
    }

    private Date earliest(Date date1, Date date2)
    {
        return date1.before(date2)?date1:date2;
    }

    private Date latest(Date date1, Date date2)
    {
        return date1.before(date2)?date2:date1;
    }

    // We combine holes if they overlap; a pending hole that ends before the new one starts is published first.
    private void delayHoleNotification(Date start, Date end, String reason, boolean useNextSampleForEndDate, @NotNull TrendProcessor processor)
    {
        // A pending hole that ends strictly before the new start is published first with its own
        // end. Otherwise the two merge: the start is the earlier one, the end and flag come from
        // the new hole, and the reasons are joined with "/".
        if (delayedHole != null && delayedHole.end.before(start))
        {
            notifyOfDelayedHoleIfAny(processor, null);
        }
        if (delayedHole == null)
        {
            delayedHole = new DelayedHole(start, end, reason, useNextSampleForEndDate);
        }
        else
        {
            delayedHole = new DelayedHole(earliest(delayedHole.start, start), end, delayedHole.reason + "/" + reason, useNextSampleForEndDate);
        }
    }

    private void notifyOfDelayedHoleIfAny(@NotNull TrendProcessor processor, @Nullable Date nextSampleTime)
    {
        if (delayedHole != null) {
            if (trace.verbose) trace.info("Calling processHole for " + delayedHole.reason + " from " + delayedHole.start + " to " + delayedHole.end);

            Date end;
            // The end is replaced only when publishing from the data path with the flag set. Final
            // and out-of-order publishes pass null and keep the stored end.
            if (nextSampleTime != null && delayedHole.useNextSampleForEndDate) {
                end = nextSampleTime;
            } else {
                end = delayedHole.end;
            }

            processor.processHole(delayedHole.start, end);
            delayedHole = null;
        }
    }

    private void notifyStart(@NotNull TrendProcessor<T> processor)
    {
        // The start bookend may be null when the source has no record before the range.
        processor.processStart(range.getStartDate(), startBookend);
    }

    private void notifyEnd(@NotNull TrendProcessor<T> processor)
    {
        processor.processEnd(range.getEndDate(), endBookend);
    }

    /**
     * This class exists only to save the state of a hole we might have to publish into the processor later.
     */
    private static class DelayedHole
    {
        private Date start;
        private Date end;
        private String reason;
        private boolean useNextSampleForEndDate;

        private DelayedHole(Date start, Date end, String reason, boolean useNextSampleForEndDate)
        {
            this.start = start;
            this.end = end;
            this.reason = reason;
            this.useNextSampleForEndDate = useNextSampleForEndDate;
        }

    }

}
