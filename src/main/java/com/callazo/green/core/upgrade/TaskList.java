/*
 * Applies each task whose isMatch accepts a node to that node. A task runs either inline on the
 * calling thread or as a Runnable handed to the upgrade context's executorSubmit, and both ways go
 * through executeTask, which times the task and reports progress.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;

/**
 * An ArrayList of Tasks.
 */
@SuppressWarnings("serial")
public class TaskList extends ArrayList<Task>
{
    public void execute(CoreNode node, boolean multithread)
    {
        UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();

        for (Task task : this)
        {
            if (task.isMatch(node))
            {
                // In multithreaded mode the timing update and reportProgress run on whichever
                // thread runs the submitted Runnable, not on the caller.
                if (multithread)
                {
                    uCtx.executorSubmit(new ExecuteTask(task, node));
                }
                else
                {
                    executeTask(task, node);
                }
            }
        }
    }

    private static void executeTask(Task task, CoreNode node)
    {
        long startTime = System.nanoTime();

        task.execute(node);

        long endTime = System.nanoTime();

        UpgradeUtility.updateTimingFor(task, endTime - startTime);
        UpgradeUtility.getUpgradeContext().getReporter().reportProgress();
    }

    private static class ExecuteTask implements Runnable
    {
        private Task task;
        private CoreNode node;

        ExecuteTask(Task task, CoreNode node)
        {
            this.task = task;
            this.node = node;
        }

        public void run()
        {
            executeTask(task, node);
        }
    }
}
