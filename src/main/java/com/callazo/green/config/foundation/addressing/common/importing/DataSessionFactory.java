/*
 * Creates a DataSession by opening a working CoreDataSession from a root session and pairing it
 * with that session's root node. The public constructor opens the working session on the root
 * session's user session; the package-private one accepts any other opener in its place.
 */
package com.callazo.green.config.foundation.addressing.common.importing;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;

public class DataSessionFactory
{
    private final CoreDataSession rootSession;
    private final DataSession.CoreDataSessionFactory coreDataSessionFactory;

    public DataSessionFactory(CoreDataSession rootSession)
    {
        this(rootSession, s -> CoreDataSession.open(s.getUserSession(), 1));
    }

    DataSessionFactory(CoreDataSession rootSession, DataSession.CoreDataSessionFactory coreDataSessionFactory)
    {
        this.rootSession = rootSession;
        this.coreDataSessionFactory = coreDataSessionFactory;
    }


    public DataSession create() throws CoreDatabaseException
    {
        // Each call opens a new working session, which the caller commits or closes through the
        // returned DataSession.
        CoreDataSession workingSession = coreDataSessionFactory.create(rootSession);
        CoreNode workingRootNode = workingSession.getRoot();
        return new DataSession(workingSession, workingRootNode);
    }

    public interface CoreDataSessionFactory
    {
        CoreDataSession create(CoreDataSession rootSession) throws CoreDatabaseException;
    }
}
