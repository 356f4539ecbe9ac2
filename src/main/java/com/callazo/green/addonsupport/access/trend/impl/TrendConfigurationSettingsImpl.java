/*
 * Exposes a trend chart's configuration from the core data tree: names come from a location node,
 * while fonts, grid, x-axis and subgraph settings are read from named children of a settings node.
 * Every settings read goes through settingsNode(), which passes the node through the shared
 * Context and keeps the result. Failures of the typed reads are rethrown as unchecked
 * SystemRuntimeException. getLocation walks up from the location node to find the geo tree
 * location. getSubgraphs wraps each subgraph child in a TrendConfigurationSubgraphsImpl that uses
 * the same Context.
 */
package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.LocationDefinition;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.directaccess.trend.TrendConfigurationSettings;
import com.callazo.green.directaccess.trend.TrendConfigurationSubgraphs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TrendConfigurationSettingsImpl implements TrendConfigurationSettings
{
    private final Context context;
    private CoreNode locationNode;
    private CoreNode settingsNode;

    /**
     * With one node, that node serves as both the location and the settings node, so names and
     * getLocation start from the settings node itself.
     */
    public TrendConfigurationSettingsImpl(Context context, CoreNode settingsNode)
    {
        this(context, settingsNode, settingsNode);
    }

    public TrendConfigurationSettingsImpl(Context context, CoreNode locationNode, CoreNode settingsNode)
    {
        this.context = context;
        this.locationNode = locationNode;
        this.settingsNode = settingsNode;
    }

    /**
     * Every call passes the current node through context.ensureReadAndConvert and stores what
     * comes back, so later reads use the returned node; value getters must use this method rather
     * than the field.
     */
    private CoreNode settingsNode()
    {
        settingsNode = context.ensureReadAndConvert(settingsNode);
        return settingsNode;
    }

    /**
     * Returns the node as stored, without passing it through ensureReadAndConvert.
     */
    public CoreNode getLocationNode()
    {
        return locationNode;
    }

    @Override
    public String getReferenceName() {
        return locationNode.getReferenceName();
    }

    @Override
    public String getDisplayName() {
        return locationNode.getDisplayName();
    }

    @Override
    public String getDisplayName(Locale locale) {
        return locationNode.getDisplayName(locale);
    }

    @Override
    public int getFontSize()
    {
        try
        {
            // A missing "font" child or a child that cannot be read as unsigned raises a
            // CJException, which is wrapped here.
            return settingsNode().getChild("font").asUnsigned().getValue();
        }
        catch (CJException e)
        {
            throw new SystemRuntimeException("Error getting font size", e);
        }
    }

    @Override
    public int getTitleFontSize()
    {
        try
        {
            return settingsNode().getChild("titlefont").asUnsigned().getValue();
        }
        catch (CJException e)
        {
            throw new SystemRuntimeException("Error getting title font size", e);
        }
    }

    @Override
    public boolean isEnableGrid()
    {
        try
        {
            return settingsNode().getChild("grid_enable").asBoolean().getValue();
        }
        catch (CJException e)
        {
            throw new SystemRuntimeException("Error getting grid enabled", e);
        }
    }

    @Override
    public boolean isXAxisAutoscale()
    {
        try
        {
            return settingsNode().getChild("x_autoscale").asBoolean().getValue();
        }
        catch (CJException e)
        {
            throw new SystemRuntimeException("Error getting x autoscale", e);
        }
    }

    @Override
    public long getXInitialRange()
    {
        try
        {
            // Read as a string and parsed, so "3600000" becomes 3600000L; a non-numeric value
            // raises NumberFormatException, which is wrapped like a missing child.
            return Long.parseLong(settingsNode().getChild("x_initial_range").getValueString());
        }
        catch (CoreNotFoundException e)
        {
            throw new SystemRuntimeException("Error getting x axis initial range", e);
        }
        catch (NumberFormatException e)
        {
            throw new SystemRuntimeException("Error getting x axis initial range", e);
        }
    }

    @Override
    public Location getLocation()
    {
        CoreNode locNode = locationNode;
        // A node of type 76 takes its grandparent as the location. Any other node takes its
        // parent, or the parent's parent when the parent is named "trend_log" or "~reports". For
        // example, a node inside a trend_log folder resolves to the node holding that folder.
        if (locNode.getNodeType() == 76)
            locNode = locNode.getParent().getParent();
        else
            // There's a little bit a guess work to know the correct location. THIS IS NOT PUBLICLY SUPPORTED.
        {
            // Most of the time it's a sibling
            locNode = locNode.getParent();
            if (locNode.getReferenceName().equals("trend_log") || locNode.getReferenceName().equals("~reports"))
                // Sometimes it is an uncle
                locNode = locNode.getParent();
        }
        return LocationDefinition.toGeoTreeLocation(context, locNode);
    }

    @Override
    public List<? extends TrendConfigurationSubgraphs> getSubgraphs()
    {
        // getExpectedChild is not inside a try block, so any failure it raises propagates
        // unchanged. Order follows getSortedChildren, and each call builds new wrappers in an
        // unmodifiable list.
        List<CoreNode> subGraphNodes = settingsNode().getExpectedChild("sub_graphs").getSortedChildren();
        List<TrendConfigurationSubgraphsImpl> impls = new ArrayList<>(subGraphNodes.size());
        for (CoreNode subGraph : subGraphNodes)
            impls.add(new TrendConfigurationSubgraphsImpl(context, subGraph));
        return Collections.unmodifiableList(impls);
    }
}
