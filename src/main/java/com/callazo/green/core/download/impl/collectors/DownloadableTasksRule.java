/*
 * Turns the tasks listed by a network task controller into the nodes their id paths evaluate to,
 * keeping those both isAllowed filters accept. Subclasses narrow the result by overriding either
 * isAllowed method or createNetworkTaskController. Here every task and node is allowed and no
 * children are walked.
 */
package com.callazo.green.core.download.impl.collectors;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskController;
import com.callazo.green.core.download.impl.NetworkTaskControllerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadableTasksRule extends DownloadableNodeWalkerRule implements NetworkTasksRule
{

    @Override
    public List<CoreNode> getChildren(CoreNode node)
    {
        // Tasks are found through the controller, not by walking the tree, so no node has children
        // under this rule.
        return Collections.emptyList();
    }

    @Override
    public List<CoreNode> getActionable(CoreNode location)
    {
        NetworkTaskController controller = createNetworkTaskController();
        List<NetworkTask> tasks = controller.getTasks();

        List<CoreNode> taskNodes = new ArrayList<>();
        
        for (NetworkTask task : tasks)
        {
            if (isAllowed(task))
            {
                try
                {
                    // Each task's id path is evaluated relative to location. A path that fails
                    // throws CoreExpressionException and that task is skipped, so the result can
                    // be shorter than the task list.
                    CoreNode taskNode = location.evalToNode(task.getId().getPath());

                    if (isAllowed(taskNode))
                        taskNodes.add(taskNode);
                }
                catch (CoreExpressionException e)
                {
                    // Do not deem the task valid
                }
            }
        }

        return taskNodes;
    }

    /**
     * Called once per getActionable call, so each call works with a newly made controller.
     */
    protected NetworkTaskController createNetworkTaskController()
    {
        return new NetworkTaskControllerImpl();
    }

    @Override
    public boolean isAllowed(NetworkTask task)
    {
        // Allow any task.
        return true;
    }

    protected boolean isAllowed(CoreNode taskNode)
    {
        // Allow any task node corresponding to a task.
        return true;
    }
}
