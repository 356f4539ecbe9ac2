/*
 * Gathers the network tasks behind the nodes an action visits. performAction accepts a node only
 * if it is downloadable, looks up its task through the controller with an id built from the node,
 * and keeps the task when its TaskSet passes the filter. Tasks stay in first-seen order with
 * repeats dropped, and getTasks hands out a copy.
 */
package com.callazo.green.core.download.impl;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.api.DownloadAction;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskController;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.TaskSet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class DownloadTasksAction extends DownloadAction {
    /**
     * Duplicate removal depends on NetworkTask's own equality.
     */
    private Set<NetworkTask> tasks = new LinkedHashSet<>();
    private NetworkTaskController controller;
    private Predicate<TaskSet> taskFilter;

    public DownloadTasksAction(NetworkTaskController controller) {
        this(controller, TaskSet.NONE);
    }

    public DownloadTasksAction(NetworkTaskController controller, TaskSet taskSet) {
        this(controller, t -> isMatchingTask(t, taskSet));
    }

    public DownloadTasksAction(NetworkTaskController controller, Predicate<TaskSet> filter) {
        this.controller = controller;
        this.taskFilter = filter;
    }

    public List<NetworkTask> getTasks() {
        return new ArrayList<>(tasks);
    }

    public Predicate<TaskSet> getTaskFilter() {
        return taskFilter;
    }

    public NetworkTaskController getController() {
        return controller;
    }

    @Override
    public void completedActions() throws IllegalNetworkTaskException {
    }


    @Override
    public boolean performAction(CoreNode node) throws IllegalNetworkTaskException {
        if (isDownloadable(node)) {
            try {
                NetworkTask task = controller.getTask(getTaskId(node));
                // A found task that the filter rejects still returns true, so true means the node
                // was handled, not that a task was added; false means the node is not downloadable
                // or has no task.
                if (taskFilter.test(task.getTaskSet())) tasks.add(task);
                return true;
            } catch (NetworkTaskNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * A set with no bits on either side matches anything; otherwise both sets must have identical
     * bits.
     */
    private static boolean isMatchingTask(TaskSet set1, TaskSet set2) {
        return !set1.isAny() || !set2.isAny() || set1.equals(set2);
    }

    protected NetworkTaskId getTaskId(CoreNode node) {
        return new NetworkTaskId(node);
    }

    /**
     * A node qualifies through any of three categories or one node type.
     */
    public boolean isDownloadable(CoreNode node) {
        return node.isInCategory(8192)
                || node.isInCategory(4096)
                || node.isInCategory(1048576)
                || node.getNodeType() == 68;
    }
}
