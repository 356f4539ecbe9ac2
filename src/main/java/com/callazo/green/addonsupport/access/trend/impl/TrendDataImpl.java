/*
 * Loads the trend records for one trend source over one range and turns them into typed samples
 * through the subclass's createSample. ensureData runs a TrendCollector and caches the data list,
 * the start bookend, the end bookend and the next record after the range. The public getters call
 * ensureData first. process feeds the cached pieces, the source's COV flag and its sample interval
 * into a TrendDataProcessor. When the field cache flag is set, process raises the cache's
 * reference count for the source path and lowers it again afterward. The flag also goes to the
 * collector, so setting it after data has loaded changes only the reference counting.
 */
package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.addonsupport.access.FieldAccessDisabledException;
import com.callazo.green.addonsupport.access.TrendException;
import com.callazo.green.addonsupport.access.aspect.TrendSource;
import com.callazo.green.addonsupport.access.aspect.impl.TrendSourceImpl;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.trend.TrendData;
import com.callazo.green.addonsupport.access.trend.TrendProcessor;
import com.callazo.green.addonsupport.access.trend.TrendSample;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.trend.CoreTrendRecord;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TrendDataImpl<T extends TrendSample> implements TrendData<T>
{
    private static final CJTrace trace = new CJTrace(TrendDataImpl.class);

    @NotNull
    protected final Context context;

    @NotNull
    private boolean useFieldCache;

    @NotNull
    private final TrendSourceImpl trendSource;

    @NotNull
    private final TrendRangeImpl range;

    /**
     * Record just before the range as reported by the collector; null when there is none or
     * loading failed.
     */
    @Nullable
    private CoreTrendRecord startBookend;

    @Nullable
    private CoreTrendRecord endBookend;

    @Nullable
    private CoreTrendRecord nextSampleAfterRange;

    /**
     * Null until collector.getData returns. Once it is set, ensureData does nothing more, so each
     * later read comes from this cache.
     */
    @Nullable
    private List<CoreTrendRecord> dataList;

    public TrendDataImpl(@NotNull Context context, @NotNull TrendSourceImpl trendSource, @NotNull TrendRangeImpl range)
    {
        this.context = context;
        this.trendSource = trendSource;
        this.range = range;
        useFieldCache = false;
    }

    public void ensureData() throws TrendException
    {
        if (dataList == null)
        {
            // createSample(null) is called only to ask the subclass for its supported value types.
            // This needs createSample to accept a null record and to return a TrendSampleImpl,
            // otherwise the cast fails.
            TrendCollector collector = new TrendCollector( context.ensureReadAndConvert(trendSource.getCoreNode()), ((TrendSampleImpl) createSample(null)).getSupportedValueTypes(), context.getFieldAccess().isEnabled(), useFieldCache);
            try
            {
                if (trace.detail) trace.info("ensureData *** START ***");

                if (trace.detail) trace.info("ensureData getData");
                dataList = collector.getData(range);

                if (trace.detail) trace.info("ensureData getStartBookend");
                startBookend = collector.getStartBookend();

                if (trace.detail) trace.info("ensureData getNextSampleAfterRange");
                nextSampleAfterRange = collector.getNextSampleAfterRange();

                if (trace.detail) trace.info("ensureData getEndBookend");
                // If the record after the range is a special record, the collector supplies a
                // separate end bookend. Otherwise that record, either a data record or null, is
                // itself the end bookend.
                if (nextSampleAfterRange != null && !nextSampleAfterRange.getIsTypeData()) {
                    endBookend = collector.getEndBookend();
                } else {
                    endBookend = nextSampleAfterRange;
                }

                if (trace.detail) trace.info("ensureData *** END ***");
            }
            catch (CJException e)
            {
                // Collector failures reach callers as TrendException, which the bookend getters
                // below swallow.
                throw new TrendException(e);
            }
        }
    }

    public void useFieldCache(@NotNull boolean useFieldCache){
        this.useFieldCache = useFieldCache;
    }

    private long getSampleInterval()
    {
        try
        {
            // Only interval sources report an interval. Non-interval sources, disabled field
            // access and trend errors all give 0, so the processor's expected-sample arithmetic
            // adds nothing.
            return trendSource.isInterval() ? trendSource.getSampleInterval() : 0L;
        }
        catch (FieldAccessDisabledException | TrendException ignore)
        {
            // Just don't have interval info
        }

        return 0L;
    }

    /**
     * A disabled field access counts as COV, so a log-enable record after data always yields a
     * possible hole instead of needing a gap of ten intervals.
     */
    private boolean isTrendSourceCOV() throws TrendException 
    {
        try
        {
           return trendSource.isCOV();

        } catch (FieldAccessDisabledException e) {

            // When field access is disabled, we are not sure whether trend source is COV,
            // but the best strategy it to get holes only when we see it.
            return true;
        }        
    }

    @Override
    @Nullable
    public T getStartBookend()
    {
        // A load failure returns null, the same as having no bookend, so process cannot tell the
        // two apart.
        try
        {
            ensureData();
            return startBookend == null ? null : createSample(startBookend);
        }
        catch (TrendException ignore) { }

        return null;
    }

    @Override
    @Nullable
    public T getEndBookend()
    {
        try
        {
            ensureData();
            return endBookend == null ? null : createSample(endBookend);
        }
        catch (TrendException ignore) { }

        return null;
    }

    @Nullable
    private T getNextSampleAfterRange()
    {
        try
        {
            ensureData();
            return nextSampleAfterRange == null ? null : createSample(nextSampleAfterRange);
        }
        catch (TrendException ignore) { }

        return null;
    }

    @Override
    @NotNull
    public Iterator<T> getSamples() throws TrendException
    {
        ensureData();

        // Kept as a guard so the iterator is built over an empty list rather than null.
        List<CoreTrendRecord> data = dataList;
        if (data == null)
            data = Collections.emptyList();

        final Iterator<CoreTrendRecord> resultList = data.iterator();
        // Samples are wrapped lazily: each next() creates a new sample from the cached record, and
        // removal is refused so the cache stays intact.
        return new Iterator<T>()
                {
                    @Override
                    public boolean hasNext()
                    {
                        return resultList.hasNext();
                    }

                    @Override
                    public T next()
                    {
                        return createSample(resultList.next());
                    }

                    @Override
                    public void remove()
                    {
                        throw new UnsupportedOperationException();
                    }
                };
    }

    /**
     * Also called with null by ensureData, only to read supported value types.
     */
    public abstract T createSample(CoreTrendRecord record);

    @Override
    @NotNull
    public <P extends TrendProcessor<T>> P process(@NotNull P processor) throws TrendException
    {
        if (trace.detail) trace.info("Starting to process trend at " + trendSource.getCoreNode());

        try {

            // The increment happens before any data access. The matching decrement is in finally,
            // so the count stays balanced even when loading or processing throws.
            if (useFieldCache) {
                TrendFieldCache.incrementReferenceCount(trendSource.getCoreNode().getPath());
            }

            // The bookend getters run before getSamples and each calls ensureData, so the first of
            // them triggers the load and the rest reuse the cache.
            TrendDataProcessor<T> worker = new TrendDataProcessor<>(range, getStartBookend(), getEndBookend(), getNextSampleAfterRange(),
                    getSamples(), isTrendSourceCOV(), getSampleInterval());
            worker.process(processor);

        } finally {

            if (useFieldCache) {
                TrendFieldCache.decrementReferenceCount(trendSource.getCoreNode().getPath());
            }
        }

        if (trace.detail) trace.info("Finished processing trend at " + trendSource.getCoreNode());

        // The same processor is returned so the caller can read its accumulated results directly.
        return processor;
    }

    @Override
    @NotNull
    public TrendSource.Type getSourceType()
    {
        return trendSource.getType();
    }

}
