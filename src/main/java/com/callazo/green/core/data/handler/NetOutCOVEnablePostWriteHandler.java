/*
 * Keeps two sibling nodes, COV_Enable and Refresh_Time, consistent after either one is written,
 * treating a refresh time of "0" as meaning change-of-value is on. Writing COV_Enable forces
 * Refresh_Time to "0" when enabled, or to "300" when disabled while it reads "0". Writing
 * Refresh_Time sets COV_Enable to true exactly when the time is "0". Only the "netout_cov" key
 * triggers this, and failures are traced rather than thrown.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

public class NetOutCOVEnablePostWriteHandler implements PostWriteHandler
{
    private static final CJTrace trace = new CJTrace(NetOutCOVEnablePostWriteHandler.class);

    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg)
    {
        if (handlerKey.equalsIgnoreCase("netout_cov"))
        {
            try
            {
                CoreNode parentNode = node.getParent();
                CoreBooleanNode covEnableNode = (CoreBooleanNode) parentNode.getChild("COV_Enable");
                CoreNode refreshTimeNode = parentNode.getChild("Refresh_Time");
                String currentRefreshTime = refreshTimeNode.getValueString();
                // The written node is identified by equality with the looked-up siblings, so any
                // other child of the same parent falls through to the exception below.
                if (node.equals(covEnableNode))
                {
                    if ((covEnableNode.getValue()) && (!"0".equals(currentRefreshTime)))
                    {
                        refreshTimeNode.setRawValueString("0");
                    }
                    else if ((!covEnableNode.getValue()) && ("0".equals(currentRefreshTime)))
                    {
                        // Disabling while the time is "0" restores 300; a non-zero time the user
                        // already set is left untouched.
                        refreshTimeNode.setRawValueString("300");
                    }
                }
                else if (node.equals(refreshTimeNode))
                {
                    // The comparison is on text, so a value such as "00" counts as non-zero and
                    // turns COV_Enable off.
                    if ("0".equals(currentRefreshTime))
                    {
                        covEnableNode.setRawValueString("true");
                    }
                    else if (!"0".equals(currentRefreshTime))
                    {
                        covEnableNode.setRawValueString("false");
                    }
                }
                else
                {
                    throw new CJException("Invalid node caused postWrite to fail");
                }

            }
            catch (CJException ex)
            {
                if (trace.general)
                    trace.error("Error in postWrite ", ex);
            }
        }
    }

}
