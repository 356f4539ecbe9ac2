/*
 * Groups the tasks nested under one element and runs all of them on each node it receives, always
 * passing false as the multithread flag to TaskList.execute.
 */
package com.callazo.green.core.upgrade.common.task;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.AbstractTask;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.TaskList;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

public class MultiTask extends AbstractTask {
    private TaskList subTasks;

    public MultiTask(Element sourceElem) {
        super(sourceElem);
        // Child elements named match are excluded from the sub-task list, and at least one
        // sub-task must remain.
        subTasks = ProcessorFactory.createTaskList(sourceElem, new String[]{"match"});
        if (subTasks.isEmpty())
            throw new UpgradeFailedException("No tasks defined under a multi-task.  This is not allowed.");
    }

    public void execute(CoreNode node) {
        subTasks.execute(node, false);
    }
}
