/*
 * Deletes CCN IP connection nodes under /trees/config/connections that no CCN group points to. It
 * first collects every child of that folder whose connection type is CCN_IP into a set. It then
 * resolves each group's ~connection target and removes that node from the set. Whatever remains is
 * deleted and the session committed. A group whose link cannot be resolved protects no connection.
 */
package com.callazo.green.core.upgrade.sr19.step;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RemoveUnusedCcnConnections implements Step {
    @Override
    public void execute() {
        final UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();
        uCtx.getReporter().reportMessage("Removing unused CCN Connections.");

        try (final CoreDataSession session = CoreDataSession.open(uCtx.getUserSession(), 1))
        {
            List<CoreNode> unusedCcnConnections  = findUnusedCcnConnections(session);

            // The commit is skipped when no connection is unused, so a system with nothing to
            // remove is left as it was.
            if (!unusedCcnConnections.isEmpty())
            {
                for (CoreNode node: unusedCcnConnections)
                {
                    node.delete();
                }

                session.commit();
            }
        } catch (CoreDatabaseException e) {
            throw new UpgradeFailedException("An unexpected error occurred while attempting to open the database.", e);
        }
    }

    private List<CoreNode> findUnusedCcnConnections(CoreDataSession session)
    {
        // Removal relies on the node resolved from each group comparing equal to the node
        // collected from the connections folder.
        Set<CoreNode> ccnConnections = findCcnConnections(session);

        for (CoreCcnGroup ccnGroup: CoreCcnGroup.findAllCcnGroups(session))
        {
            try {
                CoreNode connectionNode = findConnectionNode(ccnGroup);
                // Removing a node that was never collected, such as a target that is not a CCN
                // connection, leaves the set unchanged.
                ccnConnections.remove(connectionNode);
            } catch (CoreNotFoundException | CoreExpressionException e) {
                // ccn group exists but has no connection
            }
        }

        return new ArrayList<>(ccnConnections);
    }

    private CoreNode findConnectionNode(CoreCcnGroup ccnGroup) throws CoreNotFoundException, CoreExpressionException {
        // The group's ~connection child holds a path in its TARGET attribute, and that path is
        // evaluated from the group node to reach the connection. A missing child or an
        // unresolvable path lands in the caller's catch, and that group then protects nothing.
        CoreNode connectionNode = ccnGroup.getChild("~connection");
        String targetPath = connectionNode.getAttribute(CoreNode.TARGET);

        return ccnGroup.evalToNode(targetPath);
    }

    private Set<CoreNode> findCcnConnections(CoreDataSession session) {
        Set<CoreNode> connectionNodes = new HashSet<>();

        CoreNode connections = session.getExpectedNode("/trees/config/connections");

        for (CoreNode connNode: connections.getChildren())
        {
            if (isCcnConnection(connNode))
                connectionNodes.add(connNode);
        }

        return connectionNodes;
    }

    private boolean isCcnConnection(CoreNode connNode)
    {
        try {
            // Because of the fallback below, a connection whose type cannot be read never enters
            // the set, so this step never deletes it.
            return (ConnectionType.CCN_IP == Connection.getConnectionType(connNode));
        } catch (CJDataValueException e) {
            // Problems determining if connection is a CCN Connection --> assume it is not.
            return false;
        }
    }
}
