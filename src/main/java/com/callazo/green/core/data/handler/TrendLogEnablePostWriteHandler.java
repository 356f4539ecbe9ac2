package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

/**
 * Keeps Log_Enable, Interval_Enable, COV_Enable and Log_Interval consistent when any one of them
 * is written.
 */
public class TrendLogEnablePostWriteHandler implements PostWriteHandler
{
    private static final String TRUE = "true";
    private static final String FALSE = "false";


    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg)
    {
        if (handlerKey.equalsIgnoreCase("trend_enable"))
        {
            try
            {
                /*
                * Logging mode logic
                * Log_Enable  Interval_Enable   COV_Enable
                *    false            false         false
                *    true             true          false
                *    true             false          true
                * Recording mode logic
                * Log_Interval
                *   0                          COV_Enable = true      .. false
                *   Positive Non-Zero Value    Interval_Enable = true .. false
                * When enabling Interval_Enable, check that Log_Enable is set to true  and also once enabled, check if COV is enabled
                * Interval_Enable and COV_Enable cannot both be enabled, if COV is enabled, Log_Enable too should be enabled.
                * if Log_Interval is changed from positive non-zero to 0, Interval_Enable to be set to false, COV_Enable to be set true
                * if Log_Interval is 0 and new value is positive non-zero, Interval_Enable to be set true, COV_Enable to be set false
                */
                CoreNode trendLogNode = node.getParent();
                CoreBooleanNode logEnabledNode = (CoreBooleanNode)trendLogNode.getChild("Log_Enable");
                CoreBooleanNode intervalEnabledNode = (CoreBooleanNode)trendLogNode.getChild("Interval_Enable");
                CoreBooleanNode covEnabledNode = (CoreBooleanNode)trendLogNode.getChild("COV_Enable");

                CoreNode logIntervalNode = trendLogNode.getChild("Log_Interval");
                String currentLogInterval = logIntervalNode.getValueString();

                if (logEnabledNode.equals(node))
                {
                    // A null old value counts as a change, so the first write still applies the
                    // rules.
                    if (logEnabledNode.getValue() &&
                        (oldValue == null || FALSE.equals(oldValue)))
                    {
                        // automatically set either the Interval_Enable or COV_Enable node
                        // depending on the Log_Interval node
                        if ("0".equals(currentLogInterval))
                        {
                            covEnabledNode.setRawValueString(TRUE);
                        }
                        else
                        {
                            intervalEnabledNode.setRawValueString(TRUE);
                        }
                    }
                    else if (!logEnabledNode.getValue() &&
                        (oldValue == null || TRUE.equals(oldValue)))
                    {
                        // disable both the interval and COV fields
                        covEnabledNode.setRawValueString(FALSE);
                        intervalEnabledNode.setRawValueString(FALSE);
                    }
                }
                else if (intervalEnabledNode.equals(node))
                {
                    if (intervalEnabledNode.getValue() &&
                        (oldValue == null || FALSE.equals(oldValue)))
                    {
                        // if this flag was set, then enable the logging
                        // flag if necessary
                        if (!logEnabledNode.getValue())
                        {
                            logEnabledNode.setRawValueString(TRUE);
                        }

                        // disable the COV flag if it was enabled
                        if (covEnabledNode.getValue() == true)
                        {
                            covEnabledNode.setRawValueString(FALSE);
                            // Turning COV off while switching to interval logging resets the
                            // interval from 0 to 30000.
                            logIntervalNode.setRawValueString("30000");
                        }
                    }
                    else if (!intervalEnabledNode.getValue() &&
                             (oldValue == null || TRUE.equals(oldValue)))
                    {
                        // this node was just turned off
                        // disable the logging flag if it is enabled
                        if (logEnabledNode.getValue())
                        {
                            // Interval logging off with COV already off means no mode is left, so
                            // logging is turned off.
                            logEnabledNode.setRawValueString(FALSE);
                        }
                    }
                }
                else if (covEnabledNode.equals(node))
                {
                    if (covEnabledNode.getValue() &&
                        (oldValue == null || FALSE.equals(oldValue)))
                    {
                        // if this field was enabled, then set the logInterval
                        // field to 0 and disable the interval field
                        logIntervalNode.setRawValueString("0");

                        if (intervalEnabledNode.getValue())
                        {
                            intervalEnabledNode.setRawValueString(FALSE);
                        }

                        // if the logging enabled flag was not set,
                        // then enable it
                        if (!logEnabledNode.getValue())
                        {
                            logEnabledNode.setRawValueString(TRUE);
                        }

                    }
                    else if (!covEnabledNode.getValue() &&
                             (oldValue == null || TRUE.equals(oldValue)))
                    {
                        // if this field was just disabled, reset the interval
                        // value to 30000 (if it is currently 0)

                        if ("0".equals(currentLogInterval))
                        {
                            // Only an interval of 0 is reset; a positive interval is kept.
                            logIntervalNode.setRawValueString("30000");
                        }

                        // if the logging enabled flag was set, then disable it
                        if (logEnabledNode.getValue())
                        {
                            logEnabledNode.setRawValueString(FALSE);
                        }
                    }
                }
                else if (logIntervalNode.equals(node))
                {
                    // likewise, if the logInterval field is changed to 0,
                    // then enable the COV_Enable flag and disable the Interval_Enable flag
                    if ((currentLogInterval == null || "0".equals(currentLogInterval)) &&
                        (oldValue == null || !oldValue.equals("0")))
                    {
                        // With logging off the flags stay unchanged, because enabling logging sets
                        // them later from the interval.
                        if (logEnabledNode.getValue())
                        {
                            intervalEnabledNode.setRawValueString(FALSE);
                            covEnabledNode.setRawValueString(TRUE);
                        }
                    }
                    else if (!"0".equals(currentLogInterval) &&
                             (oldValue == null || oldValue.equals("0")))
                    {
                        // this value is being changed to a real Log_Interval
                        // but only if logging has been enabled already (else,
                        // this will happen automatically when logging is enabled)
                        if (logEnabledNode.getValue())
                        {
                            intervalEnabledNode.setRawValueString(TRUE);
                            covEnabledNode.setRawValueString(FALSE);
                        }
                    }

                }
                else
                {
                    // A node that is not one of the four children is a wiring error; it is only
                    // printed, not raised to the caller.
                    throw new CJException("Invalid node " + node.getFullPath() + " called postWrite method");
                }
            }
            catch (CJException cje)
            {
                cje.printStackTrace();
            }
        }
    }
}
