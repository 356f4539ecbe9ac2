/*
 * Reacts to writes of a historian-enable boolean by mirroring it between places under a trend-log
 * node. Writing the enable flag posts a start or stop trend request and copies the value into the
 * parent's Event_enable/to_normal child, while writing a to_normal node copies its value into the
 * grandparent's historical_trending_enable child. Only the historian_enable key is handled, and
 * CJException failures are traced without reaching the caller.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.trend.TrendHistorianAPIs;

/**
 *
 * PostWriteHandler for setting the "to normal" event of a TrendLog
 * to the same as the "historian_enable" boolean.
 */

public class HistorianEnablePostWriteHandler implements PostWriteHandler
{
    private static final CJTrace trace = new CJTrace(HistorianEnablePostWriteHandler.class);

    public void postWrite(String handlerKey, CoreNode node, NodeAttribute attribute, String oldValue, String arg)
    {
        if (handlerKey.equalsIgnoreCase("historian_enable"))
        {
            // The to_normal node sits under Event_enable, so its grandparent is the trend node
            // searched for historical_trending_enable.
            if (node.getReferenceName().equalsIgnoreCase("to_normal"))
            {
                try
                {
                    findHistoricalTrendEnableNode(node);
                    alterHistoricalTrendEnable(node);
                }
                catch (CJException e)
                {
                    if (trace.general)
                        trace.error("Could not set historian_trend_enable node: ", e);
                }
            }
            else
            {
                //For updating the trend table
                logTrendRecord(node);

                // The trend request is posted first; this then writes the same value string under
                // the parent's Event_enable child.
                alterToNormalEvent(node);
            }
        }
    }
    private void logTrendRecord(CoreNode node)
    {
        // Writes in tree 0 post no trend request.
        if (node.getTreeType() == 0)
        {
            //we're in tree 0 for some function, e.g., site setup, leave us alone
            return;
        }

        try
        {
            CoreNode nodeParent = node.getParent();
            CoreNode nodeTrendLog = null;
            
            // One of these four node types means the parent is itself the trend log; otherwise the
            // trend log is looked up as the equipment child named like the parent.
            if ((nodeParent.getNodeType() == 230)
                    || (nodeParent.getNodeType() == 343)
                    || (nodeParent.getNodeType() == 344)
                    || (nodeParent.getNodeType() == 252))
            {
                //its a trend log type node
                nodeTrendLog = nodeParent;
            }
            else
            {
                //if this is not a trend log node, then we have a CMnet reference
                String strRefName = nodeParent.getReferenceName();
                nodeTrendLog = nodeParent.findMyEquipment().getChild(strRefName);
                // 342 is the CMnet trend log node type
                if (nodeTrendLog.getNodeType() != 342)
                {
                    if (trace.general)
                        trace.error("Could not find CMnet trend log node: " + strRefName);
                    return;
                }
            }
            // True posts a start request and false a stop request for the chosen trend-log node.
            if (node.asBoolean().getValue())
            {
                TrendHistorianAPIs.postStartTrendRequest(nodeTrendLog);
            }
            else
            {
                TrendHistorianAPIs.postStopTrendRequest(nodeTrendLog);
            }
        }
        catch (CJException ex)
        {
            if (trace.general)
                trace.error("Could not log enable/disable trend log record: ", ex);
        }
    }

    private void alterToNormalEvent(CoreNode node)
    {
        try
        {
            // Nothing is written when the parent lacks Event_enable or the value string is null.
            CoreNode nodeParent = node.getParent();

            // A TrendLog object may not have an event enable, for instance
            // if the sampling method is "Disabled"
            if (nodeParent.hasChild("Event_enable") && node.getValueString() != null)
                nodeParent.getChild("Event_enable").getChild("to_normal").setRawValueStringWithParStamp(node.getValueString());
        }

        catch (CJException ex)
        {
            if (trace.general)
                trace.error("Could not enable to normal event: ", ex);
        }
    }

    private void alterHistoricalTrendEnable(CoreNode toNormalNode)
    {
        try
        {
            CoreNode historicalTrendEnableNode = findHistoricalTrendEnableNode(toNormalNode);
            // A null lookup result or a null value leaves historical_trending_enable unchanged.
            if (historicalTrendEnableNode != null && toNormalNode.getValueString() != null)
            {
                historicalTrendEnableNode.setRawValueString(toNormalNode.getValueString());
            }
        }
        catch (CJException ex)
        {
            if (trace.general)
            {
                trace.error("Could not set historian_trend_enable node: ", ex);
            }
        }
    }

    private CoreNode findHistoricalTrendEnableNode(CoreNode toNormalNode) throws CJException
    {
        // Walks up two levels, from to_normal to its Event_enable parent to the trend node, and
        // returns null if either parent or the target child is missing.
        CoreNode trendNode = null;
        CoreNode eventEnableNode = toNormalNode.getParent();
        if (eventEnableNode != null)
        {
            trendNode = eventEnableNode.getParent();
        }

        if (trendNode != null && trendNode.hasChild("historical_trending_enable"))
        {
            return trendNode.getChild("historical_trending_enable");
        }

        return null;
    }
}
