/*
 * Pre-delete handler for a CCN IP connection node. It stops and removes any live connection
 * registered under its target's reference name, then deletes the target node. Database failures
 * are rethrown as CoreIntegrityException, since preDelete declares no checked exceptions.
 */
package com.callazo.green.ccn.init;

import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.handler.PreDeleteHandler;

public class CcnIpConnectionPreDeleteHandler implements PreDeleteHandler {
    public static final String HANDLER_NAME = "CcnIPConnectionPreDelete";

    public void preDelete(String handlerKey, CoreNode ipConn, String arg) {
        try {
            final CoreNode ccnTarget = ipConn.getCoreNodeAttribute(CoreNode.TARGET);
            
            // shut down any active connection
            if (ConnectionManager.isInitialized()) {
                final Connection connection = ConnectionManager.getConnection(ccnTarget.getReferenceName());
                if (connection != null) {
                    // The connection is stopped before it is removed, and a failed removal is
                    // ignored so the target node is still deleted.
                    connection.stop(0);
                    try {
                        ConnectionManager.removeConnection(ccnTarget.getReferenceName(), ipConn.getSession());
                    } catch (ConnectionException e) {
                        // do nothing - not going to work out anyway!
                    }
                }
            }

            // delete target node
            ccnTarget.delete();
        } catch (CoreDatabaseException e) {
            throw new CoreIntegrityException(e);
        }
    }
}
