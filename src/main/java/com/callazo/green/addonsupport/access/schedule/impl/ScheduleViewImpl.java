package com.callazo.green.addonsupport.access.schedule.impl;

import com.callazo.green.addonsupport.access.schedule.ScheduleValue;
import com.callazo.green.addonsupport.access.schedule.ScheduleView;
import com.callazo.green.addonsupport.access.schedule.ScheduleViewPeriod;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

public class ScheduleViewImpl<T> implements ScheduleView<T> {
    private ScheduleTemplateImpl<T> template;

    // we don't hold on to the date because we don't want it to change out from under us
    private Calendar cal;

    /**
     * The date is copied into a private calendar, so later changes to the caller's Date do not
     * move this view.
     */
    public ScheduleViewImpl(ScheduleTemplateImpl<T> template, Date date) {
        this.template = template;
        cal = toCal(date);
    }

    private static Calendar toCal(Date date) {
        Calendar instance = new GregorianCalendar();
        instance.setTime(date);
        return instance;
    }

    /**
     * Gets the date and time at which this schedule view was taken as a <code>java.util.Date</code>
     * @return The date/time of this view.
     */
    @Override
    public @NotNull Date getInitialDateTime() {
        return cal.getTime();
    }

    /**
     * Gets the {@link com.callazo.green.addonsupport.access.schedule.ScheduleValue schedule value}
     * that corresponds with the date/time of this view. This is shorthand to calling
     * {@link com.callazo.green.addonsupport.access.schedule.ScheduleTemplate#getScheduleValueAt(com.callazo.green.common.CJDateContent, com.callazo.green.common.CJTimeContent)}
     * using the date/time from this view.
     *
     * @return the schedule value that applies at the initial date/time of this view
     */
    @Override
    public @NotNull ScheduleValue<T> getInitialValue() {
        // Looks up the value from the date and time parts of the view's calendar.
        return template.getScheduleValueAt(CJDateContent.fromCalendar(cal), CJTimeContent.fromCalendar(cal));
    }

    @Override
    public T getInitialRawValue() {
        return getInitialValue().getValue();
    }

    /**
     * Gets an iterator with all the periods that are after or equal to the start of the view,
     * i.e. the initial date/time of this view.
     *
     * @return an iterator over the future periods
     */
    @Override
    public @NotNull Iterator<ScheduleViewPeriod<T>> getFuturePeriods() {
        // Each iterator clones the calendar, so advancing one iterator never moves the view or
        // another iterator.
        return new FutureIterator(cal);
    }

    /**
     * Gets an iterator with all the periods that are before or equal to the start of the view,
     * i.e. the initial date/time of this view.
     *
     * @return an iterator over the past periods
     */
    @Override
    public @NotNull Iterator<ScheduleViewPeriod<T>> getPastPeriods() {
        return new PastIterator(cal);
    }

    /**
     * Gets an iterator over the periods of this view. This is the future periods.
     *
     * @return an iterator over the future periods
     */
    @Override
    public Iterator<ScheduleViewPeriod<T>> iterator() {
        return getFuturePeriods();
    }

    private class FutureIterator implements Iterator<ScheduleViewPeriod<T>> {
        private Calendar lastTime;

        /**
         * Cloning keeps this iterator's cursor separate from the view's calendar.
         */
        private FutureIterator(Calendar time) {
            lastTime = (Calendar)time.clone();
        }

        @Override
        public boolean hasNext() {
            // Iteration stops once the cursor reaches endOfTime; a cursor already at endOfTime
            // yields no periods.
            return lastTime.before(ScheduleViewPeriodImpl.endOfTime);
        }

        @Override
        public ScheduleViewPeriod<T> next() {
            if (!hasNext()) throw new NoSuchElementException();
            // Each period starts where the previous one ended, so the template must return a
            // period whose end is after lastTime or this never reaches endOfTime.
            ScheduleViewPeriodImpl<T> period = template.getNextPeriod(lastTime);
            lastTime = period.getEnd();
            return period;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Remove not supported");
        }
    }

    private class PastIterator implements Iterator<ScheduleViewPeriod<T>> {
        private Calendar lastTime;

        private PastIterator(Calendar time) {
            lastTime = (Calendar)time.clone();
        }

        @Override
        public boolean hasNext() {
            // Iteration stops once the cursor reaches startOfTime.
            return lastTime.after(ScheduleViewPeriodImpl.startOfTime);
        }

        @Override
        public ScheduleViewPeriod<T> next() {
            if (!hasNext()) throw new NoSuchElementException();
            // Walks backwards from each period's start, so the template must return a period
            // starting before lastTime for iteration to end.
            ScheduleViewPeriodImpl<T> period = template.getPreviousPeriod(lastTime);
            lastTime = period.getStart();
            return period;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Remove not supported");
        }
    }
}
