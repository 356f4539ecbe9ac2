package com.callazo.green.core.integrity;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A source tree integrity check. This integrity check looks for the following error cases:
 * <ol> <li>Duplicate equipment references in source trees.
 * <li>Source tree node targets a non-existing equipment tree.
 * <li>Equipment tree referenced does not belong to the same source tree.
 * </ol>
 */
public class SourceTreeIntegrityCheck implements IntegrityCheck {

    private static final CJTrace trace = new CJTrace(SourceTreeIntegrityCheck.class);
    private IntegrityProgressReporter reporter;
    /**
     * This state is kept on the instance; success is reset at the start of each doCheck call on
     * the same object. The name set is refilled on each call, which has no effect since it is a
     * set.
     */
    private Set sourceTreeRefNames = new HashSet(23);
    private Map assignedTargets = new HashMap();
    private boolean success = true;

    public boolean doCheck(IntegrityProgressReporter reporter) {
        initSourceTreeRefNames();
        this.reporter = reporter;
        success = true;
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            List trees = session.getExpectedNode("/trees").getChildren();
            Iterator it = trees.iterator();
            while (it.hasNext()) {
                CoreNode treeNode = (CoreNode) it.next();
                // Only top-level trees with these reference names are checked.
                if (sourceTreeRefNames.contains(treeNode.getReferenceName())) {
                    if (trace.verbose) trace.info("Checking source tree integrity for :" + treeNode);
                    checkSourceTreeIntegrity(treeNode);
                    // Duplicate targets are only detected within one source tree, so the same
                    // equipment may appear once in each of several trees.
                    assignedTargets.clear();
                }
            }
        } catch (CoreDatabaseException e) {
            reporter.reportError(0, "Unexpected error: " + e, true);
            success = false;
        } finally {
            if (session != null) session.close();
        }
        return success;
    }

    private void checkSourceTreeIntegrity(CoreNode sourceTreeNode) {
        List children = sourceTreeNode.getChildren();
        Iterator it = children.iterator();
        while (it.hasNext()) {
            CoreNode child = (CoreNode) it.next();
            // Only type 3 nodes carry a target to check, but every node is still recursed into.
            if (child.getNodeType() == 3) {
                try {
                    CoreNode target = child.getCoreNodeAttribute(CoreNode.TARGET);
                    CoreNode sourceNode = (CoreNode) assignedTargets.get(target);
                    if (sourceNode == null) {
                        assignedTargets.put(target, child);
                    } else {
                        // The target is assigned to multiple source tree nodes
                        reporter.reportError(1002, "Equipment node " + target + " is target for " + child + " and " + sourceNode, true);
                        success = false;
                    }

                    // The target must belong to the same tree type as the source tree that
                    // references it.
                    if (!target.isInTree(sourceTreeNode.getTreeType())) {
                        CoreNode treeRoot = TreeType.getTree(sourceTreeNode);
                        reporter.reportError(1002, "Equipment node " + target + " has a reference in " + treeRoot.getFullPath() + " source tree", true);
                        success = false;
                    }
                } catch (CoreNotFoundException e) {
                    // Catch this exception here. No need to abort the whole check. Proceed with the rest
                    success = false;
                    String msg = "Cannot find target :" + child.getAttribute(CoreNode.TARGET);
                    if (trace.general) trace.error(msg, e);
                    reporter.reportError(1002, msg, true);
                }

            }
            // This recursion covers the whole subtree, including type 3 nodes and nodes whose
            // target lookup failed.
            checkSourceTreeIntegrity(child);
        }
    }

    private void initSourceTreeRefNames() {
        sourceTreeRefNames.add("cool");
        sourceTreeRefNames.add("heat");
        sourceTreeRefNames.add("demand");
        sourceTreeRefNames.add("user_defined_1");
        sourceTreeRefNames.add("user_defined_2");
        sourceTreeRefNames.add("user_defined_3");
        sourceTreeRefNames.add("user_defined_4");
        sourceTreeRefNames.add("user_defined_5");
        sourceTreeRefNames.add("user_defined_6");
        sourceTreeRefNames.add("user_defined_7");
        sourceTreeRefNames.add("user_defined_8");
        sourceTreeRefNames.add("user_defined_9");
        sourceTreeRefNames.add("user_defined_10");
    }

    public String toString() {
        return "Source Tree Integrity Check";
    }
}
