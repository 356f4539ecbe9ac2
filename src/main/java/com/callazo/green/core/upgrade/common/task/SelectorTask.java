/*
 * For each node it receives, this task uses its selectors to choose nodes relative to that node.
 * It then runs its nested tasks on every selected node, single-threaded, and checks for
 * cancellation after each one.
 */
package com.callazo.green.core.upgrade.common.task;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.SelectorList;
import com.callazo.green.core.upgrade.Task;
import com.callazo.green.core.upgrade.TaskList;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class SelectorTask implements Task {
    private SelectorList selectors;
    private TaskList tasks;

    public SelectorTask(Element sourceElem) {
        selectors = ProcessorFactory.createSelectorList(sourceElem.getChild("select"));
        if (selectors.isEmpty())
            throw new UpgradeFailedException("SelectorTask requires at least one selector.");
        // Only the select child is excluded, so every other child element is treated as a task
        // definition.
        tasks = ProcessorFactory.createTaskList(sourceElem, new String[]{"select"});
        if (tasks.isEmpty())
            throw new UpgradeFailedException("SelectorTask requires at least one task.");
    }

    /**
     * Always true, so the task accepts every node; any narrowing comes from the selectors in
     * execute.
     */
    public boolean isMatch(CoreNode node) {
        return true;
    }

    public void execute(CoreNode node) {
        // An empty selection means no tasks run for this node.
        List nodeSet = selectors.selectNodes(node);
        Iterator nodeIter = nodeSet.iterator();
        while (nodeIter.hasNext()) {
            CoreNode workNode = (CoreNode) nodeIter.next();
            tasks.execute(workNode, false);
            // Checking after each selected node lets a long selection be cancelled between nodes
            // instead of only at the end.
            UpgradeUtility.checkForCancelled();
        }
    }
}
