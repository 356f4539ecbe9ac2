/*
 * Deletes every child of the current operator's deviceids node inside one data session and
 * commits, reporting failures to the user with code 2000.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;

import java.util.Iterator;
import java.util.List;

public class ClearIds extends AbstractCommand
{
    private static final CJTrace trace = new CJTrace(ClearIds.class);

    @Override
    public void execute()
    {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(webBrowserSession, 1);
            try
            {
                // If the operator node or its deviceids child cannot be found, the outer catch
                // reports it and no commit happens.
                CoreNode operatorNode = session.getOperator().getNode(session).getChild("deviceids");
                try
                {
                    // Children are deleted one at a time. The first failing delete ends the loop
                    // and is reported, and session.commit() below still runs.
                    List children = operatorNode.getChildren();
                    Iterator iter = children.iterator();
                    while( iter.hasNext() )
                        ((CoreNode)iter.next()).delete();
                }
                catch( CJException ex )
                {
                    trace.error("doClearDeviceIds() cannot delete deviceid  child node");
                    webBrowserSession.notifyUserOfError(2000,"Error clearing wireless defaults:" + ex);

                }
                session.commit();
            }
            catch( CJException ex )
            {
                trace.error("doClearDeviceIds() cannot find operators deviceid node");
                webBrowserSession.notifyUserOfError(2000,"Error clearing wireless defaults:" + ex);

            }
        }
        catch( CoreDatabaseException e )
        {
            // A failure to open the session only prints a stack trace; the user gets no message.
            e.printStackTrace();
        }
        finally
        {
            if( session != null )
                session.close();
        }
    }
}
