/*
 * Reads the system-wide connect-trend-graph-lines flag from the child under the trend graph system
 * settings node. One overload works in a session the caller owns and leaves it open. The other
 * opens its own session and closes it in finally. Both log through trace when general tracing is
 * on, and both wrap any CJException in a TrendHistorianServiceException that keeps the cause.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

public class TrendOptionsSystemSettings
{
    private static final CJTrace trace = new CJTrace(TrendOptionsSystemSettings.class);

    /**
     * The caller owns the session, and this method never closes it.
     */
    public boolean getConnectTrendGraphLines(CoreDataSession session) throws TrendHistorianServiceException
    {
        CoreNode root = session.getRoot();
        try
        {

            CoreNode nodeTrendGraphSettings = root.evalToNode(RefName.TREND_GRAPH_SYSTEM_SETTINGS.toString());
            return nodeTrendGraphSettings.getChild(RefName.TREND_GRAPH_SYSTEM_SETTINGS_CONNECT_TREND_GRAPH_LINES).asBoolean().getValue();
        }
        catch (CJException ex)
        {
            String msg = "Could not get trend graph line setting: ";
            if (trace.general) {
                trace.error(msg, ex);
            }
            throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
        }
    }

    public boolean getConnectTrendGraphLines() throws TrendHistorianServiceException
    {
        CoreDataSession session = null;
        try
        {
            // Opened without a user session, unlike the auto-deletion load in the processor.
            session = CoreDataSession.open();
            CoreNode root = session.getRoot();

            CoreNode nodeTrendGraphSettings = root.evalToNode(RefName.TREND_GRAPH_SYSTEM_SETTINGS.toString());
            return nodeTrendGraphSettings.getChild(RefName.TREND_GRAPH_SYSTEM_SETTINGS_CONNECT_TREND_GRAPH_LINES).asBoolean().getValue();
        }
        catch (CJException ex)
        {
            String msg = "Could not get trend graph line setting: ";
            if (trace.general) {
                trace.error(msg, ex);
            }
            throw new TrendHistorianServiceException(msg + ex.getMessage(), ex);
        }
        finally
        {
            // The session is null when open itself failed, so there is nothing to close.
            if (session != null )
            {
                session.close();
            }
        }

    }
}
