/*
 * Builds a tree-walking upgrade step from an XML element and runs it against one data session. The
 * constructor reads the description, the mode and multithread flags, the selectors, the child and
 * stop matchers and the tasks. execute opens a session, selects start nodes from its root and
 * walks each subtree with the inner walker, which runs the tasks on every visited node. It then
 * waits on the upgrade context's executor and commits only if a node changed, and the finally
 * block closes the session. Errors raised inside the walker arrive wrapped in TreeWalkerException
 * and are unwrapped so that failure and cancellation keep their own types.
 */
package com.callazo.green.core.upgrade.common.step;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.upgrade.MatcherList;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.SelectorList;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.TaskList;
import com.callazo.green.core.upgrade.UpgradeCancelledException;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class WalkTreeStep implements Step {
    /**
     * The constructor clears this when the version gate rejects the step; execute then returns at
     * once and the other fields stay unset.
     */
    private boolean shouldExecute = true;
    private String description;
    private boolean useNodeTypeChangeMode;
    private boolean multithread;
    private SelectorList selectors;
    private MatcherList childMatchers;
    private MatcherList stopMatchers;
    private TaskList tasks;

    public WalkTreeStep(Element sourceElem) {
        // When the onlyFromVersion attribute is present and the context rejects it, construction
        // stops here, so no selectors or tasks are parsed and the emptiness checks below never
        // run.
        String fromVersion = sourceElem.getAttributeValue("onlyFromVersion");
        if (fromVersion != null && !UpgradeUtility.getUpgradeContext().onlyFromVersion(fromVersion)) {
            shouldExecute = false;
            return;
        }
        description = sourceElem.getChildText("description");
        // Only the exact text "node type change" turns this on, and a missing attribute falls back
        // to "", which gives false; multithread likewise needs exactly "true".
        useNodeTypeChangeMode = sourceElem.getAttributeValue( "mode", "").equals( "node type change");
        multithread = sourceElem.getAttributeValue( "multithread", "").equals( "true");

        selectors = ProcessorFactory.createSelectorList(sourceElem.getChild("select"));
        if(selectors.isEmpty())
            throw new UpgradeFailedException("WalkTreeStep requires at least one selector.");
        childMatchers = ProcessorFactory.createMatcherList(sourceElem.getChild("child-match"));
        stopMatchers = ProcessorFactory.createMatcherList(sourceElem.getChild("stop-match"));
        // The names passed are the child elements already read above.
        tasks = ProcessorFactory.createTaskList(sourceElem, new String[]{"description", "select", "child-match", "stop-match"});
        if(tasks.isEmpty())
            throw new UpgradeFailedException("WalkTreeStep requires at least one task.");
    }

    public void execute() {
        if(!shouldExecute)
            return;
        if (description != null) {
            UpgradeUtility.getUpgradeContext().getReporter().reportMessage(description);
        }

        // open CoreDataSession to use for examining and modifying tree
        CoreDataSession session = null;

        // session stays null if open throws, which is why the finally block checks it before
        // closing.
        try {
            // session mode flags: 1 always, plus 2 in node type change mode
            int mask = 1 | (useNodeTypeChangeMode ? 2 : 0);
            session = CoreDataSession.open(UpgradeUtility.getUpgradeContext().getUserSession(), mask);
        
            // Start nodes are picked relative to this session's root, so every walk reads and
            // modifies through the one session that is committed below.
            List startNodes = selectors.selectNodes(session.getRoot());
            MyTreeWalker walker = new MyTreeWalker();
            Iterator nodeIter = startNodes.iterator();
            while (nodeIter.hasNext()) {
                CoreNode node = (CoreNode) nodeIter.next();
                try {
                    walker.start(node);
                } catch (TreeWalkerException e) {
                    // With no cause, the walker exception itself is wrapped; upgrade failures and
                    // cancellations are rethrown unchanged so callers can tell them apart; any
                    // other cause is wrapped with its own message.
                    Throwable cause = e.getCause();
                    if (cause == null)
                        throw new UpgradeFailedException("Tree walker error", e);
                    if (cause instanceof UpgradeFailedException)
                        throw (UpgradeFailedException) cause;
                    if (cause instanceof UpgradeCancelledException)
                        throw (UpgradeCancelledException) cause;
                    throw new UpgradeFailedException(cause.getMessage(), cause);
                }
            }
            // Runs only after every start node has been walked and before the commit; a walk that
            // modified nothing leads to no commit at all.
            UpgradeUtility.getUpgradeContext().executorWait();
            if (session.hasModifiedNode())
                session.commit();
        } catch (CoreDatabaseException e) {
            throw new UpgradeFailedException("Unexpected Exception: ", e);
        } finally {
            // Runs on success, failure and cancellation alike; on the error paths the commit above
            // is skipped.
            if (session != null)
                session.close();
        }
    }

    private class MyTreeWalker extends TreeWalker {
        MyTreeWalker() {
            super(true);
        }

        protected void process(CoreNode node) throws Exception {
            // The tasks run on a node before its children are looked at, so a parent is always
            // processed before its descendants, and cancellation is checked once per visited node.
            tasks.execute(node, multithread);

            UpgradeUtility.checkForCancelled();

            // A node matching a stop matcher still had its tasks run but none of its children are
            // walked; an empty stop list never stops descent.
            if (!stopMatchers.isEmpty() && stopMatchers.isMatch(node))
                return;
            List children = node.getChildren();
            // Children that fail the child matchers are dropped from the list before it is walked,
            // so their whole subtrees are skipped.
            for (Iterator it = children.iterator(); it.hasNext();) {
                CoreNode childNode = (CoreNode) it.next();
                if (!childMatchers.isMatch(childNode))
                    it.remove();
            }
            walkChildrenList(children);
        }
    }

}
