/*
 * Wraps the result of one trend read: the time range, a raw sample iterator, optional start and
 * end bookend samples, the source type, and the source's change-of-value flag and sample interval.
 * The getters hand these back as stored. process builds a TrendDataProcessor from all of them and
 * lets it drive the caller's processor over the samples. getSamples and process share the one
 * iterator instance held here rather than getting a fresh one each time.
 */
package com.callazo.green.addonsupport.access.aspect.trend;

import com.callazo.green.addonsupport.access.TrendException;
import com.callazo.green.addonsupport.access.aspect.TrendSource;
import com.callazo.green.addonsupport.access.trend.TrendData;
import com.callazo.green.addonsupport.access.trend.TrendProcessor;
import com.callazo.green.addonsupport.access.trend.TrendSample;
import com.callazo.green.addonsupport.access.trend.impl.TrendDataProcessor;
import com.callazo.green.addonsupport.access.trend.impl.TrendRangeImpl;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleTrendData<T extends TrendSample> implements TrendData<T>
{
    @NotNull
    private TrendRangeImpl range;
    /**
     * Raw Iterator type, so its elements are not checked against T when stored.
     */
    @NotNull
    private Iterator dataIterator;
    @Nullable
    private T startBookend;
    @Nullable
    private T endBookend;
    @NotNull
    private TrendSource.Type type;
    private final boolean isCov;
    private final long sampleInterval;

    public SimpleTrendData(@NotNull TrendRangeImpl range, @NotNull Iterator dataIterator, @Nullable T startBookend, @Nullable T endBookend, @NotNull TrendSource.Type type, boolean isCov,
                           long sampleInterval)
    {
        this.range = range;
        this.dataIterator = dataIterator;
        this.startBookend = startBookend;
        this.endBookend = endBookend;
        this.type = type;
        this.isCov = isCov;
        this.sampleInterval = sampleInterval;
    }

    @Nullable
    public T getStartBookend()
    {
        return startBookend;
    }

    @Nullable
    public T getEndBookend()
    {
        return endBookend;
    }

    @NotNull
    public Iterator getSamples() throws TrendException
    {
        return dataIterator;
    }

    @NotNull
    public <P extends TrendProcessor<T>> P process(@NotNull P processor) throws TrendException
    {
        TrendDataProcessor<T> worker = new TrendDataProcessor<T>(range, getStartBookend(), getEndBookend(), null, getSamples(), isCov, sampleInterval);
        worker.process(processor);
        return processor;
    }

    @NotNull
    public TrendSource.Type getSourceType()
    {
        return type;
    }
}
