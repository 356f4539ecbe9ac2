package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.trend.TrendAnalogSample;
import com.callazo.green.addonsupport.access.trend.TrendData;
import com.callazo.green.addonsupport.access.trend.TrendRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Provides access to the trend capabilities of an object
 *
 */
public interface AnalogTrendSource extends TrendSource{
    /**
     * Covariant overrides narrow the inherited wildcard returns, so callers get TrendAnalogSample
     * without a cast.
     */
    @Override
    @NotNull TrendData<TrendAnalogSample> getTrendData(@NotNull TrendRange range);

    @Override
    @NotNull List<TrendAnalogSample> getQuarantineData(@NotNull TrendRange range);

    @NotNull String getUnits();
}
