/*
 * Bundles the database session, operator, display depth and processor factory that download tasks
 * share. All of them come from one user session in the constructor. Callers work through
 * getSession and commit, then must call close; being Closeable, it fits try-with-resources.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.ui.UserSession;

import java.io.Closeable;

/**
 * Various download/update tasks require common access to the cloudview api.
 * DownloadContext provides a common access pattern.
 */
public class DownloadContext implements Closeable
{
    private static final CJTrace trace = new CJTrace(DownloadContext.class);
    CoreDataSession session;
    Operator operator;
    UserSession userSession;
    Integer displayDepth;
    CJServiceRequest request;
    DownloadProcessorFactory downloadProcessorFactory;

    public DownloadContext(UserSession userSession, CJServiceRequest request) throws DownloadTaskException {
        this.userSession = userSession;
        this.request = request;
        try
        {
            // If any step from here on throws CoreDatabaseException, the catch closes whatever
            // session was already opened before rethrowing as a DownloadTaskException.
            session = CoreDataSession.open(userSession, 5);
            operator = userSession.getOperator();
            initDisplayDepth();
            downloadProcessorFactory = new DownloadProcessorFactory(session);
        }
        catch (CoreDatabaseException ex)
        {
            // The session may still be null here if open itself failed, which is why close checks
            // for null.
            close();
            if (trace.on)
                trace.error("Could not find download tasks node.");
            throw new DownloadTaskException(NetworkStage.ValidateDownload, NetworkFailureDetail.FailedToOpenDatabase, ex);
        }
    }

    private void initDisplayDepth() {
        displayDepth  = session.getDisplayDepth();
        // Clamps the depth so callers always see at least 1, for example a stored 0 or -2 becomes
        // 1.
        if (displayDepth < 1)
            displayDepth = 1;
    }
    public Operator getOperator() {
        return operator;
    }

    public void close() {
        if (session != null)
            session.close();
    }

    public void commit() {
        if (session != null)
            session.commit();
    }

    public CoreDataSession getSession() {
        return session;
    }

    public int getDisplayDepth() {
        return displayDepth;
    }
}
