/*
 * Adds a register_with_alt_device node to connections built from a given definition, supporting
 * alternative BBMD foreign device registration. It scans the children of /trees/config/connections
 * that have node type 4. For each one whose DEFINITION attribute matches DEFINITION_PATH, ignoring
 * case, it clones the definition's template node under that connection. A single commit covers all
 * connections.
 */
package com.callazo.green.core.upgrade.sr20.step;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

public class AddAlternativeBbmdFdrNode implements Step
{
    /**
     * Serves two purposes: it is compared, ignoring case, with each connection's DEFINITION
     * attribute, and it is the root under which the template node is looked up.
     */
    public static final String DEFINITION_PATH ="/defs/core/connectionclones/bacnetip";

    @Override
    public void execute()
    {
        final UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();
        uCtx.getReporter().reportMessage("Adding alternative BBMD foreign device registration.");

        try (final CoreDataSession session = CoreDataSession.open(uCtx.getUserSession(), 1))
        {
            // Search for connections with definition path above...
            //  if found, then add node to support they can set the ability to support alternative device to register with
            CoreNode connectionsNode = session.getRoot().evalToNode("/trees/config/connections");

            for (CoreNode connectionNode : connectionsNode.getChildrenByType((short) 4))
            {
                if (DEFINITION_PATH.equalsIgnoreCase(connectionNode.getAttribute(CoreNode.DEFINITION)))
                {
                    // The template is looked up again for each matching connection, and its own
                    // reference name is passed as the name for the copy.
                    CoreNode clone = session.getRoot().evalToNode(DEFINITION_PATH + "/register_with_alt_device");
                    clone.clone(connectionNode, clone.getReferenceName());
                }
            }

            // Commits even when no connection matched.
            session.commit();
        } catch (CoreDatabaseException | CoreExpressionException e)
        {
            throw new UpgradeFailedException("An unexpected error occurred while attempting to open the database.", e);
        }
    }
}
