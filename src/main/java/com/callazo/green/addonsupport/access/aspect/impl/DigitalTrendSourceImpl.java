/*
 * Supplies digital, two-state trend samples and the labels for their two states. getTrendData
 * wraps a TrendDataImpl whose createSample callback delegates back to createTrendSample, so its
 * samples are built with the alarm-status-flag setting read at creation time. Building the aspect
 * is left to the parent TrendSourceImpl, with the protected create hook constructing this type;
 * this class keeps the result only when it is a digital source on a visible node. getNameSet looks
 * for state text first on the log point, then on the trend node itself, and falls back to
 * true/false.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.BinaryNameSet;
import com.callazo.green.addonsupport.access.aspect.DigitalTrendSource;
import com.callazo.green.addonsupport.access.impl.BinaryNameSetImpl;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.trend.TrendData;
import com.callazo.green.addonsupport.access.trend.TrendDigitalSample;
import com.callazo.green.addonsupport.access.trend.TrendRange;
import com.callazo.green.addonsupport.access.trend.impl.TrendDataImpl;
import com.callazo.green.addonsupport.access.trend.impl.TrendDigitalSampleImpl;
import com.callazo.green.addonsupport.access.trend.impl.TrendRangeImpl;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.CoreTrendRecord;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DigitalTrendSourceImpl extends TrendSourceImpl implements DigitalTrendSource
{
    private final static CJTrace trace = new CJTrace(DigitalTrendSourceImpl.class);

    public DigitalTrendSourceImpl()
    {
    }

    public DigitalTrendSourceImpl(Context context, LocationBase location, CoreNode coreNode)
    {
        super(context, location, coreNode);
    }

    @Override
    @NotNull
    public TrendData<TrendDigitalSample> getTrendData(@NotNull TrendRange trendRange)
    {
        // The range is cast to TrendRangeImpl, so callers must pass ranges of that implementation.
        // The anonymous subclass ties record conversion to this source.
        return new TrendDataImpl<TrendDigitalSample>(context, this, (TrendRangeImpl)trendRange)
        {
            @Override
            public TrendDigitalSample createSample(CoreTrendRecord record)
            {
                return DigitalTrendSourceImpl.this.createTrendSample(record);
            }
        };
    }

    @Override
    @NotNull
    public List<TrendDigitalSample> getQuarantineData(@NotNull TrendRange trendRange)
    {
        // Narrows the parent's list type with an unchecked cast; the list itself is returned
        // unchanged.
        return (List<TrendDigitalSample>) super.getQuarantineData(trendRange);
    }

    @Override
    public TrendDigitalSample createTrendSample(CoreTrendRecord record)
    {
        // The flag is read for each record, so a change in the setting affects every sample
        // created afterwards.
        boolean ignoreErrorStatusFlags = ignoreAlarmStatusFlags();
        return new TrendDigitalSampleImpl(record, ignoreErrorStatusFlags);
    }

    @Override
    @NotNull
    public BinaryNameSet getNameSet()
    {
        // These defaults are used when no state text is found or reading it fails.
        String falseText = "false";
        String trueText = "true";

        // The trend node is logpoint/trend,
        // so we need to go up one for the logpoint
        CoreNode coreNode = getCoreNode();
        CoreNode logNode = coreNode.getParent();

        try
        {
            CoreNode stateTextNode = null;
            // The log point takes precedence: if both it and the trend node have state_text, the
            // trend node's copy is ignored.
            if (logNode.hasChild("state_text"))
                stateTextNode = logNode.getChild("state_text");
            else if (coreNode.hasChild("state_text"))
                stateTextNode = coreNode.getChild("state_text");

            if (stateTextNode != null)
            {
                // Uploaded state text is refreshed before its children are read.
                if (stateTextNode.getBooleanAttribute(CoreNode.IS_UPLOADED))
                    stateTextNode.makeFresh(1);

                // If a CJException is thrown after this assignment, trueText keeps the value read
                // here while falseText stays at its default.
                trueText = getStateText(stateTextNode.getChild("active_text"));
                falseText = getStateText(stateTextNode.getChild("inactive_text"));

            }
        }
        catch (CJException e)
        {
            // something went wrong - stick with defaults true/false
            trace.error("Error getting state text for "+coreNode, e);
        }

        return new BinaryNameSetImpl(trueText, falseText);
    }

    private String getStateText(CoreNode stateTextNode)
    {
        // The display name is used when present; otherwise the node's raw value string becomes the
        // label.
        if (stateTextNode.hasAttribute(CoreNode.DISPLAY_NAME))
            return stateTextNode.getDisplayName();
        else
            return stateTextNode.getValueString();
    }

    @Override
    protected DigitalTrendSourceImpl create(Context context, LocationBase location, CoreNode coreNode)
    {
        // Factory hook that builds a bound instance of this concrete type for the given node.
        return new DigitalTrendSourceImpl(context, location, coreNode);
    }

    @Override
    public DigitalTrendSourceImpl makeAspect(Context context, LocationBase fromLocation)
    {
        CoreNode node = fromLocation.getNode();

        TrendSourceImpl trendSource = super.makeAspect(context, fromLocation);
        // The parent may return a trend source of another kind for this location; only a digital
        // one on a visible node is kept, otherwise the result is null.
        return (isVisible(node) && trendSource instanceof DigitalTrendSourceImpl) ? (DigitalTrendSourceImpl) trendSource : null;
    }

    public TrendDigitalSample getLastHistorianEnabled()
    {
        return null;
    }

    public TrendDigitalSample getLastTrendEnabled()
    {
        return null;
    }

    public TrendDigitalSample getLastTimeSync()
    {
        return null;
    }
}
