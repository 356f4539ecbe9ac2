/*
 * Holds a working CoreDataSession and its root node for one import pass, and maps nodes from the
 * root session into it. commit commits the working session and then closes it; close closes the
 * session and clears both fields, so after either call no session is held. A second close does
 * nothing, but commit after close throws IllegalStateException.
 */
package com.callazo.green.config.foundation.addressing.common.importing;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;

import java.util.Optional;

public class DataSession
{
    private CoreDataSession workingSession;
    private CoreNode workingRootNode;

    public DataSession(CoreDataSession workingSession, CoreNode workingRootNode)
    {
        this.workingSession = workingSession;
        this.workingRootNode = workingRootNode;
    }

    CoreDataSession getWorkingSession()
    {
        return workingSession;
    }

    CoreNode getWorkingRootNode()
    {
        return workingRootNode;
    }

    public CoreNode getWorkingSessionNode(PropertiesCoreNodeEditor editor)
    {
        return editor.getEditedNode(workingSession);
    }

    public Optional<CoreNode> getWorkingSessionNode(CoreNode node)
    {
        try
        {
            // Any exception from the lookup becomes an empty Optional, which importAddress reports
            // as an Unknown error on the row.
            return Optional.of(workingSession.getCorrespondingCoreNode(node));
        }
        catch (Exception e)
        {
            return Optional.empty();
        }
    }

    public void close()
    {
        if(workingSession != null)
        {
            workingSession.close();
            workingSession = null;
            workingRootNode = null;
        }
    }

    public void commit()
    {
        if(workingSession == null)
        {
            throw new IllegalStateException("Attempting to commit when no session exists.");
        }

        workingSession.commit();
        close();
    }

    public interface CoreDataSessionFactory
    {
        CoreDataSession create(CoreDataSession rootSession) throws CoreDatabaseException;
    }
}
