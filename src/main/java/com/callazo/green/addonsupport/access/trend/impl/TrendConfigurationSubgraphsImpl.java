/*
 * Reads one subgraph of a trend chart from its core node: y-axis label, autoscale, bounds and
 * legend come from named children, and the data series are wrapped one per child of "data_series".
 * As in the settings class, each read first refreshes the node through the shared Context and
 * keeps the result. Read failures are rethrown as SystemRuntimeException.
 */
package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.directaccess.trend.TrendConfigurationDataSeries;
import com.callazo.green.directaccess.trend.TrendConfigurationSubgraphs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrendConfigurationSubgraphsImpl implements TrendConfigurationSubgraphs
{
    private Context context;
    private CoreNode subGraphNode;

    public TrendConfigurationSubgraphsImpl(Context context, CoreNode subGraphNode)
    {
        this.context = context;
        this.subGraphNode = subGraphNode;
    }

    /**
     * Stores the node returned by ensureReadAndConvert, so every later getter reads from the
     * refreshed node.
     */
    private CoreNode subGraphNode()
    {
        subGraphNode = context.ensureReadAndConvert(subGraphNode);
        return subGraphNode;
    }

    @Override
    public String getYAxisLabel()
    {
        try
        {
            // The label is returned exactly as the child's value string; a missing child surfaces
            // as a wrapped CJException.
            return subGraphNode().getChild("y_axis_label").getValueString();
        }
        catch (CJException e)
        {
            throw new SystemRuntimeException("Error getting y axis label", e);
        }
    }

    @Override
    public boolean isYAxisAutoscale()
    {
        try
        {
            return subGraphNode().getChild("y_autoscale").asBoolean().getValue();
        }
        catch (CJException e)
        {
            throw new SystemRuntimeException("Error getting y axis autoscale", e);
        }
    }

    @Override
    public double getYAxisMinimum()
    {
        try
        {
            // Catches every Exception, so a missing child and an unparsable string such as "abc"
            // both become the same SystemRuntimeException; "-10.5" parses to -10.5.
            return Double.parseDouble(subGraphNode().getChild("y_minimum").getValueString());
        }
        catch (Exception e)
        {
            throw new SystemRuntimeException("Error getting y axis minimum", e);
        }
    }

    @Override
    public double getYAxisMaximum()
    {
        try
        {
            return Double.parseDouble(subGraphNode().getChild("y_maximum").getValueString());
        }
        catch (Exception e)
        {
            throw new SystemRuntimeException("Error getting y axis maximum", e);
        }
    }

    @Override
    public boolean isShowLegend()
    {
        try
        {
            return subGraphNode().getChild("legend").asBoolean().getValue();
        }
        catch (CJException e)
        {
            throw new SystemRuntimeException("Error getting show legend", e);
        }
    }

    @Override
    public List<? extends TrendConfigurationDataSeries> getDataSeries()
    {
        // A new unmodifiable list of new wrappers is built on each call, in the order given by
        // getSortedChildren, all sharing this Context.
        List<CoreNode> dataSeriesNodes = subGraphNode().getExpectedChild("data_series").getSortedChildren();
        List<TrendConfigurationDataSeriesImpl> impls = new ArrayList<>(dataSeriesNodes.size());
        for (CoreNode dataSeries : dataSeriesNodes)
            impls.add(new TrendConfigurationDataSeriesImpl(context, dataSeries));
        return Collections.unmodifiableList(impls);
    }
}
