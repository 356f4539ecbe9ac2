/*
 * Supplies trend samples of the equipment-color kind and reports its trend type as EquipmentColor.
 * Building the aspect is left to the parent TrendSourceImpl, with the create hook constructing
 * this type; the result is kept only when it is of this type on a visible node. Trend data samples
 * come from createTrendSample through the callback of the anonymous TrendDataImpl, which reads the
 * alarm-status-flag setting for each record.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.aspect.EquipmentColorTrendSource;
import com.callazo.green.addonsupport.access.aspect.TrendSource;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.trend.TrendData;
import com.callazo.green.addonsupport.access.trend.TrendEquipmentColorSample;
import com.callazo.green.addonsupport.access.trend.TrendRange;
import com.callazo.green.addonsupport.access.trend.impl.TrendDataImpl;
import com.callazo.green.addonsupport.access.trend.impl.TrendEquipmentColorSampleImpl;
import com.callazo.green.addonsupport.access.trend.impl.TrendRangeImpl;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.CoreTrendRecord;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class EquipmentColorTrendSourceImpl extends TrendSourceImpl implements EquipmentColorTrendSource
{
    public EquipmentColorTrendSourceImpl()
    {
    }

    public EquipmentColorTrendSourceImpl(Context context, LocationBase location, CoreNode coreNode)
    {
        super(context, location, coreNode);
    }

    @Override
    @NotNull
    public TrendData<TrendEquipmentColorSample> getTrendData(@NotNull TrendRange trendRange)
    {
        // The range must be a TrendRangeImpl, or the cast fails.
        return new TrendDataImpl<TrendEquipmentColorSample>(context, this, (TrendRangeImpl) trendRange)
        {
            @Override
            public TrendEquipmentColorSample createSample(final CoreTrendRecord record)
            {
                return EquipmentColorTrendSourceImpl.this.createTrendSample(record);
            }
        };
    }

    @Override
    @NotNull
    public List<TrendEquipmentColorSample> getQuarantineData(@NotNull TrendRange trendRange)
    {
        // Unchecked narrowing of the parent's list; the element types are not checked here.
        return (List<TrendEquipmentColorSample>) super.getQuarantineData(trendRange);
    }

    @Override
    public TrendEquipmentColorSample createTrendSample(CoreTrendRecord record)
    {
        // Read for each record, so every sample reflects the setting current at its creation.
        final boolean ignoreStatus = ignoreAlarmStatusFlags();
        return new TrendEquipmentColorSampleImpl(record, ignoreStatus);
    }

    @Override
    @NotNull
    public TrendSource.Type getType()
    {
        // The type is fixed for this class and does not depend on the node.
        return TrendSource.Type.EquipmentColor;
    }

    @Override
    protected EquipmentColorTrendSourceImpl create(Context context, LocationBase location, CoreNode coreNode)
    {
        return new EquipmentColorTrendSourceImpl(context, location, coreNode);
    }

    @Override
    public EquipmentColorTrendSourceImpl makeAspect(Context context, LocationBase fromLocation)
    {
        CoreNode node = fromLocation.getNode();
        TrendSourceImpl trendSource = super.makeAspect(context, fromLocation);
        // A parent result of another trend kind, or a node that is not visible, yields null.
        return (isVisible(node) && trendSource instanceof EquipmentColorTrendSourceImpl) ? (EquipmentColorTrendSourceImpl)trendSource : null;
    }
}
