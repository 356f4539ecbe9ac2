/*
 * Reduces a collection of trend records, plus a starting value, to one TrendMinMaxTotalCalcValues
 * in a parallel stream. Each record is mapped to a one-sample value, and the starting value is
 * appended as one more element. mapReduce folds with the copying accumulate from an empty
 * identity. mapCombine collects into fresh empty containers that are merged in place, so neither
 * method mutates the stream elements.
 */
package com.callazo.green.trendframework.mapreduce;

import com.callazo.green.core.trend.CoreTrendRecord;

import java.util.Collection;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class TrendMinMaxTotalCalcValuesMapReduce
{
    Collection<CoreTrendRecord> streamSource;
    TrendMinMaxTotalCalcValues startingCalcValueReduction;
    TrendMinMaxTotalCalcValues identity;
    {
        identity = new TrendMinMaxTotalCalcValues();
    }

    public TrendMinMaxTotalCalcValuesMapReduce(@NotNull Collection<CoreTrendRecord> streamSource)
    {
        // The default starting value is empty, so it adds no samples but turns an all-integer
        // total into a Double.
        this(new TrendMinMaxTotalCalcValues(), streamSource);
    }

    public TrendMinMaxTotalCalcValuesMapReduce(@NotNull TrendMinMaxTotalCalcValues startingCalcValueReduction,
                                               @NotNull Collection<CoreTrendRecord> streamSource)
    {
        this.streamSource = streamSource;
        this.startingCalcValueReduction = startingCalcValueReduction;
    }

    public TrendMinMaxTotalCalcValues mapReduce()
    {
        TrendMinMaxTotalCalcValues calcValue =
                Stream.concat(streamSource.stream().map(TrendMinMaxTotalCalcValues::new), Stream.of(startingCalcValueReduction))
                        .parallel()
                        .reduce(identity, TrendMinMaxTotalCalcValues::accumulate);

        return calcValue;
    }

    public TrendMinMaxTotalCalcValues mapCombine()
    {
        TrendMinMaxTotalCalcValues calcValue =
                Stream.concat(streamSource.stream().map(TrendMinMaxTotalCalcValues::new), Stream.of(startingCalcValueReduction))
                        .parallel()
                        .collect(TrendMinMaxTotalCalcValues::new,
                                TrendMinMaxTotalCalcValues::accumulateMutable, TrendMinMaxTotalCalcValues::combine);
        return calcValue;
    }
}
