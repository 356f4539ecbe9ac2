/*
 * postWrite finds which sibling under the written node's parent changed: log_enable, is_cov,
 * interval_enable or cov_enable. It then rewrites the others, so that turning interval or COV on
 * turns the other off and turns logging on, and is_cov follows cov_enable. Each branch reads the
 * siblings' current values, so the written node already holds its new value. Any CJException,
 * including the one raised for an unknown node, is logged as a fault and not rethrown.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.main.CoreProduct;

/**
 * Keeps the log, interval and COV enable flags of a Gen5 trend log in sync with its is_cov setting.
 */
public class TrendLogGen5EnablePostWriteHandler implements PostWriteHandler
{
    /**
     * These are the string forms "true" and "false", compared against oldValue and written as raw
     * values.
     */
    private static final String TRUE = Boolean.toString(true);
    private static final String FALSE = Boolean.toString(false);

    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg)
    {
        try
        {
            CoreNode trendLogNode = node.getParent();

            CoreBooleanNode logEnabledNode = (CoreBooleanNode)trendLogNode.getChild("log_enable");
            CoreBooleanNode intervalEnabledNode = (CoreBooleanNode)trendLogNode.getChild("interval_enable");
            CoreBooleanNode covEnabledNode = (CoreBooleanNode)trendLogNode.getChild("cov_enable");
            CoreBooleanNode isCovNode = (CoreBooleanNode)trendLogNode.getChild("is_cov");

            
            // A null oldValue counts as a change, so a first write still drives the dependent
            // flags.
            if (logEnabledNode.equals(node))
            {
                if (logEnabledNode.getValue() && (oldValue == null || FALSE.equals(oldValue)))
                {
                    setFromIsCov(isCovNode, covEnabledNode, intervalEnabledNode);
                }
                else if (!logEnabledNode.getValue() && (oldValue == null || TRUE.equals(oldValue)))
                {
                    setForLogDisabled(intervalEnabledNode, covEnabledNode);
                }
            }
            else if (isCovNode.equals(node))
            {
                // Any write to is_cov re-derives both flags without checking oldValue. With
                // logging off, both flags are cleared.
                if (logEnabledNode.getValue())
                    setFromIsCov(isCovNode, covEnabledNode, intervalEnabledNode);
                else
                    setForLogDisabled(intervalEnabledNode, covEnabledNode);
            }
            else if (intervalEnabledNode.equals(node))
            {
                // Interval is passed as the changed node and COV as its opposite. is_cov is synced
                // afterwards so that it sees any COV flag cleared by syncValues.
                syncValues(oldValue, logEnabledNode, intervalEnabledNode, covEnabledNode);
                syncIsCovNode(isCovNode, covEnabledNode);
            }
            else if (covEnabledNode.equals(node))
            {
                // Same as the interval case, with the two roles swapped.
                syncValues(oldValue, logEnabledNode, covEnabledNode, intervalEnabledNode);
                syncIsCovNode(isCovNode, covEnabledNode);
            }
            else
            {
                throw new CJException("Invalid node " + node.getFullPath() + " called postWrite method");
            }
        }
        catch (CJException cje)
        {
            CoreProduct.logFault("TrendLogGen5EnablePostWriteHandler failed", cje);
        }
    }

    private void syncIsCovNode(CoreBooleanNode isCovNode, CoreBooleanNode covEnabledNode) throws CJDataValueException
    {
        // is_cov takes cov_enable's current value, whichever of the two flags was written.
        isCovNode.setRawValueString(Boolean.toString(covEnabledNode.getValue()));
    }

    private void setForLogDisabled(CoreBooleanNode intervalEnabledNode, CoreBooleanNode covEnabledNode)
            throws CJDataValueException
    {
        covEnabledNode.setRawValueString(FALSE);

        intervalEnabledNode.setRawValueString(FALSE);
    }

    private void setFromIsCov(CoreBooleanNode isCovNode, CoreBooleanNode covEnabledNode, CoreBooleanNode intervalEnabledNode)
            throws CJDataValueException
    {
        // Exactly one flag ends up set. For example, is_cov true writes cov_enable true and
        // interval_enable false.
        boolean value = isCovNode.getValue();

        covEnabledNode.setRawValueString(Boolean.toString(value));
        intervalEnabledNode.setRawValueString(Boolean.toString(!value));
    }

    private void syncValues(String oldValue, CoreBooleanNode logEnabledNode,
                            CoreBooleanNode valueNode, CoreBooleanNode oppositeNode) throws CJDataValueException
    {
        // Turning valueNode on forces logging on and clears the opposite flag. Turning it off
        // clears logging only when the opposite flag is also off. For example, interval going from
        // true to false with COV off and logging on sets log_enable false; with COV on, logging
        // stays on.
        if (valueNode.getValue() && (oldValue == null || FALSE.equals(oldValue)))
        {
            // if this flag was set, then enable the logging
            // flag if necessary
            if (!logEnabledNode.getValue())
                logEnabledNode.setRawValueString(TRUE);

            // other node should not be set as well
            if (oppositeNode.getValue())
                oppositeNode.setRawValueString(FALSE);
        }
        else if (!valueNode.getValue() && (oldValue == null || TRUE.equals(oldValue)))
            if (logEnabledNode.getValue() && !oppositeNode.getValue())
                logEnabledNode.setRawValueString(FALSE);
    }
}
