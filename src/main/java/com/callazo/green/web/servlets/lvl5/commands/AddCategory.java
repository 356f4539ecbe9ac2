/*
 * Adds a missing action category, named by the actionType and actionCategory request parameters,
 * through ActionSetFileManager and commits it, provided the operator holds functional privilege
 * 214.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;

public class AddCategory extends AbstractCommand
{
    private static final CJTrace trace = new CJTrace(AddCategory.class);

    @Override
    public void execute()
    {
        // Without the privilege nothing happens, and no message is queued for the browser.
        if( webBrowserSession.getOperator().hasFunctionalPrivilege(214) )
        {
            CoreDataSession session = null;
            try
            {
                session = CoreDataSession.open(webBrowserSession,1);
                ActionSetFileManager.addMissingActionCategory(session,request.getParameter("actionType"),request.getParameter("actionCategory"));
                session.commit();

            }
            catch( CoreDatabaseException e )
            {
                // A failure is traced only when verbose tracing is on and is otherwise dropped;
                // the browser gets no error and nothing is committed.
                if( trace.verbose )
                    trace.error( "Error creating new category : " + e.getMessage() );
            }
            catch( CJException e )
            {
                if( trace.verbose )
                    trace.error( "Error creating new category : " + e.getMessage() );
            }
            finally
            {
                if( session != null )
                    session.close();
            }
        }
    }
}
