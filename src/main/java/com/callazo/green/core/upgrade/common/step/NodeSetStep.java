package com.callazo.green.core.upgrade.common.step;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.SelectorList;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.TaskList;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * This is the general workhorse node that will handle most upgrade steps.
 *
 * What it does is:

 create a list of nodes first using the element "select/"
 then iterate through these nodes making writeable copies
 and apply all the tasks you specify to those writeable nodes.
 */
public class NodeSetStep implements Step
{
    private boolean shouldExecute = true;
    private int useTempSessionAtNodeCount;
    private boolean useNodeTypeChangeMode;
    private String description;
    private boolean multithread;
    private SelectorList selectors;
    private TaskList tasks;
    public NodeSetStep(Element sourceElem)
    {
        String fromVersion = sourceElem.getAttributeValue("onlyFromVersion");
        // A step that is skipped for this version or product returns before any other attribute is
        // parsed, so its selectors and tasks are never validated.
        if (fromVersion != null && !UpgradeUtility.getUpgradeContext().onlyFromVersion(fromVersion))
        {
            shouldExecute = false;
            return;
        }

        String product = sourceElem.getAttributeValue("onlyForProduct");
        if (product != null)
        {
            // Comma-separated family keys are compared exactly, so spaces after commas prevent a
            // match.
            List<String > productKeys = Arrays.asList(product.split(","));
            if (!productKeys.contains(CJProduct.getFamilyKey()))
            {
                shouldExecute = false;
                return;
            }
        }
        // Zero, the default, turns cache recycling off; a non-numeric value throws
        // NumberFormatException while the data is loading.
        useTempSessionAtNodeCount = Integer.parseInt(sourceElem.getAttributeValue("use-temp-session-at-node-count", "0"));
        useNodeTypeChangeMode = sourceElem.getAttributeValue("mode", "").equals("node type change");
        description = sourceElem.getChildText("description");
        multithread = sourceElem.getAttributeValue("multithread", "").equals("true");

        selectors = ProcessorFactory.createSelectorList(sourceElem.getChild("select"));
        if (selectors.isEmpty())
            throw new UpgradeFailedException("NodeSetStep requires at least one selector.  Perhaps you wish to use the ExecuteOnceStep.");

        // Every child except <description> and <select> is parsed as a task.
        tasks = ProcessorFactory.createTaskList(sourceElem, new String[] { "description", "select" });
        if (tasks.isEmpty())
            throw new UpgradeFailedException("NodeSetStep requires at least one task.");
    }

    /**
     * Executes the node set described in the upgrade.xml
     * reports to the upgrade reporter the description of the execute step
     * It builds a new read-write core data session, then gets the node set from this new session of all found nodes,
     * and executes each task created in this node for each node in the set.
     * It also waits for asynchronous tasks to complete and checks whether the upgrade should cancel.
     */
    @Override
    public void execute()
    {
        if (!shouldExecute)
            return;

        if (description != null)
            UpgradeUtility.getUpgradeContext().getReporter().reportMessage(description);

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(UpgradeUtility.getUpgradeContext().getUserSession(),
                    1 | (useNodeTypeChangeMode ? 2 : 0));
            // The node set is fixed up front from the first session; nodes are later re-read
            // through whatever session is current.
            List nodeSet = selectors.selectNodes(session.getRoot());
            Iterator nodeIter = nodeSet.iterator();
            while (nodeIter.hasNext())
            {
                CoreNode node = (CoreNode) nodeIter.next();
                // Once the cache grows past the limit, pending changes are committed and a fresh
                // session replaces the old one to release cached nodes.
                if (useTempSessionAtNodeCount > 0 && session.countNodesInCache() > useTempSessionAtNodeCount)
                {
                    if (session.hasModifiedNode())
                        session.commit();
                    session.close();  // toss the cached nodes
                    // The new session is built from the just-closed one.
                    session = CoreDataSession.open(session);
                }
                // The node belongs to the session that selected it and must be mapped into the
                // current session before it is changed.
                node = session.getCorrespondingCoreNode(node);
                tasks.execute(node, multithread);
                // Cancellation is checked only between nodes, after each node's tasks have been
                // queued or run.
                UpgradeUtility.checkForCancelled();
            }
            
            // If we are running multithreaded then we need to
            // wait for ALL async tasks to be completed:
            UpgradeUtility.getUpgradeContext().executorWait();

            // all async task must be complete before this commit can be executed:
            if (session.hasModifiedNode())
                session.commit();
        }
        catch (CoreDatabaseException e)
        {
            throw new UpgradeFailedException("Unexpected Exception", e);
        }
        finally
        {
            if (session != null) session.close();
        }
    }
}
