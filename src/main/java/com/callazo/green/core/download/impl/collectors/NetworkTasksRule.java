package com.callazo.green.core.download.impl.collectors;

import com.callazo.green.core.download.api.NetworkTask;

/**
 * Lets task rules filter tasks before their paths are evaluated.
 */
public interface NetworkTasksRule
{
    /**
     * Returns whether or not a task should be let into eval result list.
     *
     * @param task e.g., to evaluate task.getWaitState()
     * @return true if task should be allowed
     */
    boolean isAllowed(NetworkTask task);
}
