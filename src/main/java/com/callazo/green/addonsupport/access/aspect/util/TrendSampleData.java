/*
 * Bundles a sample iterator with optional start and end bookend samples for one trend range. The
 * one-argument constructor leaves both bookends null, so readers must treat null as having no
 * bookend.
 */
package com.callazo.green.addonsupport.access.aspect.util;

import com.callazo.green.addonsupport.access.trend.TrendSample;

import java.util.Iterator;

/**
 * A class that allows for returning trend samples together with optional start and end bookend samples.
 */
public class TrendSampleData<T extends TrendSample> {
    private Iterator<T> sampleIterator;
    private T startBookend;
    private T endBookend;

    public TrendSampleData(Iterator<T> sampleIterator, T startBookend, T endBookend)
    {
        this.sampleIterator = sampleIterator;
        this.startBookend = startBookend;
        this.endBookend = endBookend;
    }

    public TrendSampleData(Iterator<T> sampleIterator)
    {
        this.sampleIterator = sampleIterator;
    }

    public Iterator<T> getSampleIterator()
    {
        // Returns the same iterator each time, so all callers share one pass over the samples.
        return sampleIterator;
    }

    public T getStartBookend()
    {
        return startBookend;
    }

    public T getEndBookend()
    {
        return endBookend;
    }
}
