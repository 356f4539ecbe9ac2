/*
 * Narrows the trend source contract so that both the trend query and the quarantine query over a
 * range yield TrendEquipmentColorSample.
 */
package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.trend.TrendData;
import com.callazo.green.addonsupport.access.trend.TrendEquipmentColorSample;
import com.callazo.green.addonsupport.access.trend.TrendRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface EquipmentColorTrendSource extends TrendSource{
    @Override
    @NotNull TrendData<TrendEquipmentColorSample> getTrendData(@NotNull TrendRange range);

    @Override
    @NotNull List<TrendEquipmentColorSample> getQuarantineData(@NotNull TrendRange range);
}
