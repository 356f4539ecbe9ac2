/*
 * Reads and writes timemachine settings kept as child nodes of the config node
 * /trees/config/system/time_machine, and reads tuning values from product properties. Every node
 * access opens its own CoreDataSession, resolves the named child through getTimeMachineNodeHelper
 * and closes the session in a finally block; writes open with CoreDataSession.open(1) and commit,
 * reads open with open() and never commit. Failures are traced and logged as faults instead of
 * thrown, and reads fall back to defaults (0 for poll times, the caller's default for booleans,
 * 1200 seconds for the interval) so the poller keeps running.
 */
package com.callazo.green.core.timemachine;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

/***
 * Class used for writing poll times and reading of poll times at startup.
 * Also persists and reads the enabled and suspended state of the timemachine.
 ***/
public class TimeMachineStateManager
{
    private static final CJTrace trace = new CJTrace(TimeMachineStateManager.class);

    //used for locating node in config
    public static final String timeMachineRootAttr = "time_machine";
    /**
     * Reference names of the child nodes under the time_machine node, passed as referenceName to
     * getTimeMachineNodeHelper.
     */
    public static final String enabledAttr = "enabled";
    public static final String pollIntervalAttr = "poll_interval";
    public static final String lastBegPollTimeAttr = "last_poll_begin_time";
    public static final String lastEndPollTimeAttr = "last_poll_end_time";
    public static final String suspendedAttr = "suspended";

    /**
     * Property keys read through CJProduct; the interval property takes precedence over the
     * poll_interval node, while concurrency comes only from its property.
     */
    public static final String pollingConcurrencyProp = "timemachine.polling.concurrency";
    public static final String pollingIntervalProp = "timemachine.polling.interval";
    public static final String pollingConcurrencyEnabledProp = "timemachine.polling.concurrency.enabled";
    public static final String timemachineEnabledProp = "timemachine.enabled";
    public static final String staleCacheDelayProp = "timemachine.stale_cache_delay";

    /**
     * Because suspendedDefaultValue is true, an unreadable suspended node reports the timemachine
     * as suspended, and an unreadable enabled node reports it as enabled.
     */
    public static final boolean enabledDefaultValue = true;
    public static final boolean suspendedDefaultValue = true;
    /**
     * 1200 seconds is 20 minutes; returned by getPollInterval only when neither the property nor
     * the node gives a value.
     */
    public static final int defaultPollIntervalSecs = 1200;
    public static final int defaultStaleCacheDelay = 300;

    /**
     * Read once, when the class loads, from the timemachine.enabled property with default false;
     * it is separate from getEnabledMode, which reads the persisted node.
     */
    public static boolean enabled = CJProduct.getBooleanProperty(timemachineEnabledProp, false);

    public static int getStaleCacheDelay()
    {
        return CJProduct.getIntProperty(staleCacheDelayProp, defaultStaleCacheDelay);
    }

    /**
     * Resolves the config path again on each call, so a session must be open; both lookup failures
     * are traced here and rethrown unchanged to the caller.
     */
    private CoreNode getTimeMachineNodeHelper(CoreDataSession session, String referenceName)
            throws CoreExpressionException, CoreNotFoundException
    {
        try
        {
            // Get instance of time machine list
            CoreNode tmListNode = session.getRoot().evalToNode("/trees/config/system/" + timeMachineRootAttr);
            // Get instance of the requested attribute node
            CoreNode tmAttrNode = tmListNode.getChild(referenceName);
            return tmAttrNode;
        }
        catch (CoreExpressionException e)
        {
            trace.error("Can't resolve timeMachine config parent node.", e);
            throw e;
        }
        catch (CoreNotFoundException e)
        {
            trace.error("Can't find timeMachine config parent node.", e);
            throw e;
        }
    }

    /**
     * Writes into the poll_interval node, the same node getPollInterval falls back to when the
     * property is not set.
     */
    public void persistPollTime(long valueSecs)
    {
        persistPollTime(pollIntervalAttr, valueSecs);
    }

    /**
     * The value is stored as a decimal string, e.g. 3600 becomes "3600", which getPollTime parses
     * back with Long.parseLong.
     */
    protected void persistPollTime(String pollTimeNodeRefName, long valueSecs)
    {
        if (trace.verbose)
        {
            trace.info("Persisting poll time [" + pollTimeNodeRefName + "] to [" + valueSecs + "]");
        }

        CoreDataSession session = null;
        try
        {
            // session stays null if open throws, which is why the finally block checks it before
            // closing.
            session = CoreDataSession.open(1);
            CoreNode timeNode = getTimeMachineNodeHelper(session, pollTimeNodeRefName);
            timeNode.setAttribute(CoreNode.VALUE, "" + valueSecs);
            // Commit runs only after the lookup and the set succeed; on an exception the session
            // is closed without a commit.
            session.commit();
        }
        catch (CJException e)
        {
            // The error is not propagated, so callers cannot tell whether the time was stored.
            trace.error("Unable to persist poll time [" + pollTimeNodeRefName + "]", e);
            CJProduct.logFault("Unable to persist poll time [" + pollTimeNodeRefName + "]", e);
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }

    /***
     * Gets a stored poll time of timemachine
     *
     * @param pollTimeNodeRefName The node referencename.
     * @return The stored poll time, or 0 if it is not set or cannot be read.
     ***/
    protected long getPollTime(String pollTimeNodeRefName)
    {
        if (trace.verbose)
        {
            trace.info("Getting poll time for [" + pollTimeNodeRefName + "]");
        }

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            CoreNode pollTimeNode = getTimeMachineNodeHelper(session, pollTimeNodeRefName);
            String pollTime = pollTimeNode.getValueString();

            try
            {
                // An empty or non-numeric stored value throws NumberFormatException and yields 0,
                // so 0 means no usable time is recorded; isTrendGap depends on this.
                return Long.parseLong(pollTime);
            }
            catch (NumberFormatException excp)
            {
                // value not initialized
                return 0L;
            }
        }
        catch (CJException e)
        {
            trace.error("Unable to read poll time [" + pollTimeNodeRefName + "], returning 0.", e);
            CJProduct.logFault("Unable to read poll time [" + pollTimeNodeRefName + "], returning 0.", e);
            // return something reasonable and keep timemachine running
            return 0L;
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }

    /**
     * Read by TimeMachineTrendHelper.isTrendGap to decide whether a poll interval has been missed.
     */
    public long getLastBeginPollTime()
    {
        return getPollTime(lastBegPollTimeAttr);
    }

    public long getLastEndPollTime()
    {
        return getPollTime(lastEndPollTimeAttr);
    }

    /**
     * The returned value is always suspendValue, whether or not it was stored, so it does not
     * signal success.
     */
    protected boolean persistSuspendMode(boolean suspendValue)
    {
        if (trace.verbose)
        {
            trace.info("Persisting suspend mode to [" + suspendValue + "]");
        }

        return setBooleanValueHelper(suspendedAttr, suspendValue);
    }

    protected boolean persistEnabledMode(boolean enabledValue)
    {
        if (trace.verbose)
        {
            trace.info("Persisting enabled mode to [" + enabledValue + "]");
        }

        return setBooleanValueHelper(enabledAttr, enabledValue);
    }

    /**
     * Shared writer for the enabled and suspended nodes; both paths return attrValue, so a failed
     * write is visible only in the trace and fault log.
     */
    private boolean setBooleanValueHelper(String attrName, boolean attrValue)
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(1);
            CoreNode timeNode = getTimeMachineNodeHelper(session, attrName);
            timeNode.setBooleanAttribute(CoreNode.VALUE, attrValue);
            session.commit();
        }
        catch (CJException e)
        {
            trace.error("Unable to persist time machine boolean value for [" + attrName + "]", e);
            CJProduct.logFault("Unable to persist time machine boolean value for [" + attrName + "]", e);
            // persisting failed; still report the requested value
            return attrValue;
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
        return attrValue;
    }

    /**
     * With the default of true, a missing or unreadable node makes the timemachine start
     * suspended, since startup copies this value into TimeMachineMain.suspended.
     */
    protected boolean getSuspendMode()
    {
        if (trace.verbose)
        {
            trace.info("Getting suspend mode value");
        }

        return getBooleanValueHelper(suspendedAttr, suspendedDefaultValue);
    }

    protected boolean getEnabledMode()
    {
        if (trace.verbose)
        {
            trace.info("Getting enabled mode value");
        }
        return getBooleanValueHelper(enabledAttr, enabledDefaultValue);
    }

    private boolean getBooleanValueHelper(String attrName, boolean defaultValue)
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            final CoreNode suspendedNode = getTimeMachineNodeHelper(session, attrName);
            // defaultValue is passed to the node's getValue as well as returned on exceptions, so
            // both a failed lookup and the node's own fallback yield the same default.
            return suspendedNode.asBoolean().getValue(defaultValue);
        }
        catch (CJException e)
        {
            trace.error("Unable to get time machine boolean value for [" + attrName + "]", e);
            CJProduct.logFault("Unable to get time machine boolean value for [" + attrName + "]", e);
            return defaultValue;
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }

    /**
     * The property wins when it parses: "600" returns 600 without opening a session; an empty or
     * non-numeric value such as "abc" falls through to the node, and a failed node read returns
     * 1200.
     */
    public int getPollInterval()
    {
        String pollInterval = CJProduct.getProperty(pollingIntervalProp, "");
        if (!"".equals(pollInterval))
        {
            try
            {
                return Integer.parseInt(pollInterval);
            }
            catch (NumberFormatException ignore)
            {
                // fall back to the configured node value
            }
        }

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            BaseNode pollIntervalNode = (BaseNode) getTimeMachineNodeHelper(session, pollIntervalAttr);
            return pollIntervalNode.getEnumValueInt();
        }
        catch (CJException e)
        {
            // This fallback is silent: nothing is traced or logged as a fault.
            return defaultPollIntervalSecs;
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }

    }

    /**
     * Only a lower bound is kept: "4" gives 4, while "0", "-3" or "x" all give 1; there is no
     * upper limit.
     */
    public int getPollingConcurrency()
    {
        // need to always default to 1 if invalid value for concurrency
        String pollInterval = CJProduct.getProperty(pollingConcurrencyProp, "1");
        try
        {
            int pollingConcurrencyValue = Integer.parseInt(pollInterval);
            // enforce lower limit of 1, i.e. the default
            if (pollingConcurrencyValue <= 0)
            {
                pollingConcurrencyValue = 1;
            }

            return pollingConcurrencyValue;
        }
        catch (NumberFormatException excp)
        {
            return 1;
        }
    }

    /**
     * Read from the property on every call, with true when the property is absent.
     */
    public Boolean pollingConcurrencyEnabled()
    {
        return CJProduct.getBooleanProperty(pollingConcurrencyEnabledProp, true);
    }
}
