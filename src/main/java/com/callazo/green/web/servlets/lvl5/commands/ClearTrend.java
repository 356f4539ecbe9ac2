/*
 * Deletes all trends of the node named by the request's id parameter and, when the audit log is
 * running, records a comment naming that node.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.TrendHistorianAPIs;

public class ClearTrend extends AbstractCommand
{
    private static final CJTrace trace = new CJTrace(ClearTrend.class);

    @Override
    public void execute()
    {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(webBrowserSession, 1);
            CoreNode node = getNode( session );
            // getNode has already queued a page reload for an unknown id; returning here still
            // closes the session in finally.
            if( node == null )
                return;
            // Trends are deleted from the node's trend_log child when it has one, otherwise from
            // the node itself. The audit comment then reads like: Deleted all trends for "Zone 1"
            // (zone1), using the display name and then the reference name.
            TrendHistorianAPIs.deleteAllTrendLogTrends( node.hasChild("trend_log")?node.getChild("trend_log"):node );
            // Signal to audit trail that trend log was deleted
            if( AuditLog.isStarted() )
                AuditLog.logComment(webBrowserSession.getOperator(), webBrowserSession.getCurrentLocation(), "Deleted all trends for \"" + node.getDisplayName() + "\" (" +
                    node.getReferenceName() + ")","");
        }
        catch( CoreDatabaseException e )
        {
            // A failure to open the session is traced only when general tracing is on.
            if( trace.general ) trace.error( "doDownloadAction(): cannot create a coredatasession from the wbs" + e.getMessage() );
        }
        catch( CJException ex )
        {
            // Other failures are shown to the user with code 2000.
            webBrowserSession.notifyUserOfError( 2000, "Exception:" + ex );
        }
        finally
        {
            if( session != null )
                session.close();
        }

    }
}
