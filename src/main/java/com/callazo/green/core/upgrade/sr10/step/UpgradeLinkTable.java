/*
 * Moves each link node under /metadata/links into the link table, then removes the old nodes and
 * the whole /metadata subtree. Each link is converted by putNodeInLinkTable and then deleted from
 * the core database, with progress reported and cancellation checked after each one. Database
 * failures stop the upgrade with UpgradeFailedException, and the session is closed whenever it was
 * opened.
 */
package com.callazo.green.core.upgrade.sr10.step;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.database.CoreDB;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Iterator;
import java.util.List;

public class UpgradeLinkTable implements Step {
    /**
     * Bit flags combined into the byte passed to the link table; a link that has both conditions
     * gets 0x03.
     */
    private static final byte TOOLS_LOCKED = 0x01;
    private static final byte CLEAN_UP_TO_LINK = 0x02;

    /**
     * Number of links processed between intermediate commits.
     */
    private static final int LIMIT = 5000;

    @Override
    public void execute() {

        UpgradeUtility.getUpgradeContext().getReporter().reportMessage("Upgrading link table");
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(UpgradeUtility.getUpgradeContext().getUserSession(), 1);
            CoreDB coreDb = CoreDatabaseServer.getCoreDB();

            int count = 0;
            List<CoreNode> links = session.getRoot().evalToNodes("/metadata/links/*");
            Iterator<CoreNode> linkIter = links.iterator();
            while (linkIter.hasNext()) {
                CoreNode node = linkIter.next();
                // The node is copied into the link table before deleteNode, because its attributes
                // are the source of the new entry.
                putNodeInLinkTable(node);
                coreDb.deleteNode(node);
                // commit in batches
                if (++count == LIMIT) {
                    // After every LIMIT links, the link table changes and the core database
                    // deletions are committed together and the counter restarts. Links after the
                    // last full batch are not committed here.
                    LinkTable.commitChangesToDB();
                    coreDb.commit();
                    count = 0;
                }

                UpgradeUtility.getUpgradeContext().getReporter().reportProgress();
                UpgradeUtility.checkForCancelled();
            }
            session.getRoot().evalToNode("/metadata").delete();
            session.commit();
            CoreDataSession.getRootSession().commitRootToDB();
        } catch (CoreDatabaseException e) {
            throw new UpgradeFailedException("Unexpected Exception", e);
        } catch (DatabaseException e) {
            throw new UpgradeFailedException("Unexpected Exception", e);
        } catch (CoreExpressionException e) {
            // we should never get here
        } finally {
            if (session != null)
                session.close();
        }
    }

    public void putNodeInLinkTable(CoreNode node) {
        String refName = node.getReferenceName();
        if (!refName.startsWith("link"))
            throw new UpgradeFailedException("Found link with invalid reference name: " + refName);
        // The id is the numeric suffix of the reference name, so link42 gives 42. A non-numeric
        // suffix makes parseInt throw NumberFormatException, which is not caught here.
        int id = Integer.parseInt(refName.substring("link".length()));
        String to = node.getValueString();
        String from = node.getAttribute(CoreNode.TARGET);

        final short type;
        try {
            type = NodeType.toNodeType(node.getAttribute(CoreNode.LINK_TYPE));
        } catch (NodeType.NodeTypeException e) {
            throw new UpgradeFailedException("Found link with invalid link type: " + node.getAttribute(CoreNode.LINK_TYPE), e);
        }
        byte flags = 0;
        if (node.hasAttribute(CoreNode.ON_TARGET_DELETE))
            flags |= CLEAN_UP_TO_LINK;
        if (node.getBooleanAttribute(CoreNode.TOOLS_LOCKED))
            flags |= TOOLS_LOCKED;

        LinkTable.addLinkDuringUpgrade(id, from, to, type, flags);
    }

}
