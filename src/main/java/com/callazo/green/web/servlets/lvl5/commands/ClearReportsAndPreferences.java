/*
 * Deletes the current operator's preferences and reports child nodes when present, commits, and
 * reloads the action page when the schedules button is the active one.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class ClearReportsAndPreferences extends AbstractCommand
{
    private static final CJTrace trace = new CJTrace(ClearReportsAndPreferences.class);

    @Override
    public void execute()
    {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(webBrowserSession, 1);
            try
            {
                CoreNode operatorNode = session.getOperator().getNode(session);
                try
                {
                    // Each deletion has its own empty catch, so a failed preferences delete still
                    // lets reports be deleted and the commit run. Such failures are not reported.
                    if( operatorNode.hasChild("preferences") )
                        operatorNode.getChild("preferences").delete();

                }
                catch( CJException e )
                {}
                try
                {
                    if( operatorNode.hasChild("reports") )
                        operatorNode.getChild("reports").delete();

                }
                catch( CJException e )
                {}
                session.commit();
                // The check runs in the browser: top.reloadActionPage() is called only when
                // top.currentActButtonIndex equals 'schedules'.
                jScriptMessageList.addItem(new JscriptSimple("if (top.currentActButtonIndex == 'schedules') top.reloadActionPage();"));
            }
            catch( CJException ex )
            {
                // Reached when the operator node cannot be found; in that case nothing is
                // committed and no reload is queued.
                trace.error("doClearReportsAndPreferences() cannot find operator node");
                webBrowserSession.notifyUserOfError(2000,"Error clearing preferences:" + ex);
            }
        }
        catch( CoreDatabaseException e )
        {
            // A failure to open the session only prints a stack trace.
            e.printStackTrace();
        }
        finally
        {
            if( session != null )
                session.close();
        }
    }
}
