package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.trend.impl.TrendConfigurationSettingsImpl;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.directaccess.aspect.TrendConfiguration;
import com.callazo.green.directaccess.trend.TrendConfigurationSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Trend aspect. An intrinsic instance reads one settings node on the equipment. A non-intrinsic
 * instance lists the trend graph nodes under a device's /reports/ or /dbtrends/ node.
 */
public class TrendConfigurationImpl extends AspectBase implements TrendConfiguration
{
    private static final String REPORTS_REFNAME = RefName.REPORTS.toString();
    private static final String DBTRENDS_REFNAME = RefName.DB_TRENDS.toString();
    private static final String TRENDLOG_REFNAME = "trend_log";
    private static final String TREND_REFNAME = "~trend";
    private static final String TRENDGRAPH_DEFINITION = "/defs/reports/~trendgraph";
    private static final String COLORTREND_REFNAME = RefName.COLORTREND.toString();

    // True when the trend settings live directly on the equipment node (~trend or trend_log)
    private final boolean isIntrinsic;

    /**
     * No-argument instance used only as a factory through makeAspect.
     */
    public TrendConfigurationImpl()
    {
        isIntrinsic = false;
    }

    public TrendConfigurationImpl(Context context, LocationBase location, boolean intrinsic)
    {
        super(context, location);
        this.isIntrinsic = intrinsic;
    }

    // The root location for all trend objects
    private CoreNode settingsRoot()
    {
        CoreNode locNode = location.getNode();

        if (isIntrinsic)
            return locNode.hasChild(TREND_REFNAME) ? locNode : locNode.getExpectedChild(TRENDLOG_REFNAME);
        else
        {
            try
            {
                // If an installation has existing trend configs in both locations, we'll get the /reports/ node first.
                return locNode.getChild(REPORTS_REFNAME);
            }
            catch (CoreNotFoundException e)
            {
                // Used only when /reports/ is missing. If /dbtrends/ is also missing,
                // getExpectedChild fails.
                return locNode.getExpectedChild(DBTRENDS_REFNAME);
            }
        }
    }

    // Color trend settings live under /dbtrends/.
    private TrendConfigurationSettingsImpl getColorTrendSettings() throws CoreNotFoundException
    {
        // Uses getChild, not getExpectedChild, so a missing node raises CoreNotFoundException,
        // which callers treat as "no color trend".
        CoreNode colorTrendNode = location.getNode().getChild(DBTRENDS_REFNAME).getChild(COLORTREND_REFNAME);
        return new TrendConfigurationSettingsImpl(context, colorTrendNode, colorTrendNode.getExpectedChild(TREND_REFNAME));
    }

    /**
     * Returns this location's trend settings.
     *
     * @return this location's trend settings
     */
    public List<? extends TrendConfigurationSettings> getAllSettings()
    {
        if (isIntrinsic)
        {
            CoreNode settingsNode = settingsRoot().getExpectedChild(TREND_REFNAME);
            return Collections.singletonList(new TrendConfigurationSettingsImpl(context, settingsNode));
        }

        List<CoreNode> nodes = settingsRoot().getChildrenByAttribute(CoreNode.DEFINITION, TRENDGRAPH_DEFINITION, false);
        // The +1 leaves room for the color trend entry that may be appended below.
        List<TrendConfigurationSettingsImpl> impls = new ArrayList<>(nodes.size()+1);
        for (CoreNode settingsNode : nodes)
            impls.add(new TrendConfigurationSettingsImpl(context, settingsNode));

        // Color trend settings are looked up only for equipment locations; at other locations they
        // are never added.
        if (location.getType() == LocationType.Equipment)
            try { impls.add(getColorTrendSettings()); } catch (CoreNotFoundException e) {/* no color trend settings on this equipment */}

        return Collections.unmodifiableList(impls);
    }

    /**
     * Returns the named trend configuration settings instance for this location.
     *
     * @param referenceName the name of the settings to retrieve
     * @return the named trend configuration settings instance
     * @throws IllegalArgumentException if there are no trend configuration settings instances by the given name
     */
    public TrendConfigurationSettings getSettings(String referenceName) throws IllegalArgumentException
    {
        try
        {

            // Color trend settings are not under the settings root
            if (COLORTREND_REFNAME.equals(referenceName))
            {
                return getColorTrendSettings();
            }

            // This lookup is done only after the color trend check, because the color trend node
            // is not under settingsRoot.
            CoreNode settingsNode = settingsRoot().getChild(referenceName);

            // Only trend graph nodes are trend configuration settings
            if (!TRENDGRAPH_DEFINITION.equals(settingsNode.getAttribute(CoreNode.DEFINITION)))
                throw new IllegalArgumentException("No trend configuration settings named '" + referenceName + "'");

            return new TrendConfigurationSettingsImpl(context, settingsNode);
        }
        catch (CoreNotFoundException cnfe)
        {
            throw new IllegalArgumentException("No trend configuration settings named '" + referenceName + "'", cnfe);
        }
    }

    /**
     * Static factory method to construct TrendConfigurationSettings
     * @param context context
     * @param settingsNode trend settings node
     * @return trend settings object
     */
    public static TrendConfigurationSettings getSettingsForNode(Context context, CoreNode settingsNode)
    {
        // A ~trend node whose parent is the color trend node takes the two-argument form, the same
        // as getColorTrendSettings builds it. Other ~trend nodes and all other nodes take the
        // one-argument form.
        if(settingsNode.getReferenceName().equals(TREND_REFNAME))
        {
            CoreNode parent = settingsNode.getParent();

            if(parent.getReferenceName().equals(COLORTREND_REFNAME))
                return new TrendConfigurationSettingsImpl(context, parent, settingsNode);
            else
                return new TrendConfigurationSettingsImpl(context, settingsNode);
        }
        else
        {
            return new TrendConfigurationSettingsImpl(context, settingsNode);
        }

    }

    @Override
    public AspectBase cloneFor(final EquipmentImpl impl)
    {
        return new TrendConfigurationImpl(context, location.translateToNewEquipment(impl), isIntrinsic);
    }

    @Override
    public AspectBase makeAspect(final Context context, final LocationBase fromLocation)
    {
        final CoreNode startNode = fromLocation.getNode();
        if (!isVisible(startNode))
            return null;

        // Equipment qualifies only through intrinsic ~trend or trend_log children.
        if (startNode.isInEquipment())
        {
            if (startNode.hasChild(TREND_REFNAME) || startNode.hasChild(TRENDLOG_REFNAME))
                return new TrendConfigurationImpl(context, fromLocation, true);
            else
                return null;
        }
        else // device node, looking for the /reports/ or the /dbtrends/ nodes
        {
            // Having /dbtrends/ alone is enough. /reports/ counts only if it holds at least one
            // trend graph definition, so a device whose /reports/ has no trend graphs gets no
            // aspect.
            if (startNode.hasChild(DBTRENDS_REFNAME) || (startNode.hasChild(REPORTS_REFNAME) && startNode.getExpectedChild(REPORTS_REFNAME).hasChildByAttribute(CoreNode.DEFINITION, TRENDGRAPH_DEFINITION)))
                return new TrendConfigurationImpl(context, fromLocation, false);
            else
                return null;
        }
    }
}
