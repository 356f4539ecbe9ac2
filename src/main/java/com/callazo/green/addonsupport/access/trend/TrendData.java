package com.callazo.green.addonsupport.access.trend;

import com.callazo.green.addonsupport.access.TrendException;
import com.callazo.green.addonsupport.access.aspect.TrendSource;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Trend results for one source, with optional bookend samples outside the requested range and the
 * samples inside it.
 */
public interface TrendData<T extends TrendSample> {

    @Nullable
    T getStartBookend();

    @Nullable
    T getEndBookend();

    @NotNull
    Iterator<T> getSamples() throws TrendException;

    @NotNull
    public <P extends TrendProcessor<T>> P process(@NotNull P processor) throws TrendException;

    /**
     * Returns an indicated of the source type for this trend. This allows distinguishing between physical, virtual, ..
     * more things in the future
     *
     * @return the source type for this trend
     */
    @NotNull
    TrendSource.Type getSourceType();

    /**
     * Does nothing unless an implementation overrides it.
     */
    default void useFieldCache(@NotNull boolean useFieldCache){}
}
