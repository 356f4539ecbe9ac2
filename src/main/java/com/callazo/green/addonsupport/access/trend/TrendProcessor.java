package com.callazo.green.addonsupport.access.trend;

import java.util.Date;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives trend data in time order (see {@link TrendData#process}): the start, each data sample,
 * the holes without data and the end.
 */
public interface TrendProcessor<T extends TrendSample> {
    /**
     * Called first.
     *
     * @param start    the start of the requested range
     * @param bookend  the last sample before the range, if any
     */
    void processStart(@NotNull Date start, @Nullable T bookend);

    /**
     * Called for each data sample, in time order.
     *
     * @param sample a data sample within the range
     */
    void processData(@NotNull T sample);

    /**
     * Called for each span of the range that has no data.
     *
     * @param start the start of the hole
     * @param end   the end of the hole
     */
    void processHole(@NotNull Date start, @NotNull Date end);

    /**
     * Called last.
     *
     * @param end     the end of the requested range
     * @param bookend the first sample after the range, if any
     */
    void processEnd(@NotNull Date end, @Nullable T bookend);
}
