/*
 * Decides whether a core node is shown as a trend point by checking its node type and categories
 * in a fixed order. Some node types are rejected at once. A node outside the trendable categories
 * passes only as a time-machine colour trend when that feature is supported. Composite nodes are
 * judged by specific children or by their own trend log. BACnet trend logs need visibility plus
 * log or historian enabled, CMnet trends need to be visible, and anything else is shown unless a
 * category or type excludes it. The private helpers return true on some lookup failures and false
 * on others.
 */
package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.category.TrendCategory;
import com.callazo.green.core.trend.TrendAdapter;

import java.util.Iterator;
import java.util.List;

public class TrendPointNodeFilter implements NodeFilter
{
    private static final CJTrace trace = new CJTrace(TrendPointNodeFilter.class);


    public TrendPointNodeFilter()
    {
    }

    public boolean allowNode(CoreNode node)
    {

        // A null node is never shown.
        if (node == null)
            return false;

        //There should be no historian or bacnet entries for these.
        short nodeType = node.getNodeType();
        if (nodeType == 40)
            return false;

        if (nodeType == 309)
            return false;

        String referenceName; //For checking the color trend point in time machine

        // These three node types are rejected before any category check.
        if (nodeType == 73 || nodeType == 604 || nodeType == 617)
        {
            return false;
        }
        else if (!(node.isInCategory(16) || node.isInCategory(32) || (node.getNodeType() == 510))) // first, anything that "can" have a trend or log under it in the DB has to be in the category
        {

            // Nodes outside the trend categories and not of type 510 can only pass through the
            // time machine branch, so they are rejected when that feature is unsupported.
            if (!Feature.TimeMachine.isSupported())
                return false;
            else if (node.getNodeType() == 4)
            {
                // Only a type 4 node whose reference name equals DB_TRENDS qualifies; its expected
                // COLORTREND child is what gets judged.
                referenceName = node.getReferenceName();
                if (referenceName.equals(RefName.DB_TRENDS.toString()))
                {
                    node = node.getExpectedChild(RefName.COLORTREND);
                    // The result depends only on whether that child is non-null and time machine
                    // is enabled, not on anything inside the child.
                    return showTrendableColor(node);
                }
                else
                {
                    return false;
                }
            } else {
                return false;
            }
        }
        // Composites
        else if (node.isInCategory(64))
        {
            // Type 256 is shown when any category 64 child has an enabled trend.
            if (nodeType == 256)
                return showFlow(node);
            else if (nodeType == 282)
            {
                // For type 282 the named child is passed straight to the trend log check, without
                // first resolving a trend_log child.
                node = node.getExpectedChild("loop_in_control_trendlog");

                return isTrendLogEnabled(node);
            }
            else if (nodeType == 273)
                return showBSPT(node);
            else if (nodeType == 289)
                return showBSPTCS(node);
            else if (nodeType == 269 || nodeType == 272)
            {
                // These composites are judged by one named input child rather than by the
                // composite itself.
                node = node.getExpectedChild("zone_temp");
                return showTrendablePoint(node);
            }
            else if (nodeType == 277)
            {
                node = node.getExpectedChild("press_input");
                return showTrendablePoint(node);
            }
            else if (nodeType == 270)
            {
                node = node.getExpectedChild("flow_input");
                return showTrendablePoint(node);
            }
            else
            {
                // Other composites are judged by their own trend log or trend_log child.
                return showTrendablePoint(node);
            }
        }
        else if (isTrendLog(nodeType))
        {
            // BACnet trend logs are shown only when visible and logging or historian is enabled.
            return isTrendLogEnabled(node);
        }
        else if (TrendCategory.isCMnetTrend(node.getNodeType()))
            return !node.getIsInvisible();

        else
        {
            // Excluded categories and type 228 are rejected before the modeled object check.
            if (node.isInCategory(1048576) || nodeType == 228) {
                return false;
            }
            else if (node.isInCategory(16640)) {
                // Modeled objects are not shown
                CoreObjectNode objnode = (CoreObjectNode) node;
                // The cast depends on nodes in this category being CoreObjectNode instances.
                return !objnode.isModeledObject();
            }
            else if(nodeType == 285) {
                return false;
            }
            else if(nodeType == 288) {
                return false;
            }
            else
            {
                // Any node not matched above is shown.
                return true;
            }
        }
    }

    private boolean isTrendLog(short type)
    {
        // Delegates to TrendCategory, so "trend log" here means the BACnet trend types only.
        return TrendCategory.isBACnetTrend(type);
    }

    /**
     * Reads the enabled flag of $cfg/system/time_machine, evaluated relative to the given node.
     * Any exception during lookup or cast is logged and hides the node.
     */
    private boolean showTrendableColor(CoreNode node)
    {
        CoreNode tmNode;
        CoreBooleanNode tmEnable;

        if (node != null)
        {
            try {
                tmNode = node.evalToNode("$cfg/system/time_machine");
                tmEnable = (CoreBooleanNode) tmNode.getChild("enabled");
                return tmEnable.getValue();
            }
            catch (Exception ex) {
                trace.error("Polling node had an error when trying to check if enabled", ex);
                return false;
            }
        } else return false;
    }

    /**
     * Resolves the trend log to check: the node itself if it is a BACnet trend, otherwise its
     * trend_log child. A type 211 node under a type 256 parent has two trends of its own instead.
     * Any other node has no trend and is hidden.
     */
    private boolean showTrendablePoint(CoreNode node)
    {
        CoreNode trendLogNode = null;

        //If node is a trendlog or has a child trendlog we will now have either the given or child trendlog as the trendLogNode
        if (isTrendLog(node.getNodeType()))
        {
            trendLogNode = node;
        }
        else if (node.hasChild("trend_log"))
        {
            try {
                // hasChild was checked, but getChild can still throw, and that case hides the
                // node.
                trendLogNode = node.getChild("trend_log");
            }
            catch (CoreNotFoundException dne) {
                //The getChild call fails if trend_log does not exist
                return false;
            }
        }
        else if (node.getParent().getNodeType() == 256 && node.getNodeType() == 211) {
            try {
                // the flow BAI point of a BAIRFlow has two trends of its own
                CoreNode trendLog = node.getChild("flow_input_trend");
                CoreNode trendLog2 = node.getChild("percent_of_max_trend");

                // One enabled trend of the two is enough to show the point.
                return (isTrendLogEnabled(trendLog) || isTrendLogEnabled(trendLog2));
            } catch (CoreNotFoundException e) {
                trace.error("Could not find the trend nodes under the BAIRFLOW's BAI point", e);
                // Unlike a missing trend_log child, missing trends here leave the point visible.
                return true;
            }
        }
        else
        {
            return false;
        }

        return isTrendLogEnabled(trendLogNode);

    }
    
    /**
     * Visibility requires two things. The adapter must not defer to the parent, or the trend must
     * be network visible. In addition, Log_Enable or Historical_Trending_Enable must be true. Any
     * exception makes the node visible. If the message mentions Log_Enable, it is logged at info
     * level instead of error.
     */
    private boolean isTrendLogEnabled(CoreNode trendLogNode) {
        
        try {
            
            // Check whether the properties (enable trend & historian) that we are interested in
            // are both set to false.  Return false if they are, and true otherwise.
            CoreBooleanNode logEnable = (CoreBooleanNode) trendLogNode.getChild("Log_Enable");
            CoreBooleanNode histEnable = (CoreBooleanNode) trendLogNode.getChild("Historical_Trending_Enable");

            TrendAdapter trendAdapter = TrendAdapter.getMyAdapter(trendLogNode);
            // Example: a parent-determined trend that is not network visible gives showTrend
            // false, so the result is false whatever the enable flags are.
            boolean showTrend = (!trendAdapter.isTrendVisiblityDeterminedByParent() || trendAdapter.isNetworkVisible());
                    
            return showTrend && (logEnable.getValue() || histEnable.getValue());
        
        } catch (Exception ex) {
            
            if(ex.getMessage().contains("Log_Enable"))
            {            
                trace.info("Trendable node had an error when trying to check if historian or log is enabled", ex);
            }
            else
            {
                trace.error("Trendable node had an error when trying to check if historian or log is enabled", ex);
            }
            
            // Something happened with that return, so just return true so it gets displayed
            return true;
            
        }
    }

    /**
     * Returns true at the first category 64 child with an enabled trend. No such children, or an
     * empty list, gives false.
     */
    private boolean showFlow(CoreNode node)
    {
        List<CoreNode> children = node.getChildrenByCategory(64);
        Iterator<CoreNode> iter = children.iterator();
        CoreNode childWithTrend;

        while (iter.hasNext())
        {
            childWithTrend = iter.next();
            if (showTrendablePoint(childWithTrend))
                return true;
        }

        return false;
    }

    private boolean showBSPT(CoreNode node)
    {
        // Children are checked in order and the loop stops at the first visible trend. A missing
        // child ends the loop with an error logged and false, even if later children would
        // qualify.
        String[] childNames = {"effective_cool_setpoint", "effective_heat_setpoint", "zone_temp_trend_log"};
        CoreNode childWithTrend;

        try
        {
            for (int i = 0; i < childNames.length; i++)
            {
                childWithTrend = node.getChild(childNames[i]);

                if (showTrendablePoint(childWithTrend))
                    return true;

            }
            
        }
        catch (CoreNotFoundException e)
        {
            trace.error("Unable to locate child node of BACnet Setpoint node when checking for trends", e);
        }

        return false;
    }

    private boolean showBSPTCS(CoreNode node)
    {
        // Same as showBSPT with an extra occupancy trend child. A missing earlier child stops the
        // later ones from being checked.
        String[] childNames = {"effective_cool_setpoint", "effective_heat_setpoint", "zone_temp_trend_log", "occ_status_trend_log"};
        CoreNode childWithTrend;

        try
        {

            for (int i = 0; i < childNames.length; i++)
            {
                childWithTrend = node.getChild(childNames[i]);

                if (showTrendablePoint(childWithTrend))
                    return true;

            }

        }
        catch (CoreNotFoundException e)
        {
            trace.error("Unable to locate child node of BACnet Setpoint node when checking for trends", e);
        }

        return false;
    }
}
