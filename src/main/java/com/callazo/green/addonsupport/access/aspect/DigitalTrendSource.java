/*
 * Narrows the trend source contract so that both trend and quarantine queries yield digital
 * samples, and adds the binary name set that goes with those samples.
 */
package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.BinaryNameSet;
import com.callazo.green.addonsupport.access.trend.TrendData;
import com.callazo.green.addonsupport.access.trend.TrendDigitalSample;
import com.callazo.green.addonsupport.access.trend.TrendRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface DigitalTrendSource extends TrendSource{
    @Override
    @NotNull TrendData<TrendDigitalSample> getTrendData(@NotNull TrendRange range);

    @Override
    @NotNull List<TrendDigitalSample> getQuarantineData(@NotNull TrendRange range);

    /**
     * Unlike the analog variant, this exposes a BinaryNameSet instead of units.
     */
    @NotNull BinaryNameSet getNameSet();
}
