/*
 * Holds a start date, an end date, an optional record limit and the end that limit counts from.
 * The constructor and getStartDate/getEndDate copy the dates, while getStart and getEnd return the
 * stored objects. A limit of 0 means unlimited. limitFromStart and limitFromEnd set both limit
 * fields and return this for chaining, so the last call wins.
 */
package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.addonsupport.access.trend.TrendRange;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class TrendRangeImpl implements TrendRange
{
    private final Date start;
    private final Date end;
    private int limit;
    private boolean directionFromStart;

    public TrendRangeImpl(Date start, Date end) {
        // Cloning detaches the range from the caller's Date objects, which the caller could
        // otherwise change later.
        this.start = (Date)start.clone();
        this.end = (Date)end.clone();
    }

    @NotNull
    public TrendRange limitFromStart(int lim) {
        directionFromStart = true;
        this.limit = lim;
        return this;
    }

    @NotNull
    public TrendRange limitFromEnd(int lim) {
        directionFromStart = false;
        this.limit = lim;
        return this;
    }

    @Override
    @NotNull
    public Date getStartDate() {
        return (Date)start.clone();
    }

    @Override
    @NotNull
    public Date getEndDate() {
        return (Date)end.clone();
    }

    public boolean isLimitedFromStart() {
        // Any nonzero limit counts as limited, including a negative one.
        return limit != 0 && directionFromStart;
    }

    public boolean isLimitedFromEnd() {
        return limit != 0 && !directionFromStart;
    }

    /**
     * Throws for an unlimited range; getRawLimit returns the 0 instead.
     */
    public int getLimit() throws UnsupportedOperationException {
        if (limit == 0)
            throw new UnsupportedOperationException("Cannot get limit from a range that is not limited");

        return limit;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public int getRawLimit() {
        return limit;
    }

    public boolean isDirectionFromStart() {
        return directionFromStart;
    }

    @Override
    public String toString() {
        return "TrendRangeImpl{" +
                "start=" + start +
                ", end=" + end +
                ", limit=" + limit +
                ", directionFromStart=" + directionFromStart +
                '}';
    }
}
