/*
 * Holds a running minimum, maximum, total and sample count over trend samples, together with the
 * timestamps at which the minimum and maximum occurred. A record yields a one-sample value when
 * its type is real, double, int or unsigned; any other type leaves the empty state. Values merge
 * through combine, either in place or via accumulate, which copies first and leaves both inputs
 * unchanged, so instances can serve as stream reduction elements.
 */
package com.callazo.green.trendframework.mapreduce;

import com.callazo.green.core.trend.CoreTrendRecord;

import java.util.Date;
import java.util.Objects;

public class TrendMinMaxTotalCalcValues
{
    /**
     * The empty state uses the infinities so any finite sample replaces both bounds in combine;
     * its total is the Double 0.0 and its count 0.
     */
    private Number minimum = Double.POSITIVE_INFINITY;
    private Number maximum = Double.NEGATIVE_INFINITY;
    private Date minDate = null;
    private Date maxDate = null;
    private Number total = 0.0;
    private int sampleCount = 0;

    public TrendMinMaxTotalCalcValues(CoreTrendRecord trendRecord)
    {
        int valueType = trendRecord.getValueType();
        if (valueType == CoreTrendRecord.DATUM_TYPE_REAL || valueType == CoreTrendRecord.DATUM_TYPE_DOUBLE )
        {
            minDate = maxDate = trendRecord.getTimestamp();
            Double sampleValue = trendRecord.getValueAsDouble();
            minimum = maximum = total = sampleValue;
            sampleCount = 1;
        }
        else if (valueType == CoreTrendRecord.DATUM_TYPE_INT || valueType == CoreTrendRecord.DATUM_TYPE_UNS)
        {
            minDate = maxDate = trendRecord.getTimestamp();
            Integer sampleValue = trendRecord.getValueAsInt();
            minimum = maximum = total = sampleValue;
            sampleCount = 1;
        }
    }

    public TrendMinMaxTotalCalcValues() { }

    public TrendMinMaxTotalCalcValues(TrendMinMaxTotalCalcValues source)
    {
        this.minimum = source.minimum;
        this.maximum = source.maximum;
        this.minDate = source.minDate;
        this.maxDate = source.maxDate;
        this.total = source.total;
        this.sampleCount = source.sampleCount;
    }

    public TrendMinMaxTotalCalcValues(Number minimum, Number maximum, Date minDate, Date maxDate, Number total, int sampleCount)
    {
        this.minimum = minimum;
        this.maximum = maximum;
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.total = total;
        this.sampleCount = sampleCount;
    }

    public Number getMinimum() { return minimum; }
    public Number getMaximum() { return maximum; }
    public Date getMinDate() { return minDate; }
    public Date getMaxDate() { return maxDate; }
    public Number getTotal() { return total; }
    public int getSampleCount() { return sampleCount; }
    /**
     * Divides in double arithmetic, e.g. a total of 10 over 4 samples gives 2.5; with no samples
     * it returns 0.0 instead of dividing by zero.
     */
    public Number computeAverage() { return sampleCount == 0 ? 0.0 : (total.doubleValue() / sampleCount); }

    public void combine(TrendMinMaxTotalCalcValues accumulatee)
    {
        // The total stays an Integer only when both sides are Integers. Since the empty state's
        // total is the Double 0.0, merging an int record of 5 into an empty value gives 5.0.
        if (total instanceof Integer && accumulatee.total instanceof Integer)
        {
            total = total.intValue() + accumulatee.total.intValue();
        }
        else
        {
            total = total.doubleValue() + accumulatee.total.doubleValue();
        }
        sampleCount += accumulatee.sampleCount;

        // Strict comparisons mean that on ties the bound and date already held are kept, and an
        // accumulatee still at its infinities never replaces anything.
        if ( accumulatee.minimum.doubleValue() < minimum.doubleValue())
        {
            minimum = accumulatee.minimum;
            minDate = accumulatee.minDate;
        }
        if ( accumulatee.maximum.doubleValue() > maximum.doubleValue())
        {
            maximum = accumulatee.maximum;
            maxDate = accumulatee.maxDate;
        }
    }

    public TrendMinMaxTotalCalcValues accumulate(TrendMinMaxTotalCalcValues next)
    {
        TrendMinMaxTotalCalcValues accumulator = new TrendMinMaxTotalCalcValues(this);
        accumulator.combine(next);
        return accumulator;
    }

    void accumulateMutable(TrendMinMaxTotalCalcValues next)
    {
        combine(next);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Numbers compare with Objects.equals, so an Integer total of 5 does not equal a Double
        // total of 5.0.
        if (!(o instanceof TrendMinMaxTotalCalcValues that)) return false;
        return sampleCount == that.sampleCount &&
                Objects.equals(that.maximum, maximum) &&
                Objects.equals(that.minimum, minimum) &&
                Objects.equals(that.total, total) &&
                Objects.equals(that.maxDate, maxDate) &&
                Objects.equals(that.minDate, minDate);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(minimum, maximum, minDate, maxDate, total, sampleCount);
    }
}
